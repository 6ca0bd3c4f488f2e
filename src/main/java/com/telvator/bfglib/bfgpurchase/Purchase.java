/*
 * Abstract base for store purchases. Subclasses and the data stores fill its plain fields, which
 * are read through getters, and setters exist only for receipt, database index, price, server time
 * and currency.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * Encapsulates a purchase transaction. 
 * 
 * ONLY BFG INTERNAL DEVELOPERS are responsible for instantiating instances
 * of subclasses.
 *
 */
public abstract class Purchase {
	
	protected String mItemType;
	protected String mOrderId;
	protected String mPackageName;
	protected String mSku;
	protected String mServerTxTime;
	protected String mPrice;
	protected long mPurchaseTime;
	protected int mPurchaseState;
	protected String mReceipt;	// the individual receipt
	protected String mCurrencyCode;	// e.g. USD
	/**
	 * Row _ID of the stored entry, set by the data stores' getEntries and used as the value their
	 * delete(int) expects. It stays 0 for a purchase never read from a table.
	 */
	protected int mDatabaseIndex;
	
	public Purchase() {}
	
	/**
	 * Abstract here, so every concrete purchase type must define its own text form.
	 */
	@Override
	public abstract String toString();

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}
	
	public String getServerTxTime() {
		return mServerTxTime;
	}
	
	public String getPrice() {
		return mPrice;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}
	
	public int getDatabaseIndex() {
		return mDatabaseIndex;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}
	
	public String getReceipt() {
		return mReceipt;
	}
	
	public void setReceipt(String receipt) {
		mReceipt = receipt;
	}
	
	public void setDatabaseIndex(int dbIndex) {
		mDatabaseIndex = dbIndex;
	}
	
	public void setPrice(String price) {
		mPrice = price;
	}
	
	public void setServerTxTime(String serverTxTime) {
		mServerTxTime = serverTxTime;
	}
	
	public void setCurrencyCode(String currencyCode) {
		mCurrencyCode = currencyCode;
	}
}
