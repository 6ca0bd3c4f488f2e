/*
 * Turns game events such as menus, levels, mini games, achievements and paywalls into calls on two
 * shared services: numbered counters and appended values on bfgReporting, and named placements on
 * bfgPlacements. Most methods pair a counter increment with a placement. Methods that take an ID
 * also append that ID under a separate number before incrementing. The class keeps no state beyond
 * its lazily created singleton, so its calls need no particular order. Custom events skip both
 * services and go straight to bfgKontagent.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgPlacements;

import java.util.Hashtable;

public class bfgGameReporting {
    
    /**
     * Button codes accepted by logIAPButtonTapped; each one maps to a lowercase label sent as the
     * "button" value.
     */
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3; 
    
    private static bfgGameReporting z_sharedInstance = null;
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static bfgGameReporting sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgGameReporting();
        }
        return z_sharedInstance;
    }
    
    // Main menu
    public void logMainMenuShown()  {
    	bfgReporting.sharedInstance().logDataIncrement(37);
    	bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    };
    public void logRateMainMenuCanceled() { bfgReporting.sharedInstance().logDataIncrement(38); };
    
    // Options and in-game menu
    public void logOptionsShown() {
    	bfgReporting.sharedInstance().logDataIncrement(39);
    	bfgPlacements.sharedInstance().logPlacement("options_shown");
    }
    
    // Levels
    public void logLevelStart(String levelID)  {
    	// The ID is appended under one number and the start count is bumped under the next one.
    	// Finishing uses the following pair (48 and 49), so start and finish keep separate
    	// counters.
    	bfgReporting.sharedInstance().logDataAppend(46, levelID);
    	bfgReporting.sharedInstance().logDataIncrement(47);
    	bfgPlacements.sharedInstance().logPlacement("level_started");
    }
    public void logLevelFinished(String levelID)  {
    	bfgReporting.sharedInstance().logDataAppend(48, levelID);
    	bfgReporting.sharedInstance().logDataIncrement(49);
    	bfgPlacements.sharedInstance().logPlacement("level_finished");
    }
    
    // Mini games
    public void logMiniGameStart(String miniGameID) {
    	bfgReporting.sharedInstance().logDataAppend(50, miniGameID);
    	bfgReporting.sharedInstance().logDataIncrement(51);
    	bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }
    public void logMiniGameSkipped(String miniGameID) {
    	// Skipped uses 54 and 55 while finished uses 52 and 53, so the numbering does not follow
    	// the order of these methods.
    	bfgReporting.sharedInstance().logDataAppend(54, miniGameID);
    	bfgReporting.sharedInstance().logDataIncrement(55);
    	bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }
    public void logMiniGameFinished(String miniGameID) {
    	bfgReporting.sharedInstance().logDataAppend(52, miniGameID);
    	bfgReporting.sharedInstance().logDataIncrement(53);
    	bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }
    
    // Achievements
    public void logAchievementEarned(String achievementID) {
    	bfgReporting.sharedInstance().logDataAppend(56, achievementID);
    	bfgReporting.sharedInstance().logDataIncrement(57);
    	bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    public void logTellAFriendTapped() {
        bfgReporting.sharedInstance().logEvent("tellfriend_btn_tapped");
    }

    public void logIAPButtonTapped(int purchaseButton) {
        // A code outside 0 to 3, such as 7, matches no case, so the event is still sent with the
        // label left as it started.
        String purchaseButtonString = "";
        switch(purchaseButton) {
        case BFG_PURCHASE_BUTTON_BUY: 
            purchaseButtonString = "buy";
            break;
        case BFG_PURCHASE_BUTTON_RESTORE: 
            purchaseButtonString = "restore";
            break;
        case BFG_PURCHASE_BUTTON_LATER: 
            purchaseButtonString = "later";
            break;
        case BFG_PURCHASE_BUTTON_CLOSE: 
            purchaseButtonString = "close";
            break;
        }
        // The label is never null, because it starts initialized and each case assigns a literal,
        // so the Hashtable put cannot be handed a null value.
        Hashtable<String, String> dictionary = new Hashtable<String, String>();
        dictionary.put("button", purchaseButtonString);
        bfgReporting.sharedInstance().logEvent("IAP_btn_tapped", dictionary);
    }
    
    
    // Game completed
    public void logGameCompleted()  {
    	bfgReporting.sharedInstance().logDataIncrement(45);
    	bfgPlacements.sharedInstance().logPlacement("game_completed");
    }
   
    // Hints
    public void logGameHintRequested()  {
    	bfgPlacements.sharedInstance().logPlacement("game_hint");
    }
    
    // Purchase
    public void logPurchaseMainMenuShown()  {
    	bfgReporting.sharedInstance().logDataIncrement(41);
    	bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
    }
    public void logPurchaseMainMenuClosed()  {
    	bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }
    
    public void logPurchasePayWallShown(String paywallID)  {
    	// The paywall ID goes to reporting twice: appended under 42 and set under 44 through
    	// logData, after 43 is incremented. The placement is the end paywall, which is distinct
    	// from the main-menu paywall placement.
    	bfgReporting.sharedInstance().logDataIncrement(43);
    	bfgReporting.sharedInstance().logDataAppend(42, paywallID);
    	bfgReporting.sharedInstance().logData(44, paywallID);
    	bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");
    }
    public void logPurchasePayWallClosed()  {
    	bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }
    
    // Custom Kontagent Tracking Events
    public void logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
    {
        // Forwards to the static bfgKontagent entry point, which drops the event unless
        // bfgKontagent's shared instance has already been created.
        bfgKontagent.logCustomEvent(name, value, level, details1, details2, details3, data);
    }
    
    // Custom Place Tracking Events
    public void logCustomPlacement(String placementName)
    {
    	// Passes the caller's name through unchanged, unlike the fixed placement names used above.
    	bfgPlacements.sharedInstance().logPlacement(placementName);
    }
}
