/*
 * Records a place in the game by logging a "placement" event whose one field holds the given name,
 * through the reporting singleton. Its own instance is made on first use and keeps no state.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.Hashtable;

/**
 * Named places in the game, recorded as reporting events.
 */
public class bfgPlacements {

	private static bfgPlacements z_sharedInstance = null;

	public static bfgPlacements sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgPlacements();
		}
		return z_sharedInstance;
	}

	public void logPlacement(String name) {
		Hashtable<String, String> dictionary = new Hashtable<String, String>();
		dictionary.put("placement", name);
		bfgReporting.sharedInstance().logEvent("placement", dictionary);
	}
}
