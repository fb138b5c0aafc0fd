package com.ralnevio.documentreader.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class CameraPermissionsActivity extends Activity {

    private static final String DEBUG = "CameraPermissions";
    private static final int PERMISSIONS_CAMERA = 1100;

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("PermissionsActivity", "OnResume: Asking permissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_CAMERA);
        } else {
            Log.d(DEBUG, "OnResume: Permissions granted");

            // 0, the default, opens CaptureActivity2 and 1 opens FaceCaptureActivity. Any other
            // value starts nothing, but the activity still finishes.
            int CameraActivityType = getIntent().getIntExtra("cameraActivityType", 0);
            Intent intent = null;
            switch (CameraActivityType) {
                case 0:
                    intent = new Intent(CameraPermissionsActivity.this, CaptureActivity2.class);
                    break;
                case 1:
                    intent = new Intent(CameraPermissionsActivity.this, FaceCaptureActivity.class);
                    break;
            }
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Forwards the requested camera, or -1 when the extra is absent.
                intent.putExtra("cameraId", getIntent().getIntExtra("cameraId", -1));
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            // This literal must stay equal to PERMISSIONS_CAMERA.
            case 1100:{
                // An empty result, as when the request is interrupted, counts as a denial. On a
                // grant nothing happens here, because onResume handles it.
                if (grantResults.length == 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    DocumentReader.Instance().notifyClient(3, getString(R.string.strApplicationDoNotHavePermission));
                    finish();
                }
            }
        }
    }
}
