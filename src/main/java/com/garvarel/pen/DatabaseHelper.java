/*
 * Keeps the purchasable coloring categories in a SQLite table of name, sku and purchase fields.
 * onCreate drops and reseeds the table with ten fixed rows. onUpgrade reads the existing rows,
 * reseeds through onCreate, then writes the saved purchase values back by sku. Each query method
 * opens the database, reads rows into Category objects or strings, and closes it again, while
 * updatePurchase writes a purchase hash for one sku.
 */
package com.garvarel.pen;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import units.AdSettings;
import units.AppState;
import units.Category;

public class DatabaseHelper extends SQLiteOpenHelper {
	protected Context context;

	public DatabaseHelper(Context context) {
		// Opening a database stored at a version lower than 4 runs onUpgrade.
		super(context, "ColorItDB", null, 4);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("BaseDatabaseHelper", "onCreate");
		
		// Dropping first lets onUpgrade call this method to rebuild the table from scratch.
		db.execSQL("DROP TABLE IF EXISTS categories;");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS categories " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sku TEXT, purchased TEXT, purchased_by_upgrade TEXT, purchase_time TIMESTAMP) ");
		
		// One ContentValues is reused for every row, but each row puts name, purchased and sku
		// again, so no value carries over from the previous insert. Insert order assigns _id 1 to
		// 10, and getCategories relies on that order.
		ContentValues cv = new ContentValues();
		cv.put("name", "free_sample");
		// The free sample is always unlocked. Each paid row gets a purchase hash in the full
		// version and an empty string otherwise.
		cv.put("purchased", "true");
		cv.put("sku", "finger.pen.free_sample");
		db.insert("categories", null, cv);
		
		
		cv.put("name", "animals");
		if(AdSettings.fullVersion == 1){
			cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.animals"));
			cv.put("sku", "itss.fingerpen.animals");
		}else{
			// With testPurchases on, the animals row uses the billing test sku in place of its
			// product sku.
			if(AdSettings.testPurchases){
				cv.put("purchased", "");
				cv.put("sku", "android.test.purchased");
			}else{
				cv.put("purchased", "");
				cv.put("sku", "itss.fingerpen.animals");
			}
		}
		db.insert("categories", null, cv);	
		
	
		cv.put("name", "numbers_and_letters");
		if(AdSettings.fullVersion == 1){
			cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.numbersletters"));
		}else{
			cv.put("purchased", "");
		}
		cv.put("sku", "itss.fingerpen.numbersletters");
		db.insert("categories", null, cv);
	
		
		cv.put("name", "for_kids");
		if(AdSettings.fullVersion == 1){
			cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.4kids"));
		} else cv.put("purchased", "");
		
		cv.put("sku", "itss.fingerpen.4kids");
		db.insert("categories", null, cv);
		
		
		cv.put("name", "for_boys");
		if(AdSettings.fullVersion == 1){
			cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.4boys"));
		}else	cv.put("purchased", "");
		
		cv.put("sku", "itss.fingerpen.4boys");
		db.insert("categories", null, cv);
		
		
		cv.put("name", "for_girls");
		 if(AdSettings.fullVersion == 1){
			 cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.4girls"));
		 }else cv.put("purchased", "");
		
		cv.put("sku", "itss.fingerpen.4girls");
		db.insert("categories", null, cv);
		
		 
		cv.put("name", "shapes");
		if(AdSettings.fullVersion == 1){
			 cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.shapes"));
		 }else cv.put("purchased", "");
		
