/*
 * Covers the ICCID login screen: validation of the two fields, the permission request, the network
 * check and the server's answers. Each test resets the app and builds a new LoginActivity, and
 * submit fills both fields and taps Next. Field, permission and offline checks show their alerts
 * at once, while server calls run on background threads and are awaited. The last test makes one
 * call hang by routing it through a socket that never answers and restores the proxy selector
 * itself.
 */
package com.solnetor.simregistration_bel;

import static com.solnetor.simregistration_bel.AppTestSupport.LISTED_ICCID;
import static com.solnetor.simregistration_bel.AppTestSupport.alertMessage;
import static com.solnetor.simregistration_bel.AppTestSupport.await;
import static com.solnetor.simregistration_bel.AppTestSupport.text;
import static com.solnetor.simregistration_bel.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity mLogin;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        mLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String iccid, String confirmation) {
        type(mLogin, R.id.iccid_et, iccid);
        type(mLogin, R.id.confirm_iccid, confirmation);
        mLogin.findViewById(R.id.next_tv).performClick();
    }

    private void closeAlert() {
        AppTestSupport.closeAlert();
    }

    /** A2: a listed SIM is validated by the server, its details saved and the capture screen opened. */
    @Test
    public void listedIccidSavesSimDetailsAndOpensCapture() throws Exception {
        // Validation goes to the server on a background thread, so the started activity is
        // awaited.
        submit(LISTED_ICCID, LISTED_ICCID);
        await(() -> shadowOf(mLogin).peekNextStartedActivity() != null);
        assertEquals(CapturePhotoActivity.class.getName(),
                shadowOf(mLogin).getNextStartedActivity().getComponent().getClassName());
        AppPreferences prefs = AppPreferences.instance();
        assertEquals(LISTED_ICCID, prefs.getSimInfo());
        assertEquals("447700900123", prefs.getStringValue("mobile_no"));
        // The face-service endpoint is saved from the server's answer, together with the mobile
        // number and a subscription key.
        assertEquals("http://127.0.0.1:8090/face/v1.0", prefs.getStringValue("endPoint"));
        assertTrue(prefs.getStringValue("SubscriptionKey").length() > 0);
    }

    @Test
    public void unlistedIccidShowsTheServersMessage() throws Exception {
        submit("8900000000000000001", "8900000000000000001");
        await(() -> alertMessage() != null);
        // The alert carries the server's own message, naming the ICCID it refused.
        assertEquals("SIM card 8900000000000000001 is not known to the operator", alertMessage());
        assertNull(shadowOf(mLogin).getNextStartedActivity());
    }

    @Test
    public void emptyAndMismatchedIccidsShowTheirAlerts() {
        // Three bad inputs in turn: both fields empty, confirmation empty, then two different
        // numbers. Each alert is closed with its negative button before the next submission.
        submit("", "");
        assertEquals(mLogin.getString(R.string.iccid_invalid_alert), alertMessage());
        closeAlert();
        submit(LISTED_ICCID, "");
        assertEquals(mLogin.getString(R.string.confirm_iccid_invalid_alert), alertMessage());
        closeAlert();
        submit(LISTED_ICCID, "8944500102198304834");
        assertEquals(mLogin.getString(R.string.iccids_mismatch_alert), alertMessage());
        // A mismatch clears both fields.
        assertEquals("", text(mLogin, R.id.iccid_et));
        assertEquals("", text(mLogin, R.id.confirm_iccid));
        assertNull(shadowOf(mLogin).getNextStartedActivity());
    }

    @Test
    public void offlineShowsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check fails on the tap itself, before any request is made.
        shadowOf(cm).setDefaultNetworkActive(false);
        submit(LISTED_ICCID, LISTED_ICCID);
        assertEquals(mLogin.getString(R.string.no_internet), alertMessage());
    }

    @Test
    public void missingPermissionsAreRequestedBeforeTheCheck() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        submit("", "");
        // Only CAMERA is requested, as freshApp granted the two storage permissions.
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(mLogin).getLastRequestedPermission().requestedPermissions));
        // No alert yet: the field check waits for the permission answer.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the check resumes and the empty fields give their alert.
        mLogin.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(mLogin.getString(R.string.iccid_invalid_alert), alertMessage());
    }

    @Test
    public void permissionDeniedForGoodPointsToTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        submit("", "");
        mLogin.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        submit("", "");
        assertEquals(mLogin.getString(R.string.permission_nedd_takephoto), alertMessage());
    }

    /** A server that takes the connection and never answers gives the time-out message. */
    @Test
    public void silentServerGivesTheTimeoutMessage() throws Exception {
        ProxySelector original = ProxySelector.getDefault();
        // A backlog of one lets the connection be accepted while nothing ever reads or answers it,
        // so the request can only time out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppTestSupport.route("validateSimDetails", silent.getLocalSocketAddress());
            submit(LISTED_ICCID, LISTED_ICCID);
            await(() -> alertMessage() != null);
            assertEquals("Request Timeout Please try again later", alertMessage());
        } finally {
            // This class has no tearDown, so the selector is restored here even when the assertion
            // fails.
            ProxySelector.setDefault(original);
        }
    }
}
