package com.android.vending.billing;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing, which runs on no machine here. It owns nothing: a
 * product counts as purchased only after a test's own call to setPurchasedForTest.
 */
public class InAppBilling {

    private static final Set<String> purchased = Collections.synchronizedSet(new HashSet<String>());

    private InAppBilling() {
    }

    public static InAppBilling connect(Context context) {
        return new InAppBilling();
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    public void disconnect() {
    }

    /** For tests only: records or forgets the purchase of a product. */
    public static void setPurchasedForTest(String productId, boolean owned) {
        if (owned) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }
}
