/*
 * Sends device, revenue and custom events to Kontagent, with one session per configured API key.
 * setup runs on each startup-settings notification and builds the sessions once, when at least one
 * key is set, the date window is open and a BFG UDID exists. Every setup run then re-tags,
 * restarts and resends device information on all sessions. Verified purchases become revenue in
 * cents, custom events are checked and trimmed before going to every session, and an app pause
 * stops all sessions. destroy stops the sessions and drops the singleton.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kontagent.Kontagent;
import com.kontagent.session.ISession;

import java.util.Hashtable;
import java.util.Vector;

/*
 * The following settings are read from the "kontagent" startup settings:
 * 
 * "kontagent": { 
 *      "app_version": "Default",
 *      "api_key1": "<Replace with appropriate API Key>"
 *  }
 * 
 * Optional parameters:
 * "start_datetime": "<Start date>"
 * "end_datetime": "<End date>"
 * 
 */
  
public class bfgKontagent {
    /**
     * Limits for custom events: a data JSON longer than 2000 characters drops the event, each
     * details string is cut to 32 characters, and a level outside 0 to 255 is sent as 0.
     */
    private static final int KT_MAX_DATA_JSON = 2000;
    private static final int KT_MAX_STRING = 32;
    private static final int KT_MAX_LEVEL_VALUE = 255;
    private static final int KT_MIN_LEVEL_VALUE = 0;
    private static final String KT_SETTING_API_KEY1 = "api_key1";
    private static final String KT_SETTING_API_KEY2 = "api_key2";
    /**
     * Settings keys tried in this order when sessions are created; a key with no value is skipped,
     * so the session list can hold zero, one or two sessions.
     */
    private static final String[] KT_API_KEY_LIST = { KT_SETTING_API_KEY1, KT_SETTING_API_KEY2 };
    private static final String KT_SETTING_APP = "app_version";
    
    private static final String TAG = "bfgKontagent";
    private static bfgKontagent z_sharedInstance = null;
    /**
     * Copied from bfgUtils.bfgUDID on each setup run; until it is set, verifyEventParams refuses
     * every custom event.
     */
    private String currBFGUDID; 
    private Vector<ISession> mKTSessions; // Kontagent sessions, one for each API Key
    
