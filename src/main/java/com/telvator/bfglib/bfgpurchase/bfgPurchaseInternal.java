package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

/**
 * What the stores share: product information by SKU, the store's user, and the store chosen by
 * setting app_store.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase
{
	protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object>();
	protected String mCurrentUserId = null;

	/**
	 * Makes the store named by setting app_store ("google" or "amazon") the shared instance.
	 */
	public static void initialize()
	{
		String store = bfgSettings.getString("app_store", bfgStoreType.google.name());
		// The store being replaced is destroyed first, which drops its product information and
		// user. A shared instance of any other type is replaced without this step.
		if (g_sharedInstance instanceof bfgPurchaseInternal)
			((bfgPurchaseInternal) g_sharedInstance).destroy();

		if (store.equalsIgnoreCase(bfgStoreType.amazon.name()))
			g_sharedInstance = new bfgPurchaseAmazon();
		else
		{
			// Any value other than amazon, compared ignoring case, falls back to Google. Only a
			// value that is not google either is logged.
			if (!store.equalsIgnoreCase(bfgStoreType.google.name()))
				Log.e(TAG, "Unknown app_store " + store + ", using Google");
			g_sharedInstance = new bfgPurchaseGoogle();
		}
	}

	public void destroy()
	{
		mProductInformation.clear();
		mCurrentUserId = null;
	}

	public boolean acquireProductInformation()
	{
		String productid = bfgSettings.getString("iap_default_product_id", null);
		// Without a default product id nothing is requested and the call returns false.
		if (productid == null)
		{
			Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
			return false;
		}
		return acquireProductInformation(productid);
	}
}
