/* Stand-in for Amazon GameCircle: told when the games service is ready. */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient client);
    void onServiceNotReady(AmazonGamesStatus status);
}
