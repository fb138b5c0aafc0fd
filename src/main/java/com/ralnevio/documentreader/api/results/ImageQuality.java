/*
 * Holds one quality check read from a JSON object. A missing result falls back to 2, the same as
 * the field's default.
 */
package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * One image quality check: 0 failed, 1 passed, 2 unknown.
 */
public class ImageQuality {
    public int type;
    public int result = 2;
    public int featureType;

    public static ImageQuality fromJson(JSONObject jobject) {
        if (jobject != null) {
            ImageQuality quality = new ImageQuality();
            quality.type = jobject.optInt("type");
            // optInt also returns the fallback 2 when the value is present but is not a number.
            quality.result = jobject.optInt("result", 2);
            quality.featureType = jobject.optInt("featureType");
            return quality;
        }
        return null;
    }
}
