/* Stand-in for the Amazon IAP SDK's answer to getUserData. */
package com.amazon.device.iap.model;

public final class UserDataResponse {
    /**
     * Lacks the SDK's NOT_SUPPORTED status.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus mStatus;
    private final UserData mUserData;

    public UserDataResponse(RequestStatus status, UserData userData) {
        mStatus = status;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() { return mStatus; }
    public UserData getUserData() { return mUserData; }
}
