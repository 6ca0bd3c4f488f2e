/*
 * Holds one Amazon purchase. The constructor fills the type, SKU and currency fields inherited
 * from Purchase, plus the item string, receipt id, user id and test flag kept here. The getters
 * expose those four.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * A purchase from the Amazon store.
 */
public class AmazonPurchase extends Purchase {

	private String mItemString;
	private String mReceiptId;
	private String mUserId;
	private boolean mTestTransaction;

	public AmazonPurchase(String itemType, String itemString, String sku, String receiptId, String userId, boolean testTransaction, String currency) {
		mItemType = itemType;
		mItemString = itemString;
		mSku = sku;
		mReceiptId = receiptId;
		mUserId = userId;
		mTestTransaction = testTransaction;
		mCurrencyCode = currency;
	}

	public String getItemString() {
		return mItemString;
	}

	public String getReceiptId() {
		return mReceiptId;
	}

	public String getUserId() {
		return mUserId;
	}

	public boolean getTestTransaction() {
		return mTestTransaction;
	}

	@Override
	public String toString() {
		// Leaves out the currency and test flag and puts the raw item string last, after the
		// colon.
		return "AmazonPurchase(type:" + mItemType + " sku:" + mSku + " receiptId:" + mReceiptId + " userId:" + mUserId + "):" + mItemString;
	}
}
