package com.telvator.bfglib;

import android.app.Activity;

/**
 * Base activity of the game. A resume after a pause (the app back in the foreground) posts
 * bfg_app_resume and the promo dashboard's warm start; a pause posts bfg_app_pause.
 */
public class bfgActivity extends Activity {

	private boolean mWasPaused = false;

	@Override
	protected void onResume() {
		super.onResume();
		bfgManager.activityResumed(this);
		if (mWasPaused) {
			mWasPaused = false;
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0L);
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null), 0L);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWasPaused = true;
		bfgManager.activityPaused(this);
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0L);
	}
}
