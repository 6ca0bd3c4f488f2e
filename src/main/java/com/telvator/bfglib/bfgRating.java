package com.telvator.bfglib;

import android.app.Activity;

/**
 * Asks the player to rate the game: from the main menu's Rate button, on request, or by itself
 * once the rules in the "ratings" settings are met.
 */
public abstract class bfgRating {

	protected static bfgRating z_sharedInstance = null;

	public static bfgRating sharedInstance() {
		if (z_sharedInstance == null) {
			// bfgRatingInternal is used unless a subclass set z_sharedInstance first.
			z_sharedInstance = new bfgRatingInternal();
		}
		return z_sharedInstance;
	}

	/**
	 * The main menu's Rate button: marks this version rated and opens the review page.
	 */
	public static void mainMenuRateApp() {
		sharedInstance().rateApp();
		// Saved right away, so the rated mark survives a restart.
		bfgSettings.write();
	}

	/**
	 * Shows the rating prompt now.
	 */
	public static void immediateTrigger(Activity activity) {
		// Shows the prompt whether or not the "ratings" rules are met.
		sharedInstance().showRatingAlert(activity);
	}

	protected abstract void rateApp();

	protected abstract void showRatingAlert(Activity activity);
}