    /**
     * Creating the instance only subscribes it to notifications; no sessions exist until setup
     * runs on a startup-settings notification.
     */
    public static bfgKontagent sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgKontagent();

            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_pause_app", "bfg_app_pause", null);
        }
        return z_sharedInstance; 
    }
    
    public static void initialize() {
        bfgKontagent.sharedInstance();
    }
    
    public static void destroy() {
        // Sessions are stopped before the list is dropped, and the next sharedInstance call builds
        // a fresh instance with no sessions.
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            if (z_sharedInstance.mKTSessions != null) {
                for (ISession ktSession : z_sharedInstance.mKTSessions) {
                    ktSession.stop();
                }
                z_sharedInstance.mKTSessions = null;
            }

            z_sharedInstance = null;
        }    
    }

    /** Logs the event only if the shared instance already exists */
    static public void logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        // Being static, this needs no instance from the caller; an event logged before initialize
        // is lost, not queued.
        if (z_sharedInstance != null) {
            z_sharedInstance._logCustomEvent(name, value, level, details1, details2, details3, data);
        }
    }
    
    // Get a Kontagent setting
    public static Object getKTSetting(String key, Object defaultValue) {
        // Same lookup rule as the HasOffers settings: a missing "kontagent" block, or a key with
        // no value, yields defaultValue.
        Hashtable<String, Object> ktSettings = (Hashtable<String, Object>)bfgSettings.get("kontagent");
        Object retValue = defaultValue;
        
        if (ktSettings != null) {
            if (ktSettings.get(key) != null) {
                retValue = ktSettings.get(key);
            }
        }
        return retValue;
    }
    
    private void setup() {
        if (isEnabled() && bfgUtils.bfgUDID()!= null) {
            // Unlike HasOffers, the UDID is refreshed on every setup run, not only the first.
            this.currBFGUDID = bfgUtils.bfgUDID();

            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("data", bfgUtils.standardizePostPayload(true, null));
            // v_maj falls back to "Default" when app_version is absent from the settings.
            params.put("v_maj", (String)bfgKontagent.getKTSetting(KT_SETTING_APP, "Default"));

            // Sessions are created only once per instance and later runs reuse them, so a key
            // added to the settings afterwards gets no session until destroy and a new initialize.
            if (mKTSessions == null) {
                mKTSessions = new Vector<ISession>();
            
                for (String apiSettingsKey : KT_API_KEY_LIST) {
                    String apiKey = (String)bfgKontagent.getKTSetting(apiSettingsKey, null);

                    if (apiKey != null) {
                        String mode = "production";
                        // Every session runs in production mode with the parent view controller as
                        // its context.
                        ISession ktSession = Kontagent.createSession(bfgManager.getParentViewController(), apiKey, null, mode, null);

                        mKTSessions.add(ktSession);
                    }
                }
            }

            // Runs on every setup call, so each startup-settings notification restarts the
            // sessions and resends device info. applicationAdded is called once per session per
            // run, for example twice when both keys are set.
            for (ISession ktSession : mKTSessions) {
                ktSession.setCustomId(this.currBFGUDID);
                ktSession.start();
                
                Kontagent.applicationAdded();
                ktSession.sendDeviceInformation(params);
            }
        }
    }
    
    public boolean isEnabled() {
        String beginDateString = (String)bfgKontagent.getKTSetting("start_datetime", null);
        String endDateString = (String)bfgKontagent.getKTSetting("end_datetime", null);
        String apiKey1 = (String)bfgKontagent.getKTSetting(KT_SETTING_API_KEY1, null);
        String apiKey2 = (String)bfgKontagent.getKTSetting(KT_SETTING_API_KEY2, null);
                
        // Requires an open date window and at least one of the two keys; for example, setting only
        // api_key2 still counts as enabled.
        return bfgUtils.isDateEnabled(beginDateString, endDateString) && !(apiKey1 == null && apiKey2 == null);
    }
    
    /**
     * Sends the same amount to every session; nothing is sent before setup has built the session
     * list.
     */
    private void logRevenueEvent(int priceInCents) {
        // Make sure Kontagent is enabled and the sessions exist
        if (isEnabled() && mKTSessions != null) {
            for (ISession ktSession : mKTSessions) {
                ktSession.revenueTracking(priceInCents, null);
            }
        }
    }
    
    private void _logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
    {
        // Make sure Kontagent is enabled
        if (isEnabled()) {   
            // Add the BFG UDID to the data
            if (data != null) {
                // The caller's own table is changed in place and gains a "bfgudid" entry.
                data.put("bfgudid", this.currBFGUDID);
            }
            String dataJson = null;
            if(data != null) {
                dataJson = bfgSettings.writeToJSON(data);
            }

            // Call verifyEventParams to ensure none of the parameters are invalid and should be stopped.
            boolean eventSent = verifyEventParams(name, value, level, details1, details2, details3, dataJson);
            if(eventSent) {
                // A later details string is only sent together with the earlier ones,
                // so fill in empty strings for missing earlier details.
                if (details3 != null && details2 == null) {
                    details2 = "";
                }
                if (details2 != null && details1 == null) {
                    details1 = "";
                }
                // Only parameters that are present are added, so absent ones are left out of the
                // event rather than sent.
                Hashtable<String, String> eventParams = new Hashtable<String, String>();
                // Optional values, only add them if valid.
                if(value != null) {
                    eventParams.put("v", Integer.toString(value));
                }
                if(level != null) {
                    // An out-of-range level such as 300 is sent as "0" instead of dropping the
                    // event; verifyEventParams only logs it.
                    if(level >= KT_MIN_LEVEL_VALUE && level <= KT_MAX_LEVEL_VALUE) {
                        eventParams.put("l", Integer.toString(level));
                    } else {
                        eventParams.put("l", "0");
                    }
                }
                if(details1 != null) {
                    // A 40-character string keeps its first 32 characters, and shorter strings
                    // pass unchanged.
                    eventParams.put("st1", details1.substring(0, Math.min(details1.length(), KT_MAX_STRING)));
                }
                if(details2 != null) {
                    eventParams.put("st2", details2.substring(0, Math.min(details2.length(), KT_MAX_STRING)));
                }
                if(details3 != null) {
                    eventParams.put("st3", details3.substring(0, Math.min(details3.length(), KT_MAX_STRING)));
                }
                if(dataJson != null) {
                    eventParams.put("data", dataJson);
                }
                // mKTSessions is non-null here, because verifyEventParams requires currBFGUDID,
                // and setup sets that field in the same run that creates the session list.
                for (ISession ktSession : mKTSessions) {
                    ktSession.customEvent(name, eventParams);
                }
            }
        }		
    }
    
    /**
    * Ensures all parameters for a custom event are valid and can be submitted
    */
   private boolean verifyEventParams(String name, Integer value, Integer level, String details1, String details2, String details3, String dataJson)
   {
       // Only a missing name, a missing UDID or an oversized data JSON stop the event; level and
       // length problems only log.
       if(name == null) {
           Log.e(TAG, "Kontagent custom event: Not sent -  No name specified.");
           return false;
       }
       if(currBFGUDID == null) {
           Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
           return false;
       }
       if(dataJson != null) {
           // The limit applies to the serialized string, which already includes the added
           // "bfgudid" entry.
           if(dataJson.length() > KT_MAX_DATA_JSON) {
               Log.e(TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than 2000 characters.");
               return false;
           }
       }
       if (level != null) {
           if(level < KT_MIN_LEVEL_VALUE || level > KT_MAX_LEVEL_VALUE) {
               Log.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
           }
       }
       // Warn once if any of the details strings is longer than the max permitted length.
       if((details1 != null && details1.length() > KT_MAX_STRING)
               || (details2 != null && details2.length() > KT_MAX_STRING)
               || (details3 != null && details3.length() > KT_MAX_STRING)) {
           Log.w(TAG, "details length > KT_MAX_STRING. Details string will be truncated.");
       }
       return true;
   }
    
    public void notification_startup_settings_updated(NSNotification notification) {
        setup();
    }
    
    public void notification_verification_succeeded(NSNotification notification) {
        String productid = (String)notification.getObject();
        Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
        String price = null;
        if(pInfo != null) {
            price = (String) pInfo.get("price");
        }
        
        if(price != null) {
            // Convert price to cents
            int priceInCents = (int)Math.round(Double.parseDouble(price) * 100.0);
            logRevenueEvent(priceInCents);
        }
    }
    
    public void notification_pause_app(NSNotification notification) {        
        // Stops the sessions but keeps the list; they start again only when setup next runs on a
        // settings notification, not when the app resumes.
        if (mKTSessions != null) {
            for (ISession ktSession : mKTSessions) {
                ktSession.stop();
            }
        }
    }
    
}
