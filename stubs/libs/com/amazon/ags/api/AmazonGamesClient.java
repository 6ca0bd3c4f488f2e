/*
 * Stand-in for Amazon GameCircle's client. The games service is not part of this game: this one is
 * ready on the main thread after initialize, until release.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static AmazonGamesClient sInstance = null;
    private final AchievementsClient mAchievements = new AchievementsClient();

    /**
     * Always reports ready here; the real client may call onServiceNotReady instead.
     */
    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        final AmazonGamesClient client = new AmazonGamesClient();
        sInstance = client;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onServiceReady(client);
            }
        });
    }

    public static void release() {
        sInstance = null;
    }

    public static AmazonGamesClient getInstance() {
        return sInstance;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievements;
    }
}
