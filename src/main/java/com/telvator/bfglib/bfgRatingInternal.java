/*
 * Decides when to ask the user to rate the app and shows that prompt as a dialog. Launch and
 * resume events post work that adds to a stored use count, and significant events add to a
 * separate count. Both counts live in bfgSettings, which also holds the first-use date, the
 * reminder date and the declined and rated flags. After counting, the rating conditions are
 * checked, and if prompting is allowed and reachability is nonzero the dialog is shown 500 ms
 * later. A button tap or any other dismissal records the choice, logs it, posts a closed
 * notification and clears the dialog; a change of app version resets every counter and flag.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class bfgRatingInternal extends bfgRating implements DialogInterface.OnDismissListener {

	//
	// Private constants and members
	//
	private static final boolean BFGRATING_DEBUG = false;

	/**
	 * Maximum prompt text width in pixels, indexed by the screen resolution type from bfgUtils, so
	 * that type must stay within 0 to 3.
	 */
	private static final int[] kMaxWidth = {450, 500, 550, 550};

	//
	// Protected constants and members
	//
	protected static final int LATER_ID = 0x9001;
	/**
	 * View ids given to the prompt buttons; onRatingsButtonClicked switches on them, and onDismiss
	 * reuses CANCEL_ID when the dialog closes without a button.
	 */
	protected static final int RATE_ID = 0x9002;
	protected static final int CANCEL_ID = 0x9003;

	/**
	 * Ratings section of bfgSettings, read for the day, use and event thresholds.
	 */
	protected Hashtable<String, Object> mRatingsSettings;
	/**
	 * The prompt on screen, or null; showRatingAlert builds one only while this is null, and
	 * onRatingsButtonClicked sets it back to null.
	 */
	protected Dialog alertView = null;
	/**
	 * Reused for every delayed post, so each trigger shows the prompt on the top-most activity.
	 */
	protected Runnable showRatingAlertRunner = null;

	public bfgRatingInternal() {
		mRatingsSettings = (Hashtable<String, Object>) bfgSettings.get("ratings");
		showRatingAlertRunner = new Runnable() {
			@Override
			public void run() {
				showRatingAlert(null);
			}
		};
		// The observer method is named by a string, so it must stay in step with
		// resumeNotification; each app resume then counts as a use.
		NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "bfg_app_resume", null);
	}

	//
	// Public methods
	//

	//
	// initialize / cleanup
	//
	public static void initialize() {
		sharedInstance();
	}

	public static void destroy() {
		// Clears the prompt reference and unregisters before dropping the shared instance, so a
		// later sharedInstance call builds and registers a fresh one.
		if (z_sharedInstance != null) {
			((bfgRatingInternal)z_sharedInstance).alertView = null;
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}

	public void resumeNotification(NSNotification notification) {
		appEnteredForeground();
	}

	protected void showRatingAlert(Activity activity) {
		// Keeps a second dialog from being built while one is already up.
		if (alertView == null) {
			if (activity == null) {
				activity = bfgManager.sharedInstance().getTopMostViewController();
			}
			// No prompt over the branding screen; the call then returns without setting alertView.
			if (!(activity instanceof bfgBrandingViewController)) {
				String appname = bfgUtils.getAppDisplayName();
				// The resource string is a format pattern that receives the app's display name.
				String prompt = String.format(bfgUtils.getStringFromRes("bfgratings_alert_text"), appname);
				String rateText = bfgUtils.getStringFromRes("bfgratings_button_title_rate");
				String laterText = bfgUtils.getStringFromRes("bfgratings_button_title_later");
				String cancelText = bfgUtils.getStringFromRes("bfgratings_button_title_cancel");

				alertView = new Dialog(activity);
				alertView.requestWindowFeature(Window.FEATURE_NO_TITLE);

				LinearLayout vert = new LinearLayout(activity);
				vert.setOrientation(LinearLayout.VERTICAL);

				OnClickListener clicker = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// onRatingsButtonClicked clears alertView, and onDismiss checks it, so a
						// tapped button is not also counted as a cancel when the dismiss listener
						// runs.
						alertView.dismiss();
						onRatingsButtonClicked(v.getId());
					}
				};
				ViewGroup.LayoutParams buttonParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				TextView tv = new TextView(activity);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
				tv.setTextColor(0xffffffff);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setPadding(5, 5, 5, 5);
				tv.setText(prompt);
				int resType = bfgUtils.sharedInstance().getScreenResolutionType();
				// Example: resolution type 2 caps the text at 550 pixels.
				tv.setMaxWidth(kMaxWidth[resType]);
				vert.addView(tv);

				// The rate button is always added; the later and cancel buttons only when their
				// strings are not null.
				Button rateButton = new Button(activity);
				rateButton.setText(rateText);
				rateButton.setId(RATE_ID);
				rateButton.setOnClickListener(clicker);
				vert.addView(rateButton, buttonParams);

				if (laterText != null) {
					Button laterButton = new Button(activity);
					laterButton.setText(laterText);
					laterButton.setId(LATER_ID);
					laterButton.setOnClickListener(clicker);
					vert.addView(laterButton, buttonParams);
				}

				if (cancelText != null) {
					Button cancelButton = new Button(activity);
					cancelButton.setText(cancelText);
					cancelButton.setOnClickListener(clicker);
					cancelButton.setId(CANCEL_ID);
					vert.addView(cancelButton, buttonParams);
				}

				vert.setOrientation(LinearLayout.VERTICAL);

				alertView.setContentView(vert);
				bfgReporting.sharedInstance().logEvent("ratePrompt_shown");

				alertView.setOwnerActivity(activity);
				// A dismissal with no button, such as the back key, reaches onDismiss while
				// alertView is still set and is treated as a cancel.
				alertView.setOnDismissListener(this);
				alertView.show();
			}
		}
	}

	/**
	 * Returns true only when every check passes in order: enough time since first use, enough
	 * uses, enough significant events, not declined, not rated for this version, and enough time
	 * since the last later tap. A missing days_until_prompt or days_before_reminding skips that
	 * time check.
	 */
	private boolean ratingConditionsHaveBeenMet() {
		// Check if total number of days elapsed
		boolean result = false;
		long firstUseDate = bfgSettings.getLong("kbfgRatingFirstUseDate", 0);

		GregorianCalendar calendar = new GregorianCalendar();
		// The first-use date is kept in milliseconds; with no stored date it reads as 0, so the
		// elapsed time is the full epoch time and the day check passes.
		long timeSinceFirstLaunch = calendar.getTimeInMillis() - firstUseDate;

		Integer daysBeforePrompt = bfgUtils.getValueForKeyAsInt(mRatingsSettings, "days_until_prompt");
		if (daysBeforePrompt != null) {
			// Widening to long before multiplying avoids int overflow: 30 days is 2,592,000,000
			// ms, above the int maximum of 2,147,483,647, while 3 days gives 259,200,000 ms.
			long timeUntilRate = Long.valueOf(daysBeforePrompt) * 24 * 60 * 60 * 1000; // convert to milliseconds
			if (timeSinceFirstLaunch < timeUntilRate) {
				return false;
			}
		}

		// Check the use count and significant event count
		int useCount = bfgSettings.getInteger("kbfgRatingUseCount", 0);
		if (useCount < bfgUtils.getValueForKeyAsInt(mRatingsSettings, "uses_until_prompt")) {
			result = false;
		} else {
			int sigEventCount = bfgSettings.getInteger("kbfgRatingSignificantEventCount", 0);
			if (sigEventCount < bfgUtils.getValueForKeyAsInt(mRatingsSettings, "significant_events_until_prompt")) {
				result = false;
			} else {
				boolean declinedToRate = bfgSettings.getBoolean("kbfgRatingDeclinedToRate", false);
				if (declinedToRate) {
					result = false;
				} else {
					boolean ratedCurrentVersion = bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false);
					if (ratedCurrentVersion) {
						result = false;
					} else {
						// check if the time since last version reminder has elapsed
						long reminderRequestDateSecs = bfgSettings.getLong("kbfgRatingReminderRequestDate", 0);
						// The reminder date is stored in seconds by the later button, so it is
						// scaled back to milliseconds; a stored 0 means no reminder was asked for,
						// and the gap then passes.
						Date reminderRequestDate = new Date(reminderRequestDateSecs*1000);
						Date nowDate = new Date();
						long timeElapsed = nowDate.getTime() - reminderRequestDate.getTime();

						Integer daysBeforeReminding = bfgUtils.getValueForKeyAsInt(mRatingsSettings, "days_before_reminding");
						if (daysBeforeReminding != null) {
							long timeUntilReminder = Long.valueOf(daysBeforeReminding) * 24 * 60 * 60 * 1000; // convert to milliseconds
							if (timeElapsed < timeUntilReminder) {
								result = false;
							} else {							
								result = true;
							}
						} else {		
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Counts one use for the current app version. The first version seen is stored; while it
	 * matches, the first-use date is set once and the use count rises by one. On a version change
	 * every counter, flag and date is reset, with the use count starting at 1 for this launch.
	 */
	private void incrementUseCount() {
		// Get the app's version.
		String version = bfgUtils.getAppVersion();

		// Get the version number that we've been tracking.
		String trackingVersion = bfgSettings.getString("kbfgRatingCurrentVersion", null);

		if (trackingVersion == null) // If it's never been set, set to current version
		{
			trackingVersion = version;
			bfgSettings.set("kbfgRatingCurrentVersion", version);
		}

		if (trackingVersion.compareTo(version) == 0) {
			// Check if the first use date has been set. If not, set it.
			long timeInterval = bfgSettings.getLong("kbfgRatingFirstUseDate", 0);
			if (timeInterval == 0) {
				GregorianCalendar cal = new GregorianCalendar();
				bfgSettings.set("kbfgRatingFirstUseDate", cal.getTimeInMillis());
			}

			// Increment the use count.
			int useCount = bfgSettings.getInteger("kbfgRatingUseCount", 0); 
			bfgSettings.set("kbfgRatingUseCount", useCount + 1);
		} else { // The bundle version has changed.
			GregorianCalendar cal = new GregorianCalendar();
			long timeInterval = cal.getTimeInMillis();
			bfgSettings.set("kbfgRatingCurrentVersion", version);
			bfgSettings.set("kbfgRatingFirstUseDate", timeInterval);
			bfgSettings.set("kbfgRatingUseCount", 1);
			bfgSettings.set("kbfgRatingSignificantEventCount", 0);
			bfgSettings.set("kbfgRatingRatedCurrentVersion", false);
			bfgSettings.set("kbfgRatingDeclinedToRate", false);
			bfgSettings.set("kbfgRatingReminderRequestDate", 0);
		}

		// All changes from either branch are persisted together.
		bfgSettings.write();
	}

	/**
	 * Same flow as incrementUseCount but adds to the significant event count; a version change
	 * resets that count to 0, so the triggering event is not counted, while uses restart at 1.
	 */
	private void incrementSignificantEventCount() {
		// Get the app's version.
		String version = bfgUtils.getAppVersion();

		// Get the version number that we've been tracking.
		String trackingVersion = bfgSettings.getString("kbfgRatingCurrentVersion", null);

		if (trackingVersion == null) // If it's never been set, set to current version
		{
			trackingVersion = version;
			bfgSettings.set("kbfgRatingCurrentVersion", version);
		}

		if (trackingVersion.compareTo(version) == 0) {
			// Check if the first use date has been set. If not, set it.
			long timeInterval = bfgSettings.getLong("kbfgRatingFirstUseDate", 0);
			if (timeInterval == 0) {
				GregorianCalendar cal = new GregorianCalendar();
				bfgSettings.set("kbfgRatingFirstUseDate", cal.getTimeInMillis());
			}

			// Increment the significant event count.
			int useCount = bfgSettings.getInteger("kbfgRatingSignificantEventCount", 0); 
			bfgSettings.set("kbfgRatingSignificantEventCount", useCount + 1);
		} else { // The bundle version has changed.
			GregorianCalendar cal = new GregorianCalendar();
			long timeInterval = cal.getTimeInMillis();
			bfgSettings.set("kbfgRatingCurrentVersion", version);
			bfgSettings.set("kbfgRatingFirstUseDate", timeInterval);
			bfgSettings.set("kbfgRatingUseCount", 1);
			bfgSettings.set("kbfgRatingSignificantEventCount", 0);
			bfgSettings.set("kbfgRatingRatedCurrentVersion", false);
			bfgSettings.set("kbfgRatingDeclinedToRate", false);
			bfgSettings.set("kbfgRatingReminderRequestDate", 0);
		}

		bfgSettings.write();
	}

	/**
	 * Counts first so the conditions see this use, then queues the prompt 500 ms later when
	 * prompting is allowed, the conditions hold and the reachability status is nonzero. A zero
	 * flag still counts the use.
	 */
	private void incrementAndRate(final Number _canPromptForRating) {
		incrementUseCount();

		if (_canPromptForRating.intValue() != 0 && ratingConditionsHaveBeenMet() && bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) {
			bfgManager.postDelayed(showRatingAlertRunner, 500);
		}
	}

	/**
	 * Same as incrementAndRate, but counts a significant event instead of a use.
	 */
	protected void incrementSignificantEventAndRate(final Number _canPromptForRating) {
		incrementSignificantEventCount();

		if (_canPromptForRating.intValue() != 0 && ratingConditionsHaveBeenMet() && bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) {
			bfgManager.postDelayed(showRatingAlertRunner, 500);
		}
	}

	private static void appLaunched() {
		appLaunched(true);
	}

	/**
	 * Boxes the flag as 1 or 0 and hands the counting to bfgManager.postRunnable rather than
	 * running it inline.
	 */
	protected static void appLaunched(boolean canPromptForRating) {
		final Number _canPromptForRating = canPromptForRating ? 1 : 0;

		bfgManager.postRunnable(new Runnable() {
			@Override
			public void run() {
				((bfgRatingInternal)bfgRating.sharedInstance()).incrementAndRate(_canPromptForRating);
			}
		});
	}

	/**
	 * Reached on every app resume through resumeNotification, and always allows a prompt.
	 */
	protected static void appEnteredForeground() {
		final Number _canPromptForRating = 1;
		bfgManager.postRunnable(new Runnable() {
			@Override
			public void run() {
				((bfgRatingInternal)bfgRating.sharedInstance()).incrementAndRate(_canPromptForRating);
			}
		});
	}

	/**
	 * Each button logs ratePrompt_tapped with its choice and sends the same choice through
	 * logData. Later stores the current time in seconds as the reminder date, restarting the
	 * days_before_reminding wait; cancel sets the declined flag, which blocks prompts until a
	 * version change resets it. Any id, even an unknown one, then posts the closed notification,
	 * clears alertView and writes settings.
	 */
	private void onRatingsButtonClicked(int buttonId) {
		switch (buttonId) {
		case LATER_ID:
			Hashtable<String, String> dictionary = new Hashtable<String, String>();
			dictionary.put("button", "later");
			bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", dictionary);
			bfgReporting.sharedInstance().logData(24, "later");
			bfgSettings.set("kbfgRatingReminderRequestDate", new Date().getTime()/1000);
			break;
		case RATE_ID:
			dictionary = new Hashtable<String, String>();
			dictionary.put("button", "yes");
			bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", dictionary);
			bfgReporting.sharedInstance().logData(24, "yes");
			rateApp();
			break;
		
		case CANCEL_ID:	
			dictionary = new Hashtable<String, String>();
			dictionary.put("button", "no");
			bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", dictionary);
			bfgReporting.sharedInstance().logData(24, "no");
			bfgSettings.set("kbfgRatingDeclinedToRate", true);
			break;
		default:
			break;
		}

		NSNotification msg = NSNotification.notificationWithName("BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
		NSNotificationCenter.defaultCenter().postNotification(msg, 0);
		((bfgRatingInternal)bfgRating.sharedInstance()).alertView = null;

		bfgSettings.write();
	}

	/**
	 * Marks this version rated only when a review_url setting exists; without it nothing is
	 * recorded and the prompt can appear again.
	 */
	protected void rateApp() {
		String reviewURL = bfgSettings.getString("review_url", null);	
		if (reviewURL != null) {
			bfgSettings.set("kbfgRatingRatedCurrentVersion", Boolean.TRUE);
			bfgManager.sharedInstance().setSessionEndEvent("rate");
			bfgManager.sharedInstance().navigateToURL(reviewURL);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Requiring a non-null alertView that matches the dialog sets a dismissal with no button
		// apart from one a click has already handled.
		if (alertView != null && alertView == dialog) {
			onRatingsButtonClicked(CANCEL_ID);
		}
	}
}
