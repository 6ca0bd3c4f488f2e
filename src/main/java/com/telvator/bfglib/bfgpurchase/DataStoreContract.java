/*
 * Holds the table and column names shared by the purchase data stores and by the SQL that
 * DataStoreOpenHelper builds, with one nested class per table, each inheriting the _ID column from
 * BaseColumns.
 */
package com.telvator.bfglib.bfgpurchase;

import android.provider.BaseColumns;

public final class DataStoreContract {
	
	public DataStoreContract() {}
	
	public static abstract class GoogleEntry implements BaseColumns {
        public static final String TABLE_NAME = "google_purchases";
        public static final String COLUMN_NAME_ORIGINAL_JSON = "originalJSON";
        public static final String COLUMN_NAME_SIGNATURE = "signature";
        public static final String COLUMN_NAME_ITEM_TYPE = "itemType";
        public static final String COLUMN_NAME_RECEIPT = "receipt";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_SERVER_TIME = "txTime";
    }
	
    /**
     * The field order here differs from the table's column order in DataStoreOpenHelper. The data
     * stores read rows by position, so that CREATE statement, not this list, fixes indices such as
     * sku at 3.
     */
    public static abstract class AmazonEntry implements BaseColumns {
        public static final String TABLE_NAME = "amazon_purchases";
		public static final String COLUMN_NAME_SKU = "sku";
        public static final String COLUMN_NAME_ITEM_TYPE = "itemType";
        public static final String COLUMN_NAME_ITEM_STRING = "itemString";
        public static final String COLUMN_NAME_RECEIPTID = "receiptId";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_SERVER_TIME = "txTime";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_TEST_TRANSACTION = "testTransaction";
        public static final String COLUMN_NAME_CURRENCY = "currency";
        public static final String COLUMN_NAME_RECEIPT = "receipt";
    }
    /**
     * This table name is also the store_type string that makes DataStoreOpenHelper pick the active
     * purchase schema.
     */
    public static abstract class ActivePurchaseEntry implements BaseColumns {
        public static final String TABLE_NAME = "active_purchases";
        public static final String COLUMN_NAME_PRODUCT_ID = "productID";
        public static final String COLUMN_NAME_STORE_TYPE = "storeType";
    }
}
