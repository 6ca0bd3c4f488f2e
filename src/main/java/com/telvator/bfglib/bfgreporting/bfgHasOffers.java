/*
 * Reports sessions and purchases to the MobileAppTracker (MAT) service. The first sharedInstance
 * call initializes MAT, starts a background lookup of the advertising ID, and subscribes the
 * instance to four notifications, whose handlers carry all later work. Startup-settings and UDID
 * updates run setup, which stores the BFG UDID and sets the MAT user ID once, when a UDID first
 * appears while the "hasoffers" date window is open. A verified purchase is measured only after
 * that setup, and every app resume measures a session. destroy unsubscribes and drops the
 * singleton, so a later sharedInstance call starts over.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.Hashtable;

public class bfgHasOffers {

    private static final String TAG = "bfgHasOffers";
    private static bfgHasOffers z_sharedInstance = null;
    /**
     * Set once by setup and never cleared while the instance lives. It gates purchase tracking and
     * is passed as the last argument of each purchase measurement.
     */
    private String currBFGUDID;
    
    // HasOffers Vars
    public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    public static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";
    private MobileAppTracker mMobileAppTracker = null;
    
    // HasOffers Constants
    private static final String HO_PURCHASE_EVENT_NAME = "purchase";
    
    public static bfgHasOffers sharedInstance() {
        // Everything inside this block runs only on the first call; later calls just return the
        // existing instance.
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgHasOffers();
            
            // Initialize MAT integration
            MobileAppTracker.init(bfgManager.getBaseContext(), ADVERTISER_ID, CONVERSION_KEY);
            
            z_sharedInstance.mMobileAppTracker = MobileAppTracker.getInstance();
            
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the main
            // thread, so the lookup runs on its own thread. It keeps its own reference to the
            // tracker, since destroy() may drop the instance while the lookup blocks.
            final MobileAppTracker tracker = z_sharedInstance.mMobileAppTracker;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // If the ID can't be read, each catch falls back to the device's
                        // ANDROID_ID so MAT still gets an identifier. The NullPointerException
                        // case covers info that is missing or unusable.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
                        tracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (IOException e) {
                        // Unrecoverable error connecting to Google Play services.
                        tracker.setAndroidId(android.provider.Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID));
                    } catch (GooglePlayServicesNotAvailableException e) {
                        // Google Play services is not available entirely.
                        tracker.setAndroidId(android.provider.Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID));
                    } catch (GooglePlayServicesRepairableException e) {
                        // Encountered a recoverable error connecting to Google Play services.
                        tracker.setAndroidId(android.provider.Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID));
                    } catch (NullPointerException e) {
                        // No usable advertising id info
                        tracker.setAndroidId(android.provider.Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID));
                    }
                }
            }).start();

            // Each second argument spells the name of a handler method below, so renaming a
            // handler means changing the matching string here.
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_on_resume", "bfg_app_resume", null);
        }
        return z_sharedInstance; 
    }
    
    /**
     * Creating the singleton is the whole initialization, so a repeated call adds nothing.
     */
    public static void initialize() {
        bfgHasOffers.sharedInstance();
    }
    
    /**
     * Clearing z_sharedInstance means the next sharedInstance call initializes MAT, starts a new
     * ID lookup and registers the observers again.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance.mMobileAppTracker = null;
            z_sharedInstance = null;
        }    
    }
    
    // Get a HasOffers setting
    public static Object getHOSetting(String key, Object defaultValue) {
        // Reads the "hasoffers" block of the startup settings. A missing block, or a key with no
        // value, yields defaultValue; for example, getHOSetting("end_datetime", null) returns null
        // until that key is configured.
        Hashtable<String, Object> hoSettings = (Hashtable<String, Object>)bfgSettings.get("hasoffers");
        Object retValue = defaultValue;
        
        if (hoSettings != null) {
            if (hoSettings.get(key) != null) {
                retValue = hoSettings.get(key);
            }
        }
        return retValue;
    }
    
    private void setup() {
        if (isEnabled()) { // HasOffers library initialized in sharedInstance
            String newBFGUDID = bfgUtils.bfgUDID();
            // Only the first non-null UDID is taken; later UDID notifications leave both
            // currBFGUDID and the MAT user ID unchanged.
            if (currBFGUDID == null && newBFGUDID != null) {
                currBFGUDID = newBFGUDID;
                // The MAT user ID is bfgManager's numeric user ID as a decimal string, not the
                // UDID.
                mMobileAppTracker.setUserId(Long.toString(bfgManager.sharedInstance().userID()));
            }
        }
    }
    
    public boolean isEnabled() {
        // Both bounds are passed as read, possibly null, and bfgUtils.isDateEnabled decides
        // whether the current time falls in the window.
        String beginDateString = (String)getHOSetting("start_datetime", null);
        String endDateString = (String)getHOSetting("end_datetime", null);
        return bfgUtils.isDateEnabled(beginDateString, endDateString);
    }

    /**
     * isEnabled is re-checked on every purchase, so a purchase after the date window closes is not
     * measured even though setup already ran.
     */
    private void trackSimplePurchase(double price, String currency) {
        // Only track once MAT and the BFG UDID are set up and HasOffers is enabled.
        if (mMobileAppTracker != null && currBFGUDID != null && isEnabled()) {
            // API Call
            mMobileAppTracker.measureAction(HO_PURCHASE_EVENT_NAME, price, currency, this.currBFGUDID);
        }
    }

    
    public void notification_startup_settings_updated(NSNotification notification) {
        setup();
    }

    public void notification_bfgudid_updated(NSNotification notification) {
        setup();
    }
    
    public void notification_verification_succeeded(NSNotification notification) {
        // The notification's object is the product ID, and that product's stored price string is
        // parsed, so "0.99" becomes 0.99. A missing product or price skips tracking, and a price
        // that isn't numeric makes parseDouble throw NumberFormatException.
        String productid = (String)notification.getObject();
        Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
        if (pInfo != null && pInfo.get("price") != null) {
            String price = (String) pInfo.get("price");            
            // The currency is the product's, whatever the device's locale.
            trackSimplePurchase(Double.parseDouble(price), (String) pInfo.get("currency"));
        }
    }
    
    // Notification received when the app is resumed
    public void notification_on_resume(NSNotification notification) {       
        // Evaluate the app Handshake with MAT:
        mMobileAppTracker.setReferralSources(bfgManager.getParentViewController());
        // A session is measured on every resume, whether or not isEnabled holds or setup has run.
        mMobileAppTracker.measureSession();
    }
}
