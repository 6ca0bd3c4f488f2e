/*
 * Adapts the Amazon in-app purchasing SDK to the library's generic purchase interface, turning SDK
 * responses into named notifications posted through NSNotificationCenter. A purchase runs in
 * stages: beginPurchase checks eligibility and hands the SKU to bfgAmazonVerification,
 * completePurchase sends the PurchasingService.purchase request and records its request id, and
 * onPurchaseTaskComplete maps the response back to a SKU and passes successful receipts to
 * verification. Restores go from restorePurchase through the observer's purchase-updates request
 * to onPurchaseUpdatesTaskComplete. State shared across these calls is mActivePurchases (SKU to
 * request id), mActiveRestores, and the inherited mProductInformation and mCurrentUserId.
 * setupService must run before startUsingService, which must run before restorePurchase.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseAmazon extends bfgPurchaseInternal implements bfgURLConnectionListener
{
    /**
     * Receives the SDK responses once registered; it stays null until startUsingService, so
     * restorePurchase depends on that call having happened.
     */
    bfgPurchasingObserver mObserver = null;

    // Store purchases which are in progess.
    private Hashtable<String, String> mActivePurchases = new Hashtable<String, String>();
    /**
     * SKUs with a restore request in flight; wrapped as a synchronized set so each add, remove and
     * contains is atomic, and emptied in one step when the last batch of purchase updates is
     * processed.
     */
    private Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());

    // Store purchase items
    private AmazonInventory mInventory = new AmazonInventory();
    /**
     * Lowercased in the constructor so it matches the lowercased SKUs that canStartPurchase and
     * completePurchase use as keys.
     */
    private String mDefaultProductId = null;

    private Activity mActivity;

    /**
     * Returned by getAppstoreName and used to tag entries in ActivePurchasesDataStore, so
     * setCurrentUser resumes only the pending SKUs recorded by this store.
     */
    public static final String appstoreName = "Amazon";

    bfgPurchaseAmazon()
    {
        // Read once at construction; every no-argument overload falls back to this value and logs
        // an error when it is absent from the settings.
        mDefaultProductId = bfgSettings.getString( "iap_default_product_id", null );
        if (mDefaultProductId != null)
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
    }

    public void setupService(Activity activity)
    {
        mActivity = activity;
    }

    public boolean startUsingService()
    {
        mObserver = new bfgPurchasingObserver(mActivity);
        // From here on the SDK delivers its responses to mObserver for the given activity.
        PurchasingService.registerListener(mActivity, mObserver);

        // Notify listeners that the Amazon SDK is available
        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onSdkAvailable();

        return true;
    }

    public void resumeUsingService() 
    {
        // User data is re-requested only when nothing is pending: no recorded request ids and an
        // empty verification queue.
        if( mActivePurchases.size() == 0 && bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty() )
        {
            PurchasingService.getUserData();
        }
    }

    public void stopUsingService()
    {
    }

    public void cleanupService()
    {
    }

    /**
     * Sets both collections to null, so the instance must not be used after this call.
     */
    public void destroy()
    {
        super.destroy();
        mActivePurchases.clear();
        mActivePurchases = null;
        mActiveRestores.clear();
        mActiveRestores = null;
    }

    public boolean acquireProductInformation( String productid )
    {
        List<String> listSkus = new ArrayList<String>();

        listSkus.add(productid);
        return acquireProductInformation(listSkus);
    }

    /**
     * Returns false without sending anything when there is no connection; true only means the
     * request went out, and the product data is handled later in onProductInfoRetrieved.
     */
    public boolean acquireProductInformation( List<String> productids )
    {
        boolean result = true;
        if ( !bfgManager.sharedInstance().checkForInternetConnection( true ) )
            result = false;
        else
        {
            // The set collapses duplicate SKUs, so a repeated SKU is requested once.
            Set<String> setSkus = new HashSet<String>();
            for (String sku : productids)
                setSkus.add(sku);
            PurchasingService.getProductData( setSkus );
        }

        return( result );
    }

    public Hashtable<String, Object> productInformation()
    {
        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");

        // Yields null when no product information has been stored for the default SKU.
        return (Hashtable) mProductInformation.get(mDefaultProductId);
    }

    public Hashtable<String, Object> productInformation( String productid )
    {
        return (Hashtable) mProductInformation.get(productid);
    }

    public boolean canStartPurchase()
    {
        boolean result = false;
        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        else
            result = canStartPurchase(mDefaultProductId);

        return result;
    }

    /**
     * Checks run in a fixed order and the first failing one logs its reason and returns false:
     * reachability status 0, no current user, a purchase in flight, a restore in flight, no cached
     * product info, and a non-empty verification queue.
     */
    public boolean canStartPurchase( String productid )
    {
        boolean result = false;

        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0)
            Log.d("bfgPurchase", "The device is not connected to the internet.");
        else if (mCurrentUserId == null)
            Log.d("bfgPurchase", "No user currently logged into the Amazon client.");
        else
        {
            // Lowercased before the lookups, so "Gem_Pack" and "gem_pack" are the same key here.
            productid = productid.toLowerCase(Locale.getDefault());
            if (isPurchaseActive(productid))
                Log.d("bfgPurchase", "bfgPurchase is actively purchasing " + productid);
            else if (mActiveRestores.contains(productid))
                Log.d("bfgPurchase", "bfgPurchase is actively restoring " + productid);
            else if (!mProductInformation.containsKey(productid))
                Log.d("bfgPurchase", "No product information for " + productid);
            else if( !bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty() )
                Log.d("bfgPurchase", "bfgPurchase is actively in purchase right now.");
            else
            {
                Log.d("bfgPurchase", "Can purchase: " + productid);
                result = true;
            }
        }

        return( result );
    }

    public boolean beginPurchase()
    {
        boolean result = false;
        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        else
            result  = beginPurchase(mDefaultProductId);

        return result;
    }

    public boolean beginPurchase( String productid )
    {
        boolean result = false;
        if( !canStartPurchase(productid) )
            Log.d( "bfgPurchase", "beginPurchase aborted: canStartPurchase returned false." );
        else
        {
            productid = productid.toLowerCase(Locale.getDefault());
            // No store request is sent here; the lowercased SKU is only handed to the verification
            // singleton.
            bfgAmazonVerification.sharedInstance().start( productid );
            result = true;
        }
        return( result );
    }

    /**
     * Asks the user for confirmation by posting NOTIFICATION_PURCHASE_ASKUSER with the lowercased
     * SKU, and always returns true.
     */
    public boolean _beginPurchase(String productid)
    {
        productid = productid.toLowerCase(Locale.getDefault());
        NSNotification msg = NSNotification.notificationWithName( "NOTIFICATION_PURCHASE_ASKUSER", productid);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
        return true;
    }

    public boolean isPurchaseActive()
    {
        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        return isPurchaseActive(mDefaultProductId);
    }

    public boolean isPurchaseActive( String productid )
    {
        // Uses the SKU exactly as given, while completePurchase stores lowercased keys.
        return this.mActivePurchases.containsKey(productid);
    }

    public void restorePurchase()
    {
        if (mDefaultProductId == null)
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");

        restorePurchase(mDefaultProductId);
    }

    public void restorePurchase( String productid )
    {
        // A second restore for the same SKU is ignored while the first is pending.
        if (!mActiveRestores.contains(productid))
        {
            mActiveRestores.add(productid);

            // Requests all purchase updates through the observer, not just this SKU; the argument
            // passed is true.
            mObserver.initiatePurchaseUpdatesRequest(true);

            NSNotification msg = NSNotification.notificationWithName( "NOTIFICATION_PURCHASE_STARTED", productid );
            NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
        }
    }

    public void consumePurchase( String productid )
    {
    }
    
    /**
     * Sends the real store purchase; a null SKU falls back to the default, and canStartPurchase is
     * checked again so no request goes out for an ineligible SKU.
     */
    public void completePurchase( String productid )
    {
        NSNotification msg;

        boolean bRequestSucceeded = false;
        String requestId = null;
        if( (productid == null) && (mDefaultProductId == null) )
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        else
        {
            if( productid == null )
                productid = mDefaultProductId;
            productid = productid.toLowerCase(Locale.getDefault());
            if( canStartPurchase(productid) )
            {
                // The request id is kept so onPurchaseTaskComplete can find the SKU again through
                // findKeyForValue.
                requestId = PurchasingService.purchase(productid).toString();
                bRequestSucceeded = ( requestId != null );
            }
        }

        if( bRequestSucceeded )
        {
            msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
            mActivePurchases.put( productid, requestId );
            // Recorded under the store name; setCurrentUser later reads these entries back and
            // restarts verification for each one.
            ActivePurchasesDataStore.sharedInstance().add(productid, getAppstoreName());
        }
        else
        {
            msg = NSNotification.notificationWithName( "NOTIFICATION_PURCHASE_FAILED", productid );
        }

        // Each call posts exactly one of NOTIFICATION_PURCHASE_STARTED or
        // NOTIFICATION_PURCHASE_FAILED.
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
    }

    /**
     * Removes the SKU from the in-memory map and deletes it from the data store; the data store
     * deletion runs even if no request was recorded in memory.
     */
    public void cancelPurchase(String productid) {
        if (mActivePurchases.containsKey(productid))
            mActivePurchases.remove(productid);

        ActivePurchasesDataStore.sharedInstance().delete(productid);
    }

    /**
     * Serialises only three receipt fields into an object with the keys itemType, receiptId and
     * sku.
     */
    protected String receiptToJSON( Receipt receipt ) throws JSONException
    {
        JSONObject oReceipt = new JSONObject();

        oReceipt.put( "itemType",   	    receipt.getProductType() );
        oReceipt.put( "receiptId",  	    receipt.getReceiptId()   );
        oReceipt.put( "sku",   	            receipt.getSku()   );

        return oReceipt.toString();
    }


    /*
     * Return the Purchase User Id.
     * If no user is currently set, the last stored user id is returned.
     */
    public String getCurrentUser()
    {
        // With no current user, falls back to the persisted id, or to an empty string if none was
        // stored.
        return mCurrentUserId != null ? mCurrentUserId : (String)bfgSettings.get("iap_amzn_user_id", "");
    }

    /**
     * A null id clears the current user with no notification or persistence. A non-null id posts
     * success, persists it, then restarts verification for every SKU this store left in
     * ActivePurchasesDataStore; if reading those entries throws JSONException, the stack trace is
     * printed and nothing is resumed.
     */
    public void setCurrentUser(String userId)
    {
        mCurrentUserId = userId;
        if( userId != null )
        {
            NSNotificationCenter.defaultCenter().postNotification(
                    NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", userId), 0L);
            bfgSettings.set("iap_amzn_user_id", userId);
            bfgSettings.write();
            List<String> purchasesFromDataStore = null;

            try {
                purchasesFromDataStore = ActivePurchasesDataStore.sharedInstance().getEntries(getAppstoreName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(purchasesFromDataStore != null)
            {
                for (String sku:purchasesFromDataStore)
                {
                    bfgAmazonVerification.sharedInstance().start(sku);
                }

            }
        }
    }

    /*
     * Method to handle a notification from the Observer that the Amazon SDK is available.
     */
    public void onSdkAvailable()
    {
        NSNotification notification = NSNotification.notificationWithName( "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
    }

    /**
     * A null product is ignored. Otherwise price, currency, title and description are stored under
     * the SKU as the SDK returns it, and the inventory entry is built only the first time that SKU
     * is seen.
     */
    public void onProductInfoRetrieved(Product product)
    {
        if( product != null )
        {
            Hashtable<String, String> itemInfo = new Hashtable<String, String>();
            itemInfo.put("price", product.getPrice().getValue().toString());
            itemInfo.put("currency", product.getPrice().getCurrency().toString());
            itemInfo.put("title", product.getTitle());
            itemInfo.put("description", product.getDescription());
            mProductInformation.put(product.getSku(), itemInfo);

            if (!mInventory.hasDetails(product.getSku())) {
                try
                {
                    JSONObject skuJson = new JSONObject();
                    skuJson.put("productId", product.getSku() );
                    skuJson.put("type", product.getProductType().toString() );
                    skuJson.put("price", product.getPrice().getValue().toString());
                    skuJson.put("currency", product.getPrice().getCurrency().toString());
                    skuJson.put("title", product.getTitle());
                    skuJson.put("description", product.getDescription());
                    SkuDetails skuDetails = new SkuDetails(product.getProductType().toString(), skuJson.toString());

                    mInventory.addSkuDetails(skuDetails);
                }
                catch (JSONException e)
                {
                    // A JSON failure only skips the inventory entry; the product information above
                    // is already stored and the notification is still posted.
                    Log.w("bfgPurchase", "Error forming SkuDetails to store in Inventory");
                }
            }

            NSNotification notification = NSNotification.notificationWithName( "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null );
            NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
        }
    }


    /**
     * Finds the SKU in two ways: ALREADY_PURCHASED, FAILED and INVALID_SKU look up the request id
     * in mActivePurchases, while SUCCESSFUL takes the SKU from the receipt.
     */
    public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse)
    {
        String results_str = null;

        Receipt receipt = purchaseResponse.getReceipt();

        String requestId = purchaseResponse.getRequestId().toString();
        String productid = null;
        switch (purchaseResponse.getRequestStatus()) {
            case ALREADY_PURCHASED:
                Log.d("bfgPurchase", "User already owns requested");
                // Treated as a restore: the pending entry is cleared,
                // NOTIFICATION_RESTORE_SUCCEEDED is posted, and the attempt is reported as
                // purchase_successful.
                productid = findKeyForValue(mActivePurchases, requestId);
                if (productid != null) {
                    cancelPurchase(productid);
                    NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                }
                results_str = "purchase_successful";
                break;
            case SUCCESSFUL:
                if (receipt != null)
                {
                    productid = receipt.getSku();

                    String strPrice;
                    String currency;
                    String sJSONReceipt = "";

                    try
                    {
                        // If serialisation fails, the receipt string stays empty and verification
                        // still proceeds.
                        sJSONReceipt = receiptToJSON(receipt);
                    }
                    catch (JSONException e)
                    {
                    }

                    Hashtable<String, String> pInfo = (Hashtable) mProductInformation.get(productid);
                    if (pInfo != null)
                        strPrice = pInfo.get("price");
                    else
                        strPrice = "";

                    if (pInfo != null)
                        currency = pInfo.get("currency");
                    else
                        currency = "";

                    // Strips dollar signs, so a stored price of "$0.99" becomes "0.99"; a SKU with
                    // no cached info gives an empty price and currency.
                    strPrice = strPrice.replace("$", "");

                    String userId = purchaseResponse.getUserData().getUserId();

                    // The SDK's sandbox flag marks the purchase as a test transaction.
                    boolean testTransaction = PurchasingService.IS_SANDBOX_MODE;
                    AmazonPurchase current_purchase = new AmazonPurchase(receipt.getProductType().toString(),
                            receipt.toString(), receipt.getSku(), receipt.getReceiptId(),
                            userId, testTransaction, currency);

                    current_purchase.setReceipt(sJSONReceipt);
                    // The successful receipt is not settled here; it goes to verification together
                    // with the cleaned price and currency.
                    bfgAmazonVerification.sharedInstance().onPurchaseFinished(current_purchase, strPrice, currency);

                    results_str = "purchase_successful";
                }
                break;
            case FAILED:
            case INVALID_SKU:
                results_str = "purchase_error";
                productid = findKeyForValue(mActivePurchases, requestId);
                if (productid != null)
                    cancelPurchase(productid);
                // NOTIFICATION_PURCHASE_FAILED is posted even when no pending request matched, in
                // which case the SKU is null.
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                break;
        }

        // An event is logged only when a result was set; SUCCESSFUL with a null receipt and any
        // other status log nothing.
        if (results_str != null)
        {
            String elapsedPlayTime = Float.toString(bfgManager.sharedInstance().currentPlaytime());

            Hashtable<String, String> pInfo = (Hashtable) mProductInformation.get(productid);
            String strPrice = pInfo != null ? pInfo.get("price") : "";
            strPrice = strPrice.replace("$", "");

            // For example, "purchase_successful gem_pack 0.99", or "purchase_error null " when the
            // request id matched nothing.
            String strEventParams = results_str + " " + productid + " " + strPrice;
            Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put("Result", strEventParams );
            dictionary.put("playtime", elapsedPlayTime );

            bfgReporting.sharedInstance().logEvent("purchase_attempted", dictionary);
        }
    }

    public void onPurchaseUpdatesLastBatchProcessed()
    {
        // All pending restores are cleared together, so restorePurchase accepts every SKU again.
        mActiveRestores.clear();

        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
    }


    /**
     * FAILED posts NOTIFICATION_RESTORE_FAILED with a null SKU. SUCCESSFUL walks every receipt:
     * cancelled ones post a revoke notice, and entitlements and subscriptions post
     * NOTIFICATION_RESTORE_SUCCEEDED and leave the pending restore set.
     */
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        String productid = null;

        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case FAILED:
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", productid);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0L );
                break;
            case SUCCESSFUL:
                final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                for (Receipt receipt : receipts)
                {
                    if( receipt.isCanceled() )
                    {
                        NSNotification msgRevoked = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", receipt.getSku() );
                        NSNotificationCenter.defaultCenter().postNotification(msgRevoked, 0L );
                        // A cancelled receipt posts a revoke notice; the receipts after it in
                        // the same batch are still handled.
                        continue;
                    }

                    // Only ENTITLED and SUBSCRIPTION receipts are handled; receipts of any other
                    // product type post nothing.
                    switch (receipt.getProductType())
                    {
                        case ENTITLED:
                        case SUBSCRIPTION:
                            productid = receipt.getSku();

                            if (mActiveRestores.contains(productid))
                                mActiveRestores.remove(productid);

                            msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
                            NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Search hashtable for a first occurance of the key that maps to the value
     * @param table
     * @param strFind Value to search for
     * @return Key of the first matching occurance, null if not found
     */
    public static String findKeyForValue(final Hashtable<String, String> table, String strFind)
    {
        // A linear scan; if several keys share the value, whichever key the Hashtable iterates
        // first is returned.
        Set<String> keySet = table.keySet();
        Iterator<String> iterator = keySet.iterator();
        String strResult = null;

        while( iterator.hasNext())
        {
            String strKey = iterator.next();
            String strValue = table.get(strKey);
            if (strValue.equals(strFind))
            {
                strResult = strKey;
                break;
            }
        }

        return (strResult);
    }

    public String getAppstoreName()
    {
        return bfgPurchaseAmazon.appstoreName;
    }

    public String getSupportURL()
    {
        String supportURL = "http://www.vendor-support.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";

        // Fill in the support id:
        supportURL = supportURL.replace("VAR_SUPPORT_ID", "1873");

        return supportURL;
    }

    public void retry()
    {
        // Retrying is left entirely to the verification singleton.
        bfgAmazonVerification.sharedInstance().retry();
    }
}
