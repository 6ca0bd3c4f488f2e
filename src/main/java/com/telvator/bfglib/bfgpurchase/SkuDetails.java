/*
 * Parses one product's details JSON into its SKU, price in micros, currency, title and
 * description; absent fields come out as empty text or zero, and only malformed JSON throws.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it.
 */
public class SkuDetails {

	private final String mSku;
	private final long mPriceAmountMicros;
	private final String mCurrency;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		// Reads "currency", and falls back to "price_currency_code" when that key is absent.
		mCurrency = o.optString("currency", o.optString("price_currency_code"));
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getCurrency() { return mCurrency; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
