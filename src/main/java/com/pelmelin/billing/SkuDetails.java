package com.pelmelin.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them, sent to Unity as they are.
 */
public class SkuDetails {
    JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = new JSONObject(jsonSkuDetails);
    }

    public JSONObject getJSONObject() { return mJson; }
}
