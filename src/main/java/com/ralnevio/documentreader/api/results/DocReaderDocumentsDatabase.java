package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

/**
 * The documents database the core has loaded.
 */
public class DocReaderDocumentsDatabase {
    /**
     * Size of the database file in bytes
     */
    public long size;

    /**
     * Returns null for null or empty input and when the text does not parse as JSON.
     */
    public static DocReaderDocumentsDatabase fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jobject = new JSONObject(json);
                DocReaderDocumentsDatabase database = new DocReaderDocumentsDatabase();
                database.size = jobject.optLong("size");
                return database;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
