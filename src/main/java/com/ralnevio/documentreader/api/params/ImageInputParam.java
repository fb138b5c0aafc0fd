/*
 * Describes one image for the core and flattens it into a JSON string with toJson. The constructor
 * sets only the size and format, so callers fill the camera, crop frame and flag fields directly
 * before serializing.
 */
package com.ralnevio.documentreader.api.params;

import org.json.JSONObject;

/**
 * Describes one image or camera frame handed to the core: its size, format, camera state and the
 * crop frame in image coordinates.
 */
public class ImageInputParam {
    public int width;
    public int height;
    /**
     * 254 for ARGB_8888 pixels, otherwise the camera's ImageFormat of the frame
     */
    public int imageFormat;
    public String cameraType;
    public boolean uvTorchEnabled;
    public int frameLeft;
    public int frameRight;
    public int frameTop;
    public int frameBottom;
    public int sensorSensitivity;
    public double frameDuration;
    public double exposureTime;
    public int rotation;
    public boolean uvImage;
    public int resolutionType;
    public boolean isLastImage;

    public ImageInputParam(int width, int height, int imageFormat) {
        this.width = width;
        this.height = height;
        this.imageFormat = imageFormat;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        // The format goes out under the key "type". A null cameraType makes JSONObject.put remove
        // the key, so that key is left out. put throws for a NaN or infinite double, so a bad
        // frameDuration or exposureTime ends the writing there: the keys already written are kept
        // and the later ones are left out.
        try {
            json.put("width", width);
            json.put("height", height);
            json.put("type", imageFormat);
            json.put("cameraType", cameraType);
            json.put("uvTorchEnabled", uvTorchEnabled);
            json.put("frameLeft", frameLeft);
            json.put("frameRight", frameRight);
            json.put("frameTop", frameTop);
            json.put("frameBottom", frameBottom);
            json.put("sensorSensitivity", sensorSensitivity);
            json.put("frameDuration", frameDuration);
            json.put("exposureTime", exposureTime);
            json.put("rotation", rotation);
            json.put("uvImage", uvImage);
            json.put("resolutionType", resolutionType);
            json.put("isLastImage", isLastImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
