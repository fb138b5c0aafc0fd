/*
 * Robolectric tests of DocumentReader's public calls, run in-process. resetReader and waitFor are
 * static so the other test classes in the package share them. Each setUp first clears the reader's
 * static singleton and tasks, and each asynchronous result is awaited by idling the main looper.
 * The completion records the action, results, error and calling thread of each callback, so tests
 * can check both what was reported and that it arrived on the main thread.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.ralnevio.core.NativeWrapper;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DocumentReaderTest {

    private Application app;
    /**
     * Thread-safe list because background tasks may add to it from their own threads while the
     * test reads it.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final DocumentReader.DocumentReaderCompletion completion = new DocumentReader.DocumentReaderCompletion() {
        @Override
        public void onCompleted(int action, DocumentReaderResults results, String error) {
            calls.add(new Object[]{action, results, error, Thread.currentThread()});
        }
    };

    /** Drops the reader, its tasks and the native wrapper a previous test left in this sandbox. */
    static void resetReader() throws Exception {
        // Each named static field is cleared with set(null, null). A renamed field makes
        // getDeclaredField throw, so this list must follow DocumentReader's fields.
        for (String name : new String[]{"mInstance", "initializationTask", "recognitionTask", "rfidReadingTask", "dbDownloadTask"}) {
            Field f = DocumentReader.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The native wrapper's static instance is cleared as well, so no wrapper from an earlier
        // test is reused.
        Field f = NativeWrapper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the list holds n entries (background work runs on real threads). */
    static void waitFor(List<?> list, int n) throws InterruptedException {
        // Runs at most 1000 rounds of about 10 ms each, roughly ten seconds, before the assertion
        // reports a timeout. Each idle delivers the callbacks posted to the main thread.
        for (int i = 0; i < 1000 && list.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", list.size() >= n);
    }

    @Before
    public void setUp() throws Exception {
        resetReader();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeReaderIsRefusedAndTheJobsRunIntoTheRefusal() throws Exception {
        // NFC is reported as present so that getCanRFID below can be true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        final List<Object[]> init = new CopyOnWriteArrayList<>();
        DocumentReader reader = DocumentReader.Instance();
        // These three bytes are not a license the reader accepts, so initialization completes with
        // failure.
        reader.initializeReader(app, new byte[]{1, 2, 3}, new DocumentReader.DocumentReaderInitCompletion() {
            @Override
            public void onInitCompleted(boolean success, String error) {
                init.add(new Object[]{success, error});
            }
        });
        waitFor(init, 1);
        assertEquals(false, init.get(0)[0]);
        assertEquals("The license is not valid", init.get(0)[1]);
        assertFalse(reader.getDocumentReaderIsReady());
        // Even after the refusal, the license, version and scenario list must be filled in.
        assertTrue(reader.licenseResult.license.showLogo);
        assertEquals("0.1-stand-in", reader.version.core);
        assertEquals(2, reader.availableScenarios.size());
        assertEquals("Locate", reader.availableScenarios.get(0).name);
        assertTrue(reader.getCanRFID());

        // Work asked of an uninitialized reader still reaches the completion, as action 3 with
        // "Not initialized", delivered on the main thread.
        reader.recognizeImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), completion);
        waitFor(calls, 1);
        assertEquals(3, calls.get(0)[0]);
        assertEquals("Not initialized", calls.get(0)[2]);
        assertSame(Looper.getMainLooper().getThread(), calls.get(0)[3]);

        // showScanner does not wait for readiness; it starts the camera permission screen straight
        // away.
        reader.showScanner(completion);
        assertEquals(CameraPermissionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Stopping and deinitializing a reader that never became ready must not throw, and must
        // leave it not ready.
        reader.stopScanner();
        reader.deinitializeReader();
        assertFalse(reader.getDocumentReaderIsReady());
    }

    @Test
    public void prepareDatabaseInstallsTheServersDatabaseOnlyWhenItIsMissing() throws Exception {
        StubServers.startOnce();
        final List<Object[]> prepared = new CopyOnWriteArrayList<>();
        DocumentReader.DocumentReaderPrepareCompletion prepare = new DocumentReader.DocumentReaderPrepareCompletion() {
            @Override
            public void onPrepareCompleted(boolean status, String error) {
                prepared.add(new Object[]{status, error});
            }

            @Override
            public void onPrepareProgressChanged(int progress) {
            }
        };
        // An ID with no description on the server fails with that message.
        DocumentReader.Instance().prepareDatabase(app, "Unknown", prepare);
        waitFor(prepared, 1);
        assertEquals(false, prepared.get(0)[0]);
        assertEquals("Couldn't find any database description for this ID", prepared.get(0)[1]);

        // For "Full", the downloaded file in the wrapper's root directory must equal the server's
        // db.dat byte for byte.
        DocumentReader.Instance().prepareDatabase(app, "Full", prepare);
        waitFor(prepared, 2);
        assertEquals(true, prepared.get(1)[0]);
        File db = new File(DocumentReader.Instance().nativeWrapper.rootFilePath, "db.dat");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/servers/db.dat")), Files.readAllBytes(db.toPath()));

        // The file now exists, so this third call answers before returning. That is why no waitFor
        // precedes the size check.
        DocumentReader.Instance().prepareDatabase(app, "Full", prepare);
        assertEquals(3, prepared.size());
        assertEquals("Database is ready", prepared.get(2)[1]);
    }

    @Test
    public void parsedGroupsAreReadBackThroughTheResultGetters() throws Exception {
        assertTrue(DocumentReader.checkNativeWrapper(app));
        // A 3 by 2 bitmap is PNG-encoded and Base64-encoded without line breaks, to serve as the
        // image of both graphic fields. The width check of 3 below proves the image was decoded.
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // The answer holds five containers told apart by resultType: document type, text,
        // graphics, image quality and position. It is written with single quotes, which the parser
        // must accept.
        String answer = "{'ProcessingFinished':1,'ContainerList':{'List':["
                + "{'resultType':9,'pageIdx':0,'DocumentType':{'name':'Passport','documentID':7}},"
                + "{'resultType':15,'pageIdx':0,'Text':{'status':1,'fields':[{'fieldType':8,'values':["
                + "7,{'sourceType':17,'value':'SMYTH'},{'sourceType':3,'value':'SMITH'}]}]}},"
                + "{'resultType':6,'pageIdx':0,'Graphics':[{'FieldType':201,'LightType':6,'image':{'image':'" + b64 + "'}},"
                + "{'FieldType':202,'SourceType':19,'image':{'image':'" + b64 + "'}}]},"
                + "{'resultType':30,'pageIdx':0,'ImageQuality':{'imageQualityList':[{'type':1,'result':0},{'type':0,'result':1}]}},"
                + "{'resultType':85,'pageIdx':0,'Position':{'resultStatus':1,'objArea':70,'center':{'x':320,'y':240},'width':400,'height':250}}"
                + "]}}";
        // parseResults calls the completion before returning, so calls can be read at once.
        DocumentReader.Instance().parseResults(answer, completion);

        assertEquals(1, calls.get(0)[0]);
        DocumentReaderResults results = (DocumentReaderResults) calls.get(0)[1];
        assertEquals(5, results.jsonResult.results.size());
        // Field type 8 carries a bare 7 and two values. The plain lookup must give the value with
        // sourceType 3, while naming page 0 and source 17 gives the other one.
        assertEquals("SMITH", results.getTextFieldValueByType(8));
        assertEquals("SMITH", results.textResult.fields.get(0).value().value);
        assertEquals("SMYTH", results.getTextFieldValueByType(8, 0, 17));
        assertEquals(1, results.overallResult);
        // Field 201 is found with 6, its light type, but not with 19. Field 202 is found with 19,
        // its source type.
        assertEquals(3, results.getGraphicFieldImageByType(201, 6).getWidth());
        assertNull(results.getGraphicFieldImageByType(201, 19));
        assertNotNull(results.getGraphicFieldImageByType(202, 19));
        // Quality results are looked up by type, not by list position: type 1 comes first in the
        // list and has result 0.
        assertEquals(0, results.getQualityResult(1));
        assertEquals(1, results.getQualityResult(0));
        assertEquals(320, results.documentPosition.center.x);
        assertEquals(70, results.documentPosition.objArea);
        assertEquals("Passport", results.documentType.name);
    }

    @Test
    public void uvAndWhiteAnswerAsksForTheLastUvImageAndMalformedAnswerFails() throws Exception {
        assertTrue(DocumentReader.checkNativeWrapper(app));
        DocumentReader reader = DocumentReader.Instance();
        // An unfinished answer listing light types 6 and 128 reports action 6.
        reader.parseResults("{'ProcessingFinished':0,'lightType':[6,128]}", completion);
        assertEquals(6, calls.get(0)[0]);
        // An empty answer gives action 7 together with a results object.
        reader.parseResults("", completion);
        assertEquals(7, calls.get(1)[0]);
        assertNotNull(calls.get(1)[1]);

        // Truncated JSON gives action 3 and no results. The final count shows each call was
        // reported exactly once.
        reader.parseResults("{'ProcessingFinished':1,'ContainerList':[", completion);
        assertEquals(3, calls.get(2)[0]);
        assertNull(calls.get(2)[1]);
        assertEquals(3, calls.size());
    }

    @Test
    public void processParamsKeepTheUvTorchFlagThroughJson() {
        ProcessParam params = new ProcessParam();
        // The flag set to true must survive toJson followed by fromJson.
        params.uvTorchEnabled = true;
        assertTrue(ProcessParam.fromJson(params.toJson()).uvTorchEnabled);
    }
}
