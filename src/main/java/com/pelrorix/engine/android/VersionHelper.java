/*
 * Keeps per-build settings behind one process-wide instance: a subclass constructor assigns the
 * protected fields, and the base constructor stores that object so sharedInstance and the getters
 * can read them. A subclass must be built before sharedInstance is used.
 */
package com.pelrorix.engine.android;

import android.app.Activity;
import android.util.Log;

public abstract class VersionHelper
{
    public static final int VERSION_GOOGLE = 1;
    public static final int VERSION_AMAZON = 2;

    protected static VersionHelper z_sharedInstance = null;
    protected int GameVersion;
    protected boolean IsFull;
    protected String BASE64_PUBLIC_KEY;
    protected int BackgroundSplashImage;
    protected String PackageName;
    protected String TellAFriendGameName;
    protected String TellAFriendShortGameName;
    public boolean Unlocked;

    /**
     * Each new object replaces the shared one, so the last instance built is the one returned.
     */
    public VersionHelper(){
        z_sharedInstance = this;
    }

    /**
     * When nothing has been built yet, this logs the error and still returns null.
     */
    public static VersionHelper sharedInstance(){
        if(z_sharedInstance == null)
        {
            Log.e("HoEngine","VersionHelper not initialized.");
        }
        return z_sharedInstance;
    }

    public boolean isFull(){
        return IsFull;
    }

    public int getGameVersion(){
        return GameVersion;
    }

    public String getPublicKey(){
        return BASE64_PUBLIC_KEY;
    }

    public String getPackageName(){return PackageName;}
    public String getTellAFriendGameName(){return TellAFriendGameName;}
    public String getTellAFriendShortGameName(){return TellAFriendShortGameName;}

    public void setBackgroundImage(Activity instance)
    {
        instance.setContentView(BackgroundSplashImage);
    }

    public void UnlockAchievemnts(String id){
        // Reads the version from the shared instance rather than from this object; only
        // VERSION_AMAZON forwards to UserProfileStats, and any exception from it is logged and
        // dropped.
        if(VersionHelper.sharedInstance().getGameVersion() == VERSION_AMAZON){

            try{
                UserProfileStats.unlockAchievement(id);
                Log.d("HoEngine","Version Helper UnlockAmazonAchievement");
            }catch(Exception e){
                Log.d("HoEngine","error in UnlockAmazonAchievement");
            }

        }

    }

}
