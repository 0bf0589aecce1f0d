/*
 * Wraps one product-listing JSON string: the constructor parses it once with org.json, copies five
 * fields out of it, and keeps the raw text, which toString returns after a prefix.
 */
package com.dorvator.floatingcontrol.utils.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public final class SkuDetails {
	String itemType;
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;
    
    public SkuDetails(String jsonSkuDetailsResponse) throws JSONException {
        // Without an explicit item type the listing is treated as "inapp".
        this("inapp", jsonSkuDetailsResponse);
    }
    
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		this.json = jsonSkuDetails;
		// Throws JSONException if the text is not a JSON object; after that, optString yields an
		// empty string, not null, for any absent key, so a listing with no "description" gives "".
		JSONObject o = new JSONObject(this.json);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public final String getSku() { return sku; }
    public final String getType() { return type; }
    public final String getPrice() { return price; }
    public final String getTitle() { return title; }
    public final String getDescription() { return description; }

    @Override
    public final String toString() {
        return "SkuDetails:" + json;
    }
}
