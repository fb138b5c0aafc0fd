package com.ralnevio.documentreader.api.results;

/**
 * Outcome of a database download: whether it succeeded and why not.
 */
public class DbDownloadTaskResult {
    public boolean status;
    public String message;

    public DbDownloadTaskResult(boolean status, String message) {
        this.status = status;
        this.message = message;
    }
}
