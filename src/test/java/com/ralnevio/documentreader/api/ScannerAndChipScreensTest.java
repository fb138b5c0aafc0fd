/*
 * Drives DocumentReader's screens inside Robolectric. setUp resets the reader, declares NFC and
 * one back camera, runs initializeReader with a one-byte license and waits for its callback, then
 * sets the MRZ scenario. Each test starts a screen through the reader, builds the activities it
 * starts in order with nextStarted, and checks the action codes the completion receives. Work that
 * reaches the reader comes back as action 3 "Not initialized", so the tests check that routing
 * rather than recognition.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The library's screens as a host app drives them: scanner, face capture and chip reading. */
@RunWith(RobolectricTestRunner.class)
public class ScannerAndChipScreensTest {

    private Application app;
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Records the action, results and error of each completion call. The list is thread-safe
     * because frame and tag work may report from background threads.
     */
    private final DocumentReader.DocumentReaderCompletion completion =
            (action, results, error) -> calls.add(new Object[]{action, results, error});

    @Before
    public void setUp() throws Exception {
        DocumentReaderTest.resetReader();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers camera 0 as back-facing with sensor orientation 90, the only camera the shadow
        // reports.
        ShadowCamera.addCameraInfo(0, info);
        List<Boolean> init = new CopyOnWriteArrayList<>();
        DocumentReader.Instance().initializeReader(app, new byte[]{1}, (success, error) -> init.add(success));
        // The init result is not asserted; the callback only has to have run before the reader is
        // used.
        DocumentReaderTest.waitFor(init, 1);
        // Set after init so the scanner tests start from MRZ, which
        // scenarioSavedForTheScannerIsPutBackOnlyOnce checks for.
        DocumentReader.Instance().processParams.scenario = "MRZ";
    }

    private Intent nextStarted(Class<?> expected) {
        // Each call pops the oldest started intent, so calls must follow the order in which the
        // screens were started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private CaptureActivity2 openScanner() {
        // Granted up front so CameraPermissionsActivity goes straight on to the scanner instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DocumentReader.Instance().showScanner(completion);
        // The permission screen is built from the very intent the reader started, so its extras
        // reach it. setup takes it through resume, which starts CaptureActivity2.
        Robolectric.buildActivity(CameraPermissionsActivity.class, nextStarted(CameraPermissionsActivity.class)).setup();
        return Robolectric.buildActivity(CaptureActivity2.class, nextStarted(CaptureActivity2.class)).setup().get();
    }

    @Test
    public void aPreviewFrameReachesTheReaderAndItsAnswerTheCaller() throws Exception {
        CaptureActivity2 activity = openScanner();
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
        Camera camera = ReflectionHelpers.getField(fragment, "mCamera");
        // The frame is sized for NV21 at 12 bits per pixel, so 640 by 480 gives 460800 bytes. The
        // preview callback passes it on to recognition, which answers "Not initialized".
        shadowOf(camera).invokePreviewCallback(new byte[fragment.getFrameWidth() * fragment.getFrameHeight() * 3 / 2]);
        DocumentReaderTest.waitFor(calls, 1);
        assertEquals(3, calls.get(0)[0]);
        assertEquals("Not initialized", calls.get(0)[2]);
    }

    @Test
    public void closeButtonAndBackReportCancel() {
        CaptureActivity2 closed = openScanner();
        closed.findViewById(R.id.exitBtn).performClick();
        // Both the close button and back must report action 2 and finish the scanner. The second
        // scanner adds the second call.
        assertEquals(2, calls.get(0)[0]);
        assertTrue(closed.isFinishing());

        CaptureActivity2 backed = openScanner();
        backed.onBackPressed();
        assertEquals(2, calls.get(1)[0]);
        assertTrue(backed.isFinishing());
    }

    @Test
    public void stopScannerClosesTheScanner() {
        CaptureActivity2 activity = openScanner();
        DocumentReader.Instance().stopScanner();
        // The idle runs whatever the stop handed to the main thread before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedCameraPermissionReportsAnError() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        DocumentReader.Instance().showScanner(completion);
        CameraPermissionsActivity activity = Robolectric.buildActivity(CameraPermissionsActivity.class,
                nextStarted(CameraPermissionsActivity.class)).setup().get();
        // The request the screen made is answered with a denial, as the system dialog would answer
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reports action 3 with the app's no-permission text and closes the screen.
        assertEquals(3, calls.get(0)[0]);
        assertEquals(activity.getString(R.string.strApplicationDoNotHavePermission), calls.get(0)[2]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startFaceCaptureOpensTheFaceScreenAgainAfterBack() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DocumentReader.Instance().startFaceCapture(completion);
        Robolectric.buildActivity(CameraPermissionsActivity.class, nextStarted(CameraPermissionsActivity.class)).setup();
        // Back on the face screen reports action 2.
        Robolectric.buildActivity(FaceCaptureActivity.class, nextStarted(FaceCaptureActivity.class)).setup().get().onBackPressed();
        assertEquals(2, calls.get(0)[0]);
        // A second start after that cancel must open the permission screen again.
        DocumentReader.Instance().startFaceCapture(completion);
        nextStarted(CameraPermissionsActivity.class);
    }

    @Test
    public void scenarioSavedForTheScannerIsPutBackOnlyOnce() {
        // After back, the scenario must read MRZ again. After the switch to Locate, a later
        // recognizeImage must leave Locate in place, so a saved value is put back only once.
        DocumentReader.Instance().functionality.pictureOnBoundsReady = true;
        openScanner().onBackPressed();
        assertEquals("MRZ", DocumentReader.Instance().processParams.scenario);
        DocumentReader.Instance().processParams.scenario = "Locate";
        DocumentReader.Instance().recognizeImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), completion);
        assertEquals("Locate", DocumentReader.Instance().processParams.scenario);
    }

    private ActivityController<RfidActivity> openChipScreen() {
        DocumentReader.Instance().startRFIDReader(completion);
        ActivityController<RfidActivity> controller =
                Robolectric.buildActivity(RfidActivity.class, nextStarted(RfidActivity.class)).setup();
        // Once resumed, the chip screen must have enabled NFC foreground dispatch for itself.
        assertSame(controller.get(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        return controller;
    }

    private static Intent tagDiscovered() {
        // 3 is TagTechnology.ISO_DEP.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
        // Wraps the tag as EXTRA_TAG in a tech-discovered intent, the form in which a discovered
        // tag is delivered.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void startRFIDReaderOpensTheChipScreenAndStopRFIDReaderClosesIt() {
        RfidActivity activity = openChipScreen().get();
        // The stop goes through the reader, and the idle lets it reach the activity.
        DocumentReader.Instance().stopRFIDReader();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTagReachesReadRFIDAndTheRefusalTheCaller() throws Exception {
        ActivityController<RfidActivity> controller = openChipScreen();
        // newIntent delivers the tag the way foreground dispatch would. The reader refuses it, and
        // the chip screen then finishes.
        controller.newIntent(tagDiscovered());
        DocumentReaderTest.waitFor(calls, 1);
        assertEquals(3, calls.get(0)[0]);
        assertEquals("Not initialized", calls.get(0)[2]);
        assertTrue(controller.get().isFinishing());
    }
}
