package com.ralnevio.documentreader.api.params;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class that represents all setting related to document processing
 */
public class ProcessParam {
    /**
     * The preset exctraction scenario name.
     */
    public String scenario;
    /**
     * Whether to enable logs. Default is {@code True}
     */
    public boolean logs;
    /**
     * Whether to write all log files. Default is {@code False}
     */
    public boolean debugSaveLogs;
    /**
     * Whether to write image log files. Default is {@code False}
     */
    public boolean debugSaveImages;
    /**
     * Debug property. The path to the folder for session logs as {@code String}
     */
    public String sessionLogFolder;
    /**
     * Whether to perform multipage processing. Default is {@code False}
     */
    public boolean multipageProcessing;
    /**
     * The Extraction by RFID-chip scenario.
     */
    public RfidScenario rfidScenario;
    /**
     * Whether to write cropped image log files.
     * Default is {@code False}
     */
    public boolean debugSaveCroppedImages;
    /**
     * The desired output date format. Defaults to the short date pattern of the current locale
     */
    public String dateFormat;

    /**
     * Written to and read from JSON under the key "documentIdList", whose spelling differs from
     * the field name.
     */
    public int[] documentIDList;

    /**
     * The main barcode type to be extracted
     */
    public String[] doBarcodes;

    /**
     * To filter out unnecessary text fields from final result if necessary
     */
    public int[] fieldTypesFilter;

    /**
     * Whether a UV torch is present
     */
    public boolean uvTorchEnabled;

    /**
     * Set true if you want to disable focus quality check
     */
    public boolean disableFocusingCheck;

    /**
     * Setup an object of Process Params with default values, e.g.
     * {@link #multipageProcessing} = {@code False} and {@link #logs} = {@code True}
     */
    public ProcessParam(){
        this.scenario ="";
        this.logs = true;
        this.debugSaveImages = false;
        this.debugSaveLogs = false;
        this.multipageProcessing = false;
        rfidScenario = new RfidScenario();

        // Short date style of the device locale, resolved once when the object is constructed.
        DateFormat dateFormatter = DateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());

        // The cast assumes the factory returns a SimpleDateFormat. Upper-casing turns a pattern
        // such as "dd.MM.yy" into "DD.MM.YY".
        this.dateFormat = ((SimpleDateFormat)dateFormatter).toLocalizedPattern().toUpperCase();
        this.disableFocusingCheck = false;
    }

    /**
     * Serializes to a JSON string. False flags are left out entirely rather than written as false.
     */
    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("scenario", this.scenario);
            // Serialized under "uvTorchPresent", not the field name. fromJson reads the same key.
            if (this.uvTorchEnabled) {
                json.put("uvTorchPresent", true);
            }
            // Serialized under "log". fromJson reads the same key.
            if (this.logs) {
                json.put("log", true);
            }
            if (this.debugSaveImages) {
                json.put("debugSaveImages", true);
            }
            if (this.debugSaveLogs) {
                json.put("debugSaveLogs", true);
            }
            if (this.multipageProcessing) {
                json.put("multipageProcessing", true);
            }
            if (this.rfidScenario != null) {
                // The nested scenario's JSON string is re-parsed so that it nests as an object
                // rather than as a quoted string.
                json.put("rfidScenario", new JSONObject(this.rfidScenario.toJson()));
            }
            if (this.dateFormat != null) {
                json.put("dateFormat", this.dateFormat);
            }
            if (this.debugSaveCroppedImages) {
                json.put("debugSaveCroppedImages", true);
            }
            if (this.sessionLogFolder != null) {
                json.put("sessionLogFolder", this.sessionLogFolder);
            }

            // Null and empty arrays are both omitted, so after a round trip through fromJson an
            // empty array comes back as null.
            if (this.documentIDList != null && this.documentIDList.length > 0) {
                JSONArray array = new JSONArray();
                for (int id : this.documentIDList) {
                    array.put(id);
                }

                json.put("documentIdList", array);
            }

            if (this.doBarcodes != null && this.doBarcodes.length > 0) {
                JSONArray barcodes = new JSONArray();
                for (String barcode : this.doBarcodes) {
                    barcodes.put(barcode);
                }

                json.put("doBarcodes", barcodes);
            }

            if (this.fieldTypesFilter != null && this.fieldTypesFilter.length > 0) {
                JSONArray fieldTypes = new JSONArray();
                for (int field : this.fieldTypesFilter) {
                    fieldTypes.put(field);
                }

                json.put("fieldTypesFilter", fieldTypes);
            }

            if (disableFocusingCheck) {
                json.put("disableFocusingCheck", disableFocusingCheck);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return json.toString();
    }

    public static ProcessParam fromJson(String json) {
        // Null or empty input returns null instead of an object with defaults.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {

            JSONObject jsonObject = new JSONObject(json);
            ProcessParam params = new ProcessParam();
            // optString gives "" when the key is absent.
            params.scenario = jsonObject.optString("scenario");
            // optBoolean gives false for an absent key. This overrides the constructor's true for
            // logs, which matches toJson leaving false flags out.
            params.logs = jsonObject.optBoolean("log");
            params.debugSaveLogs = jsonObject.optBoolean("debugSaveLogs");
            params.debugSaveImages = jsonObject.optBoolean("debugSaveImages");
            params.debugSaveCroppedImages = jsonObject.optBoolean("debugSaveCroppedImages");
            params.multipageProcessing = jsonObject.optBoolean("multipageProcessing");
            params.disableFocusingCheck = jsonObject.optBoolean("disableFocusingCheck");
            params.uvTorchEnabled = jsonObject.optBoolean("uvTorchPresent");
            params.sessionLogFolder = jsonObject.optString("sessionLogFolder", null);
            String format = jsonObject.optString("dateFormat");
            // An absent or empty format keeps the locale default set by the constructor.
            if (format != null && !format.isEmpty()) {
                params.dateFormat = format;
            }

            RfidScenario scenario = RfidScenario.fromJson(jsonObject.optString("rfidScenario"));
            // Without a parsable scenario, the constructor's default RfidScenario is kept.
            if (scenario != null) {
                params.rfidScenario = scenario;
            }

            JSONArray documentIdArray = jsonObject.optJSONArray("documentIdList");
            if (documentIdArray != null && documentIdArray.length() > 0) {
                params.documentIDList = new int[documentIdArray.length()];
                for (int i = 0; i < documentIdArray.length(); i++) {
                    // getInt throws on a non-numeric element. The catch below then turns the whole
                    // parse into null.
                    params.documentIDList[i] = documentIdArray.getInt(i);
                }
            }

            JSONArray barcodesArray = jsonObject.optJSONArray("doBarcodes");
            if (barcodesArray != null && barcodesArray.length() > 0) {
                params.doBarcodes = new String[barcodesArray.length()];
                for (int i = 0; i < barcodesArray.length(); i++) {
                    params.doBarcodes[i] = barcodesArray.getString(i);
                }
            }

            JSONArray fieldsArray = jsonObject.optJSONArray("fieldTypesFilter");
            if (fieldsArray != null && fieldsArray.length() > 0) {
                params.fieldTypesFilter = new int[fieldsArray.length()];
                for (int i = 0; i < fieldsArray.length(); i++) {
                    params.fieldTypesFilter[i] = fieldsArray.getInt(i);
                }
            }

            return params;
        } catch (Exception e) {
            // Malformed JSON or a bad array element yields null, not a partially filled object.
            e.printStackTrace();
            return null;
        }
	}
}
