/*
 * Static helpers that each take one container group object and pull out one part of it. They share
 * no state, so they can run on the same group in any order. Text, image quality and position go
 * through the result classes' fromJson, graphics are built field by field, and the authenticity
 * and RFID payloads only mark presence with empty objects.
 */
package com.ralnevio.documentreader.api.results;

import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityCheckList;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the container groups of the core's answer. Each group has "resultType", "pageIdx" and
 * one payload: "Text" (15), "Graphics" (6, 19, 103), "ImageQuality" (30), "Position" (61, 62,
 * 85), "DocumentType" (9), "RfidSession" (104), and possibly "AuthenticityCheckList". A group
 * without its payload gives null.
 */
public class ResultsJsonParser {

    public static DocumentReaderJsonResultGroup parseJsonGroup(JSONObject obj) {
        // Only a missing "resultType" rejects a group. A missing "pageIdx" becomes page 0.
        if (obj == null || !obj.has("resultType")) {
            return null;
        }
        DocumentReaderJsonResultGroup group = new DocumentReaderJsonResultGroup();
        group.resultType = obj.optInt("resultType");
        group.pageIdx = obj.optInt("pageIdx");
        return group;
    }

    public static DocumentReaderAuthenticityCheckList parseAuthenticityCheckList(JSONObject obj) {
        // opt returns null only for a missing key, so an explicit JSON null still counts as
        // present and gives an empty list object.
        return obj.opt("AuthenticityCheckList") != null ? new DocumentReaderAuthenticityCheckList() : null;
    }

    /**
     * A field without its own source type takes the group's result type.
     */
    public static List<DocumentReaderGraphicField> parseGraphics(JSONObject obj) {
        // obj must not be null here or in the helpers below. Unlike parseJsonGroup, they
        // dereference it directly.
        JSONArray array = obj.optJSONArray("Graphics");
        if (array == null) {
            // Null, not an empty list, when "Graphics" is absent, so an absent payload is told
            // apart from an empty one.
            return null;
        }
        List<DocumentReaderGraphicField> fields = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            DocumentReaderGraphicField field = DocumentReaderGraphicField.fromJson(array.optJSONObject(i));
            if (field != null) {
                // Zero counts as no source type. For example, a field read with sourceType 0 in a
                // group whose resultType is 6 ends up with 6.
                if (field.sourceType == 0) {
                    field.sourceType = obj.optInt("resultType");
                }
                fields.add(field);
            }
        }
        return fields;
    }

    public static DocumentReaderTextResult parseLex(JSONObject obj) {
        return DocumentReaderTextResult.fromJson(obj.optJSONObject("Text"));
    }

    /**
     * A missing "ImageQuality" object reaches fromJson as null, which yields null.
     */
    public static ImageQualityGroup parseImageQa(JSONObject obj) {
        return ImageQualityGroup.fromJson(obj.optJSONObject("ImageQuality"));
    }

    public static ElementPosition parseBounds(JSONObject obj, int resultType) {
        return ElementPosition.fromJson(obj.optJSONObject("Position"));
    }

    public static RFIDSessionData parseRfidSessionData(JSONObject obj) {
        // Presence of the key is all that is checked, as for the authenticity list.
        return obj.opt("RfidSession") != null ? new RFIDSessionData() : null;
    }
}
