/*
 * Holds one value of a text field with its source, validity, page, bounding box and a comparison
 * map, all filled from JSON by fromJson. Only the String overload is public. It wraps the private
 * JSONObject parser and turns any exception thrown there into a null result.
 */
package com.ralnevio.documentreader.api.results;

import android.graphics.Rect;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentReaderValue
{
    /**
     *
     * Original value
     */
    public String originalValue;
    /**
     *
     * Source of data identifier ordinal
     */
    public int sourceType = -1;
    /**
     *
     * Is value valid. I.e CheckDigit or CRC are correct.
     */
    public int validity = 0;
    /**
     *
     * Value
     */
    public String value;
    /**
     *
     * Page number where value occurs in.
     */
    public int page;
    /**
     *
     * Bounding rectangle of source field
     */
    public Rect boundRect;
    /**
     *
     * Dictionary with comparison data.
     */
    public HashMap<Integer, Integer> comparison = new HashMap<>();


    public static DocumentReaderValue fromJson(String json)
    {
        if(json != null && !json.isEmpty()){
            try{
                JSONObject jobject = new JSONObject(json);
                return DocumentReaderValue.fromJson(jobject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * optInt yields 0 for a missing int key, so a missing sourceType becomes 0 rather than the
     * field's -1 default.
     */
    private static DocumentReaderValue fromJson(JSONObject jobject)
    {
        if(jobject != null){
            DocumentReaderValue value = new DocumentReaderValue();
            value.originalValue = jobject.optString("originalValue");
            value.sourceType = jobject.optInt("sourceType");
            value.validity = jobject.optInt("validity");
            value.value = jobject.optString("value");
            value.page = jobject.optInt("page");
            JSONObject jsonBoundRect = jobject.optJSONObject("boundRect");
            // boundRect stays null when the key is absent; any side missing inside it is set to 0.
            if(jsonBoundRect!=null){
                value.boundRect = new Rect();
                value.boundRect.bottom = jsonBoundRect.optInt("bottom");
                value.boundRect.left = jsonBoundRect.optInt("left");
                value.boundRect.right = jsonBoundRect.optInt("right");
                value.boundRect.top = jsonBoundRect.optInt("top");
            }

            // Each array entry must be an object whose keys are decimal integers. A non-numeric
            // key makes parseInt throw, so the String overload returns null for the whole value.
            // Entries merge into one map, and a later entry overwrites an earlier equal key:
            // [{"1":2},{"1":3}] gives {1=3}.
            JSONArray comparJsonArray = jobject.optJSONArray("comparison");
            if(comparJsonArray!=null){
                value.comparison = new HashMap<Integer, Integer>();
                for(int i=0; i<comparJsonArray.length(); i++){
                    JSONObject jcomparison = comparJsonArray.optJSONObject(i);
                    JSONArray jkeys = jcomparison.names();
                    for(int k=0; k<jkeys.length(); k++){
                        String strKey = jkeys.optString(k);
                        if(strKey!=null && !strKey.isEmpty()){
                            int key = Integer.parseInt( strKey);
                            int val = jcomparison.optInt(strKey);
                            value.comparison.put(key, val);
                        }
                    }

                }
            }
            return value;
        }
        return null;
    }


}
