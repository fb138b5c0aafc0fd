/*
 * Robolectric tests that feed camera frames to DocumentReaderApi.Instance().processVideoFrame with
 * a CaptureCameraActivity as receiver. They judge the outcome by the activity's private
 * mCurrentStatus, which is read by reflection. The status is set to 0 before a frame is sent, so
 * any later non-zero value shows that an answer arrived.
 */
package com.solnetor.simregistration_bel.common;

import static com.solnetor.simregistration_bel.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;

import com.solnetor.simregistration_bel.AppTestSupport;
import com.solnetor.simregistration_bel.CaptureCameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DocumentReaderApiTest {

    private CaptureCameraActivity mScreen;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        mScreen = Robolectric.buildActivity(CaptureCameraActivity.class).setup().get();
    }

    private int status() throws Exception {
        Field field = CaptureCameraActivity.class.getDeclaredField("mCurrentStatus");
        field.setAccessible(true);
        return field.getInt(mScreen);
    }

    private void process(byte[] jpeg) throws Exception {
        // Reset to 0 first: the await below waits for any non-zero status, so a value left over
        // from an earlier frame would end the wait at once.
        mScreen.setmCurrentStatus(0);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // processVideoFrame gives -1 straight away; the actual outcome arrives later through
        // mCurrentStatus.
        assertEquals(-1, DocumentReaderApi.Instance().processVideoFrame(mScreen, frame));
        await(() -> {
            try {
                return status() != 0;
            } catch (Exception e) {
                // Wraps the checked reflection failure so the polling lambda can throw it.
                throw new AssertionError(e);
            }
        });
    }

    /** A6: a frame with an MRZ gives status 8 and the parsed holder details; one without gives 1. */
    @Test
    public void frameWithMrzGivesStatus8AndResultOtherwise1() throws Exception {
        process(AppTestSupport.idPhoto(AppTestSupport.passportMrz("X1234567<", "850302", "300101")));
        assertEquals(8, status());
        assertEquals("X1234567", DocumentReaderApi.Instance().getResultData().getData().getDocumentNumber());
        assertEquals("MUSTERMANN", DocumentReaderApi.Instance().getResultData().getData().getLastName());

        process(AppTestSupport.blank());
        assertEquals(1, status());
    }

    @Test
    public void answerAfterDestroyIsDropped() throws Exception {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        DocumentReaderApi.Instance().processVideoFrame(mScreen, frame);
        DocumentReaderApi.Instance().destroy();
        CountDownLatch answered = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in queue order, so this countdown runs
        // only after every task queued ahead of it has ended. Idling the main looper then delivers
        // anything those tasks posted, and the status must still be 0.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(90, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, status());
    }
}
