/* Stand-in for the Amazon IAP SDK's user data. */
package com.amazon.device.iap.model;

public final class UserData {
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() { return mUserId; }
}
