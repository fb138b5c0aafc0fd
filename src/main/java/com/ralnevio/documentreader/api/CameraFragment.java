/*
 * Runs the legacy camera for a document scanner. openCamera, called in onResume, picks the camera;
 * setUpCamera chooses a normal and a largest preview size, sets NV21 and auto focus, and starts
 * the preview once both the camera and the surface exist. Each preview frame passes through
 * onPreviewFrameReceived, which drops frames whose length does not match mFrameSize and, in
 * maximized mode, compresses them to JPEG before onFrame. mParameters holds the parameters as
 * setParameters last read them back, and most queries answer from it. Resolution switches, focus
 * areas, torch and exposure locks all go through setParameters, and releaseCamera in onPause
 * undoes the opening.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The scanner's camera on android.hardware.Camera. It opens the camera given by the "cameraId"
 * argument (the first back camera for -1) when it resumes and releases it when it pauses, shows
 * the preview scaled to the frame's aspect ratio, and hands every preview frame to its activity's
 * CameraCallbacks. Frames are NV21 at the preview size; after updateFrameResolutionSize(true) the
 * preview runs at the largest size and each frame is handed on as JPEG.
 */
public class CameraFragment extends RegCameraFragment {

    private static final String DEBUG = "CameraFragment";
    /**
     * Argument key for the camera index; a missing key or missing arguments mean -1, the first
     * back camera.
     */
    private static final String CAMERA_ID = "cameraId";
    /**
     * The normal preview size is the largest one within Full HD.
     */
    private static final int NORMAL_MAX_WIDTH = 1920;
    private static final int NORMAL_MAX_HEIGHT = 1080;
    /**
     * Half the side of the focus area when the document size is unknown, in camera area units
     * (-1000..1000).
     */
    private static final int FOCUS_AREA_HALF = 100;

    private Camera mCamera;
    private Camera.Parameters mParameters;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private CameraCallbacks mCallbacks;
    private SurfaceView mPreview;
    private SurfaceHolder mSurfaceHolder;
    private int mDisplayOrientation;

