/*
 * Each task makes one native ReadRFID call on a worker thread, routes its callbacks through
 * publishProgress to onProgressUpdate on the main thread, and passes the final string to
 * parseResults in onPostExecute; readStarted, written on the worker, decides whether that parse
 * happens.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ralnevio.core.NativeWrapper;
import com.ralnevio.core.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.enums.DocReaderAction;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import org.json.JSONObject;

import static com.ralnevio.documentreader.api.utils.Common.safePutKeyValue;

/**
 * Reads a document's chip in the background: connects the tag and hands it to the core with the
 * current process params. The core's notifications reach the completion on the main thread as
 * action 5, its requests go to the RfidReaderRequest, and its answer is parsed on the main thread.
 */
class RfidTask extends AsyncTask<Void, Object, String> {

    private static final String DEBUG = "RfidTask";
    private IUniversalNfcTag tag;
    private DocumentReader.DocumentReaderCompletion completion;
    private DocumentReader.RfidReaderRequest request;
    /**
     * Stays false when the reader is not ready, so onPostExecute skips parsing and the completion
     * gets only the ERROR action with the not-initialised message.
     */
    private boolean readStarted;

    RfidTask(IUniversalNfcTag tag, DocumentReader.DocumentReaderCompletion completion, DocumentReader.RfidReaderRequest request) {
        super();
        this.tag = tag;
        this.completion = completion;
        this.request = request;
    }

    @Override
    protected String doInBackground(Void... param) {
        if (!DocumentReader.Instance().documentReaderIsReady) {
            Log.d(DEBUG, RecognitionTask.NOT_INITIALIZED);
            publishProgress(DocReaderAction.ERROR, null, RecognitionTask.NOT_INITIALIZED);
            return null;
        }
        readStarted = true;
        tag.connect();
        JSONObject params = new JSONObject();
        // safePutKeyValue nests the process params as an object when their JSON is object text, so
        // the core receives one JSON object string.
        safePutKeyValue(params, DocumentReader.PROCESS_PARAM, DocumentReader.Instance().processParams.toJson());
        Log.d(DEBUG, "Chip reading started");
        return DocumentReader.Instance().nativeWrapper.ReadRFID(tag, params.toString(),
                new NativeWrapper.RfidNotification() {
                    @Override
                    public void onRfidNotification(int code, int status) {
                        Log.d(DEBUG, "Notification " + code + ", status " + status);
                        // Code and status are only logged; the completion gets the results the
                        // reader holds at this moment and a null error.
                        publishProgress(DocReaderAction.NOTIFICATION, DocumentReader.Instance().documentReaderResults, null);
                    }
                },
                request == null ? null : new NativeWrapper.RfidRequest() {
                    @Override
                    public String onRfidRequest(String ocr) {
                        return request.onRfidReaderRequest(ocr);
                    }
                });
    }

    @Override
    protected void onProgressUpdate(Object... params) {
        // Each publishProgress call must pass action, results and error in this order and with
        // these types, or these casts throw.
        completion.onCompleted((int) params[0], (DocumentReaderResults) params[1], (String) params[2]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (readStarted) {
            Log.d(DEBUG, "Chip reading finished: " + result);
            DocumentReader.Instance().parseResults(result, completion);
        }
        // Dropping the references after the final report keeps the finished task from holding the
        // tag and the client's callbacks.
        tag = null;
        completion = null;
        request = null;
    }
}
