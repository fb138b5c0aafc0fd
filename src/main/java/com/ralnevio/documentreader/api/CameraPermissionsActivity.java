/*
 * Gates the camera screens on the CAMERA runtime permission. On each resume it checks the
 * permission and asks for it when missing, and a denial reports an error to DocumentReader and
 * closes. When the permission is granted, an intent extra picks the capture or face-capture
 * activity, which is started with the camera id before this activity finishes.
 */
package com.ralnevio.documentreader.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ralnevio.documentreader.api.enums.DocReaderAction;

public class CameraPermissionsActivity extends Activity {

    private static final String DEBUG = "CameraPermissions";
    private static final int PERMISSIONS_CAMERA = 1100;

    @Override
    protected void onResume() {
        super.onResume();
        // The permission dialog pauses this activity, so after a grant onResume runs again and
        // takes the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("PermissionsActivity", "OnResume: Asking permissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_CAMERA);
        } else {
            Log.d(DEBUG, "OnResume: Permissions granted");

            // A missing extra defaults to capture. An unknown type leaves intent null, so the
            // activity only finishes.
            int cameraActivityType = getIntent().getIntExtra(DocumentReader.CAMERA_ACTIVITY_TYPE, DocumentReader.CAPTURE_ACTIVITY);
            Intent intent = null;
            switch (cameraActivityType) {
                case DocumentReader.CAPTURE_ACTIVITY:
                    intent = new Intent(CameraPermissionsActivity.this, CaptureActivity2.class);
                    break;
                case DocumentReader.FACE_DETECT_ACTIVITY:
                    intent = new Intent(CameraPermissionsActivity.this, FaceCaptureActivity.class);
                    break;
            }
            if (intent != null) {
                // If the target activity is already in the task, the activities above it are
                // cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Forwards -1 when no camera id was supplied.
                intent.putExtra(DocumentReader.CAMERA_ID, getIntent().getIntExtra(DocumentReader.CAMERA_ID, -1));
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSIONS_CAMERA:{
                // grantResults is empty when the request was interrupted, which counts as a denial
                // here.
                if (grantResults.length == 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DocumentReader.Instance().notifyClient(DocReaderAction.ERROR, getString(R.string.strApplicationDoNotHavePermission));
                    finish();
                }
            }
        }
    }
}