    /**
     * Chosen on each opening by setUpCamera; updateFrameResolutionSize switches between this and
     * mLargestPreviewSize.
     */
    private Camera.Size mNormalPreviewSize;
    private Camera.Size mLargestPreviewSize;
    /**
     * The preview size the camera actually accepted, read back after each change; frames, layout
     * and focus areas are all measured against it.
     */
    private Camera.Size mFrameSize;
    /**
     * True while frames run at the largest size and are handed on as JPEG.
     */
    private boolean mMaxPreviewSize;
    /**
     * Records whether focus areas are set, so that whole-frame autoFocus knows to clear them.
     */
    private boolean mFocusAreaSet;
    /**
     * False from a resolution switch until the first frame of the new size arrives.
     */
    private volatile boolean mUpdateResolutionCompleted = true;
    private volatile boolean mUpdateSettingsCompleted = true;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so settings
     * come in through arguments.
     */
    public CameraFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Frames and open results reach the activity only if it implements CameraCallbacks;
        // otherwise they are dropped.
        if (context instanceof CameraCallbacks) {
            mCallbacks = (CameraCallbacks) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        mPreview = new SurfaceView(inflater.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Fits the frame's aspect ratio into the space given, turned as the display shows it.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                if (mFrameSize != null && width > 0 && height > 0) {
                    // Example: a 1920x1080 frame shown at 90 degrees counts as 1080 wide by 1920
                    // high. In 1080x2000 of space, 1080*1920/1080 = 1920 fits under 2000, so the
                    // view becomes 1080x1920; integer division rounds down.
                    boolean turned = mDisplayOrientation % 180 != 0;
                    int frameWidth = turned ? mFrameSize.height : mFrameSize.width;
                    int frameHeight = turned ? mFrameSize.width : mFrameSize.height;
                    if (width * frameHeight / frameWidth <= height) {
                        height = width * frameHeight / frameWidth;
                    } else {
                        width = height * frameWidth / frameHeight;
                    }
                }
                setMeasuredDimension(width, height);
            }
        };
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                // Either this or setUpCamera starts the preview, whichever runs last with both the
                // camera and the surface ready.
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
                // Only the preview stops with the surface; the camera stays open until onPause.
                if (mCamera != null) {
                    mCamera.stopPreview();
                }
            }
        });
        layout.addView(mPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera() {
        int cameraId = getArguments() != null ? getArguments().getInt(CAMERA_ID, -1) : -1;
        try {
            if (cameraId < 0) {
                cameraId = findBackCamera();
            }
            // Info is filled before opening because displayOrientation and getCameraFacing read
            // it; a bad index throws here and lands in the catch.
            Camera.getCameraInfo(cameraId, mCameraInfo);
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // No such camera, or the camera is in use or not permitted.
            Log.d(DEBUG, "Camera " + cameraId + " could not be opened: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            if (mCallbacks != null) {
                mCallbacks.onCameraOpened(false);
            }
            return;
        }
        setUpCamera();
        if (mCallbacks != null) {
            mCallbacks.onCameraOpened(true);
        }
    }

    /**
     * Returns the first back-facing index, or 0 when there is none; with no camera at all, the 0
     * makes getCameraInfo throw in openCamera.
     */
    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    private void setUpCamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        mNormalPreviewSize = null;
        // The largest size starts from the current preview size and the normal one from nothing,
        // so the loop keeps the biggest area in each group, and ties keep the earlier size.
        // Example: from 640x480, 1920x1080 and 3264x2448, normal is 1920x1080 and largest is
        // 3264x2448.
        mLargestPreviewSize = parameters.getPreviewSize();
        if (previewSizes != null) {
            for (Camera.Size size : previewSizes) {
                if (size.width <= NORMAL_MAX_WIDTH && size.height <= NORMAL_MAX_HEIGHT
                        && area(size) > area(mNormalPreviewSize)) {
                    mNormalPreviewSize = size;
                }
                if (area(size) > area(mLargestPreviewSize)) {
                    mLargestPreviewSize = size;
                }
            }
        }
        // When no supported size fits within Full HD, the current preview size is used as the
        // normal one.
        if (mNormalPreviewSize == null) {
            mNormalPreviewSize = parameters.getPreviewSize();
        }
        // Pictures use the largest supported area, separately from the preview size.
        Camera.Size pictureSize = parameters.getPictureSize();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        if (pictureSizes != null) {
            for (Camera.Size size : pictureSizes) {
                if (area(size) > area(pictureSize)) {
                    pictureSize = size;
                }
            }
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        if (mNormalPreviewSize != null) {
            parameters.setPreviewSize(mNormalPreviewSize.width, mNormalPreviewSize.height);
        }
        // onPreviewFrameReceived bases its length check and its JPEG conversion on NV21.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Focus is driven by the scanner (autoFocus), so the camera focuses only when asked.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // A freshly opened camera starts at the normal size with no focus area.
        mMaxPreviewSize = false;
        mFocusAreaSet = false;
        setParameters(parameters);
        // Read back from the camera rather than taken from the request, because setParameters may
        // have been refused.
        mFrameSize = mParameters.getPreviewSize();

        mDisplayOrientation = displayOrientation();
        mCamera.setDisplayOrientation(mDisplayOrientation);
        // Without callback buffers, each frame arrives in a newly allocated array.
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                onPreviewFrameReceived(data);
            }
        });
        if (mPreview != null) {
            // Remeasures the view to the new frame's aspect ratio.
            mPreview.requestLayout();
        }
        startPreview();
    }

    private static long area(Camera.Size size) {
        // Null counts as area 0, so any real size beats a missing one; the product is taken in
        // long.
        return size == null ? 0 : (long) size.width * size.height;
    }

    /**
     * The rotation that shows the sensor's image upright on the current display.
     */
    private int displayOrientation() {
        int degrees = 0;
        if (getActivity() != null) {
            switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
        }
        // Example: a front camera with orientation 270 at display rotation 0 gives (270+0)%360 =
        // 270, then (360-270)%360 = 90.
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored.
            return (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        }
        // Example: a back camera with orientation 90 gives (90-0+360)%360 = 90 at rotation 0, and
        // (90-90+360)%360 = 0 at rotation 90.
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    private void setParameters(Camera.Parameters parameters) {
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.d(DEBUG, "Camera parameters refused: " + e.getMessage());
        }
        // Read back in both cases so mParameters shows what the camera holds; callers take the
        // accepted values from it.
        mParameters = mCamera.getParameters();
    }

    private void startPreview() {
        // Called from both surfaceCreated and setUpCamera, and needs both the camera and the
        // surface.
        if (mCamera == null || mSurfaceHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d(DEBUG, "Preview could not start: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The frame callback is removed before stopping and releasing, so frame delivery ends
            // first.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Frames of an earlier size, still queued after a resolution change, are dropped; the first
     * frame of the new size completes the change.
     */
    private void onPreviewFrameReceived(byte[] data) {
        if (data == null || mCallbacks == null || mFrameSize == null) {
            return;
        }
        // NV21 takes 12 bits per pixel, so a 1920x1080 frame is 1920*1080*12/8 = 3,110,400 bytes;
        // any other length belongs to an earlier size and is skipped.
        int expectedLength = mFrameSize.width * mFrameSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        if (data.length != expectedLength) {
            Log.d(DEBUG, "Frame of another size dropped");
            return;
        }
        // Reached only by a frame of the current size, which is what ends a pending resolution
        // change.
        mUpdateResolutionCompleted = true;
        if (mMaxPreviewSize) {
            // In maximized mode the whole frame is compressed at quality 95 on the thread that
            // delivers frames, matching the JPEG that getFrameFormat reports.
            YuvImage image = new YuvImage(data, ImageFormat.NV21, mFrameSize.width, mFrameSize.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, mFrameSize.width, mFrameSize.height), 95, out);
            data = out.toByteArray();
        }
        mCallbacks.onFrame(data);
    }

    @Override
    void flashLight(boolean state) {
        // Does nothing when the camera is closed or has no torch mode.
        if (!checkIfTorchAvailable()) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(state ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        setParameters(parameters);
    }

    @Override
    int getCameraFacing() {
        return mCameraInfo.facing;
    }

    @Override
    void takePicture(final ShutterCallback shutterCallback, final PictureCallback pictureCallback) {
        if (mCamera == null) {
            return;
        }
        try {
            // No shutter callback is given to the camera when none was passed, and no raw callback
            // is requested; only the JPEG callback is wrapped.
            mCamera.takePicture(shutterCallback == null ? null : new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutterCallback.onShutter();
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Taking a picture stops the preview.
                    startPreview();
                    if (pictureCallback != null) {
                        pictureCallback.onPictureTaken(data);
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.d(DEBUG, "Picture could not be taken: " + e.getMessage());
        }
    }

    @Override
    void unlockCameraSettings() {
        setCameraSettingsLocked(false);
    }

    @Override
    void lockCameraSettings() {
        setCameraSettingsLocked(true);
    }

    /**
     * Locks or unlocks auto exposure and auto white balance where the camera supports it.
     */
    private void setCameraSettingsLocked(boolean locked) {
        if (mCamera == null) {
            return;
        }
        // False only while this call runs, since the update is applied synchronously.
        mUpdateSettingsCompleted = false;
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(locked);
        }
        if (parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(locked);
        }
        setParameters(parameters);
        mUpdateSettingsCompleted = true;
    }

    @Override
    int getCameraOrientation() {
        return mCameraInfo.orientation;
    }

    /**
     * The shortest frame time the preview's frame-rate range allows, in nanoseconds; 0 when
     * unknown.
     */
    @Override
    double getSensorFrameDuration() {
        if (mParameters == null) {
            return 0;
        }
        int[] range = new int[2];
        mParameters.getPreviewFpsRange(range);
        // The fps range holds frames per second times 1000, and index 1 is the maximum. Example:
        // 30000 gives 1e12 / 30000 ≈ 33,333,333 ns, about 33 ms per frame.
        return range[1] > 0 ? 1e9 * 1000 / range[1] : 0;
    }

    /**
     * This camera API reports no exposure time: 0, unknown.
     */
    @Override
    double getSensorExposureTime() {
        return 0;
    }

    /**
     * This camera API reports no sensor sensitivity: 0, unknown.
     */
    @Override
    int getSensorSensitivity() {
        return 0;
    }

    @Override
    boolean isUpdateResolutionCompleted() {
        return mUpdateResolutionCompleted;
    }

    @Override
    boolean isUpdateSettingsCompleted() {
        return mUpdateSettingsCompleted;
    }

    @Override
    int getFrameWidth() {
        return mFrameSize != null ? mFrameSize.width : 0;
    }

    @Override
    int getFrameHeight() {
        return mFrameSize != null ? mFrameSize.height : 0;
    }

    @Override
    int getFrameFormat() {
        if (mMaxPreviewSize) {
            return ImageFormat.JPEG;
        }
        // Before the camera opens, the format is given as NV21.
        return mParameters != null ? mParameters.getPreviewFormat() : ImageFormat.NV21;
    }

    @Override
    int getPictureWidth() {
        return mParameters != null ? mParameters.getPictureSize().width : 0;
    }

    @Override
    int getPictureHeight() {
        return mParameters != null ? mParameters.getPictureSize().height : 0;
    }

    /**
     * The width of the preview as shown on screen, in pixels.
     */
    @Override
    int getPreviewWidth() {
        // Zero until the view has been laid out.
        return mPreview != null ? mPreview.getWidth() : 0;
    }

    @Override
    int getPreviewHeight() {
        return mPreview != null ? mPreview.getHeight() : 0;
    }

    @Override
    boolean isMaxPreviewSize() {
        return mMaxPreviewSize;
    }

    /**
     * Focuses on the whole frame.
     */
    @Override
    void autoFocus(AutoFocusCallback autoFocusCallback) {
        // Clears areas left by the other overload, and writes parameters only when there are areas
        // to clear.
        if (mCamera != null && mFocusAreaSet) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusAreas(null);
            setParameters(parameters);
            mFocusAreaSet = false;
        }
        startAutoFocus(autoFocusCallback);
    }

    /**
     * Focuses on the area of the given size around the given centre, both in frame pixels.
     */
    @Override
    void autoFocus(int centerX, int centerY, int width, int height, AutoFocusCallback autoFocusCallback) {
        // Falls back to whole-frame focus when the camera is closed, the frame size is unknown or
        // the camera supports no focus areas.
        if (mCamera == null || mFrameSize == null || mParameters.getMaxNumFocusAreas() == 0) {
            autoFocus(autoFocusCallback);
            return;
        }
        // Maps frame pixels onto the camera's -1000..1000 range. Example on 1920x1080: centre
        // (960, 540) gives (0, 0), and a 192x108 size gives half sides 192*1000/1920 = 100 and
        // 108*1000/1080 = 100, so the area is (-100,-100)-(100,100).
        int x = centerX * 2000 / mFrameSize.width - 1000;
        int y = centerY * 2000 / mFrameSize.height - 1000;
        // A non-positive size uses FOCUS_AREA_HALF on that side.
        int halfWidth = width > 0 ? width * 1000 / mFrameSize.width : FOCUS_AREA_HALF;
        int halfHeight = height > 0 ? height * 1000 / mFrameSize.height : FOCUS_AREA_HALF;
        // Edges are clamped into range. A centre far enough outside the frame clamps both edges to
        // the same value, leaving an empty area, and whole-frame focus is used instead.
        Rect area = new Rect(clamp(x - halfWidth), clamp(y - halfHeight), clamp(x + halfWidth), clamp(y + halfHeight));
        if (area.isEmpty()) {
            autoFocus(autoFocusCallback);
            return;
        }
        List<Camera.Area> areas = new ArrayList<>();
        // A single area at weight 1000, the highest weight the camera accepts.
        areas.add(new Camera.Area(area, 1000));
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFocusAreas(areas);
        setParameters(parameters);
        mFocusAreaSet = true;
        startAutoFocus(autoFocusCallback);
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    private void startAutoFocus(final AutoFocusCallback autoFocusCallback) {
        if (!checkIsAutoFocusAvailable()) {
            if (autoFocusCallback != null) {
                autoFocusCallback.onAutoFocus(false);
            }
            return;
        }
        try {
            // Any focus run still in progress is cancelled before a new one starts.
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (autoFocusCallback != null) {
                        autoFocusCallback.onAutoFocus(success);
                    }
                }
            });
        } catch (RuntimeException e) {
            // The preview is not running.
            if (autoFocusCallback != null) {
                autoFocusCallback.onAutoFocus(false);
            }
        }
    }

    @Override
    boolean checkIfTorchAvailable() {
        if (mCamera == null) {
            return false;
        }
        // Answers from mParameters, the set read back when the camera was last configured.
        List<String> flashModes = mParameters.getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    boolean checkIsAutoFocusAvailable() {
        if (mCamera == null) {
            return false;
        }
        List<String> focusModes = mParameters.getSupportedFocusModes();
        return focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Switches the frames between the normal preview size and the largest one.
     */
    @Override
    void updateFrameResolutionSize(boolean maximize) {
        // No-op when the camera is closed or already in the requested mode.
        if (mCamera == null || maximize == mMaxPreviewSize || mLargestPreviewSize == null) {
            return;
        }
        Camera.Size size = maximize ? mLargestPreviewSize : mNormalPreviewSize;
        // Set before the switch so callers wait. Frames of the old size still queued are then
        // dropped by the length check until the first new one arrives.
        mUpdateResolutionCompleted = false;
        mMaxPreviewSize = maximize;
        // The preview stops while its size changes and restarts once the new size has been read
        // back.
        mCamera.stopPreview();
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(size.width, size.height);
        setParameters(parameters);
        mFrameSize = mParameters.getPreviewSize();
        if (mPreview != null) {
            mPreview.requestLayout();
        }
        startPreview();
    }
}
