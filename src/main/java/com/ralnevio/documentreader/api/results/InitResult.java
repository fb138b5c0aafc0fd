package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * What the core reports about itself after initialisation.
 */
public class InitResult {
    /**
     * Whether the core can read RFID chips
     */
    public boolean rfid;

    public static InitResult fromJson(JSONObject jobject) {
        if (jobject != null) {
            InitResult result = new InitResult();
            result.rfid = jobject.optBoolean("rfid");
            return result;
        }
        return null;
    }
}
