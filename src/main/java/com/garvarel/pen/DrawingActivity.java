/*
 * Shows one coloring page, either a line-art asset, a saved photo or a restored bitmap, on a
 * DrawingSurface and turns touches into pencil strokes, rainbow strokes, flood fills or zoom-area
 * selection. onCreate loads the bitmaps, sizes the surface, wires the tool buttons and starts a
 * background thread that waits for the surface size, fits the page into it, hands it to the
 * surface and moves the project's sound polygons into surface coordinates. The tool buttons,
 * changeColor and onTouch all read and write the shared fields toolMode, currentColor and
 * previousColor. The last chosen color is kept in the "settings" preferences under "lastColor".
 * Back navigation clears that color and may ask to save through showSaveDialog.
 */
package com.garvarel.pen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import princess.coloring.book.kids.R;
import units.AdBanner;
import units.AdSettings;
import units.AppState;
import units.BackgroundMusic;
import units.BitmapLoader;
import units.CoordinateGroup;
import units.CrashReportHelper;
import units.InterstitialManager;
import units.IntArrayHolder;
import units.OrientationHelper;
import units.PaletteDialog;
import units.ProjectConfig;
import units.SoundPlayer;
import units.TipsDialog;

public class DrawingActivity extends Activity implements OnTouchListener  {
	/**
	 * sourceBitmap is the asset page, recycled by the scale thread once scaled; scaledBitmap is
	 * surface-sized with the page centred; zoomedBitmap is the 2x crop used while zoomed;
	 * editBitmap is a loaded photo; cacheBitmap comes back from saved state; backgroundBitmap
	 * backs the layout.
	 */
	private Bitmap sourceBitmap, scaledBitmap, cacheBitmap, zoomedBitmap, editBitmap, backgroundBitmap;
	private Path currentPath;
	/**
	 * End of the previous touch segment, in surface coordinates after the zoom matrix is undone;
	 * used as the start of rainbow segments and for the quadTo smoothing.
	 */
	private float lastX = 0;
	private float lastY = 0;
	private int sourceWidth,sourceHeight;
	/**
	 * Counts touch-downs and rainbow segments; it is the phase of the rainbow sine colors and is
	 * reset to 0 on ACTION_UP once it passes 1,000,000.
	 */
	private int strokeCounter=0;
	/**
	 * Set in onPause only when the activity is finishing; the scale thread checks it so it stops
	 * polling for a surface size that may never come.
	 */
	private boolean destroyed = false;
	/**
	 * Stays true until the scale thread has set the base bitmap; onBackPressed does nothing while
	 * it is true.
	 */
	private boolean scalingPending = true;
	private Boolean hintsEnabled;
	/**
	 * Reused buffer for reading the zoom matrix on every touch event, so no array is allocated per
	 * event.
	 */
	private float[] matrixValues = new float[9];
	/**
	 * Fit factor from page pixels to surface pixels; the scale thread computes it.
	 */
	private float scale;
	private long lastTouchTime;
	/**
	 * currentColor may be the string "rainbow"; previousColor holds the last real "#RRGGBB" color
	 * so tools that cannot use the rainbow fall back to it; selectedColor is what changeColor last
	 * received.
	 */
	private String currentColor, previousColor, selectedColor, rainbowColor;
	private ImageButton pencilButton,rubberButton, tubeButton, dropButton;
	private DrawingSurface surface;
	private Thread scaleThread = null;
	/**
	 * Tool codes used throughout: 1 pencil or eraser, 2 rainbow pencil, 3 choosing a zoom area, 4
	 * flood fill (tube or drop).
	 */
	private int toolMode = 1;
	/**
	 * Tool to go back to when a zoom selection ends.
	 */
	private int previousToolMode = 1;
	private Paint strokePaint,cachePaint;
	private String category;
	private int paletteIndex;
	public Button saveButton;
	public Button zoomButton;
	public Button undoButton;
	private String[] paletteColors;
	// whether there are unsaved changes
	private boolean hasDrawn = false;
	/**
	 * The save button acts only while this is false; the save dialog's onStop sets it back to
	 * false.
	 */
	private boolean saving=false;
	/**
	 * Alias of the activity, used inside anonymous listeners where this would mean the listener.
	 */
	private Context context = this;
	private ArrayList<ImageButton> toolButtons;
	public PaletteDialog paletteDialog;
	private ProjectConfig project;
	private RelativeLayout canvasLayout;
	private MediaPlayer player;
	private Dialog saveDialog;
	private Tracker tracker;
	private InterstitialManager interstitialManager;
	 