		cv.put("sku", "itss.fingerpen.shapes");
		db.insert("categories", null, cv);
		
	
		cv.put("name", "space");
		if(AdSettings.fullVersion == 1){
			 cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.space"));
		}else
			cv.put("purchased", "");
		cv.put("sku", "itss.fingerpen.space");
		db.insert("categories", null, cv);
	
		
		cv.put("name", "christmas");
		if(AdSettings.fullVersion == 1){
			 cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.christmas"));
		}else
			cv.put("purchased", "");
		cv.put("sku", "itss.fingerpen.christmas");
		db.insert("categories", null, cv);
		
		
		cv.put("name", "halloween");
		if(AdSettings.fullVersion == 1){
			 cv.put("purchased", AppState.getPurchaseHash(context, "itss.fingerpen.halloween"));
		}else
			cv.put("purchased", "");
		cv.put("sku", "itss.fingerpen.halloween");
		db.insert("categories", null, cv);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion > oldVersion)
		{
			Log.e("DB","on upgarde");
			
		
			// The old rows are queried before onCreate drops the table, so their purchase values
			// can be copied onto the reseeded rows.
			Cursor cursor =  db.rawQuery("Select * FROM categories", new String[]{});
			cursor.moveToFirst();
			
			// Sets the upgrade flag in the settings preferences for any move from versions 3
			// through 6 to version 7 or later.
			if(newVersion>=7 && oldVersion <=6 && oldVersion >=3 ){ // flag upgrades from versions 3-6 to 7 or later
				SharedPreferences.Editor editor =  context.getSharedPreferences("settings", 0).edit();
				editor.putBoolean("upgrade", true);
				editor.commit();
			}
				
			onCreate(db);
			
			while(!cursor.isAfterLast()){
				// Coming from version 7, purchased_by_upgrade also receives the hash of each old
				// sku. Every path then copies the old purchased value onto the new row with the
				// same sku, and old skus missing from the new seed update nothing.
				if(oldVersion==7){
					db.execSQL("UPDATE categories SET purchased_by_upgrade = ? WHERE sku = ?", new Object[]{String.valueOf(AppState.getPurchaseHash(context, cursor.getString(cursor.getColumnIndex("sku")))), String.valueOf(cursor.getString(cursor.getColumnIndex("sku")))});
				db.execSQL("UPDATE categories SET purchased = ? WHERE sku = ?", new Object[]{String.valueOf(cursor.getString(cursor.getColumnIndex("purchased"))), String.valueOf(cursor.getString(cursor.getColumnIndex("sku")))});			
				}
				else
				db.execSQL("UPDATE categories SET purchased = ? WHERE sku = ?", new Object[]{String.valueOf(cursor.getString(cursor.getColumnIndex("purchased"))), String.valueOf(cursor.getString(cursor.getColumnIndex("sku")))});
				
				cursor.moveToNext();
			}
					
			cursor.close();
		}
	}
	
	
	
	public ArrayList<Category> getCategories(){
		
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<Category> data = new ArrayList<Category>();
		String query = "SELECT * FROM "+"categories";
		
		Cursor cursor =  db.rawQuery(query, new String[]{});
		cursor.moveToFirst();
		
		String category;
		while(!cursor.isAfterLast()){	
			category = cursor.getString(cursor.getColumnIndex("name"));
			data.add(new  Category(category, cursor.getString(cursor.getColumnIndex("purchased")), cursor.getString(cursor.getColumnIndex("sku")), cursor.getString(cursor.getColumnIndex("purchased_by_upgrade"))));
			cursor.moveToNext();
		}
		
		// Rows are reordered by position: the first row, then rows from the end down to index 8,
		// then indices 1 to 7. With the ten seeded rows this gives free_sample, halloween,
		// christmas, animals, numbers_and_letters, for_kids, for_boys, for_girls, shapes, space.
		// With fewer than eight rows, data.get throws.
		ArrayList<Category> sortedData = new ArrayList<Category>();
		
		sortedData.add(data.get(0));
		for(int i= data.size()-1 ; i>7; i--){
			sortedData.add(data.get(i));
		}
		
		for(int i= 1; i<=7; i++){
			sortedData.add(data.get(i));
		}
		
		
		cursor.close();
		db.close();
		
		return sortedData;
	}
	
	
	/**
	 * Returns the sku of each row in the order the cursor yields them.
	 */
	public ArrayList<String> getSkus(){
		ArrayList<String> data = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT * FROM "+"categories";
		
		Cursor cursor =  db.rawQuery(query, new String[]{});
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){	
			data.add(cursor.getString(cursor.getColumnIndex("sku")));
			cursor.moveToNext();
		}
		
		cursor.close();
		db.close();
		
		return data;		
		
	}
	
	public void updatePurchase(String sku){
		
		// Stores the hash from AppState.getPurchaseHash as the purchased value. An unknown sku
		// updates no row.
		String hash = AppState.getPurchaseHash(context, sku);
		Log.d("PURCHASE", "UPDATE sku: "+sku);
		
		String update = "UPDATE categories SET purchased = ? WHERE sku = ?";
		
		
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(update, new Object[]{String.valueOf(hash), String.valueOf(sku)});
		db.close();
		
	}
	
	public Category getCategoryByName(String name){
		String query = "SELECT * FROM categories WHERE categories.name = ? LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();		
		Cursor cursor =  db.rawQuery(query, new String []{String.valueOf(name)});
		// The name must exist. With no match the cursor sits past the end, and the getString calls
		// throw CursorIndexOutOfBoundsException.
		cursor.moveToFirst();
		
		Log.d("DB", "cursor length "+cursor.getCount());
		
		Category c = new Category(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("purchased")), cursor.getString(cursor.getColumnIndex("sku")) ,cursor.getString(cursor.getColumnIndex("purchased_by_upgrade")));
		
		cursor.close();
		db.close();
		
		return c;
	}
	
public Category getCategoryBySku(String sku){
		
		String query = "SELECT * FROM categories WHERE categories.sku = ? LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();		
		Cursor cursor =  db.rawQuery(query, new String []{String.valueOf(sku)});
		cursor.moveToFirst();
		Log.d("DB", "cursor length "+cursor.getCount());
		Category c = null;
		
		// The column count comes from the SELECT, not from the rows, so it is nonzero even with no
		// match. The caught exception is what turns a missing sku into a null return.
		if(cursor.getColumnCount()!=0){//Error handling
			try{
				 c = new Category(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("purchased")), cursor.getString(cursor.getColumnIndex("sku")), cursor.getString(cursor.getColumnIndex("purchased_by_upgrade")));
			}catch(CursorIndexOutOfBoundsException error){
				error.printStackTrace();
			}
		}
		cursor.close();
		db.close();
		
		return c;
	}
	


}
