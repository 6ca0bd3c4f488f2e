/* Stand-in for the Kontagent analytics SDK: one analytics session of an API key. */
package com.kontagent.session;

import java.util.Map;

public interface ISession {
    void setCustomId(String customId);
    void start();
    void stop();
    void sendDeviceInformation(Map<String, String> params);
    void revenueTracking(int value, Map<String, String> params);
    void customEvent(String name, Map<String, String> params);
}
