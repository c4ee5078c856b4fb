/*
 * Full-screen viewer that shows one saved picture at a time from a list of file paths and moves
 * between them with horizontal swipes, wrapping at both ends. Three image views inside a
 * ViewAnimator take turns as slots. Each swipe first shows a quick decode, then a LoadImageTask
 * swaps in a full decode, and a one-permit semaphore blocks further swipes until that task ends.
 * Swipes call toggleOrientation, and a watcher thread calls useSensorOrientation about a second
 * after the last one; the two share lastSwipeTime under a lock on the dialog. Buttons share a
 * watermarked copy, ask the gallery to delete, or open the picture for editing, and onStop frees
 * the bitmaps once onStart has completed.
 */
package units;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.garvarel.pen.ColoringBook;
import com.garvarel.pen.DrawingActivity;
import com.garvarel.pen.GalleryActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import princess.coloring.book.kids.R;

/**
 * Registered as the animator's touch listener, so it receives the raw down and up events that
 * drive swipes and taps.
 */
public class ImageSliderDialog extends Dialog implements View.OnTouchListener {

    private Context context;
    /**
     * Index into imagePaths of the picture on screen; swipes wrap it within 0 to size-1.
     */
    private int position;
    /**
     * A private copy, so later changes to the caller's list do not shift positions here.
     */
    private ArrayList<String> imagePaths;
    private Bitmap currentBitmap;
    /**
     * Keeps the bitmap shown before the last swipe referenced until LoadImageTask drops it.
     */
    private Bitmap previousBitmap;
    /**
     * The three slots filled in onStart; viewIndex picks which one receives the next image.
     */
    private ArrayList<ImageView> imageViews;
    private ViewAnimator animator;
    private GalleryActivity gallery;
    private Typeface typeface;
    private TextView dateView;
    private boolean refreshPending = false;
    /**
     * Lets inner classes name the dialog, both as the lock guarding lastSwipeTime and as the
     * argument to showDeleteDialog.
     */
    private ImageSliderDialog dialog = this;
    /**
     * Always 0, 1 or 2, because every change is taken mod 3.
     */
    private int viewIndex;
    float touchDownX, touchDownY;
    /**
     * One permit: a swipe takes it and LoadImageTask gives it back, so swipes that arrive while it
     * is held are ignored.
     */
    private Semaphore swipeLock;
    /**
     * Millisecond time of the last swipe, where 0 means no orientation restore is pending; it is
     * read and written only inside synchronized (dialog).
     */
    long lastSwipeTime = 0;
    private Thread watchThread;
    private com.google.android.gms.analytics.Tracker tracker;
    /**
     * Set in onStop so that the watcher loop exits.
     */
    private boolean stopping = false;
    private boolean finished = false;
    /**
     * Set as the last step of onStart; the cleanup thread from onStop waits for it.
     */
    private boolean started = false;


