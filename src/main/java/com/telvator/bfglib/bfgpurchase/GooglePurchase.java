/*
 * Builds a Purchase from the store's purchase JSON and keeps that JSON unchanged as the receipt,
 * reading the order, package, SKU, time, state and token out of it. Absent fields come out as
 * empty text or zero, and only malformed JSON throws.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase from Google Play; its JSON, signed by the store, is its receipt.
 */
public class GooglePurchase extends Purchase {

	private String mToken;
	private String mSignature;

	public GooglePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mReceipt = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
	}

	public String getSignature() {
		return mSignature;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "GooglePurchase(type:" + mItemType + "):" + mReceipt;
	}
}
