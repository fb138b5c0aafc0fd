/*
 * Runs the face-capture layout full screen and tells the shared reader of a cancel when the user
 * backs out.
 */
package com.ralnevio.documentreader.api;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralnevio.documentreader.api.enums.DocReaderAction;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

/**
 * Shows the face capture layout. The camera and reader callbacks are empty, so frames and results
 * reaching this activity are ignored. Back reports cancel (2), which ends the face capture.
 */
public class FaceCaptureActivity extends AppCompatActivity implements CameraCallbacks, DocumentReader.DocumentReaderCompletion {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_activity_face_capture);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so the bars stay hidden each time the activity returns to the
        // front. The layout flags keep the content sized as if the bars were absent.
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // IMMERSIVE_STICKY exists only from API 19. It is OR-ed onto the flags just set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel goes out with null results before super.onBackPressed finishes the activity.
        DocumentReader.Instance().notifyClient(DocReaderAction.CANCEL, null);
        super.onBackPressed();
    }

    @Override
    public void onCameraOpened(boolean success) {

    }

    @Override
    public void onFrame(byte[] bytes) {

    }

    @Override
    public void onCompleted(int action, DocumentReaderResults results, String error) {

    }
}
