/*
 * Stand-in for the MobileAppTracker (HasOffers) attribution SDK. The tracking server is not part
 * of this game: the tracker records what it was told, in order, where the harness or a test can
 * read it.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {
    private static MobileAppTracker sInstance = null;
    private final List<String> mMeasured = new ArrayList<String>();
    /**
     * Every argument is ignored here, while the real SDK reports measurements under this
     * advertiser id and conversion key.
     */
    public static void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker();
    }

    public static MobileAppTracker getInstance() {
        return sInstance;
    }

    public synchronized void setGoogleAdvertisingId(String adId, boolean limitAdTracking) { mMeasured.add("advertisingId " + adId + " " + limitAdTracking); }
    public synchronized void setAndroidId(String androidId) { mMeasured.add("androidId " + androidId); }
    public synchronized void setUserId(String userId) { mMeasured.add("userId " + userId); }
    public synchronized void setReferralSources(Activity activity) { mMeasured.add("referralSources " + activity.getClass().getSimpleName()); }
    public synchronized void measureSession() { mMeasured.add("session"); }

    public synchronized void measureAction(String event, double revenue, String currency, String refId) {
        mMeasured.add("action " + event + " " + revenue + " " + currency + " " + refId);
    }

    public synchronized List<String> getMeasured() {
        return new ArrayList<String>(mMeasured);
    }
}
