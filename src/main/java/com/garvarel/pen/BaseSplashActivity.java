/*
 * Shows a splash image while categories load on a background thread, then opens
 * ColoringBookActivity. onResume starts a loader thread and a polling thread. The poller waits
 * until at least 3 seconds have passed and the loader has set categoriesReady, then posts to the
 * main-thread handler, which finishes this screen and starts the coloring book. onPause stops the
 * poller and joins both threads, so each resume builds a fresh pair.
 */
package com.garvarel.pen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import princess.coloring.book.kids.R;

import units.AppState;
import units.BitmapLoader;
import units.InterstitialAdManager;
import units.OrientationHelper;

public class BaseSplashActivity extends Activity{
	
	private Thread waitThread;
	private Thread prepareThread;
	/**
	 * The loader thread sets this and the poller reads it, hence volatile. It is never reset, so
	 * once a load has finished a later resume waits only the 3-second floor.
	 */
	private volatile boolean categoriesReady = false;
	private volatile boolean stopWaiting;
	
	private ImageView splashImage;
	private Bitmap splashBitmap;
	private boolean finished = false;
		
	ProgressDialog progressDialog;
	
	/**
	 * The handler is created on the main thread during construction, so handleMessage runs there.
	 * Joining waitThread first lets the poller return before the screen is replaced.
	 */
	final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	try {
	    		waitThread.join();
	    		} catch (Exception e) {	e.printStackTrace();	    		
			}
	    	BaseSplashActivity.this.finish();
	    	Intent intent = new Intent(BaseSplashActivity.this, ColoringBookActivity.class);
	    	BaseSplashActivity.this.startActivity(intent);
	    
	    	}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		Log.d("BaseSplashActivity", "onCreate");
		
		// A launcher MAIN intent reaching a non-root activity means the app's task already exists.
		// Finishing here brings that task forward instead of stacking a second splash.
		if(!isTaskRoot()) {
	        final Intent intent = getIntent();
	        final String intentAction = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
	            finish();
	            return;
	        }
		}
		
		
		AppState.init(this);
		
		setContentView(R.layout.splash_activity);

		splashImage = (ImageView) findViewById(R.id.splash);
		splashBitmap = BitmapLoader.decodeResource(this, R.drawable.splash, Bitmap.Config.ARGB_8888);
		splashImage.setImageBitmap(splashBitmap);
	
		OrientationHelper.toggleOrientation(this);
		
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(progressDialog != null){
			progressDialog.cancel();
		}
		
		
		if (splashBitmap != null && !splashBitmap.isRecycled()) {
			    splashBitmap.recycle();
		}
					
		splashBitmap = null;
		splashImage = null;
		
	}
	
	public void onResume(){
		super.onResume();
		
		Log.d("BaseSplashActivity", "onResume");
		
		stopWaiting = false;	
		
		prepareThread = new Thread("Preparing categories"){
			public void run(){
				AppState.loadCategories(BaseSplashActivity.this);
				categoriesReady = true;
			}	
		};
		
		prepareThread.start();

		waitThread = new Thread("Waiting for prepared"){
			public void run(){
				int count = 0;
				while(!stopWaiting){
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Elapsed time is counted in 30 ms sleeps, so the 3000 ms floor takes 100
					// iterations. A slower load keeps the loop running until categoriesReady turns
					// true.
					count = count+30;
					if(count >= 3000 && categoriesReady == true){
						stopWaiting = true;
						handler.sendEmptyMessage(0);
						return;
					}
				}
			}
		};
		
		waitThread.start();
		
		InterstitialAdManager.resetAdCounter();
		
	}
		
	public void onPause(){
		super.onPause();
		
		// Ends the poll loop so the join below returns. The prepare join can still block the main
		// thread until loading completes.
		stopWaiting = true;
		try {
			waitThread.join();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			prepareThread.join();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		waitThread = null;
		prepareThread = null;
	}	
	
	
}
