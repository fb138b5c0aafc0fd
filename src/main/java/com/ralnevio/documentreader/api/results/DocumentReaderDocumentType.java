/*
 * Builds a document type from the core's JSON, given either as text or as an already parsed
 * object; the text form parses and then delegates to the object form.
 */
package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * Extended document type information.
 */
public class DocumentReaderDocumentType {
    /**
     * Document name
     */
    public String name;
    /**
     * Document identifier
     */
    public int documentID;

    public static DocumentReaderDocumentType fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jobject = new JSONObject(json);
                return DocumentReaderDocumentType.fromJson(jobject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null, empty or unparsable text gives null, the parse error only being printed.
        return null;
    }

    /**
     * Reads a container group's "DocumentType" object, or the object itself when it has none.
     */
    public static DocumentReaderDocumentType fromJson(JSONObject jobject) {
        if (jobject != null) {
            JSONObject jtype = jobject.optJSONObject("DocumentType");
            if (jtype == null) {
                jtype = jobject;
            }
            DocumentReaderDocumentType type = new DocumentReaderDocumentType();
            // Missing keys give an empty name and ID 0; for example {"name":"X"} gives name X and
            // ID 0, and so does {"DocumentType":{"name":"X"}}.
            type.name = jtype.optString("name");
            type.documentID = jtype.optInt("documentID");
            return type;
        }
        return null;
    }
}
