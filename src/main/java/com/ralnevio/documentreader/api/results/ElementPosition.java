package com.ralnevio.documentreader.api.results;

import android.graphics.Point;

import org.json.JSONObject;

/**
 * Position of an element (document, MRZ, barcode) on the image.
 */
public class ElementPosition {
    /**
     * Status of the position check
     */
    public int resultStatus;
    /**
     * Deviation of the element's angle from straight, in degrees
     */
    public int objIntAngleDev;
    /**
     * Share of the image the element occupies, in percent
     */
    public int objArea;
    public Point center = new Point();
    public int width;
    public int height;

    /**
     * Returns null for null or empty input and when the text does not parse as JSON.
     */
    public static ElementPosition fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jobject = new JSONObject(json);
                return ElementPosition.fromJson(jobject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static ElementPosition fromJson(JSONObject jobject) {
        if (jobject != null) {
            ElementPosition position = new ElementPosition();
            position.resultStatus = jobject.optInt("resultStatus");
            position.objIntAngleDev = jobject.optInt("objIntAngleDev");
            position.objArea = jobject.optInt("objArea");
            JSONObject jcenter = jobject.optJSONObject("center");
            if (jcenter != null) {
                position.center = new Point(jcenter.optInt("x"), jcenter.optInt("y"));
            }
            position.width = jobject.optInt("width");
            position.height = jobject.optInt("height");
            return position;
        }
        return null;
    }
}
