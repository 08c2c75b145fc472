/*
 * Stand-in for the Play in-app billing helper's Purchase (the app's package
 * com.dalnelia.tran.calendar.iap, whose billing client no registry here serves): a bought item,
 * its SKU and developer payload. Only a test makes one (see IabHelper.setPurchase).
 */
package com.dalnelia.tran.calendar.iap;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    /**
     * The real one parses the store's JSON and signature instead.
     */
    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + sku + ")";
    }
}
