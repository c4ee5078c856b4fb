/*
 * Works out the screen's current orientation from the display rotation and pixel size, and
 * requests orientations through the activity. computeOrientation infers the device's natural
 * orientation by comparing width and height at the reported rotation, then maps the rotation to an
 * ActivityInfo constant. toggleOrientation and trySetOrientation call it before requesting a
 * sensor-driven landscape or portrait mode. toggleOrientation saves an AppState flag when the
 * rotation turns by half a circle, and computeOrientation swaps opposite rotations whenever
 * AppState reports either flag.
 */
package units;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

public class OrientationHelper {
    /**
     * Last activity passed to toggleOrientation or useSensorOrientation; the other two methods use
     * their parameter instead.
     */
    private static Activity myActivity;
    // Keeps the current orientation kind (landscape or portrait) and lets the sensor pick the side.
    public static void toggleOrientation(Activity activity) {
        myActivity = activity;
		// The rotation is read before and after the request, so a half-turn that happens meanwhile
		// can be detected.
		int oldRotation = myActivity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = computeOrientation(activity);
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
				orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
			myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			
		}
		else{

			myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		int newRotation = myActivity.getWindowManager().getDefaultDisplay().getRotation();
		// Surface rotations are 0 to 3, so an even sum of two different values means a half-turn:
		// 1 and 3 (90 and 270 degrees), or 0 and 2 (0 and 180 degrees).
		if(newRotation != oldRotation && (oldRotation + newRotation)%2==0){
			// Once the sum is even, any pair containing ROTATION_90 must be the 90/270 pair, so
			// this test alone separates the two cases.
			if(oldRotation == Surface.ROTATION_90 || newRotation == Surface.ROTATION_90){
				// If this == true, screen orientation changed on 90 or 270 angle
				AppState.saveBoolean("changeFirstOrientation", true);
				
			}
			else {
				// Screen orientation changed on 0 or 180 angle
				AppState.saveBoolean("changeSecondOrientation", true);
			}
		}
	}
    
    // Lets the sensor choose the orientation freely again.
    public static void useSensorOrientation(Activity activity){
    	myActivity = activity;
    	myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

	// orientation: 0 - landscape, 1 - portrait; returns false if the screen already has it
	public static boolean trySetOrientation(Activity activity, int orientation) {
		// An orientation value other than 0 or 1 requests nothing and still returns true.
		boolean result = true;
		if(orientation == 0){
			if(computeOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					||
					computeOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				return false;
			else 
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else if (orientation == 1){
			if(computeOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					||
					computeOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				return false;
			else 
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		return result;		
	}
	
    public static int computeOrientation(Activity activity){

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // When an AppState flag is set, the reported rotation is swapped with its opposite before
        // mapping; for example, ROTATION_90 is treated as ROTATION_270.
        if(AppState.isFirstOrientationChange()){
            if(rotation == Surface.ROTATION_90)
                rotation = Surface.ROTATION_270;
            else if(rotation == Surface.ROTATION_270)
                rotation = Surface.ROTATION_90;
        }
        if(AppState.isSecondOrientationChange()){
            if(rotation == Surface.ROTATION_0)
                rotation = Surface.ROTATION_180;
            else if(rotation == Surface.ROTATION_180)
                rotation = Surface.ROTATION_0;
        }



        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // Example: a 1080x1920 display at ROTATION_0 takes this branch and yields PORTRAIT. A
            // 1920x1080 display at ROTATION_90 also takes it and yields LANDSCAPE.
            switch(rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // A 1920x1200 display at ROTATION_0 ends here as LANDSCAPE. Equal width and height
            // fail both strict tests and also end here.
            switch(rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }
	
}