	/**
	 * Builds the screen in a fixed order: analytics and app state, music, the photo or restored
	 * bitmap, an early return when the orientation must change, the page asset, the layout and
	 * buttons, the surface size, the paints, the initial color, and last the scale thread. Later
	 * steps use fields set by earlier ones, so reordering can leave nulls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        CrashReportHelper.addCustomCrashData("DrawingActivity", "creating");
	    Log.d("DrawingActivity", "onCreate");
	    // The screen view is sent to the app's analytics tracker before any view exists.
	    interstitialManager= new InterstitialManager(this);
	    
	    tracker = ((ColoringBook) getApplication()).getTracker(ColoringBook.TrackerType.APP_TRACKER);
	    tracker.setScreenName("com.garvarel.pen.DrawingActivity");
	 	tracker.enableAdvertisingIdCollection(true);
	 	tracker.enableExceptionReporting(true);
	 	tracker.send(new HitBuilders.ScreenViewBuilder().build());    	
	
	 	// These AppState and orientation calls run before super.onCreate.
	 	AppState.init(this);
	 	AppState.loadCategories(this);
	 	OrientationHelper.toggleOrientation(this);
	 	super.onCreate(savedInstanceState);
	 	AppState.applyLocale(this);  	
	 	 
		BackgroundMusic.pause();
		// Plays a random track from the configured list; the length check matters because
		// Random.nextInt(0) throws IllegalArgumentException.
		if(IntArrayHolder.getValues().length>0){
			Random r = new Random();
			int randomTrackNumber = r.nextInt(IntArrayHolder.getValues().length);
			BackgroundMusic.playTrack(IntArrayHolder.getValues()[randomTrackNumber]);
		}
		cacheBitmap = null;
	    Bundle extras = this.getIntent().getExtras();
	    
		// Reads the bitmap that onSaveInstanceState stored under the same "CacheBitmap" key.
		if(savedInstanceState != null){
			cacheBitmap = savedInstanceState.getParcelable("CacheBitmap");
		}
		lastTouchTime=0;
		
		/// rozpoznanie, czy rysujemy po zdjeciu 
		String photo = extras.getString("photo");
		
		// A new ProjectConfig is built from the page found by category and name, or an empty one
		// when the lookup returns null, so project is never null below.
		ProjectConfig tmpProject = AppState.findPage(extras.getString("category"),extras.getString("name"));
		if(tmpProject == null){
			Log.d("DrawingActivity", "tmpProject is null");
		}else{
			Log.d("DrawingActivity", "tmpProject: "+tmpProject.getName());
		}
		if(tmpProject != null){
			project = new ProjectConfig(tmpProject);
		}else{
			project = new ProjectConfig();
		}
		
		// A photo name in the extras means drawing over a saved picture, read from the
		// "FingerPenPrincesses" folder on external storage when it is mounted, otherwise from the
		// app's files directory. A missing file leaves the stream null before decoding.
		if(photo!=null){
			String dir;
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				dir = Environment.getExternalStorageDirectory().toString();
			}else{
				dir = context.getFilesDir().toString();
			}
			File file;
			try{
				file = new File(dir+"/FingerPenPrincesses/"+photo);
			}catch(Exception e){
				e.printStackTrace();
				file = null;
			}
			
			InputStream in;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				in = null;
			}
			editBitmap = BitmapLoader.decodeStream(context, in);
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else editBitmap=null;
		 
		 
		// auto rotate; the activity is recreated when the orientation changes
		if(editBitmap!=null){
			if(editBitmap.getWidth()<editBitmap.getHeight()){
				if(OrientationHelper.trySetOrientation(this, 1)){
					return;
				}
			}
			else{
				if(OrientationHelper.trySetOrientation(this, 0)){
					return;
				}
			}
		}else
			if(cacheBitmap!=null){
				if(cacheBitmap.getWidth()<cacheBitmap.getHeight()){
					if(OrientationHelper.trySetOrientation(this, 1)){
						return;
					}
				}
				else{
					if(OrientationHelper.trySetOrientation(this, 0)){
						return;
					}
				}
			} else if (project.getOrientation() == 1) {
				if(OrientationHelper.trySetOrientation(this, 1)) {
					return;
				}
			} else if (project.getOrientation() == 0) {
				if(OrientationHelper.trySetOrientation(this, 0)) {
					return;
				}
			}
		 
		category = extras.getString("category");
		 
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	 	AssetManager am = this.getAssets();
	 	InputStream inputStream = null;
	 	 
	 	CrashReportHelper.addCustomCrashData("project", category+"/"+project.getImage());
    	
    	SharedPreferences shares;
    	shares = getSharedPreferences("settings", MODE_PRIVATE);
    	
    	// Stores true under the key made of category plus name, but only when the app's
    	// versionCode is at least the project's version.
    	if(AppState.versionCode >= project.getVersion()){
    		SharedPreferences.Editor edits = shares.edit();
    		edits.putBoolean(project.getCategory() + project.getName(), true);
    		edits.commit();
    	}
    	 
		// Pages live under "projects/<category>/<image>" in the assets; if opening fails,
		// inputStream stays null.
		String fileName = "projects/" + category + "/" + project.getImage();
		Log.d("DrawingActivity", "opening file "+fileName+" from assets");
		try {
			inputStream = am.open(fileName);                                                                                                                              
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
		// The page is decoded as ARGB_8888; its width and height are kept because sourceBitmap
		// itself is recycled later by the scale thread.
		sourceBitmap = BitmapLoader.decodeStream(context, inputStream, Bitmap.Config.ARGB_8888);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		sourceWidth = sourceBitmap.getWidth();
		sourceHeight = sourceBitmap.getHeight(); 
		Log.e("TAG",sourceWidth+"");
		
		paletteDialog = new PaletteDialog(context,R.style.DialogSlideAnim);
	
		setContentView(R.layout.drawing_activity_new);
		

		canvasLayout = (RelativeLayout) this.findViewById(R.id.RelativeLayout1);
		canvasLayout.invalidate();
		
		// The background is decoded as RGB_565. View.setBackground exists only from API 16, so
		// older devices use setBackgroundDrawable.
		backgroundBitmap = BitmapLoader.decodeResource(this, R.drawable.drawing_activity_bg, Bitmap.Config.RGB_565);
		BitmapDrawable background = new BitmapDrawable(context.getResources(), backgroundBitmap);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	canvasLayout.setBackgroundDrawable(background);
        }
        else {
        	canvasLayout.setBackground(background);
        }
        
		saveButton = (Button) this.findViewById(R.id.saveButton);
		zoomButton = (Button) this.findViewById(R.id.zoomButton);
		undoButton = (Button) findViewById(R.id.undoButton);
	
		try{
		    Typeface tf_segoe = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
		    saveButton.setTypeface(tf_segoe);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		// Saving works only when there are unsaved strokes. surface.getBitmap() does the save,
		// then the button hides until the next stroke or fill shows it again. The toast is built
		// as LENGTH_LONG and then shortened, and it is skipped when the activity is finishing.
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!saving && hasDrawn){
				
					SoundPlayer.play(context, R.raw.button);
					surface.getBitmap();
					hasDrawn=false;
					saveButton.setVisibility(View.INVISIBLE);
					
					Toast tst = Toast.makeText(context, context.getResources().getString(R.string.save_image_info), Toast.LENGTH_LONG);
					tst.setDuration(Toast.LENGTH_SHORT);
					if(!isFinishing())tst.show();	
				}
			}
		});
		
		// Toggles zoom. When a zoom matrix exists, clearing it leaves zoom. Otherwise it enters
		// mode 3, keeping the earlier tool unless already in 3, and shows a half-size selection in
		// the centre, e.g. canvas 800x600 gives the rect 200,150 to 600,450.
		zoomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (surface.zoomMatrix != null) {
					surface.zoomMatrix = null;
					((Button)v).setBackgroundResource(R.drawable.button_zoom_in);
				} else {
					if(toolMode != 3) {
						previousToolMode = toolMode;
					}
					toolMode = 3;
					int left = surface.canvasWidth/4;
					int top = surface.canvasHeight/4;
					int right = surface.canvasWidth/2 + left;
					int bottom = surface.canvasHeight/2 + top;
					RectF r = new RectF(left, top,right ,bottom);
					surface.setRect(r);
				}
			}
		});
		
		// Only one undo step is offered; the button stays disabled until the next finished stroke
		// or fill enables it.
		undoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				surface.undo();
				undoButton.setEnabled(false);
			}
			
		});
		undoButton.setEnabled(false);
		
		surface = ((DrawingSurface)this.findViewById(R.id.surfaceView));
		// The project is passed to the surface only when AdSettings.useProject is set.
		if(AdSettings.useProject) {
			this.surface.setProject(project);
		}
		if(editBitmap != null) {
			this.surface.setOverlay(editBitmap, photo);
		}
		
		if(cacheBitmap!=null){ 
			surface.setBitmapToEdit(cacheBitmap);
		}
		
		surface.setCategory(this.project.getCategory());
		surface.setName(this.project.getName());
		surface.setZOrderOnTop(true);
		surface.activity = this;
		
		// Screen size is stored in pixels and in dp, where dp = px / density rounded; e.g. 1280 px
		// at density 2 gives 640 dp.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppState.screenWidth = metrics.widthPixels;
		AppState.screenHeight = metrics.heightPixels;
		AppState.screenWidthDp = Math.round(AppState.screenWidth / getResources().getDisplayMetrics().density);
		AppState.screenHeightDp = Math.round(AppState.screenHeight / getResources().getDisplayMetrics().density);

		// Landscape layout when the surface_width dimension exceeds surface_height. Height is 90%
		// of the shorter screen side and the top margin is 8.75%. If a shown banner is taller than
		// that margin, the margin becomes the banner height and the surface shrinks by the gap.
		// E.g. shorter side 720 gives height 648 and margin 63; with a 100 px banner that becomes
		// 611 and 100.
		if (getResources().getDimensionPixelSize(R.dimen.surface_width) > getResources().getDimensionPixelSize(R.dimen.surface_height)) {
			int pixelHeight = Math.round(0.9F * Math.min(AppState.screenWidth, AppState.screenHeight));
			int topMargin = Math.round(0.0875F * Math.min(AppState.screenWidth, AppState.screenHeight));
			int bannerHeight = AdBanner.getBannerHeight(context);
			if(topMargin < bannerHeight && AdBanner.isBannerShown()){
				pixelHeight -= (bannerHeight - topMargin); 
				topMargin = bannerHeight;
			}
			RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(Math.round(0.704F * Math.max(AppState.screenWidth, AppState.screenHeight)),pixelHeight);
			surfaceLayoutParams.setMargins(Math.round(0.017F * Math.max(AppState.screenWidth, AppState.screenHeight)), topMargin, 0, 0);
			surface.setLayoutParams(surfaceLayoutParams);
		} else {
			// Portrait layout: height 67.1% and top margin 7.31% of the longer side, width 95% of
			// the shorter side, with the same banner adjustment as above.
			int pixelHeight = Math.round(0.671F * Math.max(AppState.screenWidth, AppState.screenHeight));
			int topMargin = Math.round(0.0731F * Math.max(AppState.screenWidth, AppState.screenHeight));
			int bannerHeight = AdBanner.getBannerHeight(context);
			if(topMargin < bannerHeight && AdBanner.isBannerShown()){
				pixelHeight -= (bannerHeight - topMargin); 
				topMargin = bannerHeight;
			}
			RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(Math.round(0.95F * Math.min(AppState.screenWidth, AppState.screenHeight)),pixelHeight);
			surfaceLayoutParams.setMargins(Math.round(0.02125F * Math.min(AppState.screenWidth, AppState.screenHeight)), topMargin, 0, 0);
			surface.setLayoutParams(surfaceLayoutParams);
		}
		
		// Must run after the surface lookup and the screen metrics, since setupPaint reads
		// AppState.screenWidth and calls the surface.
		setupPaint();
		this.surface.setOnTouchListener(this);

		// The first project color becomes the stroke color, or red when the project lists none;
		// changeColor below may replace it.
		ArrayList<String> colors = this.project.getColors();
		if(colors.size()==0){
			strokePaint.setColor(Color.RED);
		}else{
			strokePaint.setColor(Color.parseColor((AdSettings.toColorString(colors.get(0)))));
		}
		surface.setPaint(strokePaint);
		surface.setCachePaint(cachePaint);
		
		LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout buttonsMainLayout = (RelativeLayout) findViewById(R.id.colorButtonsContainerx);
		toolButtons = new ArrayList<ImageButton>();
		// Five palette colors stored as hex without the leading '#', which is added where they are
		// used.
		paletteColors = new String[5];
		
		paletteColors[0]="d71921";
		paletteColors[1]="ffda00";
		paletteColors[2]="00aeef";
		paletteColors[3]="702c91";
		paletteColors[4]="5dbb47";
		
		// preferowany kolor losowo
		Random rand = new Random();
		// Picks one of the five palette colors at random as the starting color when none is
		// stored.
		paletteIndex = rand.nextInt(5);
		if(paletteIndex>4) paletteIndex=4;
 		pencilButton = (ImageButton)findViewById(R.id.buttonPencil);
 		rubberButton = (ImageButton) findViewById(R.id.buttonRubber);
 		ImageButton palette = (ImageButton) findViewById(R.id.buttonPalete);
 		tubeButton = (ImageButton) findViewById(R.id.buttonTube);
 		dropButton = (ImageButton) findViewById(R.id.buttonDrop);
 		
 		// The pencil leaves zoom mode if it was on and picks mode 2 when the current color is
 		// "rainbow", else mode 1. In rainbow the surface color becomes previousColor while
 		// currentColor stays "rainbow"; otherwise currentColor goes back to previousColor, which
 		// also undoes the eraser.
 		pencilButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(toolMode == 3) {
					surface.zoomMatrix = null;
					zoomButton.setBackgroundResource(R.drawable.button_zoom_in);
					surface.clearRect();
				}
				toolMode = 1;
				 
				if(currentColor.equals("rainbow")){
					toolMode = 2;
				}
				arg0.setBackgroundResource(R.drawable.pencil_bg);
				rubberButton.setBackgroundResource(R.drawable.rubber_bg_clear);
				tubeButton.setBackgroundResource(R.color.Transparent);
				dropButton.setBackgroundResource(R.color.Transparent);
				SoundPlayer.play(context,R.raw.drop);
				if(currentColor.equals("rainbow")){ 
					surface.setColor(previousColor);
				}else{
					currentColor = previousColor;
					surface.setColor(currentColor);
				}
			}
			 
		});
 		
 		// The eraser is mode 1 with AdSettings.eraserColor on the surface. currentColor is left
 		// alone, so the pencil can restore the real color afterwards.
 		rubberButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(toolMode == 3) {
					surface.zoomMatrix = null;
					zoomButton.setBackgroundResource(R.drawable.button_zoom_in);
					surface.clearRect();
				}
				toolMode = 1;
				arg0.setBackgroundResource(R.drawable.rubber_bg);
				pencilButton.setBackgroundResource(R.drawable.pencil_bg_clear);
				tubeButton.setBackgroundResource(R.color.Transparent);
				
				surface.setColor(AdSettings.eraserColor);
				dropButton.setBackgroundResource(R.color.Transparent);
				SoundPlayer.play(context,R.raw.drop);
				
			}
			
		});
 		
 		// Fill tool, mode 4. A rainbow selection keeps currentColor as "rainbow" and fills with
 		// previousColor.
 		tubeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(toolMode == 3) {
					surface.zoomMatrix = null;
					zoomButton.setBackgroundResource(R.drawable.button_zoom_in);
					surface.clearRect();
				}
				toolMode = 4;
				arg0.setBackgroundResource(R.drawable.tube1bg);
				pencilButton.setBackgroundResource(R.drawable.pencil_bg_clear);
				rubberButton.setBackgroundResource(R.drawable.rubber_bg_clear);
				
				if(currentColor.equals("rainbow")) {
					surface.setColor(previousColor);
				} else {
					currentColor = previousColor;
					surface.setColor(currentColor);
				}
				SoundPlayer.play(context,R.raw.drop);
				dropButton.setBackgroundResource(R.drawable.dropbg);
			}
			
		});
 		
 		// Same as the tube, but the final assignments set currentColor to previousColor in every
 		// case, so picking the drop also ends a rainbow selection.
 		dropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(toolMode == 3) {
					surface.zoomMatrix = null;
					zoomButton.setBackgroundResource(R.drawable.button_zoom_in);
					surface.clearRect();
				}
				if(currentColor.equals("rainbow")) {
					surface.setColor(previousColor);
				} else {
					currentColor = previousColor;
					surface.setColor(currentColor);
				}
				toolMode = 4;
				tubeButton.setBackgroundResource(R.drawable.tube1bg);
				pencilButton.setBackgroundResource(R.drawable.pencil_bg_clear);
				rubberButton.setBackgroundResource(R.drawable.rubber_bg_clear);
				
				currentColor = previousColor;
				surface.setColor(currentColor);					
				
				SoundPlayer.play(context,R.raw.drop);
				dropButton.setBackgroundResource(R.drawable.dropbg);
			}
			
		});
 		
		// Logs a UI analytics event, then opens the palette dialog, which calls back into
		// changeColor.
		palette.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("pallete show").setLabel("pallete show").setValue(0L).build());

				paletteDialog.show();
			}
		});
 		
 		// The string "null" marks "no stored color". With no stored color, a random palette color
 		// is used. With a stored color, hasDrawn is set true so that back shows the save dialog
 		// and the save button accepts clicks. changeColor needs strokePaint and the tool buttons,
 		// so it must follow their setup.
 		SharedPreferences prefs;
	 	String PREFS_SUFFIX = "settings";
	 	prefs = getSharedPreferences(PREFS_SUFFIX, MODE_PRIVATE);
	 	if (prefs.getString("lastColor", "null").equals("null")) {
	 		changeColor("#"+paletteColors[paletteIndex]);
	 		Log.d("DrawingActivity", " normalny warunek");
	 	} else {
	 		changeColor(prefs.getString("lastColor", "null"));
	 		hasDrawn = true;
	 	}
	 		
		
		
		// Runs off the UI thread. It polls every 20 ms until the surface reports a positive size,
		// then scales the page with scale = min(scaleX, scaleY) and centres it. E.g. a 900x600
		// canvas and a 1200x1000 page give scaleX 0.75 and scaleY 0.6, so scale 0.6, offsetX 450 -
		// 360 = 90 and offsetY 300 - 300 = 0.
		scaleThread= new Thread("scale Map"){
			@Override
			public void run(){
				if(destroyed) return;
				while(surface.canvasWidth<=0 ||surface.canvasHeight<=0){
					if(destroyed) return;
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// surface width and height are known now
				float scaleX = (float)surface.canvasWidth/sourceWidth;
				float scaleY = (float)surface.canvasHeight/sourceHeight;
			
				scale=Math.min(scaleX, scaleY);
				//recycle bitmap if needed
				if(scaledBitmap!=null&&!scaledBitmap.isRecycled()) {
					Log.d("DrawingActivity","recycle scaledBitmap");
					scaledBitmap.recycle();
				}
				
				scaledBitmap = null;
				// Redoes the onCreate color choice so that currentColor and previousColor are set
				// by the time the surface gets its color.
				SharedPreferences mPrefs = getSharedPreferences("settings",MODE_PRIVATE);	 
				if (mPrefs.getString("lastColor", "null").equals("null")) {
					currentColor=AdSettings.toColorString(paletteColors[paletteIndex]);
				} else {
					currentColor=mPrefs.getString("lastColor", "null");
				}

				previousColor=currentColor;
				surface.setColor(currentColor);
				
				surface.offsetX = surface.canvasWidth/2.0F - (float)sourceBitmap.getWidth()*scale/2.0F;
				surface.offsetY = surface.canvasHeight/2.0F - (float)sourceBitmap.getHeight()*scale/2.0F;
				surface.zoomLevel = scale;
				
				Matrix m = new Matrix();
				m.postScale(scale, scale);
				
				// The canvas-sized bitmap is drawn with the resized page at the offset, leaving
				// the unused border transparent.
				scaledBitmap = Bitmap.createBitmap(surface.canvasWidth, surface.canvasHeight, Bitmap.Config.ARGB_8888);
				
				Bitmap resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
		
				// sourceBitmap is recycled and nulled here, so onDestroy skips it.
				try{
					sourceBitmap.recycle();
				}catch(NullPointerException nullPointer){
					nullPointer.printStackTrace();
				}
				sourceBitmap = null;
				
				Matrix offsetMatrix = new Matrix();
				offsetMatrix.setTranslate(surface.offsetX,surface.offsetY);
				Bitmap tempBitmap = scaledBitmap;
				Canvas canvas = new Canvas(tempBitmap); 
				canvas.drawBitmap(resizedBitmap, offsetMatrix , strokePaint);
				try {
					// An OutOfMemoryError here is reported to analytics and rethrown.
					surface.setBaseBitmap(tempBitmap, null);
				} catch(OutOfMemoryError e) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction(e.getClass().getSimpleName()).setLabel("").setValue(0L).build());
					throw e;
				}
				try{
					resizedBitmap.recycle();	
				}catch(NullPointerException nullPointer){
					nullPointer.printStackTrace();
				}
				
				// move the sound areas into surface coordinates
				if(!project.isSelected()){
					ArrayList<CoordinateGroup> groups = project.getCoordinateGroups();
					boolean logged = false;
					for(int i =0; i<groups.size(); i++){
						for(int j=0; j<groups.get(i).points.size(); j++){
							if(!logged) {
								Log.d("DrawingHIT TEST2", "before X " + (groups.get(i).points.get(j).x*scale));
								Log.d("DrawingHIT TEST2", "before Y " + (groups.get(i).points.get(j).y*scale));
							}
							groups.get(i).points.get(j).x = groups.get(i).points.get(j).x*scale + surface.offsetX;
							groups.get(i).points.get(j).y = groups.get(i).points.get(j).y*scale + surface.offsetY;	
							if(!logged) {
								logged = true;
							}
						}
					}	
					project.setSelected(true);
				}
				// Cleared last, so back is accepted only after the base bitmap and the moved sound
				// areas are in place.
				scalingPending = false;

			}
		};
		scaleThread.start();
		// When true, onTouch hands touch points to checkHitAndPlaySound.
		hintsEnabled = AppState.isPictureSound(context);
	
		// The tips dialog is shown once and its flag is then saved as false; when it is not shown,
		// the save button starts hidden.
		if(AppState.shouldShowTips()) {
			TipsDialog tipsDialog = new TipsDialog(this, R.style.full_screen_dialog, getWindowManager());
			if(!isFinishing()) tipsDialog.show();
			AppState.saveBoolean("showTips", false);
		} else {
			saveButton.setVisibility(View.INVISIBLE);
		}
		// Created up front because checkHitAndPlaySound calls isPlaying on it before creating its
		// own.
		player = new MediaPlayer();
		AdBanner.load(this, (LinearLayout)findViewById(R.id.AdContainer));

        CrashReportHelper.addCustomCrashData("DrawingActivity", "created");
	}
	
	/**
	 * Saves the color as "lastColor" and applies it. "rainbow" switches to mode 2, except during a
	 * zoom selection, and keeps the prior real color in previousColor. With no currentColor yet,
	 * it first applies "#00aeef" and returns without the rainbow. Any other color must parse with
	 * Color.parseColor. It sets both current and previous, resets a pencil or rainbow tool to mode
	 * 1 and leaves fill or zoom modes unchanged.
	 */
	public void changeColor(String color) {
		Log.d("DrawingActivity", "changing color to "+ color);
		selectedColor = color;
		SharedPreferences.Editor prefEditor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		prefEditor.putString("lastColor", color);
		prefEditor.commit();
		
		if("rainbow".equals(color)) {
			if(toolMode != 3) {
				toolMode = 2;
			}
			if(color.equals(currentColor)) {
				
			} else {
				if(currentColor == null){
					changeColor("#00aeef");
					return;
				}
				previousColor = currentColor;
			}
			currentColor=color;
			pencilButton.setImageResource(context.getResources().getIdentifier("pencil_rainbow", "drawable", context.getPackageName()));
			pencilButton.setBackgroundResource(R.drawable.pencil_bg);
			dropButton.setBackgroundResource(R.color.Transparent);
			tubeButton.setBackgroundResource(R.color.Transparent);
			
			rubberButton.setBackgroundResource(R.drawable.rubber_bg_clear);
		} else {
			if(toolMode==1 || toolMode==2) {
				pencilButton.setBackgroundResource(R.drawable.pencil_bg);
				rubberButton.setBackgroundResource(R.drawable.rubber_bg_clear);
				toolMode = 1;
			}
			strokePaint.setColor(Color.parseColor(color));
			currentColor=color;
			previousColor=color;
			// Icons are looked up by name, e.g. "#ffda00" gives "pencil_ffda00" and "drop_ffda00";
			// getIdentifier returns 0 when no such drawable exists.
			pencilButton.setImageResource(context.getResources().getIdentifier("pencil_"+currentColor.replace("#", ""), "drawable", context.getPackageName()));
			dropButton.setImageResource(context.getResources().getIdentifier("drop_"+previousColor.replace("#", ""), "drawable", context.getPackageName()));
			surface.setColor(currentColor);
		}
	}
	
