package com.ralnevio.documentreader.api.results;

import android.support.annotation.FloatRange;

import org.json.JSONObject;

/**
 * This class describes DocumentReaderScenario
 */

public class DocumentReaderScenarioFull {

    /**
     * Description of scenario
     */
    public String description;
    /**
     * If "1" then stop scanning document after first page was recognized
     */
    public int multiPageOff;
    /**
     * Name of scenario
     */
    public String name;
    /**
     * Caption of scenario
     */
    public String caption;
    /**
     * The orientation of the scanning frame.
     */
    public int frameOrientation;
    /**
     * Scanning frame setting for landscape orientation.
     */
    public @FloatRange(from = 0) double frameKWHLandscape;
    /**
     * Scanning frame setting for portrait orientation.
     */
    public @FloatRange(from = 0) double frameKWHPortrait;
    /**
     * If <code>true</code> use UV torch during recognition.
     */
    public boolean uvTorch;


    /**
     * Any exception, including a parse failure on null or malformed text, is caught and null is
     * returned.
     */
    public static DocumentReaderScenarioFull fromJson(String json)
    {
        try {
            JSONObject jobject = new JSONObject(json);
            DocumentReaderScenarioFull scenario = new  DocumentReaderScenarioFull();
            // Missing string keys give empty strings; missing int and boolean keys give 0 and
            // false.
            scenario.description = jobject.optString("desc");
            scenario.multiPageOff = jobject.optInt("multiPageOff");
            scenario.name = jobject.optString("name");
            scenario.caption = jobject.optString("caption");
            scenario.frameOrientation = jobject.optInt("frameOrientation");
            // optDouble yields NaN for a missing or non-numeric key, and NaN fails every numeric
            // comparison.
            scenario.frameKWHLandscape = jobject.optDouble("frameKWHLandscape");
            scenario.frameKWHPortrait = jobject.optDouble("frameKWHPortrait");
            scenario.uvTorch = jobject.optBoolean("UVTorch");
            return scenario;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


}
