/* Stand-in for the Amazon IAP SDK's product of the catalogue. */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mType;
    private final Price mPrice;
    private final String mTitle;
    private final String mDescription;

    public Product(String sku, ProductType type, Price price, String title, String description) {
        mSku = sku;
        mType = type;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() { return mSku; }
    public ProductType getProductType() { return mType; }
    public Price getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
