/*
 * Wraps a native document-processing core behind one shared instance: callers set processParams
 * and functionality, then call entry points that build JSON, run the native work on AsyncTasks and
 * report through the callback interfaces at the end of the class. initializeReader must first
 * succeed with a non-null context, because the scanner, RFID, face-capture and frame-saving paths
 * all use the stored context. Still images and frames go through process() to the native call, and
 * parseResults() turns the returned JSON into a DocumentReaderResults that it passes to the given
 * completion. Camera and RFID screens run as separate activities, and their outcomes come back
 * through notifyClient() to the completion stored by registerCompletion(). Static task fields
 * allow one running task of each kind, and unregisterReceiver() resets the per-screen flags and
 * the stored completion together.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.util.Log;

import com.ralnevio.core.ImageResult;
import com.ralnevio.core.NativeWrapper;
import com.ralnevio.core.commands.eProcessGLCommands;
import com.ralnevio.core.nfc.IUniversalNfcTag;
import com.ralnevio.core.nfc.IsoDepUniversalWrapper;
import com.ralnevio.documentreader.api.enums.DocReaderAction;
import com.ralnevio.documentreader.api.enums.eGraphicFieldType;
import com.ralnevio.documentreader.api.params.Customization;
import com.ralnevio.documentreader.api.params.Functionality;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.params.RfidScenario;
import com.ralnevio.documentreader.api.results.DbDownloadTaskResult;
import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderDocumentType;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicResult;
import com.ralnevio.documentreader.api.results.DocumentReaderJsonResult;
import com.ralnevio.documentreader.api.results.DocumentReaderJsonResultGroup;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.results.InitResult;
import com.ralnevio.documentreader.api.results.LicenseResult;
import com.ralnevio.documentreader.api.results.ResultsJsonParser;

import static com.ralnevio.documentreader.api.utils.Common.safePutKeyValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through Instance(); the protected constructor keeps other callers from creating a
 * second reader with its own state.
 */
public final class DocumentReader {

    /**
     * Values for the CAMERA_ACTIVITY_TYPE extra; startFaceCapture passes FACE_DETECT_ACTIVITY, and
     * showScanner leaves the extra unset.
     */
    public static final int CAPTURE_ACTIVITY = 0;
    public static final int FACE_DETECT_ACTIVITY = 1;
    /**
     * Used both as an intent extra key and as the key under which processParams.toJson() is nested
     * in the JSON sent to the native core.
     */
    public static final String PROCESS_PARAM = "processParam";
    public static final String CAMERA_ACTIVITY_TYPE = "cameraActivityType";
    public static final String CAMERA_ID = "cameraId";
    public static final String DOC_READER_ACTION = "docReaderAction";
    public static final String DOC_READER_ERROR_MSG = "docReaderErrorMsg";
    public static final String DOCUMENT_READER_CALLBACK = "documentReaderCallback";
    private static final String DEBUG = "DocumentReader_API";
    /**
     * Taken only in startNewSession, around the clearing of documentReaderResults.
     */
    private static final Object mutex = new Object();
    private static final String NO_RESULT = "No result";
    private static final String IMAGE_TOO_BIG = "Image too big, causing OutOfMemory error";
    private static final String IS_SHOWING_ALREADY = "Is showing already";
    private static final String WRONG_SCENARIO = "This scenario is not supported";
    private static final String JSON_PROCESSING_FINISHED = "ProcessingFinished";
    private static final String JSON_CONTAINER_LIST = "ContainerList";
    private static final String JSON_CONTAINER_LIST_LIST = "List";
    /**
     * Created lazily on the first Instance() call and kept for the life of the process.
     */
    private static DocumentReader mInstance;
    /**
     * Each static task field allows one running task of its kind: a new task starts only when the
     * field is null or its status is FINISHED.
     */
    private static AsyncTask<Void, Object, Void> initializationTask; //InitTask
    private static AsyncTask<Void, Object, String> recognitionTask; //RecognitionTask
    private static AsyncTask<Void, Object, String> rfidReadingTask; //RfidTask
    private static AsyncTask<Void, Object, DbDownloadTaskResult> dbDownloadTask; //DbDownloadTask
    /**
     * Set when the scanner opens or a still image starts; parseResults logs the time elapsed from
     * it when processing reports COMPLETE.
     */
    private long scannerStart;
    private String savedScenario; //a utilitary var for storing scenarios in case we forcibly change them
    /**
     * Receives results from notifyClient; set by registerCompletion and set to null by
     * unregisterReceiver.
     */
    private DocumentReaderCompletion documentReaderCompletion; //completion for every call
    private Context context;
    /**
     * These three flags stop a second scanner, RFID screen or face capture from opening while one
     * is active; all three are reset together in unregisterReceiver.
     */
    private boolean isShowing;
    private boolean isReading;
    private boolean isFaceDetecting;
    public LicenseResult licenseResult;
    public ProcessParam processParams;
    public Customization customization;
    public Functionality functionality;
    public List<DocumentReaderScenario> availableScenarios;
    public DocReaderVersion version;
    NativeWrapper nativeWrapper;
    /**
     * Gates both readRFID and startRFIDReader; while false, both report ERROR straight away.
     */
    boolean canRfid;
    /**
     * Searched by getScenario; while it is null, every non-empty scenario name is rejected as
     * unsupported.
     */
    List<DocumentReaderScenarioFull> availableScenariosFull;
    boolean documentReaderIsReady = false;
    String documentReaderStatus = null;
    /**
     * Last action reported by parseResults; an empty native result is reported differently when
     * this is PROCESS_WHITE_UV_IMAGES.
     */
    private int mCurrentProcessingStatus = DocReaderAction.PROCESS;
    /**
     * startRFIDReader sets this to false so that the next COMPLETE seen by notifyClient keeps the
     * registered completion; notifyClient sets it back to true after one call.
     */
    private boolean clearReceiver = true;
    /**
     * Replaced by a fresh object on every non-empty parseResults call and set to null by
     * startNewSession, so holders of an older reference keep the old data.
     */
    DocumentReaderResults documentReaderResults = new DocumentReaderResults();
    /**
     * Initialization result code
     **/
    InitResult initResult;
    private TorchCallback torchCallback;

