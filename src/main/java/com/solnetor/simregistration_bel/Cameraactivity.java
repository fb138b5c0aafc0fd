/*
 * Shows a live camera preview and saves one still picture per visit. The camera is opened in
 * onResume and released in onPause, but the preview can only start once the SurfaceView's surface
 * exists, so both onResume and surfaceCreated call startPreview and whichever runs second
 * succeeds. A tap on the capture text takes a picture. The callback writes the JPEG bytes into the
 * app's files directory, publishes the path through the static CapturePhotoActivity.filePath, and
 * finishes with RESULT_OK.
 */
package com.solnetor.simregistration_bel;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's camera screen. Opens the back camera, or the front one for a selfie ("selfi_pic"),
 * shows its preview, and the capture control saves the picture as a JPEG among the app's files,
 * hands its path on through CapturePhotoActivity.filePath and returns RESULT_OK.
 */
public class Cameraactivity extends BaseActivity {

    /** Capture stage shared with CapturePhotoActivity: 0 ID front, 1 selfie, 2 second ID side. */
    static int proof = 0;

    /**
     * Null whenever no camera is held: before onResume, after onPause, or when openCamera failed.
     * Every use checks for that.
     */
    private Camera mCamera;
    private SurfaceView mPreviewSv;
    private TextView mCaptureTv;
    private boolean mSelfie;
    /**
     * Value of the "picture" extra, used only inside the saved file's name.
     */
    private String mPicture;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_layout);
        mSelfie = getIntent().getBooleanExtra("selfi_pic", false);
        mPicture = getIntent().getStringExtra("picture");
        mPreviewSv = findViewById(R.id.camera_preview);
        mCaptureTv = findViewById(R.id.capture_tv);
        mPreviewSv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the preview stops when the surface goes away; the camera itself is released
                // in onPause.
                if (mCamera != null) {
                    mCamera.stopPreview();
                }
            }
        });
        mCaptureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    // Disabled until the picture is saved or fails, so a second tap cannot call
                    // takePicture while a capture is still running.
                    mCaptureTv.setEnabled(false);
                    mCamera.takePicture(null, null, mPictureCallback);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = openCamera();
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            // Releasing lets other apps and the next onResume open the camera. Nulling it makes
            // the click handler and surfaceDestroyed skip it.
            mCamera.release();
            mCamera = null;
        }
    }

    private Camera openCamera() {
        int facing = mSelfie ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // Takes the first camera whose facing matches. With none, it falls back to
            // Camera.open(), which opens the default back camera and can give null, for example on
            // a device with only a front camera.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    return Camera.open(i);
                }
            }
            return Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void startPreview() {
        Surface surface = mPreviewSv.getHolder().getSurface();
        // onResume can run before the surface exists. In that case this does nothing and
        // surfaceCreated starts the preview later.
        if (mCamera != null && surface != null && surface.isValid()) {
            try {
                mCamera.setPreviewDisplay(mPreviewSv.getHolder());
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Gives a name such as picture_<extra>_<millis>.jpg. The millisecond stamp keeps
            // repeated captures apart, and a missing "picture" extra appears as "null" in the
            // name.
            File file = new File(getFilesDir(), "picture_" + mPicture + "_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (Exception e) {
                e.printStackTrace();
                // On a write failure the screen stays open and the control is enabled again for
                // another try.
                mCaptureTv.setEnabled(true);
                return;
            }
            // The path is stored before the result is set and the screen finishes, so it is in
            // place when the result is returned.
            CapturePhotoActivity.filePath = file.getAbsolutePath();
            setResult(RESULT_OK);
            finish();
        }
    };
}
