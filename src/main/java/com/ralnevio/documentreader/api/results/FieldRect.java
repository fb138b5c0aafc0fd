/*
 * Parses a field's pixel edges from the core's JSON text into four public ints.
 */
package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * Position of a field in the original image.
 */
public class FieldRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public FieldRect() {
    }

    public static FieldRect fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jobject = new JSONObject(json);
                FieldRect rect = new FieldRect();
                // A missing edge reads as 0; null, empty or unparsable text returns null rather
                // than a rect, so callers must check for null.
                rect.left = jobject.optInt("left");
                rect.top = jobject.optInt("top");
                rect.right = jobject.optInt("right");
                rect.bottom = jobject.optInt("bottom");
                return rect;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