	// handling Paused/Resumed state
	@Override
	public void onResume() { 
        // Resumes the banner and reloads it, restarts surface drawing, and resumes music only when
        // a track list exists, matching the check in onCreate.
        CrashReportHelper.addCustomCrashData("DrawingActivity", "resuming");
		Log.d("DrawingActivity", "onResume");
	    super.onResume();
	    CrashReportHelper.addCustomCrashData("screen", "drawing");
		AdBanner.resume();
		AdBanner.load(this, (LinearLayout)findViewById(R.id.AdContainer));
        if (surface!=null)surface.startDrawing();
        if(IntArrayHolder.getValues().length>0){
			BackgroundMusic.resume(this);
		}
        CrashReportHelper.addCustomCrashData("DrawingActivity", "resumed");

	}
	
    /**
     * destroyed is set only when the activity is finishing, so a plain pause does not stop a scale
     * thread that is still waiting.
     */
    @Override
    public void onPause()
    {
        CrashReportHelper.addCustomCrashData("DrawingActivity", "pausing");
	    Log.d("DrawingActivity", "onPause");
    	if(isFinishing()) destroyed=true;
        if (surface!=null)surface.stopDrawing();
		AdBanner.pause();
		BackgroundMusic.onPause(this);
        super.onPause();
        CrashReportHelper.addCustomCrashData("DrawingActivity", "paused");
    }

