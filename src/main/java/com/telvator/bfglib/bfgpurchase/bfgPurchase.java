/*
 * Declares the store-independent billing interface that store-specific subclasses implement. It
 * also holds the process-wide instance returned by sharedInstance and the string names of billing
 * notifications. Apart from that shared reference the class keeps no state, and every operation
 * except handleActivityResult is abstract.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;

public abstract class bfgPurchase 
{
	/**
	 * Store a subclass targets; only these two values exist.
	 */
	public enum bfgStoreType
	{
		google,		// GooglePlay
		amazon,		// Amazon
	}

	protected static final String TAG = "bfgPurchase";
	/**
	 * Volatile so that a reference assigned on one thread is seen by sharedInstance on others;
	 * nothing in this class assigns it, so it must be set elsewhere before the first
	 * sharedInstance call.
	 */
	protected static volatile bfgPurchase g_sharedInstance = null;

	/**
	 * Fails fast instead of returning null: the condition is first logged with Log.wtf, then an
	 * IllegalStateException is thrown, so callers never need a null check.
	 */
	public static bfgPurchase sharedInstance() throws IllegalStateException
	{
		if (g_sharedInstance == null)
		{
			Log.wtf(TAG, "Attempt to use " + TAG + " before initializing bfgManager!");
			throw new IllegalStateException("bfgManager not initialized!  You must call  bfgManager.initializeWithActivity(Activity, Bundle) before using " + TAG);
		}

		return g_sharedInstance;
	}

	/**
	 * Each constant's value equals its own name, so a received string can be compared against
	 * these constants or logged as is.
	 */
	public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED					    = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
	public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED							= "NOTIFICATION_BILLING_INITIALIZE_FAILED";
	public static final String NOTIFICATION_PURCHASE_ASKUSER							        = "NOTIFICATION_PURCHASE_ASKUSER";
	public static final String NOTIFICATION_PURCHASE_STARTED     		 						= "NOTIFICATION_PURCHASE_STARTED";
	public static final String NOTIFICATION_PURCHASE_NOTALLOWED     		 					= "NOTIFICATION_PURCHASE_NOTALLOWED";
	public static final String NOTIFICATION_PURCHASE_FAILED												= "NOTIFICATION_PURCHASE_FAILED";
	public static final String NOTIFICATION_PURCHASE_CANCELLED	  		  		   		            = "NOTIFICATION_PURCHASE_CANCELLED";
	public static final String NOTIFICATION_PURCHASE_REVOKED										 	= "NOTIFICATION_PURCHASE_REVOKED";
	public static final String NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED						    	= "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
	public static final String NOTIFICATION_PURCHASE_CONSUMPTION_FAILED									= "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
	public static final String NOTIFICATION_PURCHASE_SUCCEEDED											= "NOTIFICATION_PURCHASE_SUCCEEDED";
	public static final String NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT   		                    = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";
	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION								    = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED			 				= "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";
	public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED								= "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";
	public static final String NOTIFICATION_RESTORE_SUCCEEDED											= "NOTIFICATION_RESTORE_SUCCEEDED";
	public static final String NOTIFICATION_RESTORE_FAILED												= "NOTIFICATION_RESTORE_FAILED";
	public static final String NOTIFICATION_RESTORE_COMPLETED											= "NOTIFICATION_RESTORE_COMPLETED";

	/**
	 * Prefix constant for purchase keys; no method in this class builds or parses keys, so any use
	 * of it lives in subclasses or callers.
	 */
	public static final String kPurchaseKeyPrefix 	= "PURCHASEKEY-";

	// Public APIs
	public abstract boolean startUsingService();
	public abstract void stopUsingService();
	public abstract void setupService(Activity activity);
	public abstract void resumeUsingService();
	public abstract void cleanupService();
	
	public abstract String getAppstoreName();
	public abstract boolean canStartPurchase();
	/**
	 * Each query and action is declared both with and without a product identifier; the
	 * no-argument forms leave the choice of product to the subclass.
	 */
	public abstract boolean canStartPurchase(String productID);
	public abstract boolean beginPurchase();
	public abstract boolean beginPurchase(String productID);
	public abstract boolean acquireProductInformation();
	public abstract boolean acquireProductInformation(String productID);
	public abstract boolean acquireProductInformation(List<String> productIDs);
	public abstract Hashtable<String, Object> productInformation();
	public abstract Hashtable<String, Object> productInformation(String productID);
	/**
	 * Purchase keys are plain strings passed back by the caller; their format is defined by the
	 * subclass.
	 */
	public abstract void completePurchase(String purchaseKey);
	public abstract void consumePurchase(String purchaseKey);
	public abstract void restorePurchase();
	public abstract void restorePurchase(String purchaseKey);
	public abstract String getCurrentUser();
	public abstract void setCurrentUser(String user);

	/**
	 * Default for stores that need no activity results: it returns false to signal that the result
	 * was not handled. A subclass can override it to handle its own request codes and return true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		return false;
	}
}
