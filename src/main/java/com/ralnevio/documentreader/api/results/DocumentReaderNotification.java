package com.ralnevio.documentreader.api.results;

/**
 * A processing subprocess with its status.
 */
public class DocumentReaderNotification {
}
