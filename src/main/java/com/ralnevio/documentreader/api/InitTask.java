/*
 * Initialises the shared DocumentReader on a background thread. It sends the license bytes plus
 * JSON-encoded init and process parameters to the native wrapper, then parses the JSON reply into
 * the singleton's license, readiness, status, init result, core version, scenario lists and RFID
 * capability. The completion is called once on the main thread with the readiness flag and status
 * string.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.results.InitResult;
import com.ralnevio.documentreader.api.results.LicenseResult;
import com.ralnevio.documentreader.api.utils.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class InitTask extends AsyncTask<Void, Object, Void> {

    private static final String DEBUG = "InitTask";
    private byte[] license;
    private DocumentReader.DocumentReaderInitCompletion completion;

    /**
     * A weak reference, so a pending task does not keep the Context alive. get() may return null
     * later, and only the NFC lookup checks for that.
     */
    WeakReference<Context> context;

    InitTask(Context context, byte[] license, DocumentReader.DocumentReaderInitCompletion completion) {
        super();
        this.context = new WeakReference<>(context);
        this.license = license;
        this.completion = completion;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Without a native wrapper, nothing is sent, and the singleton is marked not ready.
        if (DocumentReader.checkNativeWrapper(context.get())) {

            JSONObject jsInput = new JSONObject();
            Common.safePutKeyValue(jsInput, "initParam", new InitParam(DocumentReader.Instance().nativeWrapper.rootFilePath).toJson());
            Common.safePutKeyValue(jsInput, "processParam", DocumentReader.Instance().processParams.toJson());

            // The reply is expected to be a JSON object with "license", "initialized", "coreInfo"
            // and "scenario" keys.
            String licPdfOutput = DocumentReader.Instance().nativeWrapper.Process(context.get(), 12100, license, jsInput.toString());

            Log.d(DEBUG, "License result: " + licPdfOutput);

            // A reply that fails to parse leaves jsonObject null, which leads to the "Init error"
            // status below.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(licPdfOutput);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (jsonObject != null) {

                //parsing license
                DocumentReader.Instance().licenseResult = LicenseResult.fromJson(jsonObject.optJSONObject("license"));

                // Readiness and status come from the license block. A missing block leaves
                // readiness unchanged and sets a generic error status.
                if (DocumentReader.Instance().licenseResult != null && DocumentReader.Instance().licenseResult.license != null) {
                    DocumentReader.Instance().documentReaderIsReady = DocumentReader.Instance().licenseResult.license.status;
                    DocumentReader.Instance().documentReaderStatus = DocumentReader.Instance().licenseResult.license.message;
                } else {
                    DocumentReader.Instance().documentReaderStatus = "License error";
                }

                //parsing initialize result
                DocumentReader.Instance().initResult = InitResult.fromJson(jsonObject.optJSONObject("initialized"));

                //parsing core version
                DocumentReader.Instance().version = DocReaderVersion.fromJson(jsonObject.optJSONObject("coreInfo"));

                //parsing available scenarios
                JSONArray scenarioArray = jsonObject.optJSONArray("scenario");
                if (scenarioArray != null) {
                    // availableScenariosFull is replaced by a new list, while each scenario kept
                    // is also appended to availableScenarios.
                    DocumentReader.Instance().availableScenariosFull = new ArrayList<>();
                    for (int i = 0; i < scenarioArray.length(); i++) {
                        DocumentReaderScenarioFull fullScenario = DocumentReaderScenarioFull.fromJson(scenarioArray.optString(i));
                        if (fullScenario != null) {
                            // Below API 18, UV-torch scenarios are skipped.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && fullScenario.uvTorch) {
                                continue;
                            }
                            DocumentReader.Instance().availableScenariosFull.add(fullScenario);

                            // A lighter copy that carries only the name, caption, description and
                            // UV-torch flag.
                            DocumentReaderScenario scenario = new DocumentReaderScenario();
                            scenario.name = fullScenario.name;
                            scenario.caption = fullScenario.caption;
                            scenario.description = fullScenario.description;
                            scenario.uvTorch = fullScenario.uvTorch;
                            DocumentReader.Instance().availableScenarios.add(scenario);
                        }
                    }
                }

                NfcAdapter adapter = null;

                if (context.get() != null) {
                    //checking nfc is supported
                    adapter = NfcAdapter.getDefaultAdapter(context.get());
                }

                //checking whether MRTD reading available
                if (DocumentReader.Instance().initResult != null) {
                    // RFID reading is enabled only when the core reports it and the device has an
                    // NFC adapter. With no init result, canRfid keeps its previous value.
                    DocumentReader.Instance().canRfid = DocumentReader.Instance().initResult.rfid && adapter != null;
                }

                // processParams is reset to defaults after its values were sent to the native
                // call.
                DocumentReader.Instance().processParams = new ProcessParam();

                Log.d(DEBUG, "API version: 4.2.93456");
            } else {
                DocumentReader.Instance().documentReaderStatus = "Init error";
            }

        } else {
            Log.d(DEBUG, "NativeWrapper was not created, exiting");
            DocumentReader.Instance().documentReaderStatus = RecognitionTask.NOT_INITIALIZED;
            DocumentReader.Instance().documentReaderIsReady = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // Runs on the main thread after doInBackground has written the singleton's fields.
        // Clearing completion afterwards means the callback fires only once.
        completion.onInitCompleted(DocumentReader.Instance().documentReaderIsReady, DocumentReader.Instance().documentReaderStatus);
        completion = null;
    }

    /**
     * Lets a caller replace the callback while the task is still running. The callback in place
     * when onPostExecute runs is the one invoked.
     */
    void setNewCompletion(DocumentReader.DocumentReaderInitCompletion completion) {
        this.completion = completion;
    }
}