    /**
     * Both bitmaps use the key "CacheBitmap", so when the surface's editBitmap exists it
     * overwrites cacheBitmap; onCreate reads this key back and orients by it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        CrashReportHelper.addCustomCrashData("DrawingActivity", "saving state");
	    Log.d("DrawingActivity", "onSaveInstanceState");
    	if( (cacheBitmap!=null) && !cacheBitmap.isRecycled()){
    		Log.d("DrawingActivity", "saving cacheBitmap");
    		savedInstanceState.putParcelable("CacheBitmap", cacheBitmap);
    	}
    	if( (surface!=null) && (surface.editBitmap!=null) && !surface.editBitmap.isRecycled()){
    		Log.d("DrawingActivity", "saving tempBmp");
    		savedInstanceState.putParcelable("CacheBitmap", surface.editBitmap);
    	}
    	super.onSaveInstanceState(savedInstanceState);
        CrashReportHelper.addCustomCrashData("DrawingActivity", "saved state");
    }
    
    /**
     * Releases everything the activity holds. Each bitmap is recycled only if non-null and not yet
     * recycled, then nulled, so running this after the scale thread has recycled sourceBitmap does
     * no harm. Only the thread reference is dropped here; the thread itself stops through the
     * destroyed flag.
     */
    @Override
    public void onDestroy(){
        CrashReportHelper.addCustomCrashData("DrawingActivity", "destroying");
	    Log.d("DrawingActivity", "onDestroy");
    	if(paletteDialog!=null)paletteDialog.release();
    	scaleThread = null;
    	if(surface!=null) { 
    		Log.d("DrawingActivity", "Surface destroy"); 
    		surface.recycleBitmaps();
    	}

		if(sourceBitmap!=null&&!sourceBitmap.isRecycled()) sourceBitmap.recycle();
    	sourceBitmap = null;
    	if(scaledBitmap!=null&&!scaledBitmap.isRecycled()) {
    		Log.d("DrawingActivity","recycle scaledBitmap");
    		scaledBitmap.recycle();
    	}
    	scaledBitmap = null;
    	if(zoomedBitmap!=null&&!zoomedBitmap.isRecycled()) {
    		Log.d("DrawingActivity","recycle zoomedBitmap");
    		zoomedBitmap.recycle();
    	}
    	zoomedBitmap = null;
    	if(cacheBitmap!=null&&!cacheBitmap.isRecycled()){
    		Log.d("DrawingActivity","recycle cacheBitmap");
    		cacheBitmap.recycle();
    	}
    	cacheBitmap = null;
    	if(editBitmap!=null&&!editBitmap.isRecycled()){
    		Log.d("DrawingActivity","recycle editBitmap");
    		editBitmap.recycle();
    	}
    	editBitmap = null;
    	if(backgroundBitmap!=null&&!backgroundBitmap.isRecycled())
    		backgroundBitmap.recycle();
    	backgroundBitmap = null;

    	if(saveDialog != null){
    		saveDialog.dismiss();
    	}
    	saveDialog = null;
    	if(player!=null) player.release();
    	player = null;
    	
    	AdBanner.destroy();
		super.onDestroy();
        CrashReportHelper.addCustomCrashData("DrawingActivity", "destroyed");
    }

