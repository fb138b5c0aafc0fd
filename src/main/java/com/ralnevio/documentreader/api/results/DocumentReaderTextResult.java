/*
 * Holds a status code and the list of text fields parsed from JSON. fromJson reads the status,
 * defaulting to 0, and converts each entry of the "fields" array with
 * DocumentReaderTextField.fromJson.
 */
package com.ralnevio.documentreader.api.results;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * DocumentReaderTextResult class contains all textual fields.
 */
public class DocumentReaderTextResult
{
    /**
     *
     * Diagnostic status
     */
    public int status = 0;
    /**
     *
     * Textual field. More detailed data can be found at value description
     */
    public ArrayList<DocumentReaderTextField> fields = new ArrayList<DocumentReaderTextField>();

    public DocumentReaderTextResult(){}

    /**
     * Null or empty input returns null; unparsable JSON is caught, its stack trace printed, and
     * null returned.
     */
    public static DocumentReaderTextResult fromJson(String json)
    {
        if(json != null && !json.isEmpty()){
            try{
                JSONObject jobject = new JSONObject(json);
                return DocumentReaderTextResult.fromJson(jobject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static DocumentReaderTextResult fromJson(JSONObject jobject)
    {
        if(jobject != null){
            DocumentReaderTextResult result = new DocumentReaderTextResult();
            result.status = jobject.optInt("status", 0);
            JSONArray jfieldsArray = jobject.optJSONArray("fields");
            if(jfieldsArray!=null){
                for(int i=0; i < jfieldsArray.length(); i++){
                    // optJSONObject returns null for an entry that is not an object, and the field
                    // parser then returns null. Such entries are skipped, so fields never holds
                    // null.
                    DocumentReaderTextField field = DocumentReaderTextField.fromJson(jfieldsArray.optJSONObject(i));
                    if(field!=null){
                        result.fields.add(field);
                    }
                }
            }
            return result;
        }
        return null;
    }
}
