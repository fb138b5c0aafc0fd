/*
 * Exercises DbDownloadTask against a local HTTP server. setUp starts the server on a free loopback
 * port and serves database bytes at db.dat. download publishes a JSON description at a new path,
 * runs the task on it, and idles the main looper until the single completion callback arrives. The
 * test checks two refusals: a checksum mismatch and a description that names no database.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbDownloadTaskTest {

    private final byte[] database = "stand-in documents database".getBytes();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        DocumentReaderTest.resetReader();
        // The native wrapper must exist before the test reads its rootFilePath.
        assertTrue(DocumentReader.checkNativeWrapper(RuntimeEnvironment.getApplication()));
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        serve("db.dat", database);
        server.start();
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032X zero-pads it to 32 uppercase hex digits. A
        // digest starting with byte 0x0A therefore still prints as "0A...".
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final byte[] body) {
        server.createContext("/" + path, exchange -> {
            // The length sent is the exact body size, so the client receives a complete
            // fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private Object[] download(String name, String description) throws Exception {
        serve(name, description.getBytes());
        // The callback may arrive off the test thread, so the list must accept concurrent adds.
        final List<Object[]> done = new CopyOnWriteArrayList<>();
        new DbDownloadTask(base + name, new DocumentReader.DocumentReaderPrepareCompletion() {
            @Override
            public void onPrepareCompleted(boolean status, String error) {
                done.add(new Object[]{status, error});
            }

            @Override
            public void onPrepareProgressChanged(int progress) {
            }
        }, false).execute();
        DocumentReaderTest.waitFor(done, 1);
        return done.get(0);
    }

    @Test
    public void refusesAWrongChecksumAndADescriptionWithoutDatabase() throws Exception {
        // The hash is of one zero byte, not of the served bytes. The check therefore fails, and no
        // db.dat may be left behind.
        Object[] result = download("a.json", "{\"url\":\"" + base + "db.dat\",\"hash\":\"" + md5(new byte[1]) + "\"}");
        assertEquals(false, result[0]);
        assertEquals("Error during downloading database, incorrect checksum value", result[1]);
        assertFalse(new File(DocumentReader.Instance().nativeWrapper.rootFilePath, "db.dat").exists());

        // A description with an id and no url must end in the no-compatible-database error.
        result = download("b.json", "{\"id\":\"Full\"}");
        assertEquals(false, result[0]);
        assertEquals("Can't find compatible database with input ID for this Core", result[1]);
    }
}
