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
 * In the database there is a single table, active_purchases, that keeps track of which products
 * are stored for each store type.
 * 
 * You should not use this class directly. It is for use only by the different purchasing classes
 * in the bfglib library.
 */
public class ActivePurchasesDataStore extends DataStore {

	/**
	 * Name of the database that holds this object's data.
	 */
	public static final String DATABASE_NAME_ACTIVE_PURCHASES = "activepurchases.db";
	
	private static ActivePurchasesDataStore instance = null;
	DataStoreOpenHelper mDbHelper;
	private SQLiteDatabase db;
	
	/**
	 * Private constructor.
	 * ONLY MODULE DEVELOPERS - NEVER instantiate of these classes directly.
	 */
	private ActivePurchasesDataStore() {
		// The table name doubles as the store type the helper matches to pick this table's schema.
		mDbHelper = new DataStoreOpenHelper(bfgManager.getBaseContext(), DataStoreContract.ActivePurchaseEntry.TABLE_NAME, DATABASE_NAME_ACTIVE_PURCHASES);
		db = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * ONLY MODULE DEVELOPERS - NEVER use of these classes directly.
	 * Accessor -- this class is a singleton so you must use this static method
	 * to get a reference to the one and only copy of this class.
	 */
	public static synchronized ActivePurchasesDataStore sharedInstance() {
		if (null == instance) {
			instance = new ActivePurchasesDataStore();
		}

		return instance;
	}

	/**
	 * Adds another purchase to the list. An already stored product id is left unchanged.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @param productid The SKU or PRODUCTCODE.
	 * @param store_type The storetype for this product.
	 * @return The row id of the new entry, or -1 if it was not inserted.
	 */
	public int add(String productid, String store_type) {
		ContentValues values = new ContentValues();
		values.put(DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_PRODUCT_ID, productid);
		values.put(DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_STORE_TYPE, store_type);
		// The product id column is unique, so a repeated id is ignored rather than raising; the
		// caller then gets -1 and the row keeps its first store type.
		int id_row = (int)db.insertWithOnConflict(DataStoreContract.ActivePurchaseEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		return id_row;
	}

	/**
	 * Remove a product from the list.
	 * ONLY MODULE DEVELPOERS - NEVER use this method directly.
	 * @param productid To delete all instances of the given productid
	 */
	public void delete(String productid) {
		// Define 'where' part of query.
		String selection = DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_PRODUCT_ID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { productid };
		// Issue SQL statement.
		db.delete(DataStoreContract.ActivePurchaseEntry.TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Gets the count of the number of purchases we're keeping track of in our database.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @return The number of entries, in case you want to loop through them all.
	 */
	@Override
	public int entryCount() {
		// The table name is written out here and must stay in step with the contract constant.
		Cursor cCount = db.rawQuery("SELECT COUNT(*) from active_purchases", null);
		cCount.moveToFirst();
		int entry_count = cCount.getInt(0);
		cCount.close();

		return entry_count;
	}

	/**
	 * Cleans out the datastore, removing all entries, and closes the database.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 */
	@Override
	protected void _clean() {
		db.delete(DataStoreContract.ActivePurchaseEntry.TABLE_NAME, null, null);
		// The database is closed after clearing, so any later call on this shared instance uses a
		// closed handle.
		db.close();
	}

	/**
	 * Get a list of SKUs from our list of active purchases or entitlements.
	 * ONLY MODULE DEVELOPERS - NEVER use this method directly.
	 * @param store_type The store type you want to retrieve your list of entries for
	 * @return The product ids of all stored entries for the given store type
	 */
	public List<String> getEntries(String store_type) throws JSONException {
		List<String> result = new ArrayList<String>();

		String[] projection = {
				DataStoreContract.ActivePurchaseEntry._ID,
				DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_PRODUCT_ID,
				DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_STORE_TYPE
		};
		// order rows descending by row id, newest first
		String sortOrder = DataStoreContract.ActivePurchaseEntry._ID + " DESC";

		String selection = DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_STORE_TYPE + " = ?";
		String[] selectionArgs = { store_type };

		Cursor cRow = db.query(DataStoreContract.ActivePurchaseEntry.TABLE_NAME, projection, selection, selectionArgs, null,
				null, sortOrder);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list comes back.
		cRow.moveToFirst();
		while (!cRow.isAfterLast()) {

			// Column 1 follows the projection order above: id, product id, store type.
			result.add(cRow.getString(1));

			cRow.moveToNext();
		}

		cRow.close();

		return result;
	}
}
