/* Stand-in for the Amazon IAP SDK's answer to getProductData. */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    /**
     * Unlike the Amazon SDK, this status has no NOT_SUPPORTED value.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProducts;
    private final Set<String> mUnavailable;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products, Set<String> unavailable) {
        mStatus = status;
        mProducts = products;
        mUnavailable = unavailable;
    }

    public RequestStatus getRequestStatus() { return mStatus; }
    public Map<String, Product> getProductData() { return mProducts; }
    public Set<String> getUnavailableSkus() { return mUnavailable; }
}
