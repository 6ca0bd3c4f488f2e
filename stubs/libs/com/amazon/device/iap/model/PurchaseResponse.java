/* Stand-in for the Amazon IAP SDK's answer to purchase. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    /**
     * The Amazon SDK also has a NOT_SUPPORTED status, which no response from this stub can carry.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED }

    private final RequestId mRequestId;
    private final RequestStatus mStatus;
    private final Receipt mReceipt;
    private final UserData mUserData;

    public PurchaseResponse(RequestId requestId, RequestStatus status, Receipt receipt, UserData userData) {
        mRequestId = requestId;
        mStatus = status;
        mReceipt = receipt;
        mUserData = userData;
    }

    public RequestId getRequestId() { return mRequestId; }
    public RequestStatus getRequestStatus() { return mStatus; }
    public Receipt getReceipt() { return mReceipt; }
    public UserData getUserData() { return mUserData; }
}
