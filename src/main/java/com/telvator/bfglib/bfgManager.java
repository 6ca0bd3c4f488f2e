/*
 * Holds one shared instance with the game's parent activity, the activity now on top and the
 * application context, and drives the other bfglib parts from them. initializeWithActivity must
 * run first: startAds, stopAds and the methods that use mContext rely on it having set the
 * instance. Playtime is summed from activityResumed and activityPaused, which bfgActivity calls. A
 * lifecycle callback counts started activities to tell when the app goes to the background, and
 * returnedToForeground reports that once. UI work is posted through one main-looper Handler, made
 * on first use.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgpromodashboard.bfgMoreGamesActivity;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;

/**
 * Entry point of bfglib: starts settings, the store, rating and reporting for the game's activity
 * and serves the links, pages and ads the game opens.
 */
public class bfgManager {

	private static final String TAG = "bfgManager";
	/**
	 * startAds clamps its position into 0..2 before indexing, so -3 uses TOP and 7 uses BOTTOM.
	 */
	private static final int[] kAdGravity = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};

	private static bfgManager z_sharedInstance = null;
	private static Handler sMainHandler = null;

	private Activity mParentActivity;
	private Activity mTopActivity;
	private Context mContext;
	private String mSessionEndEvent = null;
	private long mPlaytimeMillis = 0;
	/**
	 * elapsedRealtime of the open resumed interval, or -1 when none is open. mPlaytimeMillis holds
	 * the closed intervals.
	 */
	private long mResumedAt = -1;
	private TextView mAdView = null;
	/**
	 * Filled by ForegroundTracker. As a set it counts a repeated start of the same activity only
	 * once.
	 */
	private final Set<Activity> mStartedActivities = new HashSet<Activity>();
	private boolean mInBackground = false;

	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
		// The lifecycle callback is registered only with the first instance. Later calls swap the
		// activities and context and rerun every initialization below.
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgManager();
			activity.getApplication().registerActivityLifecycleCallbacks(z_sharedInstance.new ForegroundTracker());
		}
		z_sharedInstance.mParentActivity = activity;
		z_sharedInstance.mTopActivity = activity;
		z_sharedInstance.mContext = activity.getApplicationContext();

		// bfgSettings.initialize rebuilds its tables, so on a second call any values set but not
		// yet written are lost.
		bfgSettings.initialize(z_sharedInstance.mContext);
		bfgPurchaseInternal.initialize();

		bfgRatingInternal.initialize();
		bfgRatingInternal.appLaunched(true);
		bfgKontagent.initialize();
		bfgHasOffers.initialize();

		// With delay 0 these run synchronously on this thread before the method returns, so only
		// observers already registered receive them.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFUDID_NOTIFICATION_UPDATED", null), 0L);
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0L);
	}

	/**
	 * Cold start of the game's activity: once its creation is done, the game continues.
	 */
	public static void activityCreated(Activity activity) {
		// Even without a delay, posting makes the notification run after the current main-thread
		// message, which is after the caller's onCreate when it is called from there.
		postRunnable(new Runnable() {
			public void run() {
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null), 0L);
			}
		});
	}

	/**
	 * The game's activity ends: the session ends with it.
	 */
	public static void activityFinished(Activity activity) {
		// Only the parent activity ends the session. A finishing more-games screen or any other
		// activity is ignored.
		if (z_sharedInstance != null && activity == z_sharedInstance.mParentActivity) {
			Hashtable<String, String> dictionary = new Hashtable<String, String>();
			// Without a setSessionEndEvent call the event is "none". Playtime is seconds as a
			// float string, for example "75.5".
			dictionary.put("event", z_sharedInstance.mSessionEndEvent != null ? z_sharedInstance.mSessionEndEvent : "none");
			dictionary.put("playtime", Float.toString(z_sharedInstance.currentPlaytime()));
			bfgReporting.sharedInstance().logEvent("session_end", dictionary);
			// Cleared so that a later session on the same instance does not report this event
			// again.
			z_sharedInstance.mSessionEndEvent = null;
		}
	}

	static void activityResumed(Activity activity) {
		if (z_sharedInstance != null) {
			z_sharedInstance.mTopActivity = activity;
			// A second resume with no pause in between keeps the first start time, so the time is
			// not counted twice.
			if (z_sharedInstance.mResumedAt < 0) {
				z_sharedInstance.mResumedAt = SystemClock.elapsedRealtime();
			}
		}
	}

	static void activityPaused(Activity activity) {
		// A pause with no open interval adds nothing. Resumed at 10,000 ms and paused at 25,000 ms
		// adds 15,000.
		if (z_sharedInstance != null && z_sharedInstance.mResumedAt >= 0) {
			z_sharedInstance.mPlaytimeMillis += SystemClock.elapsedRealtime() - z_sharedInstance.mResumedAt;
			z_sharedInstance.mResumedAt = -1;
		}
	}

	/**
	 * True once after the app came back from the background.
	 */
	static boolean returnedToForeground() {
		// Reading clears the flag, so only the first caller after a return from the background
		// sees true.
		boolean returned = z_sharedInstance != null && z_sharedInstance.mInBackground;
		if (returned) {
			z_sharedInstance.mInBackground = false;
		}
		return returned;
	}

	/**
	 * Keeps the app's started activities: when the last one stops, the app is in the background.
	 * The app's own screens (name entry, more games) start before the game's activity stops.
	 */
	private class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
		public void onActivityStarted(Activity activity) {
			mStartedActivities.add(activity);
		}

		public void onActivityStopped(Activity activity) {
			// The flag is set only when the last tracked activity stops. remove is false for an
			// activity whose start was never seen, so its stop changes nothing.
			if (mStartedActivities.remove(activity) && mStartedActivities.isEmpty()) {
				mInBackground = true;
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0L);
			}
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		public void onActivityResumed(Activity activity) {}
		public void onActivityPaused(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		public void onActivityDestroyed(Activity activity) {}
	}

	public static bfgManager sharedInstance() {
		return z_sharedInstance;
	}

	public static Context getBaseContext() {
		return z_sharedInstance != null ? z_sharedInstance.mContext : null;
	}

	public static Activity getParentViewController() {
		return z_sharedInstance != null ? z_sharedInstance.mParentActivity : null;
	}

	/**
	 * Falls back to the parent. Both are null until initializeWithActivity has run, and callers
	 * such as showMoreGames use the result directly.
	 */
	public Activity getTopMostViewController() {
		return mTopActivity != null ? mTopActivity : mParentActivity;
	}

	public static void postRunnable(Runnable runnable) {
		mainHandler().post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delayMillis) {
		mainHandler().postDelayed(runnable, delayMillis);
	}

	/**
	 * Synchronized so that two threads posting at the same time create only one Handler.
	 */
	private static synchronized Handler mainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	/**
	 * With displayAlert and no connection, the user is told so.
	 */
	public boolean checkForInternetConnection(boolean displayAlert) {
		// Any status other than NotReachable, wifi or mobile, counts as connected.
		boolean connected = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.NotReachable;
		if (!connected && displayAlert) {
			// Built on the top activity because a dialog needs an activity window. The null
			// listener makes OK only dismiss the dialog.
			AlertDialog alert = new AlertDialog.Builder(getTopMostViewController()).create();
			alert.setMessage("No internet connection. Please connect to the internet and try again.");
			alert.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getText(android.R.string.ok), (android.content.DialogInterface.OnClickListener) null);
			alert.show();
		}
		return connected;
	}

	public void navigateToURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			getTopMostViewController().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No application opens " + url);
		}
	}

	public void setSessionEndEvent(String event) {
		mSessionEndEvent = event;
	}

	/**
	 * Seconds played this session, counting resumed time only.
	 */
	public float currentPlaytime() {
		long millis = mPlaytimeMillis;
		if (mResumedAt >= 0) {
			millis += SystemClock.elapsedRealtime() - mResumedAt;
		}
		return millis / 1000.0f;
	}

	/**
	 * A number made once for this device and kept in the settings.
	 */
	public long userID() {
		// 0 marks an unset id.
		long id = bfgSettings.getLong("bfg_user_id", 0);
		if (id == 0) {
			// nextInt(MAX_VALUE) gives 0 to MAX_VALUE-1, so the id lands in 1 to Integer.MAX_VALUE
			// and never equals the unset marker. It is written at once so later runs reuse it.
			id = 1 + new Random().nextInt(Integer.MAX_VALUE);
			bfgSettings.set("bfg_user_id", id);
			bfgSettings.write();
		}
		return id;
	}

	public void showSupport() {
		showSettingURL("support_url");
	}

	public void showPrivacy() {
		showSettingURL("privacy_url");
	}

	public void showTerms() {
		showSettingURL("terms_url");
	}

	private void showSettingURL(String key) {
		String url = bfgSettings.getString(key, null);
		// A missing key only logs, and nothing is opened.
		if (url == null) {
			Log.e(TAG, key + " not defined in bfg_default_settings.json");
		} else {
			navigateToURL(url);
		}
	}

	public void showMoreGames() {
		Activity activity = getTopMostViewController();
		activity.startActivity(new Intent(activity, bfgMoreGamesActivity.class));
	}

	/**
	 * Shows a placeholder banner on the top activity: 0 top, 1 centre, 2 bottom. The ad network
	 * is not part of this game. The banner goes on the window's decor view, above the content,
	 * where the game view brought to front on each resume does not cover it.
	 */
	public static void startAds(int position) {
		// Removes any earlier banner first, so startAds leaves at most one of its banners on
		// screen.
		stopAds();
		Activity activity = z_sharedInstance.getTopMostViewController();
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.LTGRAY);
		// 50 dp in pixels: on a density-2.0 screen the banner is 100 px tall. The cast drops any
		// fraction.
		int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height,
				Gravity.CENTER_HORIZONTAL | kAdGravity[Math.max(0, Math.min(position, 2))]);
		((ViewGroup) activity.getWindow().getDecorView()).addView(banner, params);
		z_sharedInstance.mAdView = banner;
	}

	public static void stopAds() {
		TextView banner = z_sharedInstance.mAdView;
		// A banner that has already left its window has no parent and is simply forgotten.
		if (banner != null && banner.getParent() != null) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
		z_sharedInstance.mAdView = null;
	}
}
