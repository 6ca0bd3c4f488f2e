/*
 * Runs the game on its Amazon build and checks what the game ends up with: the notifications
 * posted, the SKUs kept as active purchases, the stored purchases awaiting fulfilment, the
 * receipts fulfilled, and whether the game counts as unlocked. Each test starts the game with
 * start(true) and watches only the notification names it asserts on. It then drives unlocks,
 * restores, retries or direct listener calls, and drains the main looper with idle() before
 * checking replies. The last two tests compare how achievements behave on the Amazon and Google
 * builds.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.bfgpurchase.ActivePurchasesDataStore;
import com.telvator.bfglib.bfgpurchase.AmazonDataStore;
import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.bfgAmazonVerification;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Hashtable;
import java.util.List;

public class AmazonPurchaseTest extends GameTestBase {
    private static final String SKU = GameHost.PRODUCT;

    private static bfgPurchase store() {
        return bfgPurchase.sharedInstance();
    }

    /**
     * Counts as unlocked only when the unlock file holds "unlocked" and the engine was also told
     * nativeIsUnlocked(1). A path that writes the file but skips the engine call still reads as
     * locked.
     */
    private static boolean unlocked() {
        String file = MainActivity.wtf.ReadFromfile(MainActivity.unlockFilePath);
        return file != null && file.contains("unlocked") && calls().contains("nativeIsUnlocked(1)");
    }

    private static List<String> active() throws Exception {
        // The SKUs recorded as purchases in progress for the Amazon store.
        return ActivePurchasesDataStore.sharedInstance().getEntries("Amazon");
    }

    @Test
    public void startInitialisesTheStoreAndRestoresOnce() {
        watch("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_RESTORE_COMPLETED", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED");
        start(true);
        // Size 3 together with containsAll of three different names means each was posted exactly
        // once, so a second restore would fail this check.
        assertEquals(3, posted.size());
        assertTrue(posted.containsAll(List.of("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_RESTORE_COMPLETED",
                "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED")));
        Hashtable<String, Object> info = store().productInformation(SKU);
        assertEquals("0.99", info.get("price"));
        assertEquals("USD", info.get("currency"));
        assertEquals("Amazon", store().getAppstoreName());
        // The user id comes from the user-data answer handled during start.
        assertEquals("standin-user", store().getCurrentUser());
        assertFalse(unlocked());
    }

    @Test
    public void unpaidUnlockFailsAndEndsThePurchase() throws Exception {
        start(true);
        watch("NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_FAILED");
        // Clears the engine-call log, so the nativePurchaseEnded check below sees only calls made
        // by this unlock.
        EngineStandIn.clear();
        MainActivity.unlock();
        // Checked before idle(): the SKU is recorded as active as soon as the unlock begins,
        // before the store's answer is handled.
        assertEquals(List.of(SKU), active());
        idle();
        assertEquals(List.of("NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_FAILED"), posted);
        assertTrue(calls().contains("nativePurchaseEnded()"));
        assertTrue(active().isEmpty());
        assertFalse(unlocked());
    }

    @Test
    public void paidUnlockIsVerifiedFulfilledAndUnlocks() throws Exception {
        start(true);
        watch("NOTIFICATION_VERIFICATION_SUCCEEDED", "NOTIFICATION_PURCHASE_SUCCEEDED");
        // This is the only setup difference from the unpaid test above, and here verification,
        // fulfilment and the unlock all follow.
        PurchasingService.setPaid(true);
        MainActivity.unlock();
        idle();
        assertEquals(List.of("NOTIFICATION_VERIFICATION_SUCCEEDED", "NOTIFICATION_PURCHASE_SUCCEEDED"), posted);
        // The receipt is fulfilled exactly once, and nothing is left waiting for verification.
        assertEquals(1, PurchasingService.getFulfilled().size());
        assertTrue(bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty());
        assertTrue(active().isEmpty());
        assertTrue(unlocked());
    }

    @Test
    public void cancelledReceiptIsRevokedAndAnEntitledOneRestores() {
        // Added before start, so the restore run during start already sees it. This receipt gets
        // revoked, while the one added later with false restores.
        PurchasingService.addReceipt(new Receipt("r0", SKU, ProductType.ENTITLED, true));
        watch("NOTIFICATION_PURCHASE_REVOKED", "NOTIFICATION_RESTORE_SUCCEEDED");
        start(true);
        assertEquals(List.of("NOTIFICATION_PURCHASE_REVOKED"), posted);
        assertFalse(unlocked());
        // a revoked receipt must not hide the ones after it
        PurchasingService.addReceipt(new Receipt("r1", SKU, ProductType.ENTITLED, false));
        // The second restore reports r0 as revoked again before r1 restores, which gives the two
        // REVOKED entries ahead of RESTORE_SUCCEEDED below.
        store().restorePurchase(SKU);
        idle();
        assertEquals(List.of("NOTIFICATION_PURCHASE_REVOKED", "NOTIFICATION_PURCHASE_REVOKED", "NOTIFICATION_RESTORE_SUCCEEDED"), posted);
        assertTrue(unlocked());
    }

    @Test
    public void unlockOfAnOwnedProductRestoresIt() throws Exception {
        start(true);
        // Added after start, so the product becomes owned without any restore having seen it.
        PurchasingService.addReceipt(new Receipt("r1", SKU, ProductType.ENTITLED, false));
        watch("NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_PURCHASE_FAILED");
        MainActivity.unlock();
        idle();
        // No PURCHASE_FAILED: unlocking a product the user already owns restores it instead of
        // failing, and clears the active entry.
        assertEquals(List.of("NOTIFICATION_RESTORE_SUCCEEDED"), posted);
        assertTrue(active().isEmpty());
        assertTrue(unlocked());
    }

    @Test
    public void activePurchaseIsStartedAgainWhenTheUserArrives() throws Exception {
        start(true);
        // An active entry recorded directly, with no purchase under way.
        ActivePurchasesDataStore.sharedInstance().add(SKU, "Amazon");
        PurchasingService.setPaid(true);
        watch("NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_SUCCEEDED");
        // Pausing and resuming brings the user data back, and the active entry is then started
        // again as a purchase, which asks the user and succeeds because the purchase is paid.
        main.pause().resume();
        idle();
        assertEquals(List.of("NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_SUCCEEDED"), posted);
        assertTrue(unlocked());
    }

    @Test
    public void storedPurchasesAreFinishedBeforeANewOneAndOnRetry() {
        start(true);
        AmazonDataStore.sharedInstance().add(new AmazonPurchase("ENTITLED", "{}", SKU, "r1", "u", true, "USD"));
        // A stored purchase awaiting fulfilment for this SKU blocks a new purchase of it.
        assertFalse(store().canStartPurchase(SKU));
        watch("NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_SUCCEEDED");
        bfgAmazonVerification.sharedInstance().start(SKU);
        // start finishes the stored purchase instead of asking the user, so ASKUSER, though
        // watched, is never posted.
        assertEquals(List.of("NOTIFICATION_PURCHASE_SUCCEEDED"), posted);
        AmazonDataStore.sharedInstance().add(new AmazonPurchase("ENTITLED", "{}", SKU, "r2", "u", true, "USD"));
        AmazonDataStore.sharedInstance().add(new AmazonPurchase("ENTITLED", "{}", SKU, "r3", "u", true, "USD"));
        bfgAmazonVerification.sharedInstance().retry();
        // retry finishes every stored purchase, and the fulfilment order r1, r2, r3 is the order
        // in which they were added.
        assertEquals(List.of("r1", "r2", "r3"), PurchasingService.getFulfilled());
        assertTrue(bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty());
        assertTrue(unlocked());
    }

    @Test
    public void storedPurchaseWrittenOnAnotherDeviceDoesNotUnlock() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The purchase is stored while ANDROID_ID is "other-device" and the id is changed before
        // retry. The retry then posts nothing, fulfils nothing and leaves the game locked.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "other-device");
        start(true);
        AmazonDataStore.sharedInstance().add(new AmazonPurchase("ENTITLED", "{}", SKU, "r1", "u", true, "USD"));
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "this-device");
        watch("NOTIFICATION_PURCHASE_SUCCEEDED");
        bfgAmazonVerification.sharedInstance().retry();
        assertEquals(List.of(), posted);
        assertTrue(PurchasingService.getFulfilled().isEmpty());
        assertFalse(unlocked());
    }

    @Test
    public void storeAnswersReachTheGame() {
        start(true);
        watch("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", "NOTIFICATION_RESTORE_COMPLETED");
        store().acquireProductInformation("no.such.sku");
        idle();
        // The unknown SKU produces only the failed notification, and no restore notification.
        assertEquals(List.of("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED"), posted);
        // Takes the listener registered with PurchasingService from its static field, so the test
        // can call the game's listener directly.
        PurchasingListener listener = ReflectionHelpers.getStaticField(PurchasingService.class, "sListener");
        // A successful page that reports more to come triggers a follow-up request instead of
        // completion. Right after the call, posted still holds one name, and RESTORE_COMPLETED
        // shows up only once idle() has run.
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, List.of(), true));
        assertEquals(1, posted.size());
        idle();
        assertEquals("NOTIFICATION_RESTORE_COMPLETED", posted.get(1));
    }

    @Test
    public void achievementsReachGameCircleOnTheAmazonBuild() {
        start(true);
        BfgReports.reportslogAchievementEarned("a1");
        VersionHelper.sharedInstance().UnlockAchievemnts("a2");
        // Both reporting routes record full progress, 100, for their achievement.
        assertEquals(100f, AchievementsClient.getProgress("a1"), 0f);
        assertEquals(100f, AchievementsClient.getProgress("a2"), 0f);
        // Pausing the game releases the games client.
        main.pause();
        assertNull(AmazonGamesClient.getInstance());
    }

    @Test
    public void achievementsDoNothingOnTheGoogleBuild() {
        start(false);
        BfgReports.reportslogAchievementEarned("a1");
        VersionHelper.sharedInstance().UnlockAchievemnts("a2");
        assertNull(AmazonGamesClient.getInstance());
        // On the Google build no games client is created and no progress is recorded: null, not 0.
        assertNull(AchievementsClient.getProgress("a1"));
        assertNull(AchievementsClient.getProgress("a2"));
    }
}
