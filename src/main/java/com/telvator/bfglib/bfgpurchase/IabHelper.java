/*
 * Talks to the Play billing service through the binder that startSetup obtains. Every later call
 * reads that binder from mService, so nothing works until setup has connected, and dispose drops
 * it. A purchase goes from launchPurchaseFlow to the activity result passed to
 * handleActivityResult. Inventory queries and consumption run on a new background thread and post
 * their listener back through mMainHandler. flagStartAsync and flagEndAsync keep one operation at
 * a time: starting a second one throws IllegalStateException, and the flag is cleared just before
 * the listener is called.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Google Play In-app Billing service, API version 3. It binds the service, asks it
 * for products and purchases, starts the purchase screen and checks every purchase's signature
 * against the app's public key. Only one asynchronous operation runs at a time; its listener is
 * called on the main thread.
 */
public class IabHelper
{
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own codes are negative, apart from the store's.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_NOT_SET_UP = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Set by flagStartAsync and cleared by flagEndAsync; a purchase flow leaves it set until
	 * handleActivityResult takes the result, so no other operation can start meanwhile.
	 */
	protected boolean mAsyncInProgress = false;
	/**
	 * Name of the running operation, used only in the log and the IllegalStateException message.
	 */
	private String mAsyncOperation = "";

	private final Context mContext;
	/**
	 * Base64 of the app's X.509 public key, decoded afresh on each verifyPurchase call.
	 */
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected, and null again after a disconnect or dispose; background work
	 * copies it into a local first, so one query uses one binder throughout.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase flow waiting for its activity result.
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, GooglePurchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(GooglePurchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<GooglePurchase> purchases, List<IabResult> results);
	}

	/**
	 * The application context is kept rather than ctx itself, so binding and package lookups do
	 * not depend on the lifetime of an activity passed in.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the Play billing service and checks that it supports in-app items. The listener hears
	 * a failure when the device has no such service or it cannot be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The explicit package limits the bind to the Play billing service; queryIntentServices
		// first tells whether the device has that service at all, so the listener can fail at once
		// instead of waiting on a bind that never connects.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty())
		{
			// This failure is reported synchronously, before startSetup returns; the success path
			// reports later from onServiceConnected.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (mService == null)
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service gave no interface.");
				else
				{
					try
					{
						// Setup succeeds only if the store answers OK for in-app items at API 3;
						// any other store code becomes the result's code unchanged, for example
						// BILLING_UNAVAILABLE (3).
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported.");
					}
					catch (Exception e)
					{
						// Any exception from the binder call is reported as the helper's own
						// remote-exception code.
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error checking for billing v3 support.");
					}
				}
				Log.d(TAG, "Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name)
			{
				Log.d(TAG, "Billing service disconnected.");
				// Later calls then fail with IABHELPER_NOT_SET_UP until a new setup connects; the
				// setup listener is not told.
				mService = null;
			}
		};

		boolean bound;
		try
		{
			// bindService can refuse by returning false or by throwing SecurityException; both
			// lead to the same failure report.
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			bound = false;
		}
		if (!bound)
		{
			// Cleared so that dispose does not try to unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service could not be bound."));
		}
	}

	public void dispose()
	{
		Log.d(TAG, "Disposing.");
		if (mServiceConn != null)
		{
			try
			{
				// Unbinding a connection the system does not hold throws IllegalArgumentException,
				// which is only logged.
				mContext.unbindService(mServiceConn);
			}
			catch (IllegalArgumentException e)
			{
				Log.d(TAG, "Billing service was not bound.");
			}
		}
		mServiceConn = null;
		mService = null;
		// With the listener gone, handleActivityResult ignores a purchase screen that returns
		// after dispose.
		mPurchaseListener = null;
	}

	/**
	 * Opens the store's purchase screen. The result comes back through handleActivityResult with
	 * requestCode, which then calls the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Throws IllegalStateException before anything else if another operation is running;
		// otherwise the flag stays set until handleActivityResult or the failure path below clears
		// it.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try
		{
			if (mService == null)
				throw new IabException(IABHELPER_NOT_SET_UP, "Billing service not set up.");
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Unable to buy item " + sku + ".");

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if (pendingIntent == null)
				throw new IabException(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku + ".");
			// The request code, item type and listener are stored only once a buy intent exists,
			// so a failed launch leaves no flow for handleActivityResult to match.
			mRequestCode = requestCode;
			mPurchasingItemType = itemType;
			mPurchaseListener = listener;
			Log.d(TAG, "Launching buy intent for " + sku + ", request code " + requestCode);
			// The result arrives later in the activity's onActivityResult, which must pass it to
			// handleActivityResult; the return skips the failure handling below.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		}
		catch (IabException e)
		{
			failure = e.getResult();
		}
		catch (Exception e)
		{
			// Anything else thrown here, such as a failed binder call or a refused intent sender,
			// is reported as IABHELPER_SEND_INTENT_FAILED with the exception text.
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to launch purchase flow: " + e);
		}
		Log.d(TAG, "Purchase flow: " + failure);
		// The listener and async flag are cleared before the callback, so the listener may start
		// another operation at once; it receives no purchase.
		mPurchaseListener = null;
		flagEndAsync();
		if (listener != null)
			listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the purchase screen's result for the running purchase flow. Returns false for any
	 * other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// mRequestCode keeps its last value after a flow ends, so the listener check is what tells
		// a live flow from a stale code.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Listener and flag are cleared before any parsing, so the flow ends exactly once whatever
		// the outcome, and the callback may begin a new operation.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		GooglePurchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		else if (data == null)
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
		else
		{
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A non-OK store code is passed on unchanged; a result code other than OK, with an OK
			// or absent RESPONSE_CODE, becomes IABHELPER_BAD_RESPONSE. For example, RESULT_OK with
			// RESPONSE_CODE 7 gives 7, and another result code with no RESPONSE_CODE gives -1002.
			if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
				result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Purchase failed.");
			else if (purchaseData == null || signature == null)
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
			else
			{
				try
				{
					// The JSON is parsed before the signature check, so a verification failure
					// still hands the listener the purchase object along with the failure; only a
					// parse failure sends null.
					purchase = new GooglePurchase(mPurchasingItemType, purchaseData, signature);
					result = verifyPurchase(purchaseData, signature)
							? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
							: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku() + ".");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		Log.d(TAG, "Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Reads the owned in-app purchases whose signature verifies and, if querySkuDetails, the
	 * details of those and of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// Throws IllegalStateException on the calling thread if another operation runs; the flag
		// is cleared on the main thread just before the listener is called.
		flagStartAsync("queryInventory");
		new Thread(new Runnable()
		{
			public void run()
			{
				Inventory inv = null;
				IabResult result;
				try
				{
					// The blocking binder calls run off the main thread; only IabException needs
					// catching here, because queryInventory turns every other exception into one.
					inv = queryInventory(querySkuDetails, moreSkus);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				}
				catch (IabException e)
				{
					result = e.getResult();
				}
				final IabResult fResult = result;
				final Inventory fInv = inv;
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						flagEndAsync();
						if (listener != null)
							listener.onQueryInventoryFinished(fResult, fInv);
					}
				});
			}
		}).start();
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		// A local copy, so a disconnect that nulls mService mid-query does not change the binder
		// this query uses.
		IInAppBillingService service = mService;
		if (service == null)
			throw new IabException(IABHELPER_NOT_SET_UP, "Billing service not set up.");
		String packageName = mContext.getPackageName();
		Inventory inv = new Inventory();
		try
		{
			String continueToken = null;
			// Owned purchases arrive in pages: each reply may carry a continuation token that is
			// sent back to fetch the next page, and the loop stops when the token is null or
			// empty.
			do
			{
				Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are paired by index, so lists of different lengths make the whole
				// reply unusable.
				if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
					throw new IabException(IABHELPER_BAD_RESPONSE, "Bad response querying owned items.");
				for (int i = 0; i < dataList.size(); i++)
				{
					// A purchase whose signature does not verify is left out of the inventory and
					// only logged, so the caller never sees it as owned.
					if (verifyPurchase(dataList.get(i), signatureList.get(i)))
						inv.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
					else
						Log.w(TAG, "Owned purchase with a bad signature skipped: " + dataList.get(i));
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (continueToken != null && continueToken.length() > 0);

			if (querySkuDetails)
			{
				// Details are asked for the owned SKUs plus each of moreSkus not already among
				// them, so no SKU is requested twice; with nothing to ask, no details call is
				// made.
				ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
				if (moreSkus != null)
					for (String sku : moreSkus)
						if (!skus.contains(sku))
							skus.add(sku);
				if (!skus.isEmpty())
				{
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", skus);
					Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
					ArrayList<String> detailsList = details == null ? null : details.getStringArrayList("DETAILS_LIST");
					// A missing details list is an error even when the store answered OK; that OK
					// then becomes IABHELPER_BAD_RESPONSE, so success is never reported without
					// details.
					if (detailsList == null)
					{
						int response = getResponseCode(details);
						throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
					}
					for (String json : detailsList)
						inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
				}
			}
		}
		catch (JSONException e)
		{
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		catch (IabException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, including the binder's RemoteException, becomes
			// IABHELPER_REMOTE_EXCEPTION.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
		return inv;
	}

	public void consumeAsync(GooglePurchase purchase, OnConsumeFinishedListener listener)
	{
		// Both overloads share one worker, and each passes exactly one of the two listeners.
		consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<GooglePurchase> purchases, OnConsumeMultiFinishedListener listener)
	{
		consumeAsyncInternal(purchases, null, listener);
	}

	/**
	 * Consumes the purchases one after another on a single background thread, collecting one
	 * result per purchase in the same order, and reports them all together on the main thread.
	 */
	void consumeAsyncInternal(final List<GooglePurchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener)
	{
		flagStartAsync("consume");
		new Thread(new Runnable()
		{
			public void run()
			{
				final List<IabResult> results = new ArrayList<IabResult>();
				for (GooglePurchase purchase : purchases)
					results.add(consume(purchase));
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						flagEndAsync();
						// The single-purchase listener gets the first pair, which is the only pair
						// when called through the one-purchase overload.
						if (singleListener != null)
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						if (multiListener != null)
							multiListener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private IabResult consume(GooglePurchase purchase)
	{
		// Read once, so a disconnect on the main thread cannot null the binder between the check
		// and the call.
		IInAppBillingService service = mService;
		if (service == null)
			return new IabResult(IABHELPER_NOT_SET_UP, "Billing service not set up.");
		String token = purchase.getToken();
		// Without a purchase token there is nothing to consume, so no store call is made.
		if (token == null || token.length() == 0)
			return new IabResult(IABHELPER_BAD_RESPONSE, "No token for " + purchase.getSku() + ".");
		try
		{
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
		}
		catch (Exception e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
		}
	}

	/**
	 * True only when signature is the store's SHA1withRSA signature of signedData under the app's
	 * public key (Base64 of its X.509 encoding).
	 */
	private boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// Any failure in decoding the key or the signature, building the key or verifying is
			// caught below and counts as not verified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the purchase JSON, so the raw string
			// is checked rather than a re-serialised object.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * The store leaves RESPONSE_CODE out on success and may send it as an int or a long.
	 */
	private static int getResponseCode(Bundle b)
	{
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null)
			return b == null ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_OK;
		// For example, a Long 7 gives 7, while a String value gives IABHELPER_BAD_RESPONSE.
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	void flagStartAsync(String operation)
	{
		// Throws instead of queueing, so callers must wait for the previous listener before
		// starting another operation.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		Log.d(TAG, "Starting async operation: " + operation);
	}

	void flagEndAsync()
	{
		Log.d(TAG, "Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}
}
