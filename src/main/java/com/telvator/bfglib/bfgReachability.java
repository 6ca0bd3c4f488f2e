/*
 * Asks the application context's ConnectivityManager on every call and caches nothing. bfgManager
 * must be initialized, since the context comes from it.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device can reach the internet: 0 no connection, 1 wifi, 2 mobile.
 */
public class bfgReachability {

	public static final int NotReachable = 0;
	public static final int ReachableViaWiFi = 1;
	public static final int ReachableViaWWAN = 2;

	public static bfgReachability reachabilityForInternetConnection() {
		return new bfgReachability();
	}

	public int currentReachabilityStatus() {
		ConnectivityManager cm = (ConnectivityManager) bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as 0. Any connected type other than
		// wifi, ethernet for example, reports 2.
		if (info == null || !info.isConnected()) {
			return NotReachable;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? ReachableViaWiFi : ReachableViaWWAN;
	}
}
