/*
 * Drives one static MediaPlayer for background music, either one looping track or random tracks
 * from IntArrayHolder. resume builds and starts the player when the music setting is on and the
 * device is unlocked and not suspended; otherwise it pauses and starts a thread that polls and
 * calls resume again once that changes. onPause ends that thread and, after 500 ms, pauses the
 * music unless the app is back in the foreground, unlocked and with the screen on.
 * stopPlayback(true) drops the player so the next resume rebuilds it with trackRes.
 */
package units;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

import princess.coloring.book.kids.R;

public class BackgroundMusic {
	
	public static MediaPlayer player = null;
	public static Thread unlockWaiter=null;
	/**
	 * Cleared by onPause to end the polling loop in waitForUnlock.
	 */
	public static volatile boolean waitingForUnlock = false;
	private static volatile boolean suspended=false;
	/**
	 * Set false by resume and true by onPause; the delayed stop thread reads it.
	 */
	private static boolean inBackground=true;
	public static int trackRes = R.raw.background_music;

	public static void waitForUnlock(final Context context) {
		
		unlockWaiter = new Thread("Waiting for unlock") {

				@Override
				public void run() {
					// Polls every 100 ms while locked or suspended; on success it resumes and
					// clears its own reference.
					while (waitingForUnlock) {
						Log.d("TAG", "waiting");
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							
							e.printStackTrace();
						}
						
						KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
						if (myKM.inKeyguardRestrictedInputMode() || suspended) {
							continue;
						}
						else {
							Log.d("TAG", "resuming");
							BackgroundMusic.resume(context);
							unlockWaiter = null;
							break;
						}
						
						
					}// while
				}// run
		};// thread
		
		unlockWaiter.start();
		
	}


	/**
	 * Only records the track and drops the player; playback of it starts at the next resume.
	 */
	public static void playTrack(int resId) {
		trackRes = resId;
		stopPlayback(true);
	}

	public static void resume(final Context context) {
		
		if (AppState.isBackgroundMusic()) {
			Log.d("TAG", context.getClass().getName());
				
			KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// Pauses without releasing, so the unlock waiter can restart the same player.
			if (myKM.inKeyguardRestrictedInputMode() || suspended) {
				Log.d("TAG", "onResume stop");
				stopPlayback(false);
				waitingForUnlock = true;
				waitForUnlock(context);
				return;

			}
		
			
			if (player ==null) {
				try {
					player = new MediaPlayer();
					AssetFileDescriptor afd = context.getResources().openRawResourceFd(trackRes);
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					
					// With playlist values the player does not loop; setOnCompletion picks the
					// next track instead.
					if (IntArrayHolder.getValues().length > 0) {
						// playlist mode
					
					
					}
					else {
						// standard mode
						player.setLooping(true);
						Log.d("BackgroundMusic","standard fingerpen");
					}
					
					// Prepared synchronously before start; the descriptor is closed once the
					// player has it.
					player.prepare();
					setOnCompletion(context);
					afd.close();
				} 
				catch (IllegalStateException e) {
					e.printStackTrace();
					
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
			
			if (player!=null && !player.isPlaying()) {
				
					if (!suspended) {
						Log.d("Background music", "onResume gra");
						Log.d("TAG", "Backround music start");
						player.start();
					}
					
			}//! playing
			
			inBackground = false;
		}// if backgroundMusic
		else {
			// With music turned off the player is released, not just paused.
			stopPlayback(true);
		}
	}

	public static void setOnCompletion(final Context context) {
		
		// playlist mode
		
		if (IntArrayHolder.getValues().length > 0) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// A random index may pick the same track again; releasing and resuming
					// rebuilds the player with it.
					trackRes = IntArrayHolder.getValues()[new Random().nextInt(IntArrayHolder.getValues().length)];
					stopPlayback(true);
					BackgroundMusic.resume(context);
					Log.d("BackgroundMusic", "completition" + trackRes);
					
				}
			});
			
		}
	
		
	}

	public static void pause() {
		if (player!=null && player.isPlaying()) {	
			player.pause();
			
		}
	}


	public static void onPause(final Context context) {
	
		Log.d("TAG","onPause");
		// mark app in background
		inBackground = true;
		
		// Ends the polling loop and waits for the thread, so it cannot call resume after this
		// pause.
		waitingForUnlock=false;
		if (unlockWaiter!=null) {
			
				try {
					unlockWaiter.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				unlockWaiter = null;
			}
		
		if (player!=null) {

			context.getPackageName();

			// after a short delay, stop the music unless the app is back in the foreground
			// with the screen on, unlocked and not suspended
			new Thread() {

				@Override
				public void run() {

						try {
							// The delay lets a quick return to the foreground keep the music
							// playing.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!inBackground) {
							boolean locked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
							PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
							boolean isScreenOn=false;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
								isScreenOn = powerManager.isInteractive();
							}
							else {
								isScreenOn = powerManager.isScreenOn(); 
							}

							if (locked) {
								Log.d("TAG", "Locked");
							}

							if (isScreenOn) {
								Log.d("TAG", "ScreenOn");
							}

							if (!locked && isScreenOn && !suspended) {
								return;
							}
						}

						Log.d("TAG", "Background Music stop");
						stopPlayback(false);
					}
			}.start();
		}// if player is not null
		
		
		
	}


	public static void suspend() {
		suspended=true;
		
		stopPlayback(false);
	}

	public static void unsuspend() {
		suspended=false;
	}

	/**
	 * A pause on a player in the wrong state throws; it is caught so release can still happen.
	 */
	public static void stopPlayback(boolean release) {
		if (player!=null) {
			try {
				player.pause();
				
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
			if (release) {
				Log.d("TAG", "Delete player");
	    		player.stop();
	    		player.release();
				player = null;
			}
		}
	}
	
}
