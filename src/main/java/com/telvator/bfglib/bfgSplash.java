/*
 * Shows an email field in an alert dialog. A non-empty entry saves the trimmed address and a sent
 * flag to settings, writes them at once, logs newsletter_signup and closes the dialog.
 * getNewsletterSent reads that flag back and stays false until a sign-up succeeds.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The newsletter sign-up dialog.
 */
public class bfgSplash {

	/**
	 * All texts come from string resources through bfgUtils. The cancel button has no listener, so
	 * it only dismisses.
	 */
	public static void displayNewsletter(Activity activity) {
		final EditText email = new EditText(activity);
		email.setHint(bfgUtils.getStringFromRes("bfgsplash_newsletter_hint"));
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(bfgUtils.getStringFromRes("bfgsplash_newsletter_title"))
				.setMessage(bfgUtils.getStringFromRes("bfgsplash_newsletter_text"))
				.setView(email)
				.setPositiveButton(bfgUtils.getStringFromRes("bfgsplash_newsletter_signup"), null)
				.setNegativeButton(bfgUtils.getStringFromRes("bfgsplash_newsletter_cancel"), null)
				.create();
		dialog.show();
		// Set after show, so an empty address keeps the dialog open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = email.getText().toString().trim();
				// Only emptiness is checked, after trimming: "   " is refused and any other text
				// is saved as the address.
				if (address.length() == 0) {
					Toast.makeText(dialog.getContext(), bfgUtils.getStringFromRes("bfgsplash_newsletter_empty"), Toast.LENGTH_SHORT).show();
					return;
				}
				bfgSettings.set("newsletter_email", address);
				bfgSettings.set("newsletter_sent", true);
				// Written at once, so the sign-up is on disk before the dialog closes.
				bfgSettings.write();
				bfgReporting.sharedInstance().logEvent("newsletter_signup");
				dialog.dismiss();
			}
		});
	}

	public static boolean getNewsletterSent() {
		return bfgSettings.getBoolean("newsletter_sent", false);
	}
}
