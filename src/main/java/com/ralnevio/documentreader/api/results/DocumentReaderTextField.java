package com.ralnevio.documentreader.api.results;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * DocumentReaderTextField class. Contains a single document data field.
 */
public class DocumentReaderTextField {
    /**
     *
     * Field name. Should be displayed to the user
     */
    public String fieldName;
    /**
     *
     * Field type i.e AGE, GENDER.
     */
    public int fieldType = 0;
    /**
     *
     * Locale code
     */
    public int lcid = 0;
    /**
     *
     * Array of value. To store possibly different values.
     * For example: candidate's name from VISUAL and MRZ can be different
     */
    public ArrayList<DocumentReaderValue> values = new ArrayList<>();
    /**
     *
     * Status of the field
     */
    public int status = 0;

    /**
     *Create DocumentReaderValue based on input value priorities
     */
    public DocumentReaderValue value(){
        // Within each source class the last matching value wins, so sources [17, 18, 17] yield the
        // 18 value and [18, 102, 18] yield the 102 value. A 3 anywhere ends the search; other
        // sources are never chosen, and an empty list gives null.
        DocumentReaderValue result = null;

        // Priority: MRZ (3), then 102, then barcode (18), then visual OCR (17)
        for (DocumentReaderValue v : values)
        {
            if (v.sourceType == 3)
            {
                result = v;
                break;
            }
            else if (v.sourceType == 102)
            {
                // A later 102 replaces any earlier 102, 18 or 17.
                result = v;
            }
            else if (v.sourceType == 18)
            {
                if (result == null || result.sourceType != 102)
                    result = v;
            }
            else if (v.sourceType == 17)
            {
                if (result == null || result.sourceType != 102 && result.sourceType != 18)
                    result = v;
            }
        }


        return result;
    }


    public DocumentReaderTextField(){}

    public static DocumentReaderTextField fromJson(String json)
    {
        if(json != null && !json.isEmpty()){
            try{
                JSONObject jobject = new JSONObject(json);
                return DocumentReaderTextField.fromJson(jobject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static DocumentReaderTextField fromJson(JSONObject jobject)
    {
        if(jobject != null){
            DocumentReaderTextField field = new DocumentReaderTextField();
            field.fieldName = jobject.optString("fieldName");
            field.fieldType = jobject.optInt("fieldType");
            field.lcid = jobject.optInt("lcid", 0);
            field.status = jobject.optInt("status", 0);
            field.values = new ArrayList<DocumentReaderValue>();
            JSONArray varr = jobject.optJSONArray("values");
            if(varr!=null)
            {
                for(int i=0; i < varr.length(); i++){
                    // A value that fails to parse is left out, so values holds no nulls.
                    DocumentReaderValue value = DocumentReaderValue.fromJson(varr.optString(i));
                    if (value != null) {
                        field.values.add(value);
                    }

                }
            }
            return field;
        }
        return null;
    }
}
