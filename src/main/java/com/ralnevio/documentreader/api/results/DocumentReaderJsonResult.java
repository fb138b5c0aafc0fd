package com.ralnevio.documentreader.api.results;

import java.util.ArrayList;
import java.util.List;

/**
 * The container groups of the core's answer, in the order received.
 */
public class DocumentReaderJsonResult {
    public List<DocumentReaderJsonResultGroup> results = new ArrayList<>();
}
