package com.telvator.bfglib.bfgpurchase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvator.bfglib.bfgManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * This class is a singleton for interfacing with the SQL database (sqlite3) on the device.
 * In the database there is one table, amazon_purchases, that keeps track of purchases in
 * our local database that were successful from the Amazon store, but whose server tx hasn't been completed.
 * 
 * You should not use this class directly. It is for use only by the different purchasing classes
 * in the bfglib library.
 */
public class AmazonDataStore extends DataStore {
	
	/**
	 * Name of the database that holds this object's data.
	 */
	public static final String DATABASE_NAME_AMAZON = "dataStore.db";
	
	private static AmazonDataStore instance = null;
	DataStoreOpenHelper mDbHelper;
	private SQLiteDatabase db;

	/**
	 * Private constructor.
	 * ONLY MODULE DEVELOPERS - NEVER instantiate of these classes directly.
	 */
	private AmazonDataStore() {
		// This table shares its database file with the Google store; each helper creates only its
		// own table, so whichever opens the file first decides which table exists.
		mDbHelper = new DataStoreOpenHelper(bfgManager.getBaseContext(), "Amazon", DATABASE_NAME_AMAZON);
		db = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * ONLY MODULE DEVELOPERS - NEVER use of these classes directly.
	 * Accessor -- this class is a singleton so you must use this static method
	 * to get a reference to the one and only copy of this class.
	 */
	public static synchronized AmazonDataStore sharedInstance() {
		if (null == instance) {
			instance = new AmazonDataStore();
		}

		return instance;
	}

	/**
	 * Add another purchase to our database - typically when an Amazon purchase is made
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @param purchase
	 * 			AmazonPurchase object encapsulating a receipt 
	 */
	public int add(AmazonPurchase purchase) {

		ContentValues values = new ContentValues();
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_ITEM_TYPE,	purchase.getItemType());
		if (null != purchase.getItemString()) {
			// Item string and receipt id are stored encrypted as blobs and left null when absent.
			values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_ITEM_STRING, _encrypt(purchase.getItemString().getBytes()));
		}
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_SKU, purchase.getSku());
		if (null != purchase.getReceiptId()) {
			values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_RECEIPTID, _encrypt(purchase.getReceiptId().getBytes()));
		}
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_PRICE, purchase.getPrice());
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_SERVER_TIME,purchase.getServerTxTime());
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_USER_ID,purchase.getUserId());
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_TEST_TRANSACTION,purchase.getTestTransaction());
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_CURRENCY,purchase.getCurrencyCode());
		values.put(DataStoreContract.AmazonEntry.COLUMN_NAME_RECEIPT, purchase.getReceipt());
		// The row id is narrowed to int; -1 means the insert failed.
		int id_row = (int)db.insert(DataStoreContract.AmazonEntry.TABLE_NAME, null, values);
		return id_row;
	}

	/**
	 * Remove a receipt from our database.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @param db_index The database index of the entry you'd like to remove. This data is stored in the
	 * 			AmazonPurchase upon retrieval (getEntries).
	 */
	public void delete(int db_index) {
		// Define 'where' part of query.
		String selection = DataStoreContract.AmazonEntry._ID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(db_index) };
		// Issue SQL statement.
		db.delete(DataStoreContract.AmazonEntry.TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Gets the count of the number of purchases we're keeping track of in our database.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @return The number of entries, in case you want to loop through them all.
	 */
	@Override
	public int entryCount() {
		Cursor cCount = db.rawQuery("SELECT COUNT(*) from amazon_purchases", null);
		cCount.moveToFirst();
		int entry_count = cCount.getInt(0);
		cCount.close();

		return entry_count;
	}

	/**
	 * Cleans out the datastore, removing all entries.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 */
	@Override
	protected void _clean() {
		db.delete(DataStoreContract.AmazonEntry.TABLE_NAME, null, null);
	}

	/**
	 * Get all entries in the database of AmazonPurchases, these keep track of
	 * completed purchases from the Amazon store whose server TX has not yet completed
	 * successfully.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @return List of AmazonPurchase objects
	 */
	public List<AmazonPurchase> getEntries() throws JSONException {
		List<AmazonPurchase> result = new ArrayList<AmazonPurchase>();

		// Columns are read by position, so this relies on the column order in the create
		// statement: id, item type, item string, sku, receipt id, price, time, user id, test flag,
		// currency, receipt.
		Cursor cRow = db.rawQuery("SELECT * from amazon_purchases", null);

		cRow.moveToFirst();
		while (!cRow.isAfterLast()) {
			boolean navtest = false;
			// The test flag is stored as an integer; only 1 counts as true.
			if(cRow.getInt(8) == 1)
				navtest = true;
			AmazonPurchase receipt_from_row = new AmazonPurchase(cRow
					.getString(1), new String(_decrypt(cRow.getBlob(2))), cRow
					.getString(3), new String(_decrypt(cRow.getBlob(4))), cRow
					.getString(7), navtest, cRow.getString(9));
			receipt_from_row.setDatabaseIndex(cRow.getInt(0));
			receipt_from_row.setReceipt(cRow.getString(10));
			receipt_from_row.setPrice(cRow.getString(5));
			receipt_from_row.setServerTxTime(cRow.getString(6));
			result.add(receipt_from_row);
			cRow.moveToNext();
		}

		cRow.close();

		return result;
	}
}
