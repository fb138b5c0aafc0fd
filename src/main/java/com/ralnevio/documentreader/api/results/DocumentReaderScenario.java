package com.ralnevio.documentreader.api.results;

/**
 * A processing scenario offered by the core, as shown to the app.
 */
public class DocumentReaderScenario {
    /**
     * Name of scenario
     */
    public String name;
    /**
     * Caption of scenario
     */
    public String caption;
    /**
     * Description of scenario
     */
    public String description;
    /**
     * If <code>true</code> use UV torch during recognition.
     */
    public boolean uvTorch;
}
