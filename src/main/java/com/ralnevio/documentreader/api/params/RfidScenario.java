package com.ralnevio.documentreader.api.params;

import org.json.JSONObject;

/**
 * Settings of the RFID chip reading scenario. It has no settings of its own yet, so it
 * serializes to an empty object.
 */
public class RfidScenario {

    public RfidScenario() {
    }

    public String toJson() {
        return new JSONObject().toString();
    }

    /**
     * Returns null for null or empty input and when the text does not parse as JSON.
     */
    public static RfidScenario fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                new JSONObject(json);
                return new RfidScenario();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
