/*
 * Creates and refreshes the SQLite table of buyable drawing categories, with one row per category
 * holding its name, store SKU and a purchased marker. The constructor reads a stored unlock flag
 * into the static christmasUnlocked, and both onCreate and onUpgrade read that flag. onCreate
 * drops and refills the table. onUpgrade reads the old rows, rebuilds the table through onCreate,
 * and then copies purchased values back by SKU.
 */
package units;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvarel.pen.DatabaseHelper;

import princess.coloring.book.kids.R;

public class CategoriesDatabaseHelper extends DatabaseHelper {

    /**
     * Static, so every instance sees the value read by the most recent constructor; onCreate uses
     * it for the princesses row.
     */
    public static boolean christmasUnlocked = false;

    public CategoriesDatabaseHelper(Context context) {
        super(context);
        // The flag is kept in encrypted preferences whose name comes from a string resource; if it
        // was never stored, the default false applies.
        SecurePreferences preferences = new SecurePreferences(this.context,
                this.context.getString(R.string.secPreference),
                "YOUR_SECURE_PREFS_KEY", true);
        christmasUnlocked = preferences.getBooleanById(R.string.app_key_christmas_categories_unlocked, false);
        Log.d("DatabaseHelper", "odblokowanie w database " + christmasUnlocked);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping the table first turns onCreate into a full reset, which onUpgrade relies on
        // when it calls this method over an existing table.
        db.execSQL("DROP TABLE IF EXISTS categories;");
        db.execSQL("CREATE TABLE IF NOT EXISTS categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sku TEXT, purchased TEXT, purchased_by_upgrade TEXT, purchase_time TIMESTAMP) ");

        // add a row for each category, along with its name and whether or not user has
        // unlocked it
        ContentValues values = new ContentValues();

        // first cat is always free
        values.put("name", "free_sample");
        values.put("purchased", "true");
        values.put("sku", "finger.pen.free_sample");
        // The same ContentValues is reused for every row below; each row puts name, purchased and
        // sku again, so nothing carries over, and purchased_by_upgrade and purchase_time are never
        // set.
        db.insert("categories", null, values);

        values.put("name", "animals");
        // In the full version each paid row stores the value AppState.getPurchaseHash returns for
        // its own SKU; otherwise an empty string marks it as not bought.
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.animals"));
            values.put("sku", "itss.fingerpen.animals");
        } else {
            // With test purchases on, the animals row uses the store's reserved test SKU; this is
            // the only row whose SKU depends on that setting.
            if (AdSettings.testPurchases) {     // TESTING ONLY
                values.put("purchased", "");
                values.put("sku", "android.test.purchased");
            }else{
                values.put("purchased", "");
                values.put("sku", "itss.fingerpen.animals");
            }
        }
        db.insert("categories", null, values);

        values.put("name", "numbers_and_letters");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.numbersletters"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.numbersletters");
        db.insert("categories", null, values);


        values.put("name", "for_kids");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.4kids"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.4kids");
        db.insert("categories", null, values);


        values.put("name", "for_boys");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.4boys"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.4boys");
        db.insert("categories", null, values);

        values.put("name", "for_girls");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.4girls"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.4girls");
        db.insert("categories", null, values);


        values.put("name", "shapes");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.shapes"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.shapes");
        db.insert("categories", null, values);


        values.put("name", "space");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.space"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.space");
        db.insert("categories", null, values);


        values.put("name", "christmas");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.christmas"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.christmas");
        db.insert("categories", null, values);


        values.put("name", "easter");
        if (AdSettings.fullVersion == 1) {

            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.easter"));
            Log.d("DatabaseHelper", "odblokowuje kategorie przy tworzeniu");
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.easter");
        db.insert("categories", null, values);


        values.put("name", "halloween");
        if (AdSettings.fullVersion == 1) {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.halloween"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.halloween");
        db.insert("categories", null, values);


        values.put("name", "princesses");
        // Princesses is the only row that also gets a purchase value when the stored flag is true,
        // even outside the full version.
        if (AdSettings.fullVersion == 1||christmasUnlocked)
        {
            values.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.princesses"));
        } else {
            values.put("purchased", "");
        }
        values.put("sku", "itss.fingerpen.princesses");
        db.insert("categories", null, values);
    }

    // usuwamy tabele i tworzymy
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            // The old rows are read through a cursor opened before onCreate drops and refills the
            // table, so their purchased values can be written back afterwards.
            Cursor cursor = db.rawQuery("Select * FROM categories", new String[]{});
            cursor.moveToFirst();


            onCreate(db);



            while (!cursor.isAfterLast()) {

                // When the stored flag is set, the old row is only logged and the freshly created
                // value stays.
                if (christmasUnlocked) {
                    Log.d("DatabaseHelper", "weszlo w odblokuj");


                }
                else
                {
                    // Rows from version 1 are not copied and keep what onCreate wrote; for any
                    // later old version, each old row's purchased value overwrites the new row
                    // with the same SKU, and SKUs with no new row change nothing.
                    if (oldVersion != 1) {

                        db.execSQL("UPDATE categories SET purchased = ? WHERE sku = ?",
                                new Object[]{cursor.getString(cursor.getColumnIndex("purchased")),
                                        cursor.getString(cursor.getColumnIndex("sku"))});
                    }
                }

                cursor.moveToNext();


            }


            cursor.close();


        }
    }


}
