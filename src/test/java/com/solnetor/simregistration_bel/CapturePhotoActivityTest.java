/*
 * Drives the photo-capture screen through its outcomes under Robolectric. Each test resets the
 * app, registers a back and a front camera, logs in and starts from the CapturePhotoActivity that
 * login opens. captureId answers the document-type question and photographs the ID through the
 * camera screen, and takeSelfie adds the selfie. Results arrive from background threads, so the
 * tests wait with await and then read preferences, session values, the button label and dialog
 * texts. Single calls are failed or rewritten by routing them through a proxy (a closed port or a
 * server with fixed JSON), and tearDown puts the default selector back.
 */
package com.solnetor.simregistration_bel;

import static com.solnetor.simregistration_bel.AppTestSupport.SKIN;
import static com.solnetor.simregistration_bel.AppTestSupport.alertMessage;
import static com.solnetor.simregistration_bel.AppTestSupport.await;
import static com.solnetor.simregistration_bel.AppTestSupport.dialogText;
import static com.solnetor.simregistration_bel.AppTestSupport.idPhoto;
import static com.solnetor.simregistration_bel.AppTestSupport.passportMrz;
import static com.solnetor.simregistration_bel.AppTestSupport.takePicture;
import static com.solnetor.simregistration_bel.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;

import com.solnetor.simregistration_bel.common.SessionManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CapturePhotoActivityTest {

    private CapturePhotoActivity mCapture;

    /**
     * Read when each test instance is created, before any test calls route, so tearDown can
     * restore it and one test's routing does not leak into the next.
     */
    private final ProxySelector mProxySelector = ProxySelector.getDefault();

    @After
    public void tearDown() {
        ProxySelector.setDefault(mProxySelector);
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        // The facing constant is also the camera id here, which is why the tests compare
        // getLastOpenedCameraId with CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        mCapture = AppTestSupport.loginAndOpenCapture();
    }

    /** Answers the passport / other-ID question, then taps Capture and takes the picture. */
    private void captureId(int choice, byte[] photo) throws Exception {
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 answers passport and item 1 the other ID; the choice only counts once the
        // positive button confirms it.
        question.getListView().performItemClick(null, choice, choice);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mCapture.findViewById(R.id.next_tv).performClick();
        takePicture(mCapture, photo);
        // The ID side must be taken with the back camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    private void reachSelfieStage() throws Exception {
        // The number is padded to nine characters with '<' and the dates are YYMMDD, so an expiry
        // of 300101 is read back as 2030/01/01.
        captureId(0, idPhoto(passportMrz("X1234567<", "850302", "300101")));
        // The selfie prompt appearing in selfi_id is the sign that the ID was accepted.
        await(() -> mCapture.getString(R.string.take_a_selfie).equals(text(mCapture, R.id.selfi_id)));
    }

    private void takeSelfie(Color skin) throws Exception {
        mCapture.findViewById(R.id.next_tv).performClick();
        takePicture(mCapture, AppTestSupport.selfie(skin));
        // The selfie must be taken with the front camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    /** A3: the passport photo's face is found, its MRZ read and saved, the document accepted. */
    @Test
    public void passportPhotoIsReadAndLeadsToTheSelfie() throws Exception {
        reachSelfieStage();
        AppPreferences prefs = AppPreferences.instance();
        assertEquals("ERIKA JOHANNA MARIA", prefs.getStringValue("firstname"));
        assertEquals("MUSTERMANN", prefs.getStringValue("lastname"));
        assertEquals("X1234567", prefs.getStringValue("number"));
        assertEquals("1985/03/02", prefs.getStringValue("dob"));
        assertEquals("2030/01/01", prefs.getStringValue("Exp_date"));
        // The session keeps the path of the file the ID picture was written to.
        assertEquals(CapturePhotoActivity.filePath, SessionManager.getString("id_proff_path", mCapture));
        assertEquals(mCapture.getString(R.string.capture), text(mCapture, R.id.next_tv));
    }

    /** A4: a selfie of the same face passes the match and Next opens the review, filled from the MRZ. */
    @Test
    public void matchingSelfieOpensTheFilledReview() throws Exception {
        reachSelfieStage();
        takeSelfie(SKIN);
        // proof_validated is set once the face match has passed.
        await(() -> mCapture.proof_validated);
        assertEquals(mCapture.getString(R.string.next), text(mCapture, R.id.next_tv));
        mCapture.findViewById(R.id.next_tv).performClick();
        Intent next = shadowOf(mCapture).getNextStartedActivity();
        assertEquals(ValidationActivity.class.getName(), next.getComponent().getClassName());
        ValidationActivity review = Robolectric.buildActivity(ValidationActivity.class, next).setup().get();
        assertEquals("ERIKA JOHANNA MARIA", text(review, R.id.firstname));
        assertEquals("X1234567", text(review, R.id.email));
        assertEquals("447700900123", text(review, R.id.phone_no));

        // Back on this screen, the button starts again from the ID front.
        mCapture.findViewById(R.id.next_tv).performClick();
        // After the review, the next camera request carries picture "0" again, so the flow
        // restarts from the first side.
        assertEquals("0", shadowOf(mCapture).getNextStartedActivityForResult().intent.getStringExtra("picture"));
    }

    @Test
    public void failedVerificationShowsItsAlertAndRetry() throws Exception {
        reachSelfieStage();
        SocketAddress closed;
        // The socket is closed as soon as its port is known, so nothing listens at that address
        // and the /verify call cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalSocketAddress();
        }
        AppTestSupport.route("/verify", closed);
        takeSelfie(SKIN);
        await(() -> alertMessage() != null);
        assertEquals(mCapture.getString(R.string.verification_failed), alertMessage());
        assertEquals(mCapture.getString(R.string.Retry), text(mCapture, R.id.next_tv));
    }

    @Test
    public void otherPersonsSelfieShowsTheMismatchAndRetry() throws Exception {
        reachSelfieStage();
        // This skin colour differs from the one on the ID photo, so the match fails.
        takeSelfie(new Color(141, 85, 36));
        await(() -> mCapture.getString(R.string.Retry).equals(text(mCapture, R.id.next_tv)));
        assertFalse(mCapture.proof_validated);
        assertEquals(mCapture.getString(R.string.photos_mismatch), dialogText(R.id.dialog_result));
        // After a mismatch the proof step is 1; an ID refused before the selfie leaves it at 0.
        assertEquals(1, Cameraactivity.proof);
    }

    @Test
    public void expiredPassportIsUploadedAndRefused() throws Exception {
        // An expiry of 120415 is in the past, so the server's refusal names 2012/04/15.
        captureId(0, idPhoto(passportMrz("L898902C3", "740812", "120415")));
        await(() -> alertMessage() != null);
        assertEquals("Document expired on 2012/04/15", alertMessage());
        // The selfie prompt stays empty because the document was refused before that stage.
        assertEquals("", text(mCapture, R.id.selfi_id));
        assertEquals(0, Cameraactivity.proof);
    }

    /** An answer without the holder's details, or with some missing, is reported as unreadable. */
    @Test
    public void readWithoutHolderDetailsIsReportedUnreadable() throws Exception {
        // Shared start of both answers: errcode 0 and the MRZ lines, left unclosed so each server
        // below appends either a data object holding only firstName or just the closing brace.
        String answer = "{'errcode':0,'mrz':['P<UTOMUSTERMANN<<ERIKA','X1234567<']";
        byte[] photo = idPhoto(passportMrz("X1234567<", "850302", "300101"));
        HttpServer partial = AppTestSupport.answering(answer + ",'data':{'firstName':'ERIKA'}}");
        // Calls whose path ends with userinformation go to this server as an HTTP proxy and get
        // its fixed answer; every other call goes straight.
        AppTestSupport.route("userinformation", partial.getAddress());
        captureId(0, photo);
        await(() -> alertMessage() != null);
        assertEquals("Unable to read the information from the photo ID", alertMessage());
        AppTestSupport.closeAlert();
        // Stopped before the second server is routed, so the retry cannot reach the first answer.
        partial.stop(0);

        HttpServer noData = AppTestSupport.answering(answer + "}");
        AppTestSupport.route("userinformation", noData.getAddress());
        // The retry taps the button and takes the picture again without a new document-type
        // question.
        mCapture.findViewById(R.id.next_tv).performClick();
        takePicture(mCapture, photo);
        await(() -> alertMessage() != null);
        assertEquals("Unable to read the information from the photo ID", alertMessage());
        noData.stop(0);
    }

    @Test
    public void photoWithoutFaceAsksToCaptureAgain() throws Exception {
        // A blank page has no face, so the photo is refused before its MRZ is read.
        captureId(0, AppTestSupport.blank());
        await(() -> dialogText(R.id.dialog_result) != null);
        assertEquals(mCapture.getString(R.string.capture_again), dialogText(R.id.dialog_result));
        assertEquals(mCapture.getString(R.string.capture), text(mCapture, R.id.next_tv));
    }

    /** Another ID: after the front the back is asked for, and its MRZ is read from that side. */
    @Test
    public void otherIdReadsTheMrzFromTheSecondSide() throws Exception {
        // The front of another ID is given as a face-only picture; proof reaches 2 when the app
        // asks for the back.
        captureId(1, AppTestSupport.selfie(SKIN));
        await(() -> Cameraactivity.proof == 2);
        // No tap is needed here: the app starts the camera request for the back by itself, and
        // takePicture answers it with a TD1 MRZ.
        takePicture(mCapture, idPhoto(AppTestSupport.idCardMrz("D23145890", "740812", "340415")));
        await(() -> mCapture.getString(R.string.take_a_selfie).equals(text(mCapture, R.id.selfi_id)));
        assertEquals("D23145890", AppPreferences.instance().getStringValue("number"));
        // The picture of the second side is stored under its own session key.
        assertTrue(SessionManager.getString("id_proff_path1", mCapture).length() > 0);
    }
}
