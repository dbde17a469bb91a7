// Stand-in for Amazon Appstore IAP's ProductType; the stand-in store sells consumables.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE
}
