/*
 * Base class for the game's Robolectric tests. Before each test it clears the singletons, the
 * static flags and the service classes the game talks to, and then registers the stores again, so
 * every test begins as if in a new process. Tests subscribe to names with watch(), which appends
 * each posted name, in order, to posted. They start the game with start() and drain main-looper
 * work with idle(). Only the names a test watches reach posted, so its assertions on posted cover
 * just those names.
 */
package com.pelrorix.engine.android;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.StandInBillingService;
import com.kontagent.Kontagent;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRatingInternal;
import com.telvator.bfglib.bfgpurchase.ActivePurchasesDataStore;
import com.telvator.bfglib.bfgpurchase.AmazonDataStore;
import com.telvator.bfglib.bfgpurchase.GoogleDataStore;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKontagent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts every test from a process that has not run the game: the game's singletons live on
 * across tests in one Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected ActivityController<MainActivity> main;
    protected final List<String> posted = new ArrayList<String>();

    @Before
    public void resetProcess() {
        bfgRatingInternal.destroy();
        bfgKontagent.destroy();
        bfgHasOffers.destroy();
        // Dropping the notification center also drops every observer registered by earlier tests,
        // including their onPosted.
        setStaticField(NSNotificationCenter.class, "z_sharedInstance", null);
        setStaticField(bfgManager.class, "z_sharedInstance", null);
        // Clearing this lets the next start choose and create the purchase store anew.
        setStaticField(bfgPurchase.class, "g_sharedInstance", null);
        setStaticField(GoogleDataStore.class, "instance", null);
        setStaticField(AmazonDataStore.class, "instance", null);
        setStaticField(ActivePurchasesDataStore.class, "instance", null);
        setStaticField(EUtils.class, "_ExpansionFile", null);
        VersionHelper.z_sharedInstance = null;
        MainActivity._Instance = null;
        MainActivity.orientationLocked = false;
        SplashActivity.SplashStarted = false;
        Keyboard.input = null;
        EngineStandIn.clear();
        PurchasingService.reset();
        StandInBillingService.reset();
        Kontagent.reset();
        AchievementsClient.reset();
        AmazonGamesClient.release();
        // Runs last, so none of the resets above wipe out the registration.
        GameHost.registerStores();
    }

    /** Records the names of the given notifications as they are posted. */
    protected void watch(String... names) {
        for (String name : names) {
            // The observer is given as this object plus a method name, so renaming onPosted also
            // requires changing this string.
            NSNotificationCenter.defaultCenter().addObserver(this, "onPosted", name, null);
        }
    }

    public void onPosted(NSNotification notification) {
        posted.add(notification.getName());
    }

    protected MainActivity start(boolean amazon) {
        if (amazon) {
            // The Amazon store is chosen before GameHost.start, so it is in place when the game
            // sets up purchasing. Otherwise the default store is used.
            GameHost.useAmazonStore();
        }
        main = GameHost.start(amazon);
        return main.get();
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, so callbacks and notifications queued there
        // complete before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> calls() {
        return EngineStandIn.calls();
    }
}
