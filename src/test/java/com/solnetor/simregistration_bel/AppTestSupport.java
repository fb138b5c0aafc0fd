package com.solnetor.simregistration_bel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.solnetor.simregistration_bel.common.DocumentReaderApi;
import com.solnetor.simregistration_bel.common.NetworkDetailsProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.StubServers;

/** Shared steps of the app tests: a fresh app state, waiting, dialogs, pictures, the camera. */
public class AppTestSupport {

    public static final String LISTED_ICCID = "8944500102198304826";
    public static final Color SKIN = new Color(224, 172, 105);

    /** Starts the stand-ins, clears the singletons a new process would not have, grants permissions. */
    public static void freshApp() throws Exception {
        StubServers.startOnce();
        setStatic(AppPreferences.class, "instance", null);
        setStatic(NetworkDetailsProvider.class, "sNetworkDetailsProvider", null);
        setStatic(DocumentReaderApi.class, "mInstance", null);
        Cameraactivity.proof = 0;
        CapturePhotoActivity.filePath = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The message of the alert on screen (not of a progress dialog). */
    public static String alertMessage() {
        return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                ? dialogText(android.R.id.message) : null;
    }

    public static void closeAlert() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in with the ICCID through LoginActivity and opens the capture screen it starts. */
    public static CapturePhotoActivity loginAndOpenCapture() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.iccid_et, LISTED_ICCID);
        type(login, R.id.confirm_iccid, LISTED_ICCID);
        login.findViewById(R.id.next_tv).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(CapturePhotoActivity.class, next).setup().get();
    }

    /**
     * Takes a picture through Cameraactivity as CapturePhotoActivity started it; the emulated
     * camera gives no bytes, so the picture is written into the file the camera screen saved.
     */
    public static Cameraactivity takePicture(CapturePhotoActivity capture, byte[] jpeg) throws Exception {
        Intent request = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Cameraactivity.class.getName(), request.getComponent().getClassName());
        Cameraactivity camera = Robolectric.buildActivity(Cameraactivity.class, request).setup().get();
        camera.findViewById(R.id.capture_tv).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Files.write(Paths.get(CapturePhotoActivity.filePath), jpeg);
        shadowOf(capture).receiveResult(request, Activity.RESULT_OK, null);
        return camera;
    }

    /** ICAO 9303 check digit. */
    static char check(String s) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sum += (c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10) * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    /** The two lines of a passport MRZ (TD3) with valid check digits. */
    public static String[] passportMrz(String number, String birth, String expiry) {
        String l1 = ("P<UTOMUSTERMANN<<ERIKA<JOHANNA<MARIA" + "<<<<<<<<<<").substring(0, 44);
        String a = number + check(number);
        String b = birth + check(birth);
        String c = expiry + check(expiry);
        String p = "<<<<<<<<<<<<<<0";
        return new String[]{l1, a + "UTO" + b + "F" + c + p + check(a + b + c + p)};
    }

    /** The three lines of an ID card MRZ (TD1) with valid check digits. */
    public static String[] idCardMrz(String number, String birth, String expiry) {
        String l1 = "I<UTO" + number + check(number) + "123456789012345";
        String l2 = birth + check(birth) + "F" + expiry + check(expiry) + "UTO" + "12345678901";
        l2 += check(l1.substring(5) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29));
        return new String[]{l1, l2, "MUSTERMANN<<ERIKA<JOHANNA<MARI"};
    }

    /** A photo page: a face and, under it, the MRZ lines, big enough for OCR. */
    public static byte[] idPhoto(String... mrz) throws Exception {
        BufferedImage image = new BufferedImage(2000, 1280, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = draw(image, SKIN);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 60));
        g.setColor(Color.BLACK);
        for (int line = 0; line < mrz.length; line++) {
            for (int i = 0; i < mrz[line].length(); i++) {
                g.drawString(mrz[line].substring(i, i + 1), 40 + i * 44, 1180 - (mrz.length - 1 - line) * 120);
            }
        }
        return jpeg(image);
    }

    /** A selfie: the face alone, in the given skin colour (another colour is another person). */
    public static byte[] selfie(Color skin) throws Exception {
        BufferedImage image = new BufferedImage(2000, 1280, BufferedImage.TYPE_INT_RGB);
        draw(image, skin);
        return jpeg(image);
    }

    /** A picture with nothing on it. */
    public static byte[] blank() throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        draw(image, null);
        return jpeg(image);
    }

    /**
     * White page with a face; the emulated decoder's inSampleSize keeps the top-left eighth of
     * a picture, so the face sits there, as the portrait on a photo page does.
     */
    private static Graphics2D draw(BufferedImage image, Color skin) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (skin != null) {
            double w = image.getWidth() / 8 * 0.6;
            double h = image.getHeight() / 8 * 0.9;
            double x = image.getWidth() / 8 * 0.2;
            double y = image.getHeight() / 8 * 0.05;
            g.setColor(skin);
            g.fill(new java.awt.geom.Ellipse2D.Double(x, y, w, h));
            g.setColor(Color.DARK_GRAY);
            g.fill(new java.awt.geom.Ellipse2D.Double(x + 0.21 * w, y + 0.34 * h, 0.21 * w, 0.09 * h));
            g.fill(new java.awt.geom.Ellipse2D.Double(x + 0.58 * w, y + 0.34 * h, 0.21 * w, 0.09 * h));
            g.fill(new java.awt.geom.Rectangle2D.Double(x + 0.46 * w, y + 0.5 * h, 0.08 * w, 0.19 * h));
            g.fill(new java.awt.geom.Ellipse2D.Double(x + 0.29 * w, y + 0.75 * h, 0.42 * w, 0.09 * h));
        }
        return g;
    }

    /**
     * Sends the calls whose path ends with the given name through the HTTP proxy at the address;
     * the others go straight. The test puts the default selector back.
     */
    public static void route(final String call, final SocketAddress proxy) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().endsWith(call)
                        ? new Proxy(Proxy.Type.HTTP, proxy) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /** A server that answers every request with the given JSON (as a proxy, for route). */
    public static HttpServer answering(String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] jpeg(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
