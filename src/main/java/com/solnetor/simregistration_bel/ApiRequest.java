/*
 * Sends the registration app's calls to its backend. Each call method builds a JSON body,
 * optionally names image files, and starts a RequestTask. The task encodes the images, posts the
 * body and reports back through the ApiResponse callback, tagged with the operation id. The bodies
 * are filled from AppPreferences and SessionManager values stored earlier, so those must be saved
 * before a call runs. Answers arrive in whatever order the tasks finish.
 */
package com.solnetor.simregistration_bel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.solnetor.simregistration_bel.common.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls of the operator's backend. Each call posts a JSON object to api_base_url + its name in
 * the background and answers on the main thread: HandleResponse with the JSON answer, or
 * ErrorResponse with the failure's message ("Timeout ..." when the server did not answer in time).
 */
public class ApiRequest {

    /**
     * These ids are handed back with every answer, so one ApiResponse can tell which call it
     * concerns.
     */
    public static final int VALIDATE_SIM = 1;
    public static final int MRZ_VALUES = 2;
    public static final int USER_INFORMATION = 3;
    public static final int CHECK_DOC = 4;
    public static final int UPLOAD_DATA = 5;

    /**
     * In milliseconds, applied separately to connecting and to reading the answer.
     */
    private static final int TIMEOUT = 30000;

    private static ApiRequest mInstance;

    /**
     * synchronized, so two threads asking at the same time get the same instance.
     */
    public static synchronized ApiRequest instance() {
        if (mInstance == null) {
            mInstance = new ApiRequest();
        }
        return mInstance;
    }

    void validateSimDetails(String iccid, ApiResponse callback) {
        JSONObject body = new JSONObject();
        put(body, "iccid", iccid);
        // AsyncTask.execute must be called on the main thread. Each call starts a new task, so
        // repeated calls send repeated requests.
        new RequestTask(VALIDATE_SIM, "validateSimDetails", body, null, callback).execute();
    }

    public void Get_Mrz_Values_From_Server(String imageBase64, ApiResponse callback) {
        JSONObject body = new JSONObject();
        put(body, "image", imageBase64);
        new RequestTask(MRZ_VALUES, "getMrzValues", body, null, callback).execute();
    }

    /**
     * Sends the saved ID photo; while the second side of an ID is being read, that side.
     */
    void userinformation(Context context, ApiResponse callback) {
        JSONObject body = new JSONObject();
        put(body, "iccid", AppPreferences.instance().getSimInfo());
        Map<String, String> images = new LinkedHashMap<>();
        // Cameraactivity.proof equal to 2 picks "id_proff_path1". Any other value picks
        // "id_proff_path".
        images.put("image", SessionManager.getString(
                Cameraactivity.proof == 2 ? "id_proff_path1" : "id_proff_path", context));
        new RequestTask(USER_INFORMATION, "userinformation", body, images, callback).execute();
    }

    void checkdocapi(Context context, ApiResponse callback) {
        JSONObject body = savedDetails();
        put(body, "mrz", AppPreferences.instance().getStringValue("mrc_code"));
        new RequestTask(CHECK_DOC, "checkdocapi", body, null, callback).execute();
    }

    /**
     * Uploads the registration: flag "0" from the review, "1" for a document the server refused.
     */
    void uploadData(Context context, String flag, ApiResponse callback) {
        JSONObject body = savedDetails();
        put(body, "flag", flag);
        put(body, "mobile_no", AppPreferences.instance().getStringValue("mobile_no"));
        Map<String, String> images = new LinkedHashMap<>();
        images.put("id_proof", SessionManager.getString("id_proff_path", context));
        images.put("selfie", SessionManager.getString("selfi_profilepic", context));
        new RequestTask(UPLOAD_DATA, "uploadData", body, images, callback).execute();
    }

    /**
     * The SIM and the holder's details as CapturePhotoActivity and ValidationActivity saved them.
     */
    private static JSONObject savedDetails() {
        AppPreferences prefs = AppPreferences.instance();
        JSONObject body = new JSONObject();
        put(body, "iccid", prefs.getSimInfo());
        // getStringValue results go in as they are. A null makes JSONObject.put drop the key, so
        // an unsaved detail is simply missing from the body.
        for (String key : new String[]{"firstname", "lastname", "number", "dob", "Exp_date", "sex"}) {
            put(body, key, prefs.getStringValue(key));
        }
        return body;
    }

    /**
     * Logs a failed put instead of passing it on; the key is then absent.
     */
    private static void put(JSONObject body, String key, String value) {
        try {
            body.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readFileBase64(String path) throws IOException {
        // A null, empty or non-file path gives an empty string rather than an error, so the
        // request still goes out with that image blank.
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(path)) {
            // NO_WRAP keeps the encoded text free of line breaks inside the JSON string.
            return Base64.encodeToString(readAll(in), Base64.NO_WRAP);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream. Each shorter read is copied by its count.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Posts one request; the images (key to file path) are read and encoded in the background.
     */
    private static class RequestTask extends AsyncTask<Void, Void, Object> {
        private final int mOperationId;
        private final String mName;
        private final JSONObject mBody;
        private final Map<String, String> mImages;
        private final ApiResponse mCallback;

        RequestTask(int operationId, String name, JSONObject body, Map<String, String> images,
                    ApiResponse callback) {
            mOperationId = operationId;
            mName = name;
            mBody = body;
            mImages = images;
            mCallback = callback;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                // The images are read here, off the main thread, and added to the same body the
                // caller built.
                if (mImages != null) {
                    for (Map.Entry<String, String> image : mImages.entrySet()) {
                        mBody.put(image.getKey(), readFileBase64(image.getValue()));
                    }
                }
                // The name is appended directly, so api_base_url must end with the path separator.
                String baseUrl = AppController.getInstance().getString(R.string.api_base_url);
                connection = (HttpURLConnection) new URL(baseUrl + mName).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(mBody.toString().getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                // Any status but 200, other 2xx codes included, becomes an error string such as
                // "HTTP 404 Not Found".
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " " + connection.getResponseMessage();
                }
                try (InputStream in = connection.getInputStream()) {
                    // A 200 answer that is not a JSON object throws here and is reported by the
                    // general catch below.
                    return new JSONObject(new String(readAll(in), "UTF-8"));
                }
            } catch (SocketTimeoutException e) {
                // This catch has to precede the general one, which would otherwise take the
                // timeout too; Java rejects the reverse order.
                return "Timeout " + e.getMessage();
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so the result is always a
                // String and the cast in onPostExecute holds.
                return String.valueOf(e.getMessage());
            } finally {
                // Runs after every return above, so the connection is released on success and on
                // failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A JSONObject means success. Every other result is one of the strings built in
            // doInBackground.
            if (result instanceof JSONObject) {
                mCallback.HandleResponse(mOperationId, (JSONObject) result);
            } else {
                mCallback.ErrorResponse(mOperationId, (String) result);
            }
        }
    }
}
