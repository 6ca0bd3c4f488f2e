/*
 * Receives the Amazon purchasing service's callbacks and passes each one to the bfgPurchaseAmazon
 * that is the current bfgPurchase shared instance. Product data is forwarded one product at a
 * time. Each unavailable SKU, or a whole failed request, is posted as
 * NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED. Purchase updates arrive in pages: each page is
 * handed on, and the next page is requested until the service reports no more or fails, and then
 * the store is told the last batch is done.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

/**
 * Hands the Amazon store's answers to bfgPurchaseAmazon.
 */
public class bfgPurchasingObserver implements PurchasingListener
{
    public bfgPurchasingObserver(Activity activity)
    {
    }

    /**
     * The store is looked up again on every callback, so whichever instance is shared at that
     * moment gets the answer. The cast throws if that instance is not the Amazon store.
     */
    private static bfgPurchaseAmazon store()
    {
        return (bfgPurchaseAmazon) bfgPurchase.sharedInstance();
    }

    /**
     * Follow-up pages pass false, so the service continues from where the previous response ended
     * instead of starting over.
     */
    public void initiatePurchaseUpdatesRequest(boolean reset)
    {
        PurchasingService.getPurchaseUpdates(reset);
    }

    public void onUserDataResponse(UserDataResponse response)
    {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
            store().setCurrentUser(response.getUserData().getUserId());
        else
            Log.d("bfgPurchase", "User data request failed: " + response.getRequestStatus());
    }

    public void onProductDataResponse(ProductDataResponse response)
    {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
        {
            for (Product product : response.getProductData().values())
                store().onProductInfoRetrieved(product);

            for (String sku : response.getUnavailableSkus())
                postProductInformationFailed(sku);
        }
        else
            postProductInformationFailed(null);
    }

    /**
     * sku is null when the whole request failed, so observers cannot tell from it which product
     * lacked data.
     */
    private void postProductInformationFailed(String sku)
    {
        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", sku);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
    }

    public void onPurchaseResponse(PurchaseResponse response)
    {
        store().onPurchaseTaskComplete(response);
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        store().onPurchaseUpdatesTaskComplete(response);

        // A failed request also ends the chain, so onPurchaseUpdatesLastBatchProcessed runs once
        // per chain whether it succeeded or not.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && response.hasMore())
            initiatePurchaseUpdatesRequest(false);
        else
            store().onPurchaseUpdatesLastBatchProcessed();
    }
}
