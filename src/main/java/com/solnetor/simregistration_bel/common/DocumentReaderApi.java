/*
 * Sends a camera frame to a server to read its MRZ and reports the outcome to the capture screen
 * as a status number; it also turns NV21 camera bytes into an RGBA allocation. processVideoFrame
 * remembers the activity, encodes the frame as Base64 JPEG and starts the request. The result
 * comes back later through callbacks: they store the parsed ResultData for getResultData and set
 * status 8 or 1. destroy() clears the activity so that late callbacks do nothing.
 */
package com.solnetor.simregistration_bel.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solnetor.simregistration_bel.ApiRequest;
import com.solnetor.simregistration_bel.ApiResponse;
import com.solnetor.simregistration_bel.CaptureCameraActivity;
import com.solnetor.simregistration_bel.model.ResultData;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentReaderApi {

    public static final String CAMERA_ID = "CameraId";

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static DocumentReaderApi Instance() {
        if (mInstance == null) {
            mInstance = new DocumentReaderApi();
        }
        return mInstance;
    }

    private static DocumentReaderApi mInstance = null;
    private Gson gson;
    /**
     * Holds the last response that carried an MRZ; a later failed read leaves it unchanged.
     */
    private ResultData resultData;
    /**
     * Activity from the latest processVideoFrame call; destroy() sets it to null, and the
     * callbacks check it before use.
     */
    private CaptureCameraActivity mContext;
    /**
     * Created on the first conversion and reused for later ones, so each frame does not build a
     * new RenderScript context.
     */
    private RenderScript rs;

    public static final int READER_REQUEST_CODE = 1;

    public DocumentReaderApi() {

        gson = new GsonBuilder().create();
    }

    public int processVideoFrame(Context context, Bitmap frame) {

        // The context must really be a CaptureCameraActivity, otherwise this cast throws
        // ClassCastException.
        mContext = (CaptureCameraActivity) context;

        if (frame != null) {

            Log.d("mrz detector vectone", "MRZ detector auto focus frame not null");
            // The request runs asynchronously, so the outcome reaches the activity only through
            // setmCurrentStatus in the callbacks below.
            ApiRequest.instance().Get_Mrz_Values_From_Server(getBitMapBase64String(frame), new ApiResponse() {
                @Override
                public void HandleResponse(int OperationId, JSONObject Response) {
                    // After destroy() there is no screen to report to.
                    if (mContext == null) {
                        return;
                    }
                    try {
                        Log.d("mrz detector vectone", "MRZ detector auto focus success api called inside response " + Response.toString());
                        // A response without an "mrz" key throws JSONException and ends in status
                        // 1; any value other than the text "null" counts as a read.
                        if (!Response.get("mrz").equals("null")) {

                            // The whole response is parsed again into ResultData, replacing the
                            // earlier result.
                            resultData = gson.fromJson(Response.toString(), ResultData.class);
                            mContext.setmCurrentStatus(8);
                        } else {
                            mContext.setmCurrentStatus(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mContext.setmCurrentStatus(1);
                    }
                }

                @Override
                public void ErrorResponse(int OperationId, String ErrorMessage) {
                    // A failed request read no MRZ from the frame.
                    if (mContext != null) {
                        mContext.setmCurrentStatus(1);
                    }
                }
            });
        }
        Log.d("mrz detector vectone", "mrz detector vectone frame null");
        // Every path returns -1; callers must watch the status set by the callbacks, not this
        // value.
        return -1;
    }

    public void destroy() {
        mContext = null;
    }

    public Allocation renderScriptNV21ToRGBA888(Context context, int width, int  height, byte[] nv21) {
        // Converts NV21 camera bytes into an RGBA allocation using the RenderScript YUV intrinsic
        // One RenderScript context serves every frame; the allocations returned stay bound to it.
        if (rs == null) {
            rs = RenderScript.create(context);
        }
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // The input is one flat byte row as long as the NV21 array, for example 640×480×3/2 =
        // 460800 bytes for a 640×480 frame.
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        // The output is width×height RGBA pixels, for example 640×480 = 307200.
        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(nv21);

        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        // Only the input and the intrinsic are freed here; the caller owns the returned
        // allocation.
        in.destroy();
        yuvToRgbIntrinsic.destroy();
        return out;
    }

    public ResultData getResultData() {
        return resultData;
    }

    private String getBitMapBase64String(Bitmap bitmap) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG as detailed as possible for the reader.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
