/* Stand-in for the Amazon IAP SDK's fulfillment results. */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
