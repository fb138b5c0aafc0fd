/*
 * Builds the quality checks of one image from its "imageQualityList" array. The string form parses
 * the text and hands the object to the object form, which converts each array element with
 * ImageQuality.fromJson.
 */
package com.ralnevio.documentreader.api.results;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The image quality checks of one image.
 */
public class ImageQualityGroup {
    public List<ImageQuality> imageQualityList = new ArrayList<>();

    /**
     * Returns null for null or empty input and when the text does not parse as JSON.
     */
    public static ImageQualityGroup fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jobject = new JSONObject(json);
                return ImageQualityGroup.fromJson(jobject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static ImageQualityGroup fromJson(JSONObject jobject) {
        if (jobject != null) {
            ImageQualityGroup group = new ImageQualityGroup();
            // A missing or non-array "imageQualityList" gives a group with an empty list rather
            // than null. Null comes only from a null object.
            JSONArray jlist = jobject.optJSONArray("imageQualityList");
            if (jlist != null) {
                for (int i = 0; i < jlist.length(); i++) {
                    // optJSONObject returns null for an element that is not an object, so
                    // ImageQuality.fromJson returns null and the element is skipped. For example,
                    // [{...}, 5, {...}] gives two checks.
                    ImageQuality quality = ImageQuality.fromJson(jlist.optJSONObject(i));
                    if (quality != null) {
                        group.imageQualityList.add(quality);
                    }
                }
            }
            return group;
        }
        return null;
    }
}
