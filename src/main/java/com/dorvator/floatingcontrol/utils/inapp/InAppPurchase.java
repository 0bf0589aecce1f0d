package com.dorvator.floatingcontrol.utils.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the purchase data JSON of the billing service.
 */
public class InAppPurchase {
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;

    /**
     * Only malformed JSON throws. Missing keys read as "" or 0, except a missing purchaseState,
     * which reads as -1 (not purchased; 0 is purchased).
     */
    public InAppPurchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState", -1);
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
}
