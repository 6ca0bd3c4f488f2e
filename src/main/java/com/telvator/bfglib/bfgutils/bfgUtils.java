package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

/**
 * App, device and settings helpers of bfglib.
 */
public class bfgUtils {

	private static final String TAG = "bfgUtils";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Steps for getScreenResolutionType: each width reached raises the type by one.
	 */
	private static final int[] kResolutionWidths = {480, 800, 1280};

	private static bfgUtils z_sharedInstance = null;

	public static bfgUtils sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgUtils();
		}
		return z_sharedInstance;
	}

	public static String getAppIdentifier() {
		return bfgManager.getBaseContext().getPackageName();
	}

	public static String getAppDisplayName() {
		Context context = bfgManager.getBaseContext();
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static String getAppVersion() {
		Context context = bfgManager.getBaseContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The app's string resource of that name, or null when there is none.
	 */
	public static String getStringFromRes(String name) {
		Context context = bfgManager.getBaseContext();
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier answers 0 when no string of that name exists.
		return id == 0 ? null : context.getString(id);
	}

	/**
	 * The value as an Integer, or null when the table lacks it.
	 */
	public static Integer getValueForKeyAsInt(Hashtable table, String key) {
		Object value = table != null ? table.get(key) : null;
		if (value instanceof Number) {
			// Numbers are truncated, so 2.7 gives 2.
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				// A string must be a whole decimal number. Otherwise it is logged and null is
				// returned.
				return Integer.valueOf((String) value);
			} catch (NumberFormatException e) {
				Log.w(TAG, key + " is not a number: " + value);
			}
		}
		return null;
	}

	/**
	 * True when now lies between the two dates (yyyy-MM-dd HH:mm:ss); a null bound is open, and
	 * a bound that cannot be read disables.
	 */
	public static boolean isDateEnabled(String beginDateString, String endDateString) {
		// Locale.US keeps parsing independent of the device locale; dates are read in the default
		// time zone. A new format is made per call because SimpleDateFormat must not be shared
		// between threads.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Date now = new Date();
		try {
			// before and after are strict, so a now equal to either bound counts as inside the
			// window.
			if (beginDateString != null && now.before(format.parse(beginDateString))) {
				return false;
			}
			if (endDateString != null && now.after(format.parse(endDateString))) {
				return false;
			}
		} catch (ParseException e) {
			Log.w(TAG, "Date window cannot be read: " + beginDateString + " - " + endDateString);
			return false;
		}
		return true;
	}

	/**
	 * An id made once for this installation and kept in the settings; null before bfgManager is
	 * initialized.
	 */
	public static String bfgUDID() {
		// Nothing is read from or written to the settings before bfgManager exists.
		if (bfgManager.sharedInstance() == null) {
			return null;
		}
		String udid = bfgSettings.getString("bfgudid", null);
		// The id is made once and written at once, so later calls return the same id.
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			bfgSettings.set("bfgudid", udid);
			bfgSettings.write();
		}
		return udid;
	}

	/**
	 * JSON of the app and device; with includeDevice also the OS version and device model. The
	 * extra values are added as given.
	 */
	public static String standardizePostPayload(boolean includeDevice, Hashtable extra) {
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		if (extra != null) {
			// extra goes in first, so app_id, app_version, bfgudid and the device keys replace
			// extra values of the same name.
			payload.putAll(extra);
		}
		payload.put("app_id", getAppIdentifier());
		payload.put("app_version", getAppVersion());
		payload.put("bfgudid", bfgUDID());
		if (includeDevice) {
			payload.put("os_version", Build.VERSION.RELEASE);
			payload.put("device_model", Build.MODEL);
		}
		return new JSONObject(payload).toString();
	}

	/**
	 * 0 to 3, from the screen width.
	 */
	public int getScreenResolutionType() {
		int width = bfgManager.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		int type = 0;
		// With width 800 the 480 and 800 steps are reached, giving 2. Below 480 gives 0, and 1280
		// or more gives 3.
		while (type < kResolutionWidths.length && width >= kResolutionWidths[type]) {
			type++;
		}
		return type;
	}
}
