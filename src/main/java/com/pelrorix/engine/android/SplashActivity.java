/*
 * Constructs a ProjectVersionHelper, has VersionHelper.sharedInstance() set the splash background
 * on this activity and sets SplashStarted. After SPLASH_TIME it starts MainActivity and finishes.
 */
package com.pelrorix.engine.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The launcher activity: makes the game's VersionHelper, shows the splash picture, then starts
 * MainActivity.
 */
public class SplashActivity extends Activity {

	/**
	 * Static, so it stays true for the rest of the process once any splash is created; this class
	 * never resets it.
	 */
	public static boolean SplashStarted = false;

	/**
	 * Milliseconds: 2000 gives a two-second splash.
	 */
	private static final long SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new ProjectVersionHelper();
		VersionHelper.sharedInstance().setBackgroundImage(this);
		SplashStarted = true;

		// Runs on the main looper. Finishing removes the splash from the back stack, so Back from
		// MainActivity does not return to it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}
}
