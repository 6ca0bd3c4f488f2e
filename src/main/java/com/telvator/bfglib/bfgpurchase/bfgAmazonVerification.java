/*
 * Keeps Amazon purchases in AmazonDataStore until they are finished. onPurchaseFinished stores a
 * purchase before finishing it, so one interrupted between the two steps is picked up later by
 * start or retry from the stored entries. Finishing tells Amazon the purchase is fulfilled,
 * deletes the stored entry, ends the purchase in the shared store object, and posts verification
 * and purchase success for the SKU. Each path that reaches the shared bfgPurchase instance casts
 * it to bfgPurchaseAmazon, so it assumes the Amazon store is active.
 */
package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Finishes Amazon purchases: a purchase is kept in AmazonDataStore until the store has been told
 * it is fulfilled and the game has been told it succeeded.
 */
public class bfgAmazonVerification
{
    private static bfgAmazonVerification z_sharedInstance = null;

    /**
     * Created on first use; synchronized so two threads cannot create two instances.
     */
    public static synchronized bfgAmazonVerification sharedInstance()
    {
        if (z_sharedInstance == null)
            z_sharedInstance = new bfgAmazonVerification();

        return z_sharedInstance;
    }

    /**
     * A stored, unfinished purchase of the SKU is finished first; otherwise the purchase begins.
     */
    public void start(String productid)
    {
        for (AmazonPurchase purchase : storedPurchases())
        {
            // The SKU match ignores case, so a stored entry finishes a request for the same
            // product in any letter case, and no new purchase is started.
            if (purchase.getSku().equalsIgnoreCase(productid))
            {
                finish(purchase);
                return;
            }
        }
        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance())._beginPurchase(productid);
    }

    public boolean isVerificationQueueEmpty()
    {
        return AmazonDataStore.sharedInstance().entryCount() == 0;
    }

    public void onPurchaseFinished(AmazonPurchase purchase, String price, String currency)
    {
        purchase.setPrice(price);
        purchase.setCurrencyCode(currency);
        // The entry is written first and its index kept on the purchase, because finish needs that
        // index to delete it.
        purchase.setDatabaseIndex(AmazonDataStore.sharedInstance().add(purchase));
        finish(purchase);
    }

    /**
     * Finishes every stored purchase again.
     */
    public void retry()
    {
        for (AmazonPurchase purchase : storedPurchases())
            finish(purchase);
    }

    /**
     * An entry whose receipt does not decrypt was written on another device: it is dropped, not
     * finished.
     */
    private List<AmazonPurchase> storedPurchases()
    {
        List<AmazonPurchase> purchases = new ArrayList<AmazonPurchase>();
        try
        {
            for (AmazonPurchase purchase : AmazonDataStore.sharedInstance().getEntries())
            {
                if (purchase.getReceiptId().isEmpty())
                    AmazonDataStore.sharedInstance().delete(purchase.getDatabaseIndex());
                else
                    purchases.add(purchase);
            }
        }
        catch (JSONException e)
        {
            // A read error is only logged, and the purchases gathered so far are still returned.
            Log.e("bfgPurchase", "Cannot read stored Amazon purchases", e);
        }
        return purchases;
    }

    private void finish(AmazonPurchase purchase)
    {
        String productid = purchase.getSku().toLowerCase(Locale.getDefault());

        PurchasingService.notifyFulfillment(purchase.getReceiptId(), FulfillmentResult.FULFILLED);
        AmazonDataStore.sharedInstance().delete(purchase.getDatabaseIndex());
        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).cancelPurchase(productid);

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", purchase.getSku()), 0L);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", purchase.getSku()), 0L);
    }
}
