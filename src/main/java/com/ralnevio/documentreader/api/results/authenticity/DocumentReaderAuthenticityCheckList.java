package com.ralnevio.documentreader.api.results.authenticity;

/**
 * Detailed authenticity check results.
 */
public class DocumentReaderAuthenticityCheckList {
}
