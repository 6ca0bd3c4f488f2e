package com.telvator.bfglib;

import android.app.Activity;

/**
 * Base activity of the game. A resume that brings the app back from the background (all its
 * activities had stopped) posts the startup settings update, bfg_app_resume and the promo
 * dashboard's warm start; bfgManager posts bfg_app_pause when the app goes to the background.
 */
public class bfgActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		// Records the top activity and starts the play-time clock before any observer runs.
		bfgManager.activityResumed(this);
		// returnedToForeground clears its flag, so only the first resume after the app comes back
		// posts these.
		if (bfgManager.returnedToForeground()) {
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0L);
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0L);
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null), 0L);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the play-time clock for this activity.
		bfgManager.activityPaused(this);
	}
}
