/*
 * Runs one recognition of a frame off the main thread. doInBackground checks readiness, the frame,
 * the parameters and a positive image size, in that order. It passes the first failure to the
 * completion through publishProgress, or on success calls the singleton's process with the frame,
 * parameters and command. onPostExecute then has the singleton parse the result string into the
 * same completion, unless an error already used it up.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ralnevio.documentreader.api.enums.DocReaderAction;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

class RecognitionTask extends AsyncTask<Void, Object, String> {

    private static final String DEBUG = "Recognition task";
    static final String NOT_INITIALIZED = "Not initialized";
    static final String FRAME_PASSED_IS_NULL = "Frame passed in is null";
    private static final String IMAGE_INPUT_PARAMS_ARE_NULL = "ImageInputParams are null";
    private static final String IMAGE_INPUT_PARAMS_ARE_WRONG = "ImageInputParams are wrong";
    private byte[] frame;
    private ImageInputParam imageInputParam;
    private DocumentReader.DocumentReaderCompletion completion;
    private int command;

    /**
     * Creation time, used to log the task's total duration from construction to finish.
     */
    private long start;

    RecognitionTask(byte[] frame, ImageInputParam imageInputParam, int command, DocumentReader.DocumentReaderCompletion completion) {
        super();
        this.frame = frame;
        this.imageInputParam = imageInputParam;
        this.completion = completion;
        this.command = command;
        Log.d(DEBUG, "******************** Recognition task created ********************");
        start = System.currentTimeMillis();
    }

    @Override
    protected String doInBackground(Void... param) {
        long time;

        String stringRes = null;

        // Each error case reaches the completion on the main thread through publishProgress.
        if (!DocumentReader.Instance().documentReaderIsReady) {
            Log.d(DEBUG, "Process: Started frame processing");
            Log.d(DEBUG, NOT_INITIALIZED);
            // Only the not-initialised error passes null results. The other errors pass the
            // singleton's current results.
            publishProgress(DocReaderAction.ERROR, null, NOT_INITIALIZED);
        } else if (frame == null) {
            Log.d(DEBUG, FRAME_PASSED_IS_NULL);
            publishProgress(DocReaderAction.ERROR, DocumentReader.Instance().documentReaderResults, FRAME_PASSED_IS_NULL);
        } else if (imageInputParam == null) {
            Log.d(DEBUG, IMAGE_INPUT_PARAMS_ARE_NULL);
            publishProgress(DocReaderAction.ERROR, DocumentReader.Instance().documentReaderResults, IMAGE_INPUT_PARAMS_ARE_NULL);
        } else if (imageInputParam.width > 0 && imageInputParam.height > 0) {
            Log.d(DEBUG, "Process: Input checks done, processing started");
            time = System.currentTimeMillis();

            stringRes = DocumentReader.Instance().process(frame, imageInputParam, command);

            long processingTime = System.currentTimeMillis() - time;
            Log.d(DEBUG, "Process: processing finished in: " + processingTime + " ms");
            Log.d(DEBUG, "Process, result: " + stringRes);
        } else {
            Log.d(DEBUG, "Image width or height is 0");
            publishProgress(DocReaderAction.ERROR, DocumentReader.Instance().documentReaderResults, IMAGE_INPUT_PARAMS_ARE_WRONG);
        }
        return stringRes;
    }

    @Override
    protected void onProgressUpdate(Object... params) {
        // The progress values are ordered as action, results and error text, matching the casts.
        completion.onCompleted((int) params[0], (DocumentReaderResults) params[1], (String) params[2]);
        // The error is the task's answer, so onPostExecute has no result to parse.
        completion = null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        long time = System.currentTimeMillis();
        Log.d(DEBUG, "Parsing results started");

        if (completion != null) {
            DocumentReader.Instance().parseResults(result, completion);
        }

        long processingTime = System.currentTimeMillis() - time;
        Log.d(DEBUG, "Parsing results finished in: " + processingTime + " ms");

        // Drops the frame bytes and callback so the finished task holds neither.
        frame = null;
        completion = null;

        Log.d(DEBUG, "********************Recognition task finished in: " + ((System.currentTimeMillis() - start)) + " ms********************");
    }

}
