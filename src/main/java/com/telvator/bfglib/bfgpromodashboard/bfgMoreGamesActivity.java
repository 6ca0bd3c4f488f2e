/*
 * Builds its layout in code: a full-size transparent WebView over a GradientRelativeLayout. A
 * bfgWebViewClient reports close requests, finished loads and errors back to this activity. Every
 * way out in this class goes through finish, which posts the main-menu notification. A missing URL
 * or a load error closes the screen at once.
 */
package com.telvator.bfglib.bfgpromodashboard;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgwebview.bfgWebViewClient;

/**
 * The more-games screen: the page from setting more_games_url over a gradient. Closing it sends
 * the game back to its main menu.
 */
public class bfgMoreGamesActivity extends Activity implements bfgWebViewClient.OnWebClientInteraction {

	private static final String TAG = "bfgMoreGames";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GradientRelativeLayout root = new GradientRelativeLayout(this);
		WebView webView = new WebView(this);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new bfgWebViewClient(this));
		root.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		String url = bfgSettings.getString("more_games_url", null);
		if (url == null) {
			Log.e(TAG, "more_games_url not defined in bfg_default_settings.json");
			// Finishing from onCreate still runs the overridden finish, so the game gets its
			// main-menu notification even though no page was shown.
			finish();
		} else {
			webView.loadUrl(url);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// With delay 0 the observers run synchronously right after super.finish. Each call posts
		// again, for example an error after a close request.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null), 0L);
	}

	public void onWebViewRequestsClose() {
		finish();
	}

	public void onPageLoadFinishedNotification(WebView view) {
		Log.d(TAG, "More games page loaded");
	}

	public void onReceivedError(WebView view) {
		finish();
	}
}
