/*
 * Runs the game's Google billing path and checks the notifications posted, the dialogs shown, the
 * engine calls made and the purchases kept in GoogleDataStore. A successful unlock leaves the
 * unlock file holding "unlocked", has told the engine nativeIsUnlocked(1), and leaves no stored
 * purchase; assertLocked checks the opposite. A failing unlock ends in a dialog whose OK button
 * tells the engine nativePurchaseEnded() and nothing else. The last test drives the request queue
 * of bfgIabHelper directly.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.GooglePurchase;
import com.telvator.bfglib.bfgpurchase.GoogleDataStore;
import com.telvator.bfglib.bfgpurchase.IabResult;
import com.telvator.bfglib.bfgpurchase.bfgIabHelper;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GooglePurchaseTest extends GameTestBase {

    /**
     * Purchase data for the game's product with token "t". Used with the signature "sig" when a
     * test hands over a purchase without going through the billing service.
     */
    private static final String PURCHASE = "{\"productId\":\"" + GameHost.PRODUCT + "\",\"purchaseToken\":\"t\"}";
    /**
     * Stays -1 unless onSucceeded ran, so asserting 1 also proves that the observer fired.
     */
    private int storedAtSuccess = -1;

    public void onSucceeded(NSNotification n) {
        // Counts the stored purchases at the moment success is posted.
        storedAtSuccess = GoogleDataStore.sharedInstance().entryCount();
    }

    private void watchAll() {
        watch("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED",
                "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_RESTORE_FAILED", "NOTIFICATION_RESTORE_SUCCEEDED",
                "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_VERIFICATION_SUCCEEDED",
                "NOTIFICATION_PURCHASE_SUCCEEDED");
    }

    private static void okOnDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        EngineStandIn.clear();
        // The log is cleared before the click, so the check below sees only what the OK button
        // triggers.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("nativePurchaseEnded()"), calls());
    }

    private static void assertLocked() {
        // A null file means the unlock file was never written.
        assertNull(MainActivity.wtf.ReadFromfile(MainActivity.unlockFilePath));
        assertFalse(calls().contains("nativeIsUnlocked(1)"));
        assertEquals(0, GoogleDataStore.sharedInstance().entryCount());
    }

    @Test
    public void startGetsProductInformationAndRestoresOnce() {
        watchAll();
        start(false);
        assertEquals("Google", bfgPurchase.sharedInstance().getAppstoreName());
        // Start posts exactly these three names, once each and in this order. The restore reports
        // failure because no purchase restores.
        assertEquals(List.of("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION",
                "NOTIFICATION_RESTORE_FAILED"), posted);
        Hashtable<String, Object> info = bfgPurchase.sharedInstance().productInformation(GameHost.PRODUCT);
        assertEquals("0.99 USD Unlock Unlock the full game",
                info.get("price") + " " + info.get("currency") + " " + info.get("title") + " " + info.get("description"));
        assertTrue(calls().contains("nativeIsUnlocked(0)"));
        assertLocked();
    }

    @Test
    public void noBillingServiceFailsSetupAndUnlockTellsWhy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Removing the billing service makes setup fail, so product information is refused and an
        // unlock shows the not-allowed dialog.
        shadowOf(app.getPackageManager()).removeService(new ComponentName("com.android.vending", StandInBillingService.class.getName()));
        watchAll();
        start(false);
        assertEquals(List.of("NOTIFICATION_BILLING_INITIALIZE_FAILED"), posted);
        assertFalse(bfgPurchase.sharedInstance().acquireProductInformation(GameHost.PRODUCT));

        MainActivity.unlock();
        idle();
        okOnDialog("In-app purchases are not allowed.");

        // With no active network, the unlock ends at once without a new dialog: the latest dialog
        // is still the same object as before.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        EngineStandIn.clear();
        MainActivity.unlock();
        idle();
        assertEquals(List.of("nativePurchaseEnded()"), calls());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gameStartedOfflineCanBeUnlockedOnceBackOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The game starts offline, and the network returns before the activity is cycled. The
        // cycle brings product information, and the later unlock then fails as unpaid.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(false);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        watchAll();
        main.pause().stop().restart().resume();
        GameHost.settle();
        assertTrue(posted.contains("NOTIFICATION_PURCHASE_PRODUCTINFORMATION"));
        MainActivity.unlock();
        GameHost.settle();
        okOnDialog("Purchase failed.");
    }

    @Test
    public void unpaidUnlockFailsEveryTime() throws Exception {
        start(false);
        watchAll();
        // Two rounds show that a failed purchase leaves nothing behind that changes the next
        // attempt.
        for (int i = 0; i < 2; i++) {
            posted.clear();
            MainActivity.unlock();
            GameHost.settle();
            assertEquals(List.of("NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED"), posted);
            okOnDialog("Purchase failed.");
        }
        assertLocked();
    }

    @Test
    public void purchaseNotSignedWithTheGameKeyFails() throws Exception {
        // The purchase is made paid before start, so the bundle below holds an owned purchase with
        // the billing service's signature. That same purchase also makes the restore at start
        // report failure.
        StandInBillingService.setPaid(true);
        // before start: the stand-in's first signing makes its key, slower than settle() waits
        Bundle owned = new StandInBillingService().getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null);
        watchAll();
        MainActivity game = start(false);
        assertTrue(posted.contains("NOTIFICATION_RESTORE_FAILED"));

        posted.clear();
        MainActivity.unlock();
        GameHost.settle();
        assertEquals(List.of("NOTIFICATION_PURCHASE_STARTED"), posted);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0))
                .putExtra("INAPP_DATA_SIGNATURE", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
        // Returns the owned data and signature as the purchase activity's successful result, and
        // the game still posts PURCHASE_FAILED and stays locked.
        game.onActivityResult(bfgPurchaseGoogle.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, data);
        idle();
        assertEquals(List.of("NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED"), posted);
        okOnDialog("Purchase failed.");
        assertLocked();
    }

    @Test
    public void verifiedPurchaseUnlocksAndLeavesNoEntry() throws Exception {
        start(false);
        watchAll();
        NSNotificationCenter.defaultCenter().addObserver(this, "onSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        // After the log is cleared, the purchase-finished callback is called directly with
        // response 0 and signature "sig", bypassing the billing service.
        EngineStandIn.clear();
        ((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).onIabPurchaseFinished(new IabResult(0, "ok"), new GooglePurchase("inapp", PURCHASE, "sig"));
        idle();
        assertEquals(List.of("NOTIFICATION_VERIFICATION_SUCCEEDED", "NOTIFICATION_PURCHASE_SUCCEEDED"), posted);
        // 1 at success but 0 afterwards: the purchase stays stored until success is posted and is
        // removed only after that.
        assertEquals(1, storedAtSuccess);
        assertEquals(0, GoogleDataStore.sharedInstance().entryCount());
        assertTrue(MainActivity.wtf.ReadFromfile(MainActivity.unlockFilePath).contains("unlocked"));
        assertTrue(calls().containsAll(List.of("nativePurchaseSuccessful()", "nativePurchaseEnded()", "nativeIsUnlocked(1)")));
    }

    @Test
    public void entryLeftByACrashIsFinishedAtNextSetup() throws Exception {
        start(false);
        // A stored purchase, then a destroyed activity and a full reset, leave an entry that no
        // running game has finished. The next setup finishes it and unlocks.
        GoogleDataStore.sharedInstance().add(new GooglePurchase("inapp", PURCHASE, "sig"));
        main.pause().stop().destroy();
        resetProcess();
        String fingerprint = Build.FINGERPRINT;
        // The second start runs with a different Build.FINGERPRINT, and the stored entry is still
        // finished. The original value is put back right after start, so later tests do not see
        // the changed one.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "updated/system/fingerprint");
        watchAll();
        start(false);
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        assertTrue(posted.containsAll(List.of("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_PURCHASE_SUCCEEDED")));
        assertEquals(0, GoogleDataStore.sharedInstance().entryCount());
        assertTrue(MainActivity.wtf.ReadFromfile(MainActivity.unlockFilePath).contains("unlocked"));
        assertTrue(calls().contains("nativeIsUnlocked(1)"));
    }

    @Test
    public void helperQueueRunsCallsInTurnAndDropsWhenFull() {
        // Four requests are queued at once on a helper built with 3. Only 1, 2 and 3 complete and
        // the fourth is dropped. Once settled, the queue has room again and request 5 runs.
        bfgIabHelper helper = new bfgIabHelper(RuntimeEnvironment.getApplication(), "key", 3);
        List<Integer> done = new ArrayList<Integer>();
        for (int i = 1; i <= 4; i++) {
            final int n = i;
            helper.queryInventoryAsync(false, null, (result, inv) -> done.add(n));
        }
        GameHost.settle();
        assertEquals(List.of(1, 2, 3), done);
        helper.queryInventoryAsync(false, null, (result, inv) -> done.add(5));
        GameHost.settle();
        assertEquals(List.of(1, 2, 3, 5), done);
    }
}
