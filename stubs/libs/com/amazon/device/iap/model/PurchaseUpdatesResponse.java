/* Stand-in for the Amazon IAP SDK's answer to getPurchaseUpdates: one page of receipts. */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    /**
     * Lacks the NOT_SUPPORTED value that the Amazon SDK's status offers.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus mStatus;
    private final List<Receipt> mReceipts;
    private final boolean mHasMore;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        mStatus = status;
        mReceipts = receipts;
        mHasMore = hasMore;
    }

    public RequestStatus getRequestStatus() { return mStatus; }
    public List<Receipt> getReceipts() { return mReceipts; }
    public boolean hasMore() { return mHasMore; }
}