	// handle hardware back key
	@Override
	public void onBackPressed() {
		// Back does nothing until scaling is done. It writes "null" as lastColor so the next page
		// starts with a random palette color. With unsaved work it opens the save dialog in leave
		// mode (1); otherwise it returns to the screen named by the "from" extra, with the project
		// list as the fallback.
		if(!scalingPending) {
			
			SharedPreferences prefs = null;
			String PREFS_SUFFIX = "settings";
			prefs = getSharedPreferences(PREFS_SUFFIX, MODE_PRIVATE);		
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lastColor", "null");
			editor.commit();			
			
			if(hasDrawn){
				showSaveDialog(1);
			} else {
		
			if(getIntent().getExtras().getString("from").equals("ColoringBookActivity")) {
				startActivity(new Intent(this, ColoringBookActivity.class));
			} else if(getIntent().getExtras().getString("from").equals("GalleryActivity")){
	    	 	startActivity(new Intent(this, GalleryActivity.class));
			} else {
				Intent intent = new Intent(this, ProjectListActivity.class);
				intent.putExtra("category", category);
				startActivity(intent);			    	 	
			}
    	 	BackgroundMusic.pause();
		  	BackgroundMusic.playTrack(R.raw.background_music);
		  			    	 	
			finish();	
			}
		}
	}
	
	
	 @Override
     public boolean onTouch(View v, MotionEvent event) {                    
			// Touches are not consumed until the surface reports drawn. Tap-down on a fill tool is
			// consumed and the fill happens on ACTION_UP. In zoom mode the half-size selection
			// follows the finger, clamped inside the canvas. E.g. canvas 800x600 and touch
			// (100,500): left = min(max(-100,0),400) = 0 and top = min(max(350,0),300) = 300,
			// giving the rect 0,300 to 400,600.
			if (!surface.drawn) return false;
			else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(toolMode == 4) return true;
				if(toolMode == 3) {
					
					int left = (int)Math.min(Math.max(event.getX() - (surface.canvasWidth/4), 0), (surface.canvasWidth/2));
					int top = (int)Math.min(Math.max(event.getY() - (surface.canvasHeight/4), 0),(surface.canvasHeight/2));
					int right = surface.canvasWidth/2 + left;
					int bottom = surface.canvasHeight/2 + top;
					RectF r = new RectF(left, top,right ,bottom);
					surface.setRect(r);
					return true;
				}
				// A new stroke starts with a 1 px diagonal segment so a tap still leaves a dot.
				// While zoomed, touches map back through the matrix as (event - translate) /
				// scale; e.g. scale 2 and translate -400 turn x 300 into 350.
				currentPath= new Path(); //recreate path
				strokeCounter += 1;
				float x,y;
				if(surface.zoomMatrix != null) {
					surface.zoomMatrix.getValues(matrixValues);
					x = (event.getX() - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
					y = (event.getY() - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
				} else {
					x = event.getX();
					y = event.getY();
				}
				currentPath.moveTo(x,y);
				currentPath.lineTo(x+1,y+1);
				lastX = x+1;
				lastY = y+1;
				saveButton.setVisibility(View.VISIBLE);
				hasDrawn=true;
				try {
					// Rainbow taps are committed at once in previousColor; other tools show a live
					// path. A pencil color that differs from the selected one, except the eraser,
					// is logged as an analytics error.
					if(toolMode == 2) {
						surface.addStroke(new Path(currentPath), previousColor);
					} else { 
						surface.setCurrentPath(new Path(currentPath), surface.getColor());
						String color = surface.getColor();
						if(toolMode == 1 && !selectedColor.equals(color) && !color.equals(AdSettings.eraserColor)) {
							String via = project.getCategory() + "/" + project.getName();
							String info = "color mismatch: " + selectedColor + " requested, painting with " + surface.getColor() + "; project: " + via;
							Log.d("DrawingActivity", info);
							tracker.send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("color mismatch").setLabel(info).setValue(0L).build());
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					tracker.send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("interrupted").setLabel("onTouch").build());
				}

				if(hintsEnabled) {			
					checkHitAndPlaySound(new PointF(x, y));
					Log.d("Drawing", "pointIn Actiondown1");
				} 			
			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
				if(toolMode == 4) return true;
				// A move in zoom mode after a zoom matrix already exists returns to the previous
				// tool, but this event still moves the selection.
				if(toolMode == 3) {
					if (surface.zoomMatrix != null) {
						toolMode = previousToolMode;
					}

					int left = (int)Math.min(Math.max(event.getX() - (surface.canvasWidth/4), 0), (surface.canvasWidth/2));
					int top = (int)Math.min(Math.max(event.getY() - (surface.canvasHeight/4), 0),(surface.canvasHeight/2));
					int right = surface.canvasWidth/2 + left;
					int bottom = surface.canvasHeight/2 + top;
					RectF r = new RectF(left, top,right ,bottom);

					surface.setRect(r);
					return true;
				}
				// Each rainbow move is its own short straight segment from the last point,
				// committed immediately, so currentPath is null afterwards and ACTION_UP adds
				// nothing.
				if(toolMode == 2) {
					currentPath= new Path();
					currentPath.moveTo(lastX, lastY);
				}
				float x,y;
				if(surface.zoomMatrix != null) {
					surface.zoomMatrix.getValues(matrixValues);
					x = (event.getX() - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
					y = (event.getY() - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
				} else {
					x = event.getX();
					y = event.getY();
				}
				// Each channel is sin(0.1*n + phase)*127 + 128, giving 1 to 255, with phases 0, 2
				// and 4. A value below 16 gets a leading zero so each channel has two hex digits.
				// E.g. n = 0 gives red 128 "80", green 243 "f3" and blue 31 "1f", so "#80f31f".
				if(toolMode == 2){
					// rainbow: each segment gets the next color of a sine cycle
					int red = (int) (Math.sin(0.1*strokeCounter+0) * 127.0 + 128.0);
					String r;
					if(red<16) {
						r = "#0"+Integer.toHexString(red);
					} else r="#"+Integer.toHexString(red);
					int green = (int) (Math.sin(0.1*strokeCounter+2) * 127.0 + 128.0);
					String g;
					if(green<16) {
						g=r+"0"+Integer.toHexString(green);
					} else g=r+Integer.toHexString(green);
					int blue = (int) (Math.sin(0.1*strokeCounter+4) * 127.0 + 128.0);
					String b;
					if(blue<16) {
						b=g+"0"+Integer.toHexString(blue);
					} else b=g+Integer.toHexString(blue);
					strokeCounter += 1;
					strokePaint.setColor(Color.parseColor(b));
					surface.setColor(b);
					currentPath.lineTo(x, y);
					rainbowColor = b;
					strokePaint.setColor(Color.parseColor(rainbowColor));
					surface.setPaint(strokePaint);
					try {
						surface.addStroke(new Path(currentPath), rainbowColor);
					} catch (InterruptedException e) {
						e.printStackTrace();
						tracker.send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("interrupted").setLabel("setFinalPath").build());
					}
					currentPath = null;
				} else if(currentPath != null) {
					// Pencil strokes curve to the current point, with the midpoint of the last and
					// current points as the control point.
					currentPath.quadTo((lastX + x)/2, (lastY + y)/2, x, y);
					try {
						surface.setCurrentPath(currentPath, surface.getColor());
					} catch (InterruptedException e) {
						e.printStackTrace();
						tracker.send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("interrupted").setLabel("setPath").build());
					}				
				}
				lastX = x;
				lastY = y;			
				
				if(hintsEnabled) {
					checkHitAndPlaySound(new PointF(x, y));
					Log.d("Drawing", "pointIn Actionmove");		
				}
						
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				// Finishing a zoom selection maps the half-size rect onto the whole canvas with
				// scale 2 and crops the matching quarter of scaledBitmap, scaled up 2x. E.g. rect
				// 200,150 on 800x600 gives translate (-400,-300), so the crop starts at (200,150)
				// with size 400x300. If createBitmap rejects the crop, zoom is fully undone.
				if(toolMode == 3 && surface.zoomMatrix == null) {
					surface.zoomMatrix = new Matrix();
					int left = (int)Math.min(Math.max(event.getX() - (surface.canvasWidth/4), 0), (surface.canvasWidth/2));
					int top = (int)Math.min(Math.max(event.getY() - (surface.canvasHeight/4), 0),(surface.canvasHeight/2));
					int right = surface.canvasWidth/2 + left;
					int bottom = surface.canvasHeight/2 + top;
					RectF r = new RectF(left, top,right ,bottom);
					surface.setRect(r);
					surface.zoomMatrix.setRectToRect(
						r, 
						new RectF(0, 0, surface.canvasWidth, surface.canvasHeight) , Matrix.ScaleToFit.CENTER);
					float[] values = new float[9];
					surface.zoomMatrix.getValues(values);
					
					toolMode = previousToolMode;
					Matrix resizer = new Matrix();
					resizer.postScale(2, 2);
					try {
						zoomedBitmap = Bitmap.createBitmap(scaledBitmap, -Math.round(values[Matrix.MTRANS_X]/2), -Math.round(values[Matrix.MTRANS_Y]/2), scaledBitmap.getWidth()/2, scaledBitmap.getHeight()/2, resizer, false);
						surface.setZoomedBmp(zoomedBitmap);
						surface.clearRect();
						zoomButton.setBackgroundResource(R.drawable.button_zoom_out);
					} catch (IllegalArgumentException e) {
						if(zoomedBitmap!=null&&!zoomedBitmap.isRecycled()) {
							zoomedBitmap.recycle();
						}
						zoomedBitmap = null;
						surface.setZoomedBmp(null);
						surface.clearRect();
						toolMode = previousToolMode;
						surface.zoomMatrix = null;
						zoomButton.setBackgroundResource(R.drawable.button_zoom_in);
					}
					return true;
				}
				if(strokeCounter > 1000000) {strokeCounter = 0;}
				float x,y;
				if(surface.zoomMatrix != null) {
					surface.zoomMatrix.getValues(matrixValues);
					x = (event.getX() - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
					y = (event.getY() - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
				} else {
					x = event.getX();
					y = event.getY();
				}
				// A fill happens at the mapped point, cut to int pixels. Success shows the save
				// button and enables undo; a BitmapException is only logged.
				if(toolMode == 4) {		
					try {
						surface.floodFill((int)x, (int)y);
						saveButton.setVisibility(View.VISIBLE);
						hasDrawn = true;
						undoButton.setEnabled(true);
						if(hintsEnabled) {
							checkHitAndPlaySound(new PointF(x, y));
							Log.d("Drawing", "pointIn Actionup1");
						}
					} catch(BitmapException e) {
						Log.e("DrawingActivity", e.getMessage());
						tracker.send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction(e.getClass().getSimpleName()).setLabel(e.getMessage()).setValue(0L).build());
					}
					return true;
				} else if(currentPath != null) {
					// The finished stroke is committed and the live path is cleared; clearHistory
					// runs only when addStroke was not interrupted.
					currentPath.quadTo((lastX + x)/2, (lastY + y)/2, x, y);
					undoButton.setEnabled(true);
					try {
						surface.addStroke(new Path(currentPath), surface.getColor());
						undoButton.setEnabled(true);
						surface.clearHistory();
					} catch (InterruptedException e) {
						e.printStackTrace();
						tracker.send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("interrupted").setLabel("setFinalPath#2").build());
					}
					surface.clearCurrentPath();
					currentPath= null;
					
					if(hintsEnabled) {
						checkHitAndPlaySound(new PointF(x, y));
						Log.d("Drawing", "pointIn Actionup2");
					}
				}
			}
			return true;
	 }
	
	// Setup Paints
	private void setupPaint(){
		// Strokes use round joins and caps. Width is 23 px on screens at least 1280 px on the
		// longer side and scales down below that: e.g. 640 px gives ratio 2 and width 11.5.
		strokePaint = new Paint();
		strokePaint.setColor(Color.RED);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		
		float baseScalePx = 1280;
		float scalePx=Math.max(AppState.screenWidth,AppState.screenHeight);
		float scaleRatio = baseScalePx/scalePx;
		if (scaleRatio > 1) {
			strokePaint.setStrokeWidth(23.0F/scaleRatio);
		} else {
			strokePaint.setStrokeWidth(23.0F);
		}

		strokePaint.setFilterBitmap(false);
		strokePaint.setDither(true);
		strokePaint.setAntiAlias(true);
		//setup cache Paint
		cachePaint  = new Paint(strokePaint);
		// The surface widths use the unclamped ratio, so a 2560 px screen gives 46 normal and 23
		// zoom, while strokePaint stays at 23; the zoom width is always half the normal one.
		surface.setNormalStrokeWidth(23.0F/scaleRatio);
		surface.setZoomStrokeWidth(23.0F/scaleRatio/2);
	}	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    // plays the sound of the first area that contains the point
    public Boolean checkHitAndPlaySound(PointF point){
    	// Each sound area is a polygon checked by even-odd ray casting: J trails K, so every edge,
    	// including last-to-first, is tested for whether it crosses a ray going right from the
    	// point. Horizontal edges fail the first test, so the division never sees a zero height.
    	// E.g. square (0,0),(10,0),(10,10),(0,10) with point (5,5): only the edge at x=10 counts,
    	// one crossing, so the point is inside. An empty polygon is never inside.
    	lastTouchTime=System.currentTimeMillis();
    	
    	 Boolean playSound = false;
    	   if(player.isPlaying()){
    		   Log.d("DrawingActivity", "playerisplaying1");
    	   }
    	   Log.d("DrawingActivity", "point");
    	   ArrayList<CoordinateGroup> groups = project.getCoordinateGroups();
	       for (int i=0; i<groups.size(); i++){
	           ArrayList<PointF> points = groups.get(i).points;
	           int    J = points.size() - 1;
	           Boolean pointIn  = false;
	          
	           for (int K = 0;  K < points.size(); K++){
	               // Test if current point is on the left or right of the line starting from last coordinate to the current  coordinate
	            
	               if (( (points.get(K).y>point.y) !=  (points.get(J).y>point.y) ) && ( point.x < (points.get(J).x-points.get(K).x) * (point.y-points.get(K).y) / (points.get(J).y-points.get(K).y) + points.get(K).x ) ) {
		           pointIn = !pointIn;
	               }
	               J = K;
	           }

		           // Only the first containing area counts. While a sound is playing it returns
		           // false without playing. Otherwise it replaces the player, prepares it
		           // synchronously from "projects/<category>/<sound>" and starts it. Any failure
		           // is only printed, and the method still returns true.
		           if (pointIn){
		                   Log.d("DrawingActivityHIT TEST", "TRUE");
			           try {
							if(player.isPlaying()){
								Log.d("DrawingActivity", "playerisplaying");
								return false;
							}
							
							AssetFileDescriptor assetFd = getAssets().openFd("projects/"+category+"/"+groups.get(i).getSound());
							player.release();
							player= new MediaPlayer();
							player.setOnCompletionListener(new OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
								}
							});
							player.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
							assetFd.close();
							player.prepare();
							player.start();
						
						} catch (Exception e) {
							e.printStackTrace();
						}
			           playSound = true;

			           break;
		           }


	          
	       }
	       return playSound;
	   }
    /**
     * i == 1 means leave the screen after Yes or No; any other value keeps the activity open. Back
     * and Cancel both write currentColor back as lastColor, since the activity's back handler has
     * already set it to "null".
     */
    public void showSaveDialog(int i) {
		saveDialog = new Dialog(context){
			
			private Dialog self = this;
			
			@Override
			public void onStop(){
				saving=false;
			}
			
			@Override
			public void onBackPressed() {
				SharedPreferences.Editor editor;
			 	SharedPreferences prefs;
			 	String PREFS_SUFFIX = "settings";
			 	prefs = getSharedPreferences(PREFS_SUFFIX, MODE_PRIVATE);	
				editor = prefs.edit();
				editor.putString("lastColor", currentColor);	
				editor.commit();
				self.dismiss();
			};

    		@Override
    		public void onCreate(Bundle savedInstanceState){
    			setContentView(R.layout.save_image_dialog);
    			this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    			
    			Typeface tf = null;
    			try{
    			    tf = Typeface.createFromAsset(getAssets(), "fonts/segoeprb.ttf");
    			}catch(Exception e){}
    			
    			TextView tv1 = (TextView) findViewById(R.id.buy_dialog_tv1);
				TextView tv2 = (TextView) findViewById(R.id.buy_dialog_tv2);
				TextView tv3 = (TextView) findViewById(R.id.buy_dialog_tv3);
				if(tf != null) {
					tv1.setTypeface(tf);
					tv2.setTypeface(tf);
					tv3.setTypeface(tf);
				}					
				tv1.setText(R.string.cSAVE_IMAGE_QUESTION);
				tv2.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);

    			
    			tf = null;
    			try{
    			    tf = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");
    			}catch(Exception e){}
    			
    			Button b1 = (Button) findViewById(R.id.buy_button_yes);
    			b1.setText(R.string.cYES);
    			Button b2 = (Button) findViewById(R.id.buy_button_no);
    			b2.setText(R.string.cNO);
    			Button b3 = (Button) findViewById(R.id.buy_button_cancel);
    			b3.setText(R.string.cCANCEL);
    			
    			if(tf != null) {
    				b1.setTypeface(tf);
    				b2.setTypeface(tf);
    				b3.setTypeface(tf);
    			}
    			
    			b1.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {			 		
						// Yes saves through surface.getBitmap() and clears the unsaved flag before
						// leaving.
						surface.getBitmap();				
						SoundPlayer.play(context,R.raw.button);
						self.dismiss();
						saveDialog = null;
						saveButton.setVisibility(View.INVISIBLE); 
						hasDrawn=false;
						if(i==1){
							if(getIntent().getExtras().getString("from").equals("ColoringBookActivity")) {
								startActivity(new Intent(DrawingActivity.this, ColoringBookActivity.class));
							} else if(getIntent().getExtras().getString("from").equals("GalleryActivity")){
					    	 	startActivity(new Intent(DrawingActivity.this, GalleryActivity.class));
							} else {
								Intent intent = new Intent(DrawingActivity.this, ProjectListActivity.class);
								intent.putExtra("category", category);
								startActivity(intent);			    	 	
							}
					    	 BackgroundMusic.pause();
						  BackgroundMusic.playTrack(R.raw.background_music);
					    	finish();
						}					   	
					}
    			});
    			
    			b2.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						
						// No discards the strokes; with any i other than 1 it only closes the
						// dialog.
						self.dismiss();
						saveDialog = null;
						if(i==1){
							SoundPlayer.play(context,R.raw.button);
							if(getIntent().getExtras().getString("from").equals("ColoringBookActivity")) {
								startActivity(new Intent(DrawingActivity.this, ColoringBookActivity.class));
							} else if(getIntent().getExtras().getString("from").equals("GalleryActivity")){
					    	 	startActivity(new Intent(DrawingActivity.this, GalleryActivity.class));
							} else {
								Intent intent = new Intent(DrawingActivity.this, ProjectListActivity.class);
								intent.putExtra("category", category);
								startActivity(intent);			    	 	
							}
							BackgroundMusic.pause();
							BackgroundMusic.playTrack(R.raw.background_music);
							finish();
						}
						

						
					}
    				
    			});
    			
    			b3.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						SoundPlayer.play(context,R.raw.button);
						self.dismiss();
						saveDialog = null;

						SharedPreferences.Editor editor;
					 	SharedPreferences prefs;
					 	String PREFS_SUFFIX = "settings";
					 	prefs = getSharedPreferences(PREFS_SUFFIX, MODE_PRIVATE);	
						editor = prefs.edit();
						editor.putString("lastColor", currentColor);	
						editor.commit();
					}
    				
    			});
    			
    		}
    	};
		saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!isFinishing()) saveDialog.show();
    }
	
	@Override
	public void onStart() {
        // Crash data is written before and after each lifecycle call, so the last value tells
        // which step was running when a crash happened.
        CrashReportHelper.addCustomCrashData("DrawingActivity", "starting");
	    Log.d("DrawingActivity", "onStart");
	    super.onStart();
        CrashReportHelper.addCustomCrashData("DrawingActivity", "started");
	}

	@Override
	public void onStop() {
        CrashReportHelper.addCustomCrashData("DrawingActivity", "stopping");
	    Log.d("DrawingActivity", "onStop");
	    super.onStop();
        CrashReportHelper.addCustomCrashData("DrawingActivity", "stopped");
	}
	/**
	 * Only the button background change is posted to the UI thread; toolMode is set directly on
	 * the calling thread.
	 */
	public void resetZoomButton() {
		toolMode = previousToolMode;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				zoomButton.setBackgroundResource(R.drawable.zoom_in);
				
			}
		});
	}
}
