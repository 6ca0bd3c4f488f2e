/*
 * Connects the game's store interface to Google Play. setupService creates the billing helper
 * once, and its setup result decides whether the product, purchase, restore and consume calls
 * below do anything. Results reach the game as notifications sent through post; return values only
 * say whether a request was started. A purchase runs from beginPurchase through the helper's
 * purchase screen to onIabPurchaseFinished, with mPurchasingSku blocking a second purchase
 * meanwhile; the activity must route its results through handleActivityResult for the flow to end.
 * mInventory, filled by inventory queries and successful purchases, backs restore and consume.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

/**
 * The Google Play store. Billing goes through bfgIabHelper, which checks each purchase's signature;
 * a purchase it accepted is kept in GoogleDataStore until the game has been told, so one
 * interrupted by a crash is finished at the next setup.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal implements IabHelper.OnIabPurchaseFinishedListener
{
	public static final String appstoreName = "Google";
	/** Request code of the purchase screen; MainActivity keeps 1001 for itself. */
	public static final int PURCHASE_REQUEST_CODE = 10001;
	private static final int ASYNC_QUEUE_SIZE = 10;

	private bfgIabHelper mHelper = null;
	/**
	 * True only after the helper reported setup success; cleanupService resets it.
	 */
	private boolean mSetupDone = false;
	private Activity mActivity;
	// Owned purchases from the last inventory query.
	private Inventory mInventory = null;
	/**
	 * SKU of the purchase flow now running, or null; while it is set, canStartPurchase refuses.
	 */
	private String mPurchasingSku = null;
	/**
	 * Read once from settings; when it is null, the no-argument calls return null or false and
	 * restore reports failure.
	 */
	private String mDefaultProductId = null;

	bfgPurchaseGoogle()
	{
		mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
	}

	public String getAppstoreName()
	{
		return appstoreName;
	}

	public void setupService(Activity activity)
	{
		// The activity is updated on every call, so purchases launch from the latest one; the
		// helper is created only on the first call after construction or cleanup.
		mActivity = activity;
		if (mHelper != null)
			return;

		mHelper = new bfgIabHelper(activity, bfgSettings.getString("iap_public_key", null), ASYNC_QUEUE_SIZE);
		// Captured so that a setup result arriving after cleanupService, or after a newer setup,
		// is ignored.
		final bfgIabHelper helper = mHelper;
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (helper != mHelper)
					return;
				mSetupDone = result.isSuccess();
				Log.d(TAG, "Billing setup: " + result);
				if (mSetupDone)
				{
					// Stored purchases are finished before the game hears that billing is ready.
					finishStoredPurchases();
					post(NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED, null);
				}
				else
					post(NOTIFICATION_BILLING_INITIALIZE_FAILED, null);
			}
		});
	}

	/**
	 * The game is back in front: once billing is set up, it asks for product information again,
	 * as after setup, in case the first request failed for want of a connection.
	 */
	public boolean startUsingService()
	{
		if (mSetupDone)
			post(NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED, null);
		return true;
	}

	public void stopUsingService()
	{
	}

	public void resumeUsingService()
	{
	}

	public void cleanupService()
	{
		// Dropping the helper makes the next setupService start over and makes the old helper's
		// late setup result ignored.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		mSetupDone = false;
	}

	public void destroy()
	{
		super.destroy();
		cleanupService();
	}

	public boolean acquireProductInformation(String productid)
	{
		List<String> skus = new ArrayList<String>();
		skus.add(productid);
		return acquireProductInformation(skus);
	}

	public boolean acquireProductInformation(final List<String> productids)
	{
		// Returns false without asking when billing is not ready or there is no connection; true
		// only means the query started, and each requested SKU then gets its own success or
		// failure notification.
		if (mHelper == null || !mSetupDone)
		{
			Log.d(TAG, "acquireProductInformation: billing is not set up.");
			return false;
		}
		if (!bfgManager.sharedInstance().checkForInternetConnection(true))
			return false;

		mHelper.queryInventoryAsync(true, new ArrayList<String>(productids), new IabHelper.QueryInventoryFinishedListener()
		{
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{
				if (result.isFailure())
				{
					Log.d(TAG, "Product information failed: " + result);
					for (String sku : productids)
						post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED, sku);
					return;
				}
				// The queried inventory replaces the cached one, so restore and consume use the
				// latest owned purchases.
				mInventory = inv;
				for (String sku : productids)
				{
					SkuDetails details = inv.getSkuDetails(sku);
					if (details == null)
					{
						post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED, sku);
						continue;
					}
					Hashtable<String, String> itemInfo = new Hashtable<String, String>();
					// Micros become a plain decimal without trailing zeros: 1990000 gives 1.99,
					// and 5000000 gives 5.
					itemInfo.put("price", BigDecimal.valueOf(details.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString());
					itemInfo.put("currency", details.getCurrency());
					itemInfo.put("title", details.getTitle());
					itemInfo.put("description", details.getDescription());
					mProductInformation.put(sku, itemInfo);
					post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION, sku);
				}
			}
		});
		return true;
	}

	public Hashtable<String, Object> productInformation()
	{
		return productInformation(mDefaultProductId);
	}

	public Hashtable<String, Object> productInformation(String productid)
	{
		// A null productid returns null without a lookup.
		return productid == null ? null : (Hashtable) mProductInformation.get(productid);
	}

	public boolean canStartPurchase()
	{
		return mDefaultProductId != null && canStartPurchase(mDefaultProductId);
	}

	public boolean canStartPurchase(String productid)
	{
		boolean result = false;
		// Checks run in this order and only the first failing one is logged; product information
		// must have been acquired first, and only one purchase may be in flight.
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.NotReachable)
			Log.d(TAG, "The device is not connected to the internet.");
		else if (mHelper == null || !mSetupDone)
			Log.d(TAG, "Google Play billing is not set up.");
		else if (!mProductInformation.containsKey(productid))
			Log.d(TAG, "No product information for " + productid);
		else if (mPurchasingSku != null)
			Log.d(TAG, "bfgPurchase is actively purchasing " + mPurchasingSku);
		else
		{
			Log.d(TAG, "Can purchase: " + productid);
			result = true;
		}
		return result;
	}

	public boolean beginPurchase()
	{
		return mDefaultProductId != null && beginPurchase(mDefaultProductId);
	}

	public boolean beginPurchase(String productid)
	{
		if (!canStartPurchase(productid))
		{
			Log.d(TAG, "beginPurchase aborted: canStartPurchase returned false.");
			return false;
		}
		// Set before launching; onIabPurchaseFinished, at the end of the flow, clears it again.
		mPurchasingSku = productid;
		post(NOTIFICATION_PURCHASE_STARTED, productid);
		// This object is the listener, and the empty string is the extra data passed to the store.
		mHelper.launchPurchaseFlow(mActivity, productid, IabHelper.ITEM_TYPE_INAPP, PURCHASE_REQUEST_CODE, this, "");
		return true;
	}

	/**
	 * The Google flow never asks the user first, so this just begins the purchase.
	 */
	public void completePurchase(String productid)
	{
		beginPurchase(productid != null ? productid : mDefaultProductId);
	}

	/**
	 * The end of a purchase flow. A success here is a purchase whose signature the helper has
	 * verified.
	 */
	public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase)
	{
		// A failed flow carries no purchase, so the SKU then comes from the flow that was started.
		String productid = purchase != null ? purchase.getSku() : mPurchasingSku;
		mPurchasingSku = null;
		Log.d(TAG, "Purchase finished: " + result);

		String results_str;
		if (result.isSuccess() && purchase != null)
		{
			Hashtable<String, String> pInfo = (Hashtable) mProductInformation.get(productid);
			if (pInfo != null)
			{
				// Price and currency come from the earlier product information, when any was
				// acquired for this SKU.
				purchase.setPrice(pInfo.get("price"));
				purchase.setCurrencyCode(pInfo.get("currency"));
			}
			if (mInventory == null)
				mInventory = new Inventory();
			// Added to the cached inventory so the purchase can be restored or consumed without a
			// new query.
			mInventory.addPurchase(purchase);
			// The purchase is stored before the game is told, so a crash between the two steps
			// leaves an entry that finishStoredPurchases completes at the next setup.
			finishPurchase(productid, GoogleDataStore.sharedInstance().add(purchase));
			results_str = "purchase_successful";
		}
		else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
		{
			// Cancellation is recognised by both the helper's own code and the store's code.
			post(NOTIFICATION_PURCHASE_CANCELLED, productid);
			results_str = "purchase_cancelled";
		}
		else
		{
			post(NOTIFICATION_PURCHASE_FAILED, productid);
			results_str = "purchase_error";
		}

		Hashtable<String, String> pInfo = (Hashtable) (productid != null ? mProductInformation.get(productid) : null);
		String strPrice = pInfo != null ? pInfo.get("price") : "";
		Hashtable<String, String> dictionary = new Hashtable<String, String>();
		// For example "purchase_successful sku1 1.99"; the price part is empty when no product
		// information was acquired.
		dictionary.put("Result", results_str + " " + productid + " " + strPrice);
		dictionary.put("playtime", Float.toString(bfgManager.sharedInstance().currentPlaytime()));
		bfgReporting.sharedInstance().logEvent("purchase_attempted", dictionary);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, intent);
	}

	public void restorePurchase()
	{
		restorePurchase(mDefaultProductId);
	}

	public void restorePurchase(final String productid)
	{
		// A cached inventory is reused without a query; without billing the answer also comes from
		// the cache, which fails when there is none.
		if (mInventory != null || mHelper == null || !mSetupDone)
		{
			postRestore(productid);
			return;
		}
		// Asks only for owned purchases, without product details.
		mHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener()
		{
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{
				// A failed query keeps the previous inventory, which is null here, so the restore
				// fails.
				if (result.isSuccess())
					mInventory = inv;
				postRestore(productid);
			}
		});
	}

	public void consumePurchase(final String productid)
	{
		Purchase owned = mInventory != null ? mInventory.getPurchase(productid) : null;
		// Only a Google purchase from the cached inventory can be consumed; otherwise failure is
		// posted at once.
		if (mHelper == null || !(owned instanceof GooglePurchase))
		{
			post(NOTIFICATION_PURCHASE_CONSUMPTION_FAILED, productid);
			return;
		}
		mHelper.consumeAsync((GooglePurchase) owned, new IabHelper.OnConsumeFinishedListener()
		{
			public void onConsumeFinished(GooglePurchase purchase, IabResult result)
			{
				if (result.isSuccess())
				{
					// Once consumed, the SKU leaves the cached inventory, so a later restore
					// reports failure without a new query.
					if (mInventory != null)
						mInventory.erasePurchase(productid);
					post(NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED, productid);
				}
				else
					post(NOTIFICATION_PURCHASE_CONSUMPTION_FAILED, productid);
			}
		});
	}

	public String getCurrentUser()
	{
		return mCurrentUserId;
	}

	public void setCurrentUser(String user)
	{
		mCurrentUserId = user;
	}

	private void postRestore(String productid)
	{
		// Restore succeeds only for a SKU present in the cached inventory.
		boolean owned = mInventory != null && mInventory.hasPurchase(productid);
		post(owned ? NOTIFICATION_RESTORE_SUCCEEDED : NOTIFICATION_RESTORE_FAILED, productid);
	}

	/**
	 * Tells the game about a verified purchase kept in GoogleDataStore, then drops the entry.
	 */
	private void finishPurchase(String productid, int dbIndex)
	{
		// Both success notifications go out before the stored entry is deleted.
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", productid);
		post(NOTIFICATION_PURCHASE_SUCCEEDED, productid);
		GoogleDataStore.sharedInstance().delete(dbIndex);
	}

	private void finishStoredPurchases()
	{
		try
		{
			// Each stored entry counts as a verified purchase, and the game is told again that it
			// succeeded.
			for (GooglePurchase purchase : GoogleDataStore.sharedInstance().getEntries())
				finishPurchase(purchase.getSku(), purchase.getDatabaseIndex());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Cannot read stored purchases", e);
		}
	}

	private static void post(String name, Object object)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0L);
	}
}
