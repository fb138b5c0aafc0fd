package com.ralnevio.documentreader.api.results;

/**
 * One container group of the core's answer.
 */
public class DocumentReaderJsonResultGroup {
    /**
     * Kind of result the group holds
     */
    public int resultType;
    /**
     * Page the result belongs to
     */
    public int pageIdx;
}
