/*
 * Static bridge from the engine to bfglib services: support, privacy and terms pages, more games,
 * ads, the newsletter splash, rating prompts, a share-by-email chooser, and analytics events sent
 * through bfgGameReporting. Calls that open or change UI are mostly posted to the UI thread of
 * MainActivity._Instance, while reporting calls run on the caller's thread. Before another screen
 * appears, several methods set MainActivity._Instance.ActivityWillBeShown to true. Achievement
 * reports also go to UserProfileStats.
 */
package com.pelrorix.engine.android;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

public class BfgReports {
    public static final boolean LOG_REPORTS = false;

    public static void showSupport(){
        MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
                bfgManager.sharedInstance().showSupport();
            }
        });
    }
    public static void showPrivacy(){
        MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
                bfgManager.sharedInstance().showPrivacy();
            }
        });
    }
    public static void showTerms() {
        MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
                bfgManager.sharedInstance().showTerms();
            }
        });
    }
    //moregames
    public static void showGames(){
        // Unlike its neighbours, showMoreGames is called directly on the caller's thread rather
        // than posted to the UI thread.
        MainActivity._Instance.ActivityWillBeShown = true;
        bfgManager.sharedInstance().showMoreGames();
    }
    
    //Ads
    public static void showAds(){
        MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
                bfgManager.startAds(2);
            }
        });
    }
    public static void hideAds(){
        MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
                bfgManager.stopAds();
            }
        });
    }
    public static void showSplash(){
        MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
            	// The flag is set on the UI thread right before the newsletter screen opens over
            	// MainActivity._Instance.
            	MainActivity._Instance.ActivityWillBeShown = true;
            	bfgSplash.displayNewsletter(MainActivity._Instance);
            }
        });	
    }
    //main menu rate
    public static void rateDirect() {
    	// The rated marker is written on the calling thread before the prompt is queued, so it is
    	// recorded whether or not the user goes on to rate.
    	MainActivity.wtf.writeRate("game rated", MainActivity.rateFilePath);
    	MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
                bfgRating.mainMenuRateApp();
            }
        });	
    }
    //immediate rate
    public static void rate() {
        // Differs from rateDirect by passing the activity for an immediate prompt and by writing
        // no rated marker.
        MainActivity._Instance.runOnUiThread(new Runnable(){
            public void run(){
                bfgRating.immediateTrigger(MainActivity._Instance);
            }
        });
    }
    public static void reportsMainMenu() {
    	bfgGameReporting.sharedInstance().logMainMenuShown();
    	
    }
    public static void reportsMainMenuCanceled() {
    	bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
    }
    public static void reportsLogOptionsShown() {
    	bfgGameReporting.sharedInstance().logOptionsShown();
	}
    
	public static void reportslogMiniGameStart(String str) {
		bfgGameReporting.sharedInstance().logMiniGameStart(str);
		
	}

	public static void reportslogMiniGameSkipped(String str) {
		bfgGameReporting.sharedInstance().logMiniGameSkipped(str);
		
	}

	public static void reportslogMiniGameFinished(String str) {
		bfgGameReporting.sharedInstance().logMiniGameFinished(str);
		
		
	}

	public static void reportsTellAFriend() {
		bfgGameReporting.sharedInstance().logTellAFriendTapped();
		
	}

	public static void reportsGameCompleted() {
		bfgGameReporting.sharedInstance().logGameCompleted();

	}

	public static void reportsGameHintRequested() {
		bfgGameReporting.sharedInstance().logGameHintRequested();
		
	}

	
	public static void reportslogPurchaseMainMenuShown() {
            try
            {
                // This method and reportsLogIAPButtonTappedBuy catch and log any exception from
                // reporting, so a failure there does not reach the caller. The other report
                // methods let exceptions propagate.
                bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();

            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.d("HoEngine", "Exception in reportslogPurchaseMainMenuShown");
            }
		
	}
	public static void reportslogAchievementEarned(String str) {
		// The event goes first to the reporting service, then to UserProfileStats; if logging
		// throws, the unlock is not recorded.
		bfgGameReporting.sharedInstance().logAchievementEarned(str);
        UserProfileStats.unlockAchievement(str);
	}

	public static void reportsLogPurchaseMainMenuClosed() {
		bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
		
	}

	public static void reportsPurchasePayWallShown(String str) {
		bfgGameReporting.sharedInstance().logPurchasePayWallShown(str);
		
	}

	public static void reportsPurchasePayWallClosed(String str) {
		bfgGameReporting.sharedInstance().logPurchasePayWallClosed();
		
	}

	public static void reportsLogCustomEvent(String str) {
		// str fills the first, fourth, fifth and sixth arguments, and null fills the remaining
		// three.
		bfgGameReporting.sharedInstance().logCustomEvent(str, null, null, str, str, str, null);
		
	}

	public static void reportsLogCustomPlacement(String str) {
		bfgGameReporting.sharedInstance().logCustomPlacement(str);
		
	}

	public static void reportsLogIAPButtonTappedBuy() {
            try
            {
                bfgGameReporting.sharedInstance().logIAPButtonTapped(bfgGameReporting.BFG_PURCHASE_BUTTON_BUY);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.d("HoEngine", "Exception in reportsLogIAPButtonTappedBuy");
            }
		
		
	}

	public static void reportsLogIAPButtonTappedRestore() {
		// The buy, restore, later and close reports differ only in the bfgGameReporting button
		// constant passed to logIAPButtonTapped.
		bfgGameReporting.sharedInstance().logIAPButtonTapped(bfgGameReporting.BFG_PURCHASE_BUTTON_RESTORE);
		
	}

	public static void reportsLogIAPButtonTappedLater() {
		bfgGameReporting.sharedInstance().logIAPButtonTapped(bfgGameReporting.BFG_PURCHASE_BUTTON_LATER);
		
	}

	public static void reportsLogIAPButtonTappedClose() {
		bfgGameReporting.sharedInstance().logIAPButtonTapped(bfgGameReporting.BFG_PURCHASE_BUTTON_CLOSE);
		
	}

	public static void reportsLogLevelStared(String str) {
		bfgGameReporting.sharedInstance().logLevelStart(str);
		
	}

	public static void reportsLogLevelFinished(String str) {
		bfgGameReporting.sharedInstance().logLevelFinished(str);
		
	}
	
	public static void tellFriend() {
        // Builds an HTML share intent and opens a system chooser for it. The chooser result
        // returns to MainActivity under request code 1001.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The subject uses the short game name, and the body uses the full game name.
        String caption = "Check out "+VersionHelper.z_sharedInstance.getTellAFriendShortGameName()+" for your Android device!";
        String add = "";
        String _html = null;
        {
	        // The Google build links to the Google Play page and the Amazon build to the Amazon
	        // page. Any other version leaves _html null, which is then passed to Html.fromHtml.
	        if (VersionHelper.sharedInstance().getGameVersion() == VersionHelper.VERSION_GOOGLE){
	            // s is the visible link text and ends with '/', while the href built from the same
	            // package name has no trailing slash.
	            String s =  "https://play.google.com/store/apps/details?id="+VersionHelper.z_sharedInstance.getPackageName()+"/";
	            String htmlName = "<a href=\"https://play.google.com/store/apps/details?id="+VersionHelper.z_sharedInstance.getPackageName()+"\">"+s+"</a>";
	            _html = "Hey! I just played "+VersionHelper.z_sharedInstance.getTellAFriendGameName()+" and thought you should check it out. It's a fantastic game from Big Fish!! Tap the link to get it for your Android device. "+htmlName;
	        }
	        else if(VersionHelper.sharedInstance().getGameVersion() == VersionHelper.VERSION_AMAZON){
	            String s = "http://www.amazon.com/gp/mas/dl/android?p="+VersionHelper.z_sharedInstance.getPackageName()+"/";
	            String htmlName = "<a href=\"http://www.amazon.com/gp/mas/dl/android?p="+VersionHelper.z_sharedInstance.getPackageName()+"\">"+s+"</a>";
	            _html = "Hey! I just played "+VersionHelper.z_sharedInstance.getTellAFriendGameName()+" and thought you should check it out. It's a fantastic game from Big Fish!! Tap the link to get it for your Android device. "+htmlName;
	            
	        }
        }
        
        // Set before the chooser starts, so it is already true when the other app's screen covers
        // the game.
        MainActivity._Instance.ActivityWillBeShown = true;
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { add });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, caption);
		// Html.fromHtml turns the anchor markup into styled text with a link span, so mail apps
		// receive a formatted link rather than raw tags.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(_html));

	MainActivity._Instance.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 1001);
	}
}
