/*
 * Concrete splash screen that takes all its behavior from BaseSplashActivity unchanged.
 */
package com.garvarel.pen;

public class SplashActivity extends BaseSplashActivity {

	
	
	
}