    /**
     * Fills the settings objects and the scenario list, so they are non-null before
     * initialization.
     */
    protected DocumentReader() {
        processParams = new ProcessParam();
        customization = new Customization();
        functionality = new Functionality();
        availableScenarios = new ArrayList<>();
    }

    /**
     * Creates the native wrapper at most once, from the application context, and stores it on the
     * singleton; returns false when getNativeWrapper yields null, and callers then do nothing at
     * all.
     */
    static boolean checkNativeWrapper(Context context) {
        Context appContext = context.getApplicationContext();
        if (DocumentReader.Instance().nativeWrapper == null) {
            DocumentReader.Instance().nativeWrapper = NativeWrapper.getNativeWrapper(appContext);
        }
        return DocumentReader.Instance().nativeWrapper != null;
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match, or null when the list
     * is null or has no match, which callers treat as an unsupported scenario.
     */
    DocumentReaderScenarioFull getScenario(String scenarioName) {
        DocumentReaderScenarioFull selectedScenario = null;
        if (availableScenariosFull != null) {
            for (DocumentReaderScenarioFull scenario : availableScenariosFull) {
                if (scenario.name.equals(scenarioName)) {
                    selectedScenario = scenario;
                    break;
                }
            }
        }
        return selectedScenario;
    }

    public static DocumentReader Instance() {
        if (mInstance == null) {
            mInstance = new DocumentReader();
        }
        return mInstance;
    }

    public boolean getDocumentReaderIsReady() {
        return documentReaderIsReady;
    }

    /**
     * Document Reader status if it's not ready
     **/
    public String getDocumentReaderStatus() {
        return documentReaderStatus;
    }

    public boolean getCanRFID() {
        return canRfid;
    }

    /**
     * Document Reader initialization
     **/
    public void initializeReader(Context context, byte[] license, DocumentReaderInitCompletion completion) {
        // When already initialized, the stored status is reported at once and the license argument
        // is ignored.
        if (documentReaderIsReady) {
            Log.d(DEBUG, "===Document Reader initialized already===");
            completion.onInitCompleted(documentReaderIsReady, documentReaderStatus);
        } else {
            //Reader not ready - have to initialize
            //starting async task for init
            Log.d(DEBUG, "===Document Reader init started===");
            // A null context or license reports failure with status "Not initialized" and starts
            // no task.
            if (context == null) {
                Log.d(DEBUG, "Context passed is null, exiting");
                documentReaderStatus = "Not initialized";
                completion.onInitCompleted(documentReaderIsReady, documentReaderStatus);
            } else if (license == null) {
                Log.d(DEBUG, "License passed is null, exiting");
                documentReaderStatus = "Not initialized";
                completion.onInitCompleted(documentReaderIsReady, documentReaderStatus);
            } else {
                // Kept for the later calls that start activities, send broadcasts and write files.
                this.context = context;

                // While an earlier init task is still running, only its completion is replaced, so
                // the license passed in this call is not used.
                if (initializationTask != null && initializationTask.getStatus() != Status.FINISHED) {
                    ((InitTask) initializationTask).setNewCompletion(completion);
                } else {
                    initializationTask = new InitTask(context, license, completion).execute();
                }
            }
        }
    }

    /**
     * Writes a NV21 frame as a JPEG file into the app's external "test" folder
     **/
    void saveFrame(byte[] frame, int width, int height, boolean isFlashing) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                YuvImage yuvimage = new YuvImage(frame, ImageFormat.NV21, width, height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvimage.compressToJpeg(new Rect(0, 0, width,
                        height), 100, baos);
                byte[] jdata = baos.toByteArray();
                Bitmap bitmapPicture = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
                File pictureFile = new File(context.getExternalFilesDir("test"),
                        "photo__" + Calendar.getInstance().getTimeInMillis() + "_" + isFlashing + ".jpeg");
                if (pictureFile.exists()) {
                    pictureFile.delete();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile.getPath());
                    bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (java.io.IOException e) {
                    Log.e("PictureDemo", "Exception in photoCallback", e);
                }
            }
        }).start();
    }

    /**
     * Same file naming and background write as the NV21 variant, but compresses the given bitmap
     * directly.
     */
    void saveFrame(final Bitmap bitmap, boolean isFlashing) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File pictureFile = new File(context.getExternalFilesDir("test"),
                        "photo__" + Calendar.getInstance().getTimeInMillis() + "_" + isFlashing + ".jpeg");
                if (pictureFile.exists()) {
                    pictureFile.delete();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile.getPath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (java.io.IOException e) {
                    Log.e("PictureDemo", "Exception in photoCallback", e);
                }
            }
        }).start();
    }

    /**
     * Clears the results, sends the current process parameters with the start-new-document
     * command, and stores sessionLogFolder from the native response.
     */
    public void startNewSession() {
        synchronized (mutex) {
            documentReaderResults = null;
            Log.d(DEBUG, "Start new session, results cleared");
        }
        JSONObject params = new JSONObject();
        safePutKeyValue(params, PROCESS_PARAM, processParams.toJson());
        String response = this.nativeWrapper.Process(null, eProcessGLCommands.ePC_ProcMgr_StartNewDocument, null, params.toString());
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject responseObj = new JSONObject(response);
                // optString returns an empty string when the key is missing, so sessionLogFolder
                // becomes "" and not null in that case; a response that fails to parse is only
                // printed.
                processParams.sessionLogFolder = responseObj.optString("sessionLogFolder");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the same parameter JSON as startNewSession but with the new-page command; the native
     * response is ignored and the results are not cleared.
     */
    public void startNewPage() {
        JSONObject params = new JSONObject();
        safePutKeyValue(params, PROCESS_PARAM, processParams.toJson());
        this.nativeWrapper.Process(null, eProcessGLCommands.ePC_ProcMgr_StartNewPage, null, params.toString());
    }

    //Static image
    public void recognizeImage(Bitmap bitmap, DocumentReaderCompletion completion) {
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignore");
        } else if (bitmap == null) {
            completion.onCompleted(DocReaderAction.ERROR, null, RecognitionTask.FRAME_PASSED_IS_NULL);
        } else {
            ImageInputParam imageInputParam = new ImageInputParam(bitmap.getWidth(), bitmap.getHeight(), 254);
            recognizeImage(bitmap, imageInputParam, completion);
        }
    }

    public void recognizeImage(Bitmap bitmap, ImageInputParam imageInputParam, DocumentReaderCompletion completion) {
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignore");
        } else if (bitmap == null) {
            completion.onCompleted(DocReaderAction.ERROR, null, RecognitionTask.FRAME_PASSED_IS_NULL);
        } else {
            // Puts back a scenario that showScanner swapped out, so a still image is processed
            // with the caller's scenario.
            if (savedScenario != null && !savedScenario.isEmpty()) {
                processParams.scenario = savedScenario;
                savedScenario = null;
            }
            // An empty scenario passes without lookup; a non-empty one must be in
            // availableScenariosFull, or the call reports ERROR with the current results.
            if (!processParams.scenario.isEmpty() && getScenario(processParams.scenario) == null) {
                Log.d(DEBUG, "Not supported scenario!");
                completion.onCompleted(DocReaderAction.ERROR, documentReaderResults, WRONG_SCENARIO);
                return;
            }
            try {
                // get() blocks the calling thread until the running task ends; an exception thrown
                // from it lands in the generic catch below and is reported as ERROR.
                if (recognitionTask != null && recognitionTask.getStatus() != Status.FINISHED) {
                    // wait for the running recognition task to finish so the image gets processed next
                    recognitionTask.get();
                    recognitionTask = null;
                    Log.d(DEBUG, "Recognition task cancelled to give priority for image processing");
                }
                // After the wait above, recognitionTask is either null or finished here, so the
                // image is always submitted.
                if (recognitionTask == null || recognitionTask.getStatus() == Status.FINISHED) {
                    // Each still image begins a new native session, which also clears
                    // documentReaderResults.
                    startNewSession();
                    // The pixel copy expects 4-byte ARGB_8888 pixels: a 1000x800 bitmap needs a
                    // 3,200,000-byte buffer, taken from getByteCount after any conversion.
                    if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(buffer);
                    // The bitmap is recycled after copying; when the caller's bitmap was already
                    // ARGB_8888 this is the caller's own object, which can no longer be drawn
                    // afterwards.
                    bitmap.recycle();
                    Log.d(DEBUG, "Starting bitmap processing, bitmap size: " + imageInputParam.width + "*" + imageInputParam.height);
                    scannerStart = System.currentTimeMillis();
                    // Uses the single-image command, unlike the frame paths, which use the plain
                    // process command.
                    recognitionTask = new RecognitionTask(buffer.array(), imageInputParam, eProcessGLCommands.ePC_ProcMgr_ProcessImage, completion).execute();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                completion.onCompleted(DocReaderAction.ERROR, null, IMAGE_TOO_BIG);
            } catch (Exception e) {
                e.printStackTrace();
                completion.onCompleted(DocReaderAction.ERROR, null, e.getMessage());
            }
        }
    }

    /**
     * Returns true only when a recognition task was started; while one runs, the frame is dropped
     * and the completion is not called. No new session is started, so frames add to the current
     * one.
     */
    public boolean recognizeImageFrame(Bitmap bitmap, ImageInputParam imageInputParam, DocumentReaderCompletion completion) {
        boolean started = false;
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignore");
        } else if (bitmap == null) {
            completion.onCompleted(DocReaderAction.ERROR, null, RecognitionTask.FRAME_PASSED_IS_NULL);
        } else {
            if (savedScenario != null && !savedScenario.isEmpty()) {
                processParams.scenario = savedScenario;
                savedScenario = null;
            }
            if (!processParams.scenario.isEmpty() && getScenario(processParams.scenario) == null) {
                Log.d(DEBUG, "Not supported scenario!");
                completion.onCompleted(DocReaderAction.ERROR, documentReaderResults, WRONG_SCENARIO);
                return started;
            }
            try {
                if (recognitionTask != null && recognitionTask.getStatus() != Status.FINISHED) {
                    Log.d(DEBUG, "Skip recognizeImageFrame");
                } else {
                    if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(buffer);
                    bitmap.recycle();

                    Log.d(DEBUG, "Starting bitmap processing, bitmap size: " + imageInputParam.width + "*" + imageInputParam.height);
                    recognitionTask = new RecognitionTask(buffer.array(), imageInputParam, eProcessGLCommands.ePC_ProcMgr_Process, completion).execute();
                    started = true;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                completion.onCompleted(DocReaderAction.ERROR, null, IMAGE_TOO_BIG);
            }
        }
        return started;
    }

    /**
     * Passes the raw frame bytes straight to a task without copying or checking them; while a task
     * runs, the frame is skipped and the completion is not called.
     */
    public void recognizeVideoFrame(byte[] frame, ImageInputParam imageInputParam, DocumentReaderCompletion completion) {
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignore");
        } else if (!processParams.scenario.isEmpty() && getScenario(processParams.scenario) == null) {
            Log.d(DEBUG, "Not supported scenario!");
            completion.onCompleted(DocReaderAction.ERROR, documentReaderResults, WRONG_SCENARIO);
        } else if (recognitionTask != null && recognitionTask.getStatus() != Status.FINISHED) {
            Log.d(DEBUG, "Skip video frame");
        } else {
            recognitionTask = new RecognitionTask(frame, imageInputParam, eProcessGLCommands.ePC_ProcMgr_Process, completion).execute();
        }
    }

    /**
     * Passes -1 as the camera id.
     */
    public void showScanner(DocumentReaderCompletion completion) {
        showScanner(-1, completion);
    }

    public void showScanner(int cameraId, DocumentReaderCompletion completion) {
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignore");
        } else if (isShowing) {
            Log.d(DEBUG, IS_SHOWING_ALREADY);
            completion.onCompleted(DocReaderAction.ERROR, null, IS_SHOWING_ALREADY);
        } else {
            // With pictureOnBoundsReady the scanner runs the "Locate" scenario; the caller's
            // scenario is saved and put back by notifyClient on a terminal action or by the next
            // still-image call.
            if (functionality.pictureOnBoundsReady) {
                savedScenario = processParams.scenario;
                processParams.scenario = "Locate";
            }
            try {
                // The completion is registered before the activity starts, so results that the
                // activity reports through notifyClient reach it; a new session clears the
                // previous results.
                registerCompletion(completion);
                startNewSession();
                Intent cameraPreviewIntent = new Intent(context, CameraPermissionsActivity.class);
                cameraPreviewIntent.putExtra(CAMERA_ID, cameraId);
                // Required because the stored context need not be an Activity, and Android refuses
                // to start an activity from such a context without this flag.
                cameraPreviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(cameraPreviewIntent);
                // Set only after startActivity returned, so a failed launch leaves the flag false.
                isShowing = true;
                scannerStart = System.currentTimeMillis();
            } catch (Exception ex) {
                ex.printStackTrace();
                completion.onCompleted(DocReaderAction.ERROR, null, ex.getMessage());
                // Clears the completion just registered and all screen flags after the error has
                // been reported.
                unregisterReceiver();
            }
        }
    }

    /**
     * Asks the capture screen to finish by broadcast and clears the stored completion at once, so
     * later notifyClient calls from that screen reach no caller.
     */
    public void stopScanner() {
        Intent intent = new Intent("finishCaptureActivity");
        context.sendBroadcast(intent);
        unregisterReceiver();
    }

    /**
     * IsoDep tags are wrapped in IsoDepUniversalWrapper so every overload ends in the
     * IUniversalNfcTag version.
     */
    public void readRFID(IsoDep tag, DocumentReaderCompletion completion) {
        readRFID(new IsoDepUniversalWrapper(tag), completion, null);
    }

    public void readRFID(IUniversalNfcTag tag, DocumentReaderCompletion completion) {
        readRFID(tag, completion, null);
    }

    public void readRFID(IsoDep tag, DocumentReaderCompletion completion, RfidReaderRequest request) {
        readRFID(new IsoDepUniversalWrapper(tag), completion, request);
    }

    public void readRFID(IUniversalNfcTag tag, DocumentReaderCompletion completion, RfidReaderRequest request) {
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignoring");
        } else if (!canRfid) {
            Log.d(DEBUG, "RFID not init");
            completion.onCompleted(DocReaderAction.ERROR, null, "This RFID capability is false");
        } else if (tag == null) {
            Log.d(DEBUG, "Tag passed is null");
            completion.onCompleted(DocReaderAction.ERROR, null, "Tag passed is null");
        } else {
            // A default RfidScenario is created when none is set, so the task always has one.
            if (processParams.rfidScenario == null) {
                processParams.rfidScenario = new RfidScenario();
            }
            // While an RFID task is running, the call is ignored and this completion is never
            // called.
            if (rfidReadingTask == null || rfidReadingTask.getStatus() == Status.FINISHED) {
                rfidReadingTask = new RfidTask(tag, completion, request).execute();
            }
        }
    }

    /**
     * Only one completion is held, so registering replaces any earlier one without notifying it.
     */
    private void registerCompletion(DocumentReaderCompletion completion) {
        this.documentReaderCompletion = completion;
    }

    /**
     * Resets the stored completion and all three screen flags together; used after failed
     * launches, explicit stops and terminal actions.
     */
    private void unregisterReceiver() {
        this.documentReaderCompletion = null;
        this.isShowing = false;
        this.isReading = false;
        this.isFaceDetecting = false;
    }

    /**
     * clearReceiver is set to false before the checks, so even a rejected call exempts the next
     * COMPLETE in notifyClient from clearing state.
     */
    public void startRFIDReader(DocumentReaderCompletion completion) {
        clearReceiver = false;
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignore");
        } else if (!canRfid) {
            Log.d(DEBUG, "RFID not init");
            completion.onCompleted(DocReaderAction.ERROR, null, "This RFID capability is false");
        } else if (isReading) {
            Log.d(DEBUG, "Is reading chip already");
            completion.onCompleted(DocReaderAction.ERROR, null, "Is reading chip already");
        } else {

            try {
                registerCompletion(completion);
                Intent rfidIntent = new Intent(context, RfidActivity.class);
                rfidIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(rfidIntent);
                // Set only after the RFID activity was started; a second call before that screen
                // ends is rejected as already reading.
                isReading = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                completion.onCompleted(DocReaderAction.ERROR, null, ex.getMessage());
                unregisterReceiver();
            }
        }
    }

    /**
     * Asks the RFID screen to finish by broadcast and clears the stored completion and flags at
     * once.
     */
    public void stopRFIDReader() {
        Intent intent = new Intent("rfidActivityFinish");
        context.sendBroadcast(intent);
        unregisterReceiver();
    }

    /**
     * Native call 12109 reports through downloadDbJson whether the database must be fetched.
     * optBoolean gives false for a missing key, which is then reported as ready. For identifier
     * "abc" the URL is reg_db_base_url + "abc/db.json". A running download gets this completion in
     * place of its old one. If the native wrapper cannot be created, the completion is never
     * called.
     */
    public void prepareDatabase(Context context, final String databaseIdentifier, final DocumentReaderPrepareCompletion completion) {
        if (checkNativeWrapper(context)) {
            JSONObject initParams = new JSONObject();
            // Passes the wrapper's root file path as the init parameter for the database check.
            safePutKeyValue(initParams, "initParam", new InitParam(Instance().nativeWrapper.rootFilePath).toJson());
            String result = nativeWrapper.Process(context, eProcessGLCommands.ePC_ProcMgr_CheckDatabase, null, initParams.toString());
            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject coreResult = new JSONObject(result);
                    boolean doDownload = coreResult.optBoolean("downloadDbJson");
                    if (doDownload) {
                        final String finalUrl = context.getString(R.string.reg_db_base_url) + databaseIdentifier + "/db.json";
                        if (dbDownloadTask != null && dbDownloadTask.getStatus() != Status.FINISHED) {
                            ((DbDownloadTask) dbDownloadTask).setNewCompletion(completion);
                        } else {
                            dbDownloadTask = new DbDownloadTask(finalUrl, completion, false).execute();
                        }
                    } else {
                        // The native check reported no download needed, so success is reported
                        // without starting a task.
                        completion.onPrepareCompleted(true, "Database is ready");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    completion.onPrepareCompleted(false, "Something went wrong, please, see logcat output");
                }
            } else {
                completion.onPrepareCompleted(false, "Something went wrong, please, see logcat output");
            }
        }
    }

    /**
     * Unlike prepareDatabase, no native check is made: a download always starts, with the third
     * DbDownloadTask argument true, unless one is running, in which case this completion is never
     * called. A wrapper that cannot be created also ends the call silently.
     */
    public void runAutoUpdate(Context context, final String databaseIdentifier, final DocumentReaderPrepareCompletion completion) {
        if (checkNativeWrapper(context)) {
            if (dbDownloadTask != null && dbDownloadTask.getStatus() != Status.FINISHED) {
                // already in progress
            } else {
                final String finalUrl = context.getString(R.string.reg_db_base_url) + databaseIdentifier + "/db.json";
                dbDownloadTask = new DbDownloadTask(finalUrl, completion, true).execute();
            }
        }
    }

    /**
     * Sends the unload command and marks the reader not ready, so the next initializeReader starts
     * a full init again; canRfid and the scenario lists are left as they are.
     */
    public void deinitializeReader() {
        this.nativeWrapper.Process(null, eProcessGLCommands.ePC_ProcMgr_Unload, null, null);
        documentReaderIsReady = false;
    }

    public void startFaceCapture(DocumentReaderCompletion completion) {
        startFaceCapture(-1, completion);
    }

    /**
     * Opens the same camera activity as showScanner but with the face-detect type; no new session
     * is started, and the already-active error reuses IS_SHOWING_ALREADY.
     */
    public void startFaceCapture(int cameraId, DocumentReaderCompletion completion) {
        if (completion == null) {
            Log.d(DEBUG, "Completion is null, ignore");
        } else if (isFaceDetecting) {
            Log.d(DEBUG, "Is detecting face already");
            completion.onCompleted(DocReaderAction.ERROR, null, IS_SHOWING_ALREADY);
        } else {
            try {
                registerCompletion(completion);
                Intent cameraPreviewIntent = new Intent(context, CameraPermissionsActivity.class);
                cameraPreviewIntent.putExtra(CAMERA_ID, cameraId);
                cameraPreviewIntent.putExtra(CAMERA_ACTIVITY_TYPE, FACE_DETECT_ACTIVITY);
                cameraPreviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(cameraPreviewIntent);
                isFaceDetecting = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                completion.onCompleted(DocReaderAction.ERROR, null, ex.getMessage());
                unregisterReceiver();
            }
        }
    }

    /**
     * Builds the input JSON for one native call and returns the raw native string, which may be
     * null or empty; parseResults handles those cases. Optional keys are added only when set, for
     * example {"imageInputParam":{...},"online":"true","cameraType":...,"processParam":{...}}.
     */
    protected String process(byte[] frame, ImageInputParam imageInputParam, int action) {
        JSONObject jsonObject = new JSONObject();
        safePutKeyValue(jsonObject, "imageInputParam", imageInputParam.toJson());
        if (functionality.isOnlineMode) {
            // The flag is sent as the string "true", not as a JSON boolean, as is dbAutoUpdate
            // below.
            safePutKeyValue(jsonObject, "online", "true");

        }
        if (functionality.serviceURL != null && !functionality.serviceURL.isEmpty()) {
            safePutKeyValue(jsonObject, "serviceURL", functionality.serviceURL);
        }
        if (functionality.databaseIdentifier != null && !functionality.databaseIdentifier.isEmpty()) {
            safePutKeyValue(jsonObject, "dbID", functionality.databaseIdentifier);
        }
        if (functionality.databaseAutoupdate) {
            safePutKeyValue(jsonObject, "dbAutoUpdate", String.valueOf(true));
        }
        safePutKeyValue(jsonObject, "cameraType", imageInputParam.cameraType);
        // A null processParams is replaced with defaults, which then persist on the instance.
        if (processParams == null) {
            Log.d(DEBUG, "Process: Processing parameters == null, setting to default");
            processParams = new ProcessParam();
        }
        // Copies the frame's UV torch flag into the shared processParams, so it stays set for
        // later calls until the next frame overwrites it.
        processParams.uvTorchEnabled = imageInputParam.uvTorchEnabled;
        safePutKeyValue(jsonObject, PROCESS_PARAM, processParams.toJson());
        Log.d(DEBUG, "Process: Passing to CORE");
        long sendToCoreTime = System.currentTimeMillis();
        Log.d(DEBUG, "InputParams: " + jsonObject.toString());
        String result = nativeWrapper.Process(context, action, frame, jsonObject.toString());
        Log.d(DEBUG, String.format("Process: Received from CORE in %1$d ms", System.currentTimeMillis() - sendToCoreTime));
        return result;
    }

    /**
     * Turns the native JSON into a fresh DocumentReaderResults and reports it. An empty result
     * reports 7 with the previous results when the last status was 6, and 1 with null results
     * otherwise. ProcessingFinished becomes the reported status. JSON that fails to parse reports 3
     * alone.
     */
    void parseResults(String result, DocumentReaderCompletion completion) {
        if (result == null || result.isEmpty()) {
            if (mCurrentProcessingStatus == DocReaderAction.PROCESS_WHITE_UV_IMAGES) {
                completion.onCompleted(DocReaderAction.PROCESS_LAST_IMAGE, documentReaderResults, "Need last UV image");
            } else {
                completion.onCompleted(DocReaderAction.COMPLETE, null, NO_RESULT);
            }
        } else {
            int completed = 0;
            // A fresh object is stored before parsing, so a parse failure leaves an empty results
            // object in the field even though null is reported.
            documentReaderResults = new DocumentReaderResults();
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getInt throws when ProcessingFinished is missing, and the catch below then
                // reports the whole result as ERROR.
                completed = jsonObject.getInt(JSON_PROCESSING_FINISHED);
                Log.d(DEBUG, "Process: Completed from JSON = " + completed);
                if (jsonObject.has("ChipPage")) {
                    documentReaderResults.chipPage = jsonObject.getInt("ChipPage");
                }
                if (jsonObject.has("morePagesAvailable")) {
                    documentReaderResults.morePagesAvailable = jsonObject.getInt("morePagesAvailable");
                }
                if (jsonObject.has("resultRfid")) {
                    documentReaderResults.rfidResult = jsonObject.getInt("resultRfid");
                }
                boolean uvImage = false;
                boolean whiteImage = false;
                // Marks which of the two light-type values 128 and 6 appear among the entries;
                // optInt gives 0 for entries that are not numbers.
                if (jsonObject.has("lightType")) {
                    JSONArray lightTypeObject = jsonObject.getJSONArray("lightType");
                    int[] lightTypes = new int[lightTypeObject.length()];
                    for (int i = 0; i < lightTypeObject.length(); i++) {
                        lightTypes[i] = lightTypeObject.optInt(i);
                        if (lightTypes[i] == 128) {
                            uvImage = true;
                        } else if (lightTypes[i] == 6) {
                            whiteImage = true;
                        }
                    }
                }
                if (jsonObject.has("resolutionType")) {
                    documentReaderResults.highResolution = jsonObject.getInt("resolutionType") == 1;
                }
                // Returns early, so the container list and cropped images are skipped; the stored
                // status then makes a later empty result report the need for the last UV image.
                if (uvImage && whiteImage) {
                    // both UV and white images are present, the last UV image is still needed
                    mCurrentProcessingStatus = DocReaderAction.PROCESS_WHITE_UV_IMAGES;
                    completion.onCompleted(DocReaderAction.PROCESS_WHITE_UV_IMAGES, documentReaderResults, null);
                    return;
                } else {
                    if (jsonObject.has(JSON_CONTAINER_LIST)) {
                        documentReaderResults.jsonResult = new DocumentReaderJsonResult();
                        // The groups sit in the "List" array inside the ContainerList object;
                        // getJSONObject and getJSONArray throw when either is missing, which ends
                        // in the ERROR branch.
                        JSONArray list = jsonObject.getJSONObject(JSON_CONTAINER_LIST).getJSONArray(JSON_CONTAINER_LIST_LIST);
                        Log.d(DEBUG, "Process: Iterating Container List");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            if (obj != null) {
                                DocumentReaderJsonResultGroup jsonResultGroup = ResultsJsonParser.parseJsonGroup(obj);
                                if (jsonResultGroup != null) {
                                    documentReaderResults.jsonResult.results.add(jsonResultGroup);
                                    if (obj.has("AuthenticityCheckList")) {
                                        // A later group with an AuthenticityCheckList replaces one
                                        // parsed from an earlier group.
                                        documentReaderResults.authenticityCheckList = ResultsJsonParser.parseAuthenticityCheckList(obj);
                                    }
                                    switch (jsonResultGroup.resultType) {
                                        case 9:
                                            // The first type-9 group sets documentType, and any
                                            // later one with pageIdx 0 replaces it; for pages 0
                                            // then 1, page 0 is kept.
                                            if (documentReaderResults.documentType == null || jsonResultGroup.pageIdx == 0) {
                                                documentReaderResults.documentType = DocumentReaderDocumentType.fromJson(obj.toString());
                                            }
                                            break;
                                        case 6:
                                        case 19:
                                        case 103:
                                            // Graphic fields from every group of these three types
                                            // are appended in list order to one shared
                                            // graphicResult.
                                            List<DocumentReaderGraphicField> fields = ResultsJsonParser.parseGraphics(obj);
                                            if (fields != null) {
                                                if (documentReaderResults.graphicResult == null) {
                                                    documentReaderResults.graphicResult = new DocumentReaderGraphicResult();
                                                }
                                                documentReaderResults.graphicResult.fields.addAll(fields);
                                            }
                                            break;
                                        case 15:
                                            // The last type-15 group wins, and overallResult
                                            // follows its status only when parsing gave a non-null
                                            // result.
                                            documentReaderResults.textResult = ResultsJsonParser.parseLex(obj);
                                            if (documentReaderResults.textResult != null) {
                                                documentReaderResults.overallResult = documentReaderResults.textResult.status;
                                            }
                                            break;
                                        case 30:
                                            documentReaderResults.imageQuality = ResultsJsonParser.parseImageQa(obj);
                                            break;
                                        case 61:
                                        case 62:
                                        case 85:
                                            // Whichever of these position groups comes last in the
                                            // list sets documentPosition.
                                            documentReaderResults.documentPosition = ResultsJsonParser.parseBounds(obj, jsonResultGroup.resultType);
                                            break;
                                        case 104:
                                            documentReaderResults.rfidSessionData = ResultsJsonParser.parseRfidSessionData(obj);
                                            break;
                                    }
                                }
                            }
                        }
                        Log.d(DEBUG, "Process: Container List iteration finished");
                    }
                }
                Log.d(DEBUG, "Process: Getting cropped images");
                // Cropped images from the native core are appended after the parsed graphic
                // fields: page index 0 becomes the document front and any other index the rear,
                // each tagged with source type 16.
                ImageResult[] imageResults = nativeWrapper.GetRichDocumentImages(context);
                if (imageResults != null) {
                    Log.d(DEBUG, "Process: Cropped images got: " + imageResults.length);
                    if (imageResults.length > 0) {
                        if (documentReaderResults.graphicResult == null) {
                            documentReaderResults.graphicResult = new DocumentReaderGraphicResult();
                        }
                        for (ImageResult imageResult : imageResults) {
                            DocumentReaderGraphicField documentReaderGraphicField = new DocumentReaderGraphicField();
                            documentReaderGraphicField.fieldType = imageResult.pageIndex == 0 ? eGraphicFieldType.GT_DOCUMENT_FRONT : eGraphicFieldType.GT_DOCUMENT_REAR;
                            documentReaderGraphicField.light = imageResult.light;
                            documentReaderGraphicField.setImageData(imageResult.imgBytes, imageResult.width, imageResult.height);
                            documentReaderGraphicField.sourceType = 16;
                            documentReaderResults.graphicResult.fields.add(documentReaderGraphicField);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mCurrentProcessingStatus = DocReaderAction.ERROR;
                completion.onCompleted(DocReaderAction.ERROR, null, e.getMessage());
                return;
            }
            // The native finished code becomes both the stored status and the reported action.
            mCurrentProcessingStatus = completed;
            if (mCurrentProcessingStatus == DocReaderAction.COMPLETE) {
                Log.d(DEBUG, "Process: PROCESSING_FINISHED in: " + (System.currentTimeMillis() - this.scannerStart) + " ms");
            }
            completion.onCompleted(mCurrentProcessingStatus, documentReaderResults, null);
        }
    }

    /**
     * Reports to the registered completion with the current results, then clears state on terminal
     * actions. After startRFIDReader, the first COMPLETE keeps the completion and isReading; since
     * clearReceiver is set back to true right after, the next COMPLETE clears them.
     */
    protected void notifyClient(int action, String error) {
        if (documentReaderCompletion != null) {
            documentReaderCompletion.onCompleted(action, documentReaderResults, error);
        }
        if (action == DocReaderAction.ERROR || action == DocReaderAction.CANCEL || (action == DocReaderAction.COMPLETE && clearReceiver)) {
            unregisterReceiver();
            // A scenario saved by showScanner is put back on terminal actions, so later calls use
            // the caller's scenario again.
            if (savedScenario != null) {
                DocumentReader.Instance().processParams.scenario = savedScenario;
                savedScenario = null;
            }
        }
        if (!clearReceiver) {
            clearReceiver = true;
        }
    }

    /**
     * Callback for document reader initialization
     */
    public interface DocumentReaderInitCompletion {
        /**
         * success is false with a status text when initialization did not happen.
         */
        void onInitCompleted(boolean success, String error);
    }

    /**
     * Callback for image processing
     */
    public interface DocumentReaderCompletion {
        /**
         * action is one of the DocReaderAction codes; results may be null on errors and on an
         * empty native result.
         */
        void onCompleted(int action, DocumentReaderResults results, String error);
    }

    /**
     * Callback for database preparation
     */
    public interface DocumentReaderPrepareCompletion {
        /**
         * status is true when the database is ready or was prepared.
         */
        void onPrepareCompleted(boolean status, String error);

        /**
         * Reports progress while a database download runs.
         */
        void onPrepareProgressChanged(int progress);
    }

    /**
     * Callback for RFID Reading
     */
    public interface RfidReaderRequest {
        /**
         * Receives a string and returns a string to the RFID reading task.
         */
        String onRfidReaderRequest(String ocr);
    }

    public interface TorchCallback {
        void batteryValueReceived(int value);

        void onDeviceSearching();

        void onDeviceStopSearching();

        void onDeviceConnected();

        void onDeviceDisconnected();

        void onError(String message);

        void onDeviceConnecting();

        void onDeviceDisconnecting();

        void requestEnableBle();

        void requestBlePermission(String permission);
    }

}