    /**
     * The context must be a GalleryActivity, because it is cast here and in several handlers; any
     * other context throws ClassCastException.
     */
    public ImageSliderDialog(Context context, int theme, ArrayList<String> imagePaths, int position) {
        super(context, theme);
        this.imagePaths = new ArrayList<String>(imagePaths);
        this.position = position;
        this.context = context;
        this.gallery = (GalleryActivity)this.context;
        imageViews = new ArrayList<ImageView>();
        swipeLock = new Semaphore(1);

        // Mode 1 is in force before the first decode in onStart.
        BitmapLoader.setDecodeMode(1);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("ImageSliderDialog", "onCreate");

        // Runs before the first lastSwipeTime is set, so the watcher thread releases this toggle
        // too.
        OrientationHelper.toggleOrientation( (GalleryActivity)context );
        super.onCreate(savedInstanceState);

        // Get tracker and report view

        tracker = ((ColoringBook)(context.getApplicationContext())).getTracker(
                ColoringBook.TrackerType.APP_TRACKER);

        tracker.enableAdvertisingIdCollection(true);
        tracker.enableExceptionReporting(true);
        // The screen name and screen-view hit are sent once for each creation of the dialog.
        tracker.setScreenName("com.garvarel.pen.units.ImageSliderDialog");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // Starting at the current time rather than 0 makes the watcher call useSensorOrientation
        // about a second after creation.
        lastSwipeTime = System.currentTimeMillis();

        // Locks the orientation again one second after the last swipe
        watchThread = new Thread() {
            @Override
            public void run() {

                // The 200 ms polling means the restore lands about 1.0 to 1.2 s after the last
                // swipe.
                while (true) {
                    if (stopping || finished) break;
                    try {
                        // An interrupt is only printed; the loop ends only through the stopping or
                        // finished flags.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Resetting to 0 makes the release fire once per swipe burst instead of every 200
                    // ms poll.
                    // Locked with the swipes' updates, so one between the check and the reset is kept.
                    synchronized (dialog) {
                        if (System.currentTimeMillis() > lastSwipeTime +1000 && lastSwipeTime > 0) {
                            OrientationHelper.useSensorOrientation( (GalleryActivity)context );
                            lastSwipeTime = 0;
                        }
                    }
                }

                // Lets the sensor choose the orientation again once the dialog stops.
                OrientationHelper.useSensorOrientation( (GalleryActivity)context );
            }
        };
        watchThread.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("ImageSliderDialog", "onStop");

        // Ends the watcher loop, which then calls useSensorOrientation once more.
        stopping = true;
        // Any swipe after this point makes gallery.setPosition throw, and that exception is caught
        // and only printed.
        gallery = null;

        // Refresh the gallery when the dialog is closed
        if (refreshPending) {
            ((GalleryActivity)context).refreshGallery();
        }
        
        // Clear images and recycle bitmaps once onStart has finished

        new Thread() {
            @Override
            public void run() {
                // Polls every 100 ms and leaves only once started is true, so the slots and the
                // first bitmap exist before they are cleared.
                while (true) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (started) break;
                }

                for (int i=0; i<imageViews.size(); i++) {
                    imageViews.get(i).setImageBitmap(null);
                }

                // The isRecycled checks keep a bitmap from being recycled twice, and the nulling
                // makes later code see no bitmap.
                if (currentBitmap != null && !currentBitmap.isRecycled()) currentBitmap.recycle();
                currentBitmap = null;
                if (previousBitmap != null && !previousBitmap.isRecycled()) previousBitmap.recycle();
                previousBitmap = null;
            }
        }.start();
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // The layout is set in onStart, so it is built again each time the dialog starts.
        setContentView(R.layout.image_slider);

        Log.d("ImageSliderDialog", "onStart");

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        animator = (ViewAnimator) findViewById(R.id.va);

        // These three views are the rotating slots that viewIndex indexes.
        imageViews.add((ImageView)findViewById(R.id.image1));
        imageViews.add((ImageView)findViewById(R.id.image2));
        imageViews.add((ImageView)findViewById(R.id.image3));

        File img = null;
        try {
            img = new File(imagePaths.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }

        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream( new FileInputStream(img) );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The first picture is decoded in full straight away, with no sampled preview.
        currentBitmap = BitmapLoader.decodeStream( context, bufferedInputStream );

        // The middle slot holds the opening picture; swipes step from here.
        viewIndex = 1;

        imageViews.get(viewIndex).setImageBitmap( currentBitmap );

        animator.setOnTouchListener(this);

        // A ViewAnimator starts on its first child, so this moves it to its second child.
        animator.showNext();

        // The asset font is used for the date label and for the delete and edit buttons.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/comic.ttf");
        dateView = (TextView) findViewById(R.id.createdDate);
        dateView.setTypeface(typeface);

        Date lastModDate = new Date(img.lastModified());
        String dateText;
        // In landscape the label and date share one line, and in portrait they are split over two;
        // after a swipe the text is always on one line.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dateText = context.getResources().getString(R.string.created) + " " + new SimpleDateFormat("dd.MM.yyyy").format(lastModDate);
        } else {
            dateText = context.getResources().getString(R.string.created) + " \n" + new SimpleDateFormat("dd.MM.yyyy").format(lastModDate);
        }
        dateView.setText(dateText);

        ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.play( context, R.raw.button );
                // Reads position at click time, so after swipes the picture on screen is the one
                // shared.
                shareImage( imagePaths.get(position) );
            }
        });

        Button delete = (Button) findViewById(R.id.btnDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the path and this dialog to the gallery, which shows the delete
                // confirmation.
                SoundPlayer.play( context, R.raw.button );
                ((GalleryActivity) context).showDeleteDialog(imagePaths.get(position), dialog);
            }
        });

        Button edit = (Button) findViewById(R.id.btnEdit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundPlayer.play( context, R.raw.button );
                String image = imagePaths.get( position );

                Log.d("ImageSliderDialog", "image: " + image);

                // Drops everything up to and including the first app folder segment, leaving the
                // path relative to that folder.
                String file_name = image.replaceFirst("^.*?/FingerPenPrincesses/", "");
                Log.d("ImageSliderDialog", "fileName = " + file_name);

                // For example, "a-b-c.png" splits into three parts, giving category "a" and image
                // "b". Any other number of parts leaves both empty, so nothing matches and the
                // blank-page branch runs.
                String break_apart_name[] = file_name.split("-");
                String image_name = "";
                String category_name = "";

                if (break_apart_name.length == 3)
                {
                    category_name = break_apart_name[0];
                    image_name = break_apart_name[1];
                }

                Log.d("ImageSliderDialog", "looking for image " + image_name + " in category " + category_name);

                boolean exists = false;
                // AppState.categories and AppState.categoryPages are read as parallel lists: index
                // i in one matches index i in the other.
                cat_loop:
                for (int i=0 ; i<AppState.categories.size() ; i++)
                {
                    String category = AppState.categories.get(i).getName();

                    Log.d("ImageSliderDialog", "checking category " + category);
                    if (category.equals(category_name))
                    {
                        for (int l = 0 ; l<AppState.categoryPages.get(i).size() ; l++)
                        {
                            String check_image_name = AppState.categoryPages.get(i).get(l).getName();
                            Log.d("ImageSliderDialog", "checking image " + check_image_name);

                            if (check_image_name.equals(image_name))
                            {
                                Log.d("ImageSliderDialog", "image " + check_image_name + " matches!");
                                exists = true;
                                // The labelled break leaves both loops as soon as a page matches.
                                break cat_loop;
                            }
                        }
                        // The search stops at the first category with a matching name, even if
                        // none of its pages match.
                        break;
                    }
                }

                // On a match the drawing screen opens with the real page name and category.
                // Otherwise it opens with "empty" and "free_sample". Both branches pass the photo
                // path and finish the gallery.
                if (exists)
                {
                    GalleryActivity activity = (GalleryActivity)context;

                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("edit picture").setValue(0L).build());

                    Intent intent = new Intent(context, DrawingActivity.class);

                    intent.putExtra("from", "GalleryActivity");
                    intent.putExtra("photo", file_name);
                    intent.putExtra("name", image_name);
                    intent.putExtra("category", category_name);

                    activity.startActivity(intent);
                    activity.finish();
                }
                else
                {
                    GalleryActivity activity = (GalleryActivity) context;

                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("edit picture: empty").setValue(0L).build());

                    Intent intent = new Intent(context, DrawingActivity.class);

                    intent.putExtra("from", "GalleryActivity");
                    intent.putExtra("photo", file_name);
                    intent.putExtra("name", "empty");
                    intent.putExtra("category", "free_sample");

                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });

        delete.setTypeface(typeface);
        edit.setTypeface(typeface);

        // prepare runs before load, and the banner goes into this dialog's own container.
        AdBanner.prepare();
        ViewGroup bannerAdContainer = (ViewGroup)findViewById(R.id.AdContainer);
        AdBanner.load((Activity)context, bannerAdContainer);

        // Set last so that onStop's cleanup thread starts only after everything above is in place.
        started = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only down and up events are handled; movement in between is ignored.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                
                // A rightward move of more than 100 px goes to the previous picture; vertical
                // movement is not considered.
                if (event.getX() - touchDownX > 100) {

                    // tryAcquire does not wait: if the last swipe's LoadImageTask is still
                    // running, this swipe is dropped.
                    if (swipeLock.tryAcquire()) {

                        // The toggle comes before the timestamp, so the watcher undoes it a second
                        // after the latest swipe.
                        OrientationHelper.toggleOrientation((GalleryActivity)context);
                        synchronized (dialog) {
                            lastSwipeTime = System.currentTimeMillis();
                        }

                        // Slides the new picture in from the left and the old one out to the
                        // right, following the finger.
                        animator.setInAnimation( inFromLeft() );
                        animator.setOutAnimation( outToRight() );
                        // Wraps at the start; with 5 paths, position 0 becomes 4.
                        if (position == 0) {
                            position = imagePaths.size()-1;
                        } else {
                            position--;
                        }

                        try {
                            gallery.setPosition( position );
                        } catch ( Exception e) {
                            e.printStackTrace();
                        }

                        // Stepping +1 mod 3 moves slot 1 to 2, and slot 2 to 0.
                        viewIndex++;
                        viewIndex = viewIndex % 3;

                        File img;
                        try {
                            img = new File(imagePaths.get(position));
                        } catch (Exception e) {
                            img = null;
                            e.printStackTrace();
                        } 

                        BufferedInputStream bufferedInputStream = null;
                        try {
                            bufferedInputStream = new BufferedInputStream( new FileInputStream(img) );
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        // The old bitmap stays referenced while the new one is shown.
                        previousBitmap = currentBitmap;
                        // Passes 4 for a quick first image; LoadImageTask later replaces it with a
                        // decodeStream result.
                        currentBitmap = BitmapLoader.decodeSampledBitmap( context, bufferedInputStream, (short)4 );

                        imageViews.get(viewIndex).setImageBitmap( currentBitmap );
                        animator.showNext();

                        Date lastModDate = new Date(img.lastModified());
                        // Always one line here, whatever the orientation.
                        String dateText = context.getResources().getString(R.string.created) + " " + new SimpleDateFormat("dd.MM.yyyy").format(lastModDate);
                        dateView.setText(dateText);

                        // The task opens the file again from position when it runs, rather than
                        // using the stream handed to it.
                        new LoadImageTask()
                            .execute(bufferedInputStream);
                    }

                } else if (event.getX() - touchDownX < -100) {

                    if (swipeLock.tryAcquire()) {

                        OrientationHelper.toggleOrientation((GalleryActivity)context);
                        synchronized (dialog) {
                            lastSwipeTime = System.currentTimeMillis();
                        }

                        animator.setInAnimation( inFromRight() );
                        animator.setOutAnimation( outToLeft() );
                        // Wraps at the end; with 5 paths, position 4 becomes 0.
                        if (position == imagePaths.size()-1) {
                            position = 0;
                        } else {
                            position++;
                        }

                        try {
                            gallery.setPosition( position );
                        } catch ( Exception e) {
                            e.printStackTrace();
                        }

                        // Adding 2 mod 3 steps back one slot: 1 becomes 0, and 0 becomes 2.
                        viewIndex = viewIndex + 2;
                        viewIndex = viewIndex % 3;

                        File img;
                        try {
                            img = new File(imagePaths.get(position));
                        } catch (Exception e) {
                            img = null;
                            e.printStackTrace();
                        } 

                        BufferedInputStream bufferedInputStream = null;
                        try {
                            bufferedInputStream = new BufferedInputStream( new FileInputStream(img) );
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        previousBitmap = currentBitmap;

                        // Mode 2 applies only to this preview decode; mode 1 is restored right
                        // after, and LoadImageTask sets it again.
                        BitmapLoader.setDecodeMode(2);
                        currentBitmap = BitmapLoader.decodeSampledBitmap( context, bufferedInputStream , (short)4);
                        BitmapLoader.setDecodeMode(1);

                        imageViews.get(viewIndex).setImageBitmap( currentBitmap );
                        animator.showPrevious();

                        Date lastModDate = new Date(img.lastModified());
                        String dateText = context.getResources().getString(R.string.created) + " " + new SimpleDateFormat("dd.MM.yyyy").format(lastModDate);
                        dateView.setText(dateText);

                        new LoadImageTask()
                            .execute(bufferedInputStream);
                    }

                } else {
                    // To detect single touch
                    double distance = Math.sqrt( Math.pow(event.getX() - touchDownX, 2) + Math.pow(event.getY() - touchDownY, 2) );
                    // Reached when the horizontal move is 100 px or less. Only a total move under
                    // 20 px dismisses: dx 12 and dy 16 give exactly 20, so the dialog stays open.
                    if (distance < 20) {
                        dismissIfShowing();
                    }
                }
                break;
            }
        }
        // Consuming every event keeps the down and up of each gesture coming to this listener.
        return true;
    }

    private void dismissIfShowing() {
        // The isShowing check keeps dismiss from being called on a dialog that is not on screen.
        if (this.isShowing()) {
            this.dismiss();
        }
    }
    
    /**
     * Moves X from one full parent width to the right back to 0 over 200 ms, speeding up as it
     * goes; the other three animations differ only in their start and end X.
     */
    private Animation inFromRight() {
        Animation inFromRight = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(200);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    
    /**
     * X goes from 0 to one parent width to the left.
     */
    private Animation outToLeft() {
        Animation outtoLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f

        );
        outtoLeft.setDuration(200);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }
    
    /**
     * X goes from one parent width to the left back to 0.
     */
    private Animation inFromLeft() {
        Animation inFromLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(200);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }
    
    /**
     * X goes from 0 to one parent width to the right.
     */
    private Animation outToRight() {
        Animation outtoRight = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f

        );
        outtoRight.setDuration(200);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Decodes the picture, draws a watermark, a footer bar, the date and a caption onto a copy,
     * writes it as a PNG to external storage, then starts an ACTION_SEND for it. Each failure
     * returns early without sharing.
     */
    private void shareImage(String path)
    {
        //load a bitmap from file
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Bitmap bitmap = BitmapLoader.decodeStream(context, in);

        //create a mutable copy of the bitmap
        Bitmap mutableBitmap = null;
        try {
            // Canvas needs a mutable bitmap. If decoding gave null, the NullPointerException is
            // caught and nothing is shared.
            mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        // Track button press
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Share_button").setValue(0L).build());

        Canvas bitmapCanvas = new Canvas(mutableBitmap);

        Bitmap watermark = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.watermark);
        // x = bitmap width - watermark width and y = 0 put the watermark in the top-right corner.
        bitmapCanvas.drawBitmap(
                watermark,
                mutableBitmap.getWidth() - watermark.getWidth(),
                0,
                new Paint()
        );
        Paint paint = new Paint();

        // For a 1080x1920 screen the factor is 1080/800 = 1.35, giving text size round(24.3) = 24,
        // a bar round(40.5) = 41 px tall, and baselines round(13.5) = 14 px above the bottom.
        float scaleFactor = Math.min(AppState.screenWidth, AppState.screenHeight) / 800.0f;

        paint.setTextSize(Math.round(18f * scaleFactor));
        paint.setColor(Color.parseColor("#f8bd88"));
        paint.setStyle(Paint.Style.FILL);

        // Spans the full width along the bottom edge of the picture.
        Rect r=new Rect(0, mutableBitmap.getHeight() - Math.round(30f * scaleFactor), mutableBitmap.getWidth(), mutableBitmap.getHeight());
        bitmapCanvas.drawRect(r, paint);

        paint.setColor(Color.parseColor("#8f4400"));
        // The stroke style draws the date and caption as outlined text.
        paint.setStyle(Paint.Style.STROKE);

        paint.setTextAlign(Paint.Align.LEFT);
        // Shows the day of sharing, not the file's date, formatted in the UK locale, 10 px from
        // the left edge.
        bitmapCanvas.drawText(
                new SimpleDateFormat("dd.MM.yyyy", Locale.UK).format(Calendar.getInstance().getTime()),
                10f, mutableBitmap.getHeight() - Math.round(10f * scaleFactor),
                paint
        );

        paint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned so the caption ends 10 px from the right edge.
        bitmapCanvas.drawText(
                context.getResources().getString(R.string.watermark_text),
                mutableBitmap.getWidth() - 10, mutableBitmap.getHeight() - Math.round(10f * scaleFactor),
                paint
        );

        FileOutputStream fOutputStream;
        File sdCard = Environment.getExternalStorageDirectory();
        // The result of mkdirs is not checked; a folder that cannot be made shows up as the
        // FileNotFoundException below.
        new File(sdCard, "FingerPenPrincesses/share/").mkdirs();

        // A fixed file name, so each share overwrites the last one.
        File file = new File(sdCard, "FingerPenPrincesses/share/" + "share.png");

        try {
            fOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
            fOutputStream.flush();
            fOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // A plain file Uri is passed to the receiving app as EXTRA_STREAM.
        Uri uri = Uri.fromFile(file);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        // Music is paused before another app takes the foreground.
        BackgroundMusic.pause();
        share.putExtra(Intent.EXTRA_STREAM, uri);

        context.startActivity(share);
    }

    /**
     * Runs the full decode on a worker thread, shows it in the current slot on the UI thread, and
     * gives back the swipe permit.
     */
    private class LoadImageTask extends AsyncTask<InputStream, Void, Integer> {
 
        @Override
        protected void onPreExecute() {

        }
 
        @Override
        protected Integer doInBackground(InputStream... params) {
            return loadNextImage(params);
        }
 
        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread, so the slot is updated there.
            showLoadedImage(result);
        }

        protected Integer loadNextImage(InputStream... params) {
            try {

                try {
                    // The 300 ms pause outlasts the 200 ms slide animations.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String stacktrace = sw.toString(); // stack trace as a string
                    AppState.sendReport(stacktrace);
                }

                // Drops the reference to the bitmap from before the swipe.
                if (previousBitmap != null && !previousBitmap.isRecycled()) previousBitmap = null;

                File img = null;
                try {
                    // Reads position when the task runs, so it decodes whichever picture is
                    // current at that moment.
                    img = new File(imagePaths.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String stacktrace = sw.toString(); // stack trace as a string
                    AppState.sendReport(stacktrace);
                }

                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream( new FileInputStream(img) );
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String stacktrace = sw.toString(); // stack trace as a string
                    AppState.sendReport(stacktrace);
                }

                BitmapLoader.setDecodeMode(1);
                // Overwrites the quick preview in currentBitmap with a full decode in mode 1.
                currentBitmap = BitmapLoader.decodeStream( context, bufferedInputStream);

                // Gives back the permit so the next swipe is accepted.
                swipeLock.release();
            } catch ( Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String stacktrace = sw.toString(); // stack trace as a string
                AppState.sendReport(stacktrace);

                // Released on failure too, so one bad file does not block swiping for good.
                swipeLock.release();
            }
            // The result is not used; showLoadedImage reads currentBitmap and viewIndex instead.
            return null;
        }
 
        protected void showLoadedImage(Integer result) {
            // viewIndex is read at post time, so it names the slot of the latest swipe.
            imageViews.get(viewIndex).setImageBitmap( currentBitmap );
        }
 
    }
}
