/*
 * Abstract camera contract that the reader drives: torch, autofocus, exposure and sensitivity
 * readings, frame, picture and preview sizes, settings locks and still capture. The abstract
 * methods are package-private, so only a subclass declared in this package can implement them. The
 * three nested interfaces return the shutter moment, the captured picture's bytes and the focus
 * outcome to whoever passed them in.
 */
package com.ralnevio.documentreader.api;

import android.support.v4.app.Fragment;

public abstract class RegCameraFragment extends Fragment {

    abstract void flashLight(boolean state);
    abstract int getCameraFacing();
    abstract void takePicture(ShutterCallback shutterCallback, PictureCallback pictureCallback);
    abstract void unlockCameraSettings();
    abstract void lockCameraSettings();
    abstract int getCameraOrientation();
    abstract double getSensorFrameDuration();
    abstract double getSensorExposureTime();
    abstract int getSensorSensitivity();
    abstract boolean isUpdateResolutionCompleted();
    abstract boolean isUpdateSettingsCompleted();
    abstract int getFrameWidth();
    abstract int getFrameHeight();
    abstract int getFrameFormat();
    abstract int getPictureWidth();
    abstract int getPictureHeight();
    abstract int getPreviewWidth();
    abstract int getPreviewHeight();
    abstract boolean isMaxPreviewSize();
    abstract void autoFocus(AutoFocusCallback autoFocusCallback);
    /**
     * This overload also takes a centre point and a width and height as well as the callback.
     */
    abstract void autoFocus(int centerX, int centerY, int width, int height, AutoFocusCallback autoFocusCallback);
    abstract boolean checkIfTorchAvailable();
    abstract boolean checkIsAutoFocusAvailable();
    abstract void updateFrameResolutionSize(boolean maximize);


    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }
}
