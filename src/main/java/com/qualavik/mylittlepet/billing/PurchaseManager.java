/*
 * The app's in-app purchase manager over the store's billing service. Each step answers with an
 * event: 2 on a state change, 3 after the inventory query, 4 after a purchase and 5 after a
 * consume, the last three with a Boolean telling whether the step succeeded. An owned product
 * that is not consumed yet is kept as the purchase data, which is synced to the server.
 */
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Intent;

import app.command.EventDispatcher;
import app.util.JsonUtils;

import com.qualavik.stubs.billing.BillingStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PurchaseManager {
    public enum StoreType { Google }

    public enum PurchaseState { Closed, Opening, Opened, Failed }

    static PurchaseManager instance = null;
    public static PurchaseManager getInstance() {
        if (instance == null)
            instance = new PurchaseManager();
        return instance;
    }

    PurchaseManager() {}

    PurchaseState state = PurchaseState.Closed;
    int ownerId;
    JSONObject purchaseData;

    public PurchaseState getState() {
        return state;
    }

    public JSONObject getPurchaseData() {
        return purchaseData;
    }

    void setState(PurchaseState state) {
        this.state = state;
        EventDispatcher.getInstance().dispatchEvent(2, state);
    }

    public void init(Activity activity, StoreType type, int ownerId) {
        this.ownerId = ownerId;
        setState(PurchaseState.Opening);
        setState(BillingStore.connect(activity) ? PurchaseState.Opened : PurchaseState.Failed);
    }

    public void close(int ownerId) {
        if (this.ownerId != ownerId)
            return;
        this.ownerId = 0;
        purchaseData = null;
        state = PurchaseState.Closed;
    }

    public void queryInventory(ArrayList<String> productIds) {
        boolean ok = state == PurchaseState.Opened;
        if (ok) {
            List<String> owned = BillingStore.queryOwned(productIds);
            purchaseData = owned.isEmpty() ? null : makePurchaseData(owned.get(0));
        }
        EventDispatcher.getInstance().dispatchEvent(3, ok);
    }

    public void consumePurchase(Activity activity) {
        boolean ok = state == PurchaseState.Opened;
        if (ok && purchaseData != null) {
            ok = BillingStore.consume(JsonUtils.getJsonString(purchaseData, "productId"));
            if (ok)
                purchaseData = null;
        }
        EventDispatcher.getInstance().dispatchEvent(5, ok);
    }

    public void requestPurchase(Activity activity, String productId, int requestCode) {
        boolean ok = state == PurchaseState.Opened && BillingStore.purchase(activity, productId);
        if (ok)
            purchaseData = makePurchaseData(productId);
        EventDispatcher.getInstance().dispatchEvent(4, ok);
    }

    /**
     * The store answers a purchase within requestPurchase, so no activity result is waited for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    JSONObject makePurchaseData(String productId) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
        } catch (Exception e) {
        }
        return json;
    }
}
