// Starts the stand-in servers on loopback: the operator's backend (Backend, port 8089, under
// /api/), beside it the document-reading library's database server (DatabaseServer, port 8089,
// under /db/), and the face service (FaceService, port 8090, under /face/v1.0/), which the real
// operator's servers, database server and cloud face service stand for here. Tests call
// startOnce(); main() starts them and blocks.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServers {
    public static final int BACKEND_PORT = 8089;
    public static final int FACE_PORT = 8090;
    public static final String FACE_ENDPOINT = "http://127.0.0.1:" + FACE_PORT + "/face/v1.0";

    // A System property, not a static field: Robolectric loads this class anew in each sandbox.
    private static final String STARTED = "stubs.servers.started";

    /** Starts the servers unless this JVM already runs them. */
    public static void startOnce() throws IOException {
        synchronized (System.class) {
            if (System.getProperty(STARTED) == null) {
                start();
                System.setProperty(STARTED, "true");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stubs: backend on http://127.0.0.1:" + BACKEND_PORT
                + "/api/, database on http://127.0.0.1:" + BACKEND_PORT + "/db/, face service on " + FACE_ENDPOINT);
        Thread.currentThread().join();
    }

    private static void start() throws IOException {
        // Images are read and scaled with java.awt, which needs no display.
        System.setProperty("java.awt.headless", "true");
        // The face service's key is made anew for each run; the backend hands it out.
        String key = UUID.randomUUID().toString().replace("-", "");
        File sims = new File(System.getProperty("stubs.sims", "stubs/servers/sims.txt"));
        if (!sims.isFile()) {
            throw new IOException("SIM list not found: " + sims.getAbsolutePath());
        }
        ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        HttpServer face = HttpServer.create(new InetSocketAddress("127.0.0.1", FACE_PORT), 0);
        face.createContext("/face/v1.0/", new FaceService(key));
        face.setExecutor(threads);
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", BACKEND_PORT), 0);
        backend.createContext("/api/", new Backend(sims, FACE_ENDPOINT, key));
        backend.createContext("/db/", new DatabaseServer(new File(sims.getParentFile(), "db.dat"),
                "http://127.0.0.1:" + BACKEND_PORT + "/db/"));
        backend.setExecutor(threads);
        face.start();
        backend.start();
    }
}
