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
 * In the database there is a one table, google_purchases, that keeps track of purchases in
 * our local database that were successful from the Google Play store, but whose server tx hasn't
 * been completed.
 * 
 * You should not use this class directly. It is for use only by the different purchasing classes
 * in the bfglib library.
 */
public class GoogleDataStore extends DataStore {
	
	/**
	 * Name of the database that holds this object's data.
	 */
	public static final String DATABASE_NAME_GOOGLE = "dataStore.db";
	
	private static GoogleDataStore instance = null;
	DataStoreOpenHelper mDbHelper;
	private SQLiteDatabase db;
	
	/**
	 * Private constructor.
	 * ONLY MODULE DEVELOPERS - NEVER instantiate of these classes directly.
	 */
	private GoogleDataStore() {
		// Shares the database file with the Amazon store; see the note there about which table
		// gets created.
		mDbHelper = new DataStoreOpenHelper(bfgManager.getBaseContext(), "Google", DATABASE_NAME_GOOGLE);
		db = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * ONLY MODULE DEVELOPERS - NEVER use of these classes directly.
	 * Accessor -- this class is a singleton so you must use this static method
	 * to get a reference to the one and only copy of this class.
	 */
	public static synchronized GoogleDataStore sharedInstance() {
		if (null == instance) {
			instance = new GoogleDataStore();
		}

		return instance;
	}

	/**
	 * Add another purchase to our database - typically when an Google purchase is made
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @param purchase
	 * 			GooglePurchase object encapsulating a receipt 
	 */
	public int add(GooglePurchase purchase) {

		ContentValues values = new ContentValues();
		if (null != purchase.getReceipt()) {
			// The receipt is written encrypted both as the original JSON and as the receipt
			// column.
			values.put(DataStoreContract.GoogleEntry.COLUMN_NAME_ORIGINAL_JSON,	_encrypt(purchase.getReceipt().getBytes()));
		}
		if (null != purchase.getSignature()) {
			values.put(DataStoreContract.GoogleEntry.COLUMN_NAME_SIGNATURE,	_encrypt(purchase.getSignature().getBytes()));
		}
		values.put(DataStoreContract.GoogleEntry.COLUMN_NAME_ITEM_TYPE,	purchase.getItemType());
		if (null != purchase.getReceipt()) {
			values.put(DataStoreContract.GoogleEntry.COLUMN_NAME_RECEIPT, _encrypt(purchase.getReceipt().getBytes()));
		}
		values.put(DataStoreContract.GoogleEntry.COLUMN_NAME_PRICE, purchase.getPrice());
		values.put(DataStoreContract.GoogleEntry.COLUMN_NAME_SERVER_TIME, purchase.getServerTxTime());
		// The row id is narrowed to int; -1 means the insert failed.
		int id_row = (int)db.insert(DataStoreContract.GoogleEntry.TABLE_NAME, null, values);
		
		return id_row;
	}

	/**
	 * Remove a receipt from our database.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @param db_index The database index of the entry you'd like to remove. This data is stored in the
	 * 			GooglePurchase upon retrieval (getEntries).
	 */
	public void delete(int db_index) {
		// Define 'where' part of query.
		String selection = DataStoreContract.GoogleEntry._ID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(db_index) };
		// Issue SQL statement.
		db.delete(DataStoreContract.GoogleEntry.TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Gets the count of the number of purchases we're keeping track of in our database.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @return The number of entries, in case you want to loop through them all.
	 */
	@Override
	public int entryCount() {
		Cursor cCount = db.rawQuery("SELECT COUNT(*) from google_purchases", null);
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
		db.delete(DataStoreContract.GoogleEntry.TABLE_NAME, null, null);		
	}

	/**
	 * Get all entries in the database of GooglePurchases, these keep track of
	 * completed purchases that have not gotten successful server TX responses.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @return List of GooglePurchase objects
	 */
	public List<GooglePurchase> getEntries() throws JSONException {
		List<GooglePurchase> result = new ArrayList<GooglePurchase>();

		// Columns are read by position in create order: id, original JSON, signature, item type,
		// receipt, price, time.
		Cursor cRow = db.rawQuery("SELECT * from google_purchases", null);

		cRow.moveToFirst();
		while (!cRow.isAfterLast()) {
			GooglePurchase receipt_from_row = new GooglePurchase(cRow
					.getString(3), new String(_decrypt(cRow.getBlob(1))), new String(_decrypt(cRow.getBlob(2))));
			receipt_from_row.setDatabaseIndex(cRow.getInt(0));
			receipt_from_row.setReceipt(new String(_decrypt(cRow.getBlob(4))));
			receipt_from_row.setPrice(cRow.getString(5));
			receipt_from_row.setServerTxTime(cRow.getString(6));
			result.add(receipt_from_row);
			cRow.moveToNext();
		}

		cRow.close();

		return result;
	}
}
