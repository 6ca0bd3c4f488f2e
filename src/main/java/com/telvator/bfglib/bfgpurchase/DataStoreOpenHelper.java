/*
 * Opens a versioned SQLite file and creates the one purchase table chosen by its store type, or
 * drops and recreates it on any version change. The constructor maps the store type to a CREATE
 * and a DROP statement. The SQLiteOpenHelper callbacks run these when the file is first created or
 * when its stored version differs from DATABASE_VERSION.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataStoreOpenHelper extends SQLiteOpenHelper {
	
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String BLOB_TYPE = " BLOB";
    /**
     * Appended after a column type, and used only for the active purchase product ID.
     */
    private static final String UNIQUE_KEY = " UNIQUE";
    private static final String COMMA_SEP = ",";
    /**
     * AmazonDataStore.getEntries reads these columns by position, from _id at 0 through receipt at
     * 10, so inserting or reordering columns shifts those reads.
     */
    private static final String SQL_CREATE_ENTRIES_AMAZON =
        "CREATE TABLE " + DataStoreContract.AmazonEntry.TABLE_NAME + " (" +
        		DataStoreContract.AmazonEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_ITEM_TYPE + TEXT_TYPE + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_ITEM_STRING + BLOB_TYPE + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_SKU + TEXT_TYPE + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_RECEIPTID + BLOB_TYPE + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_PRICE + TEXT_TYPE  + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_SERVER_TIME + TEXT_TYPE + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_USER_ID + TEXT_TYPE + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_TEST_TRANSACTION + INTEGER_TYPE + COMMA_SEP +
        		DataStoreContract.AmazonEntry.COLUMN_NAME_CURRENCY + TEXT_TYPE + COMMA_SEP +
				DataStoreContract.AmazonEntry.COLUMN_NAME_RECEIPT + TEXT_TYPE +
        		" )";
    private static final String SQL_DELETE_ENTRIES_AMAZON =
        "DROP TABLE IF EXISTS " + DataStoreContract.AmazonEntry.TABLE_NAME;
    /**
     * The positions are _id 0, originalJSON 1, signature 2, itemType 3, receipt 4, price 5 and
     * txTime 6, matching the index reads in GoogleDataStore.getEntries.
     */
    private static final String SQL_CREATE_ENTRIES_GOOGLE =
        "CREATE TABLE " + DataStoreContract.GoogleEntry.TABLE_NAME + " (" +
        		DataStoreContract.GoogleEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
        		DataStoreContract.GoogleEntry.COLUMN_NAME_ORIGINAL_JSON + BLOB_TYPE + COMMA_SEP +
        		DataStoreContract.GoogleEntry.COLUMN_NAME_SIGNATURE + BLOB_TYPE + COMMA_SEP +
        		DataStoreContract.GoogleEntry.COLUMN_NAME_ITEM_TYPE + TEXT_TYPE + COMMA_SEP +
				DataStoreContract.GoogleEntry.COLUMN_NAME_RECEIPT + BLOB_TYPE + COMMA_SEP +
				DataStoreContract.GoogleEntry.COLUMN_NAME_PRICE + TEXT_TYPE + COMMA_SEP +
				DataStoreContract.GoogleEntry.COLUMN_NAME_SERVER_TIME + TEXT_TYPE
				+ " )";
    private static final String SQL_DELETE_ENTRIES_GOOGLE =
            "DROP TABLE IF EXISTS " + DataStoreContract.GoogleEntry.TABLE_NAME;
    /**
     * UNIQUE makes a repeated product ID conflict. ActivePurchasesDataStore.add ignores that
     * conflict with CONFLICT_IGNORE, so the first row is kept and -1 is returned.
     */
    private static final String SQL_CREATE_ENTRIES_ACTIVE_PURCHASE =
        "CREATE TABLE " + DataStoreContract.ActivePurchaseEntry.TABLE_NAME + " (" +
                DataStoreContract.ActivePurchaseEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_PRODUCT_ID + TEXT_TYPE + UNIQUE_KEY + COMMA_SEP +
                DataStoreContract.ActivePurchaseEntry.COLUMN_NAME_STORE_TYPE + TEXT_TYPE +
                " )";
    private static final String SQL_DELETE_ENTRIES_ACTIVE_PURCHASE =
            "DROP TABLE IF EXISTS " + DataStoreContract.ActivePurchaseEntry.TABLE_NAME;
    
    // If you change the database schema, you must increment the database version.
    // Increment for every change to the database schema.
    public static final int DATABASE_VERSION = 3;
    /**
     * The constructor picks these statements, and a store type matching none of the three names
     * leaves both null.
     */
    private String dbCreate;
    private String dbDelete;

    /**
     * Database open helper for storing purchase info.
     * ONLY MODULE DEVELOPERS - NEVER instantiate of these classes directly.
     * @param context Application context
     * @param store_type "Amazon", "Google" or "active_purchases"
     * @param database_filename Name of database to use
     */
    public DataStoreOpenHelper(Context context, String store_type, String database_filename) {
    	super(context, database_filename, null, DATABASE_VERSION);
    	// Matching ignores case, so "amazon" selects the same schema as "Amazon".
    	if(store_type.equalsIgnoreCase("Amazon")) {
    		dbCreate = SQL_CREATE_ENTRIES_AMAZON;
    		dbDelete = SQL_DELETE_ENTRIES_AMAZON;
    	} else if(store_type.equalsIgnoreCase("Google")) {
    		dbCreate = SQL_CREATE_ENTRIES_GOOGLE;
    		dbDelete = SQL_DELETE_ENTRIES_GOOGLE;
    	} else if(store_type.equalsIgnoreCase(DataStoreContract.ActivePurchaseEntry.TABLE_NAME)) {
            dbCreate = SQL_CREATE_ENTRIES_ACTIVE_PURCHASE;
            dbDelete = SQL_DELETE_ENTRIES_ACTIVE_PURCHASE;
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(dbCreate);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating discards every stored row of this table whenever the version
        // changes.
        db.execSQL(dbDelete);
        onCreate(db);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Routed to the upgrade path so that an older version number also rebuilds the table,
        // instead of failing as the base class does by default.
        onUpgrade(db, oldVersion, newVersion);
    }
}
