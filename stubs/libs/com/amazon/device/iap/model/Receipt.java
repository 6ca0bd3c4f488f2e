/* Stand-in for the Amazon IAP SDK's receipt. */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mType;
    private final boolean mCanceled;

    /**
     * The SDK's receipt also carries purchase and cancel dates, but this stub has neither.
     */
    public Receipt(String receiptId, String sku, ProductType type, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mType = type;
        mCanceled = canceled;
    }

    public String getReceiptId() { return mReceiptId; }
    public String getSku() { return mSku; }
    public ProductType getProductType() { return mType; }
    public boolean isCanceled() { return mCanceled; }

    @Override
    public String toString() {
        return "{\"receiptId\":\"" + mReceiptId + "\",\"sku\":\"" + mSku + "\",\"itemType\":\"" + mType + "\",\"canceled\":" + mCanceled + "}";
    }
}
