package com.jallatia.pocketpanel.util;

import android.content.Context;

import com.android.vending.billing.InAppBilling;

/**
 * Asks the store whether the in-app purchase that unlocks the server controls is owned.
 */
public class PurchaseHelper {

    public static final String PRODUCT_ID = "server_controls";

    InAppBilling billing;

    public PurchaseHelper(Context context) {
        this.billing = InAppBilling.connect(context);
    }

    public boolean hasPaid() {
        return billing != null && billing.isPurchased(PRODUCT_ID);
    }

    public void destroy() {
        billing.disconnect();
        billing = null;
    }
}
