/*
 * Shows the user's saved drawings as a grid of thumbnails and lets them open one in a full-screen
 * slider, or share or delete it after a long press. `loadImagePaths` fills `imagePaths` from a
 * fixed folder, and each `ImageGalleryAdapter` it builds wraps that list. `openViewer` shows an
 * `ImageSliderDialog` and records its index in `position`, which is saved across recreation so the
 * viewer reopens. A delete reloads the list and rebuilds the adapter, and sets `pendingRefresh` so
 * that closing the viewer rebuilds it again. `destroyed` keeps dialog callbacks that fire during
 * teardown from reloading ads or the grid.
 */
package com.garvarel.pen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import princess.coloring.book.kids.R;

import units.AdBanner;
import units.AppState;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.CrashReportHelper;
import units.ImageGalleryAdapter;
import units.ImageSliderDialog;
import units.SoundPlayer;
import units.SubtitleFontApplier;

public class GalleryActivity extends Activity {

    private static final List<String> publishPermissions = Arrays.asList("publish_actions");
    private Context context;
    private ArrayList<String> imagePaths;
    /**
     * Static so the static visible-range getters can read it without an instance. Each new
     * instance overwrites it in `onCreate`, which is why `onDestroy` clears it only while it still
     * holds that instance's own grid.
     */
    private static GridView gridView;
    private SharedPreferences prefs;
    private ImageGalleryAdapter adapter;
    /**
     * Set by `deleteImage` and consumed by the viewer's dismiss listener, which rebuilds the grid
     * once and clears the flag.
     */
    private boolean pendingRefresh = false;
    private Bitmap background;
    private RelativeLayout container;
    private boolean pendingReauthorization = false;
    private Tracker tracker;
    /**
     * The grid cell that was long-pressed; its tag is read as the file path when Share or Delete
     * is chosen.
     */
    private View selectedView;
    private Dialog imageActionDialog;
    private Dialog deleteDialog;
    private ImageSliderDialog viewer;
    /**
     * Index of the image open in the viewer, or -1 when none is open. It is written to the saved
     * state, and `onCreate` passes it back to `openViewer`, which ignores negative values.
     */
    private int position = -1;
    private LinearLayout adContainer;
    /**
     * Set first thing in `onDestroy`, so that dismissing the viewer there does not reload the
     * banner or rebuild the grid on a closing activity.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ((ColoringBook) getApplication()).getTracker(ColoringBook.TrackerType.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableExceptionReporting(true);
        // Set screen name.
        tracker.setScreenName("com.garvarel.pen.GalleryActivity");
        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        AppState.init(this);
        context = this;
        AppState.applyLocale(this);
        setContentView(R.layout.gallery_activity);
        container = (RelativeLayout) findViewById(R.id.my_gallery_container);
        // Kept in a field rather than only inside the drawable, so `onDestroy` can recycle it.
        background = BitmapLoader.decodeResource(this, R.drawable.project_list_bg,
                Bitmap.Config.ARGB_8888);
        BitmapDrawable ob = new BitmapDrawable(background);
        container.setBackgroundDrawable(ob);
        new SubtitleFontApplier(this).applySubtitleFont();

        imagePaths = new ArrayList<String>();
        gridView = (GridView) findViewById(R.id.grid);
        prefs = getSharedPreferences("settings",
                Context.MODE_PRIVATE);

        // `loadImagePaths` first replaces `imagePaths` with an empty list. If it then throws, for
        // example when the folder is missing or empty, the handlers below swallow the error and
        // the grid is built over that empty list.
        try {
            loadImagePaths();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int c = imagePaths.size();
        adapter = new ImageGalleryAdapter(GalleryActivity.this, imagePaths);
        // A stored `swdp` from 321 to 620 selects a wider column: 220 dp in portrait or 190 dp in
        // landscape. With the key absent, the default of 320 skips this branch.
        if (prefs.getInt("swdp", 320) > 320 && prefs.getInt("swdp", 320) <= 620) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                gridView.setColumnWidth(Math.round(TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                220,
                                getResources()
                                        .getDisplayMetrics())));
            else
                gridView.setColumnWidth(Math.round(TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                190,
                                getResources()
                                        .getDisplayMetrics())));
        }
        gridView.setColumnWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.gallery_item_width)));
        gridView.setAdapter(adapter);

        // A tap plays the button sound and opens the slider at the tapped index.
        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                SoundPlayer.play(context, R.raw.button);
                openViewer(position);

            }

        });

        // Returning true consumes the long press, so the tap listener does not also open the
        // viewer.
        gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                                           int index, long id) {
                SoundPlayer.play(context, R.raw.button);
                Log.d("VIEW TAG", "" + v.getTag());
                showImageActionDialog(v);
                return true;
            }
        });

        adContainer = (LinearLayout) findViewById(R.id.AdContainer);

        AdBanner.load(this, adContainer);

        // Only a recreated activity has a saved state. A saved `position` of -1 means no viewer
        // was open, and `openViewer` then does nothing.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            openViewer(position);

        }

    }

    /**
     * Lets other code record the viewer index that `onSaveInstanceState` stores.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Sends an analytics click event, then shows a full-screen `ImageSliderDialog` over the whole
     * path list, starting at `position`. A negative `position` is the "no viewer" marker and shows
     * nothing.
     */
    private void openViewer(int position) {
        if (position >= 0) {

            String name = new File(imagePaths.get(position)).getName();

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gallery List")
                    .setAction("click")
                    .setLabel("Image")
                    .setValue(0L).build());

            viewer = new ImageSliderDialog(context, R.style.full_screen_dialog,
                    imagePaths, position);
            // On close, unless the activity is destroyed, this reloads the banner and applies a
            // refresh deferred by a delete. It also resets position so a later state save does not
            // reopen the viewer.
            viewer.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!destroyed) {
                        AdBanner.load(GalleryActivity.this, adContainer);
                    }
                    if (pendingRefresh && !destroyed) {
                        refreshGallery();
                        pendingRefresh = false;
                    }
                    GalleryActivity.this.position = -1;
                    viewer = null;

                }
            });
            // Recorded before `show`, so a state save while the slider is open stores this index.
            this.position = position;
            viewer.show();

        }
    }

    /**
     * Rebuilds `imagePaths` from the `FingerPenPrincesses` folder on external storage when it is
     * mounted, and under the app's private files directory otherwise. Only entries whose full path
     * contains exactly two hyphens are kept.
     */
    private void loadImagePaths() throws XmlPullParserException {
        imagePaths = new ArrayList<String>();

        String extdir;

        String state = android.os.Environment.getExternalStorageState();

        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {

            extdir = android.os.Environment.getExternalStorageDirectory()
                    .toString();
        } else {
            extdir = context
                    .getFilesDir() + "";
        }

        File dir = new File(extdir + "/FingerPenPrincesses/");
        // `listFiles` returns null when the folder does not exist or cannot be read.
        File[] projects = dir.listFiles();

        // Throws when `projects` is null or empty, which ends the scan with `imagePaths` still
        // empty; every caller catches this.
        Log.d("LIST", projects[0].toString());

        for (int i = 0; i < projects.length; i++) {
            // The whole path string is split, not just the file name. For example,
            // `.../FingerPenPrincesses/a-b-c.png` gives three parts and is kept, but a hyphen in
            // any parent folder name adds a part and drops the entry.
            if (projects[i].toString().split("-").length == 3) {
                imagePaths.add(projects[i].toString());
            }
        }

    }

    /**
     * Returns 0 when no grid is registered, for example after `onDestroy` has cleared it.
     */
    public static int getFirstVisiblePosition() {
        if (gridView != null)
            return gridView.getFirstVisiblePosition();
        else
            return 0;

    }

    public static int getLastVisiblePosition() {
        if (gridView != null)
            return gridView.getLastVisiblePosition();
        else
            return 0;

    }

    /**
     * Looks up the ad container again and reloads the banner on every resume, after resuming the
     * ad and before resuming the music.
     */
    @Override
    public void onResume() {
        super.onResume();
        CrashReportHelper.addCustomCrashData("screen", "gallery");
        AdBanner.resume();

        adContainer = (LinearLayout) findViewById(R.id.AdContainer);

        AdBanner.load(this, adContainer);

        BackgroundMusic.resume(this);

    }

    /**
     * The adapter's cache is cleared on every pause, so thumbnails are held only while the screen
     * is in front.
     */
    @Override
    public void onPause() {
        AdBanner.pause();
        super.onPause();
        adapter.clearCache();
        BackgroundMusic.onPause(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Tears down in an order that matters: the flag comes first, then the background is detached
     * before it is recycled, then open dialogs are dismissed, the static grid is released and the
     * ad is destroyed.
     */
    @Override
    public void onDestroy() {
        Log.d("GalleryActivity", "onDestroy");
        destroyed = true;
        // Detaches the drawable first so the container no longer references the bitmap that is
        // recycled next.
        if (container != null)
            container.setBackgroundResource(0);

        if (background != null) {
            if (!background.isRecycled())
                background.recycle();
        }
        background = null;
        if (imageActionDialog != null) {
            imageActionDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = null;
        // Dismissing the viewer runs its dismiss listener, which sees `destroyed` and skips the
        // banner reload and the refresh.
        if (viewer != null) {

            viewer.dismiss();
        }
        viewer = null;
        // Compares against this instance's grid, so a newer instance's grid in the static field is
        // left in place.
        if (gridView == findViewById(R.id.grid)) gridView = null;
        AdBanner.destroy();

        super.onDestroy();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The stored `pendingPublishReauthorization` flag is not read back in `onCreate`. The stored
     * `position` is, and it reopens the viewer there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pendingPublishReauthorization",
                pendingReauthorization);
        outState.putInt("position", position);
    }

    /**
     * Back always starts `ColoringBookActivity` and finishes this screen, instead of returning to
     * whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ColoringBookActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Logs a share event, then offers the image file to any app that accepts `ACTION_SEND` with an
     * image MIME type, through the system chooser.
     */
    @SuppressWarnings("deprecation")
    private void shareImage(String path) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("Share_button")
                .setValue(0L).build());

        Uri uri = Uri.fromFile(new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Pauses the music before the chooser takes the foreground.
        BackgroundMusic.pause();
        startActivity(Intent.createChooser(shareIntent, "Share via"));

    }

    /**
     * Deletes the file, logs the deletion with the file name, reloads the paths and rebuilds the
     * grid at once. It also marks the viewer dismiss to rebuild again.
     */
    private void deleteImage(final String path) {
        final File file = new File(path);
        // The boolean result is ignored; the reload below lists whatever files remain on disk.
        file.delete();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("delete picture: " + file.getName())
                .setValue(0L).build());
        try {
            loadImagePaths();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers deletes made while the slider is open: when it closes, the grid is rebuilt from
        // disk once more.
        pendingRefresh = true;
        refreshGallery();

    }

    /**
     * Reloads paths and always replaces the adapter with a new one over the new list, rather than
     * updating the old adapter. `gridView` must still be set, so this depends on `onDestroy` not
     * having run.
     */
    public void refreshGallery() {
        try {
            loadImagePaths();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter = new ImageGalleryAdapter(GalleryActivity.this, imagePaths);
        gridView.setAdapter(adapter);
        gridView.invalidateViews();
    }

    /**
     * Asks the user to confirm deleting `path`. On Yes it closes `actionDialog` if one is given,
     * closes itself, clears `deleteDialog` and calls `deleteImage`. On No it only closes itself.
     */
    public void showDeleteDialog(final String path,
                                 final Dialog actionDialog) {
        Log.d("TAG IN DELETE", path);
        deleteDialog = new Dialog(context) {

            // Holds the dialog itself, so the click listeners, which are anonymous classes, can
            // dismiss it.
            private Dialog dialog = this;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                setContentView(R.layout.delete_image_dialog);

                getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // If a font asset fails to load, the error is swallowed, the typeface stays null
                // and the views keep the layout's default font.
                Typeface tf = null, tf2 = null;
                try {
                    tf = Typeface.createFromAsset(getAssets(),
                            "fonts/segoeprb.ttf");

                } catch (Exception e) {
                }

                TextView text = (TextView) findViewById(R.id.buy_dialog_tv1);

                if (tf != null) {
                    text.setTypeface(tf);
                }

                text.setText(R.string.cSAVE_DELETE_IMAGE_QUESTION);

                try {
                    tf2 = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
                } catch (Exception e) {
                }

                Button ok = (Button) findViewById(R.id.buy_button_yes);
                ok.setText(R.string.cYES);
                Button cancel = (Button) findViewById(R.id.buy_button_no);
                cancel.setText(R.string.cNO);

                if (tf2 != null) {
                    ok.setTypeface(tf2);
                    cancel.setTypeface(tf2);

                }

                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(context, R.raw.button);

                        if (actionDialog != null)
                            actionDialog.dismiss();
                        dialog.dismiss();
                        // Cleared before deleting so `onDestroy` does not try to dismiss a dialog
                        // that is already closed.
                        deleteDialog = null;
                        deleteImage(path);
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(context, R.raw.button);
                        dialog.dismiss();
                        deleteDialog = null;
                    }
                });
            }

            @Override
            public void onStop() {

            }
        };
        // Must come before `show`, since window features are set before the content is created.
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.show();
    }

    /**
     * Opens a three-button menu for a long-pressed cell: Share, Delete or Cancel. The cell is kept
     * in `selectedView` until a button is pressed, and each button clears both `selectedView` and
     * `imageActionDialog`.
     */
    public void showImageActionDialog(View view) {
        selectedView = view;
        Log.d("VIEW TAG", "" + selectedView.getTag());
        imageActionDialog = new Dialog(this) {

            private Dialog dialog = this;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                setContentView(R.layout.save_image_dialog);

                getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
                Typeface tf = null, tf2 = null;
                try {
                    tf = Typeface.createFromAsset(getAssets(),
                            "fonts/segoeprb.ttf");

                } catch (Exception e) {
                }

                TextView text = (TextView) findViewById(R.id.buy_dialog_tv1);
                TextView text2 = (TextView) findViewById(R.id.buy_dialog_tv2);
                TextView text3 = (TextView) findViewById(R.id.buy_dialog_tv3);

                if (tf != null) {
                    text.setTypeface(tf);
                    text2.setTypeface(tf);
                    text3.setTypeface(tf);
                }
                text.setText(R.string.cWHAT_TO_DO);

                text2.setVisibility(View.GONE);
                text3.setVisibility(View.GONE);

                try {
                    tf2 = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
                } catch (Exception e) {
                }

                // The layout's Yes and No buttons are reused as Share and Delete: their text is
                // blanked and icon backgrounds are shown instead.
                Button share = (Button) findViewById(R.id.buy_button_yes);
                share.setBackgroundResource(R.drawable.button_share);
                share.setText("");
                Button delete = (Button) findViewById(R.id.buy_button_no);
                delete.setText("");
                delete.setBackgroundResource(R.drawable.button_delete);
                Button cancel = (Button) findViewById(R.id.buy_button_cancel);
                cancel.setText(R.string.cCANCEL);

                if (tf2 != null) {
                    share.setTypeface(tf2);
                    delete.setTypeface(tf2);
                    cancel.setTypeface(tf2);

                }

                share.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(context, R.raw.button);
                        dialog.dismiss();
                        imageActionDialog = null;
                        // The cell's tag is turned into a string and used as the file path.
                        shareImage("" + selectedView.getTag());
                        selectedView = null;
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(context, R.raw.button);
                        dialog.dismiss();
                        imageActionDialog = null;
                        // Passes null because this menu is already dismissed, so the confirm
                        // dialog has no other dialog to close.
                        showDeleteDialog("" + selectedView.getTag(), null);
                        selectedView = null;
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundPlayer.play(context, R.raw.button);
                        dialog.dismiss();
                        selectedView = null;
                        imageActionDialog = null;
                    }
                });

            }
        };
        imageActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageActionDialog.show();

    }

}
