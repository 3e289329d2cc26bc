// Plain stand-in for the app store's in-app billing service (Google Play billing), used by the app's
// PurchaseManager. It answers unpaid: the account owns nothing and a purchase never goes through.
package com.qualavik.stubs.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingStore {
    /**
     * Product ids the account has paid for and not consumed yet. Empty; only tests put ids here.
     */
    public static final List<String> ownedProducts = new ArrayList<String>();

    /** Connects to the store's billing service; the stand-in's service is always there. */
    public static boolean connect(Context context) {
        return true;
    }

    /** The owned, unconsumed products among productIds. */
    public static List<String> queryOwned(List<String> productIds) {
        List<String> owned = new ArrayList<String>();
        for (String productId : productIds) {
            if (ownedProducts.contains(productId))
                owned.add(productId);
        }
        return owned;
    }

    /** Uses up an owned product; false if the account does not own it. */
    public static boolean consume(String productId) {
        return ownedProducts.remove(productId);
    }

    /** The store's purchase flow: true only if the account has paid for the product. */
    public static boolean purchase(Activity activity, String productId) {
        return ownedProducts.contains(productId);
    }
}
