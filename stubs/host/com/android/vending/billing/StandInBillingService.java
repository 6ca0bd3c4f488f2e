// Stand-in for the Google Play Store's In-app Billing service (IInAppBillingService, API 3), for
// Robolectric tests. It answers "not paid" unless a test calls setPaid(true): then it owns the
// catalogue's items, signed with a key of its own that the app's public key does not accept.
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class StandInBillingService extends IInAppBillingService.Stub
{
	static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private static KeyPair sKeys;

	private static final Map<String, JSONObject> sCatalogue = new LinkedHashMap<String, JSONObject>();
	private static boolean sPaid = false;

	/**
	 * Makes the test application find the service for the billing intent and hands it to
	 * bindService.
	 */
	public static void register()
	{
		StandInBillingService service = new StandInBillingService();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName("com.android.vending", StandInBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));
		shadowOf(app).setComponentNameAndServiceForBindService(name, service);
	}

	/** Empty catalogue, not paid. */
	public static void reset()
	{
		sCatalogue.clear();
		sPaid = false;
	}

	/** As the service does: price is the amount formatted for the device's locale, with its currency. */
	public static void addProduct(String sku, String price, String currency, String title, String description)
	{
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currency));
		BigDecimal amount = new BigDecimal(price);
		try
		{
			sCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", format.format(amount))
					.put("price_amount_micros", amount.movePointRight(6).longValueExact())
					.put("price_currency_code", currency).put("title", title).put("description", description));
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	/**
	 * Answers OK for any API version and type, whereas the Play service returns an error code for
	 * versions it does not support.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (sCatalogue.containsKey(sku))
				details.add(sCatalogue.get(sku).toString());
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/**
	 * Once paid, it gives a buy intent for any catalogue SKU, even an owned one, where Play
	 * answers ITEM_ALREADY_OWNED. Unpaid, it answers ITEM_UNAVAILABLE instead of offering a
	 * purchase.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!sPaid || !sCatalogue.containsKey(sku))
			return response(RESULT_ITEM_UNAVAILABLE);
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	/**
	 * Ignores type and continuationToken and never returns a continuation token.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (sPaid)
		{
			for (String sku : sCatalogue.keySet())
			{
				String json = "{\"orderId\":\"standin." + sku + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
						+ "\",\"purchaseTime\":0,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"standin:" + sku + "\"}";
				data.add(json);
				signatures.add(sign(json));
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	/**
	 * Any token succeeds when paid and nothing is removed, so getPurchases keeps listing consumed
	 * items; Play drops a consumed purchase.
	 */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return sPaid ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	/** Signs with the stand-in's own key pair, made on first use. */
	private static synchronized String sign(String data)
	{
		try
		{
			if (sKeys == null)
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				sKeys = generator.generateKeyPair();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(sKeys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
