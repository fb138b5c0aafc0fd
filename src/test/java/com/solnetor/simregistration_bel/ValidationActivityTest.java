/*
 * Robolectric tests of ValidationActivity, the screen where the holder details that were read are
 * reviewed and submitted. setUp stores a holder's details in AppPreferences. It writes an ID photo
 * whose MRZ agrees with those details and a selfie into a temporary directory, and records both
 * paths through SessionManager. Only then does it build the activity, so the activity starts from
 * that state. Each test acts through the views (clicks, typed text, the date dialog) and checks
 * the shown text, alert messages, the next started activity or the stored preferences.
 */
package com.solnetor.simregistration_bel;

import static com.solnetor.simregistration_bel.AppTestSupport.LISTED_ICCID;
import static com.solnetor.simregistration_bel.AppTestSupport.alertMessage;
import static com.solnetor.simregistration_bel.AppTestSupport.await;
import static com.solnetor.simregistration_bel.AppTestSupport.text;
import static com.solnetor.simregistration_bel.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.solnetor.simregistration_bel.common.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ValidationActivityTest {

    private ValidationActivity mReview;

    /** The state the capture screen leaves behind after a passport and a matching selfie. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        AppPreferences prefs = AppPreferences.instance();
        prefs.saveSimInfo(LISTED_ICCID);
        prefs.saveStringValue("mobile_no", "447700900123");
        prefs.saveStringValue("firstname", "ERIKA");
        prefs.saveStringValue("lastname", "MUSTERMANN");
        prefs.saveStringValue("number", "X1234567");
        // Stored as yyyy/MM/dd, and the first test expects it back unchanged in the dob field; a
        // date picked from the calendar is shown as dd-MM-yyyy instead.
        prefs.saveStringValue("dob", "1985/03/02");
        prefs.saveStringValue("Exp_date", "2030/01/01");
        prefs.saveStringValue("sex", "F");
        File dir = Files.createTempDirectory("review").toFile();
        File id = new File(dir, "id.jpg");
        File selfie = new File(dir, "selfie.jpg");
        // The MRZ agrees with the saved details: X1234567 is padded with '<' to the nine
        // characters of the MRZ number field, 850302 is 1985/03/02 and 300101 is 2030/01/01, both
        // in yyMMdd.
        Files.write(id.toPath(), AppTestSupport.idPhoto(AppTestSupport.passportMrz("X1234567<", "850302", "300101")));
        Files.write(selfie.toPath(), AppTestSupport.selfie(AppTestSupport.SKIN));
        SessionManager.putString("id_proff_path", id.getPath(), AppController.getInstance());
        SessionManager.putString("selfi_profilepic", selfie.getPath(), AppController.getInstance());
        // setup() takes the activity through create, start and resume, so every value above must
        // already be stored when it is called.
        mReview = Robolectric.buildActivity(ValidationActivity.class).setup().get();
    }

    private void submit() {
        mReview.findViewById(R.id.submit_tv).performClick();
    }

    /** A5: the review shows what was read; submitting uploads it and opens the result screen. */
    @Test
    public void filledReviewIsSubmittedAndOpensResult() throws Exception {
        assertEquals("ERIKA", text(mReview, R.id.firstname));
        assertEquals("MUSTERMANN", text(mReview, R.id.lastname));
        assertEquals("X1234567", text(mReview, R.id.email));
        assertEquals("1985/03/02", text(mReview, R.id.dob));
        assertEquals("447700900123", text(mReview, R.id.phone_no));
        type(mReview, R.id.phone_no, "447700900999");
        submit();
        // Polls with peek, which leaves the queued intent in place for getNextStartedActivity
        // below; the start is not expected to be queued at the moment of the click.
        await(() -> shadowOf(mReview).peekNextStartedActivity() != null);
        assertEquals(ResultActivity.class.getName(),
                shadowOf(mReview).getNextStartedActivity().getComponent().getClassName());
        // The number typed before submitting must have replaced the one saved in setUp.
        assertEquals("447700900999", AppPreferences.instance().getStringValue("mobile_no"));
    }

    @Test
    public void missingSelfieFileLeavesTheReviewUsable() {
        // With invalid data no longer allowed, Robolectric's BitmapFactory returns null for input
        // it cannot decode instead of a placeholder bitmap, so the missing selfie really looks
        // missing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SessionManager.putString("selfi_profilepic", "", AppController.getInstance());
        ValidationActivity review = Robolectric.buildActivity(ValidationActivity.class).setup().get();
        assertEquals("ERIKA", text(review, R.id.firstname));
    }

    @Test
    public void emptyNamesAndBirthDateShowTheirAlerts() {
        int[] fields = {R.id.firstname, R.id.lastname, R.id.dob};
        int[] alerts = {R.string.first_name_alert, R.string.last_name_alert, R.string.dob_alert};
        for (int i = 0; i < fields.length; i++) {
            // Each round blanks only fields[i] and fills the others with X, so exactly one check
            // can fail: for i = 1 the fields are firstname X, lastname empty and dob X, which must
            // give last_name_alert.
            for (int field : fields) {
                type(mReview, field, field == fields[i] ? "" : "X");
            }
            submit();
            assertEquals(mReview.getString(alerts[i]), alertMessage());
            // Closed before the next round so that the alert read next is the new one.
            AppTestSupport.closeAlert();
        }
        assertNull(shadowOf(mReview).getNextStartedActivity());
    }

    @Test
    public void birthDateIsPickedFromTheCalendar() {
        mReview.findViewById(R.id.dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March: the date is 5 March 2001, expected as
        // 05-03-2001.
        picker.updateDate(2001, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's listener is delivered through a main-looper message, so the looper
        // is idled before dob is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-03-2001", text(mReview, R.id.dob));
    }

    @Test
    public void serversRefusalIsShown() throws Exception {
        // A blank ICCID makes the registration lack iccid; the expected text is the refusal that
        // Backend.upload composes for the first required key it finds blank.
        AppPreferences.instance().saveSimInfo("");
        submit();
        await(() -> alertMessage() != null);
        assertEquals("Registration refused: iccid is missing", alertMessage());
        assertNull(shadowOf(mReview).getNextStartedActivity());
    }
}
