/* Stand-in for the Amazon IAP SDK's product types. */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
