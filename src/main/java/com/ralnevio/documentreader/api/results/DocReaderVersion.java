/*
 * Holds version information parsed from a JSON object. The core version and mode strings are read
 * directly, and the "DocList" string is handed to DocumentReaderDocumentsDatabase.fromJson. The
 * api field is always set to a fixed string rather than read from the input.
 */
package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

public class DocReaderVersion
{
    public final String api;
    public final String core;
    public final String coreMode;
    public final DocReaderDocumentsDatabase database;


    private DocReaderVersion(String apiv, String corev, String coremodev, DocReaderDocumentsDatabase dbv)
    {
        this.api = apiv;
        this.core = corev;
        this.coreMode = coremodev;
        this.database = dbv;

    }

    public static DocReaderVersion fromJson(String json)
    {
         // Null or empty input returns null without parsing; malformed JSON is caught, its stack
         // trace printed, and null returned.
         if(json != null && !json.isEmpty()){
             try{
                 JSONObject jobject = new JSONObject(json);
                 return DocReaderVersion.fromJson(jobject);
             }
             catch (Exception e)
             {
                 e.printStackTrace();
             }
         }
         return null;
    }

    public static DocReaderVersion fromJson(JSONObject jobject)
    {
        if(jobject != null){
            String coremodev = jobject.optString("CoreMode");
            String corev = jobject.optString("CoreVersion");
            String docList = jobject.optString("DocList");

            DocReaderDocumentsDatabase dbv = DocReaderDocumentsDatabase.fromJson(docList);
            return new DocReaderVersion("4.2.93456", corev, coremodev,  dbv);
        }

        return null;
    }



}
