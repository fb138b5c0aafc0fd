// Stand-in for the cloud face service the app's face client library talks to (it cannot be had
// here). A plain one: detect finds no face in a near-uniform image and otherwise one face, the
// skin-coloured area (or, without one, the area that stands out from the image's border), and
// keeps a small signature of it (a normalised 16x16 grey thumbnail and a colour histogram);
// verify compares two kept signatures.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

class FaceService implements HttpHandler {
    /** Confidence from which two faces count as one person's. */
    private static final double IDENTICAL_FROM = 0.5;

    private static final int SIDE = 16;
    private static final int BINS = 4;

    private final String mKey;
    private final Map<UUID, double[][]> mSignatures = new ConcurrentHashMap<>();

    FaceService(String key) {
        mKey = key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "BadArgument", "Only POST is served");
            } else if (!mKey.equals(
                    exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) {
                error(exchange, 401, "Unspecified", "The subscription key is wrong or missing");
            } else if (path.endsWith("/detect")) {
                detect(exchange, exchange.getRequestBody().readAllBytes());
            } else if (path.endsWith("/verify")) {
                verify(exchange, new JSONObject(new String(
                        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                error(exchange, 404, "NotFound", "No such operation: " + path);
            }
        } catch (JSONException | IllegalArgumentException e) {
            error(exchange, 400, "BadArgument", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            error(exchange, 500, "InternalError", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void detect(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        BufferedImage image =
                body.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(body));
        if (image == null) {
            error(exchange, 400, "InvalidImage", "The image could not be decoded");
            return;
        }
        JSONArray faces = new JSONArray();
        int[] box = findFace(image);
        // At most one face comes back per image here; the service returns every face it finds.
        if (box != null) {
            // Every face gets an id here whatever returnFaceId asked for, and no landmarks are
            // sent even when requested. The service leaves the id out when returnFaceId is false
            // and adds landmarks when they are asked for.
            UUID id = UUID.randomUUID();
            // Signatures stay in memory for as long as the process runs; the service forgets a
            // face id 24 hours after detection.
            mSignatures.put(id, signature(image, box));
            JSONObject rect = new JSONObject();
            rect.put("left", box[0]);
            rect.put("top", box[1]);
            rect.put("width", box[2] - box[0]);
            rect.put("height", box[3] - box[1]);
            JSONObject face = new JSONObject();
            face.put("faceId", id.toString());
            face.put("faceRectangle", rect);
            faces.put(face);
        }
        send(exchange, 200, faces.toString());
    }

    private void verify(HttpExchange exchange, JSONObject request)
            throws IOException, JSONException {
        double[][] first = mSignatures.get(UUID.fromString(request.getString("faceId1")));
        double[][] second = mSignatures.get(UUID.fromString(request.getString("faceId2")));
        if (first == null || second == null) {
            error(exchange, 404, "FaceNotFound", "No face with this id was detected here");
            return;
        }
        // Shape: correlation of the thumbnails; colour: overlap of the histograms.
        double shape = 0;
        for (int i = 0; i < first[0].length; i++) {
            shape += first[0][i] * second[0][i];
        }
        shape = Math.max(0, shape / first[0].length);
        double colour = 0;
        for (int i = 0; i < first[1].length; i++) {
            colour += Math.min(first[1][i], second[1][i]);
        }
        // Confidence is the thumbnail correlation times the histogram overlap, rounded to five
        // decimals, rather than the score of the service's own face model. For example, shape 0.8
        // and colour 0.9 give 0.72, which counts as identical.
        double confidence = Math.round(shape * colour * 100000) / 100000.0;
        JSONObject answer = new JSONObject();
        answer.put("isIdentical", confidence >= IDENTICAL_FROM);
        answer.put("confidence", confidence);
        send(exchange, 200, answer.toString());
    }

    /** The face's box {left, top, right, bottom}, or null when the image is near-uniform. */
    private static int[] findFace(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        double sum = 0;
        double squares = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int grey = grey(image.getRGB(x, y));
                sum += grey;
                squares += grey * grey;
            }
        }
        double mean = sum / (w * h);
        if (Math.sqrt(squares / (w * h) - mean * mean) < 8) {
            return null;
        }
        boolean[] mask = new boolean[w * h];
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (skin(image.getRGB(x, y))) {
                    mask[y * w + x] = true;
                    count++;
                }
            }
        }
        // Without enough skin colour, whatever differs from the border counts as the face. So a
        // picture holding no face at all can still yield one here, where the service would report
        // none.
        if (count < w * h / 200) {
            // No skin colour: take what stands out from the border's mean colour.
            int[] border = borderMean(image);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = image.getRGB(x, y);
                    mask[y * w + x] = Math.abs(((rgb >> 16) & 255) - border[0])
                            + Math.abs(((rgb >> 8) & 255) - border[1])
                            + Math.abs((rgb & 255) - border[2]) > 60;
                }
            }
        }
        int[] columns = new int[w];
        int[] rows = new int[h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (mask[y * w + x]) {
                    columns[x]++;
                    rows[y]++;
                }
            }
        }
        int[] xs = span(columns);
        int[] ys = span(rows);
        if (xs == null || ys == null || xs[1] - xs[0] < 4 || ys[1] - ys[0] < 4) {
            return null;
        }
        return new int[]{xs[0], ys[0], xs[1], ys[1]};
    }

    /** The widest run of rows (or columns) holding at least a fifth of the fullest one's count. */
    private static int[] span(int[] counts) {
        int max = 0;
        for (int c : counts) {
            max = Math.max(max, c);
        }
        int[] best = null;
        for (int i = 0; i < counts.length; ) {
            if (max == 0 || counts[i] * 5 < max) {
                i++;
                continue;
            }
            int j = i;
            while (j < counts.length && counts[j] * 5 >= max) {
                j++;
            }
            if (best == null || j - i > best[1] - best[0]) {
                best = new int[]{i, j};
            }
            i = j;
        }
        return best;
    }

    /** A normalised grey thumbnail of the box and its colour histogram. */
    private static double[][] signature(BufferedImage image, int[] box) {
        double[] thumb = new double[SIDE * SIDE];
        double[] histogram = new double[BINS * BINS * BINS];
        double bw = (box[2] - box[0]) / (double) SIDE;
        double bh = (box[3] - box[1]) / (double) SIDE;
        int pixels = 0;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) {
                int rgb = image.getRGB(x, y);
                int cell = Math.min(SIDE - 1, (int) ((y - box[1]) / bh)) * SIDE
                        + Math.min(SIDE - 1, (int) ((x - box[0]) / bw));
                thumb[cell] += grey(rgb);
                histogram[((rgb >> 22) & 3) * 16 + ((rgb >> 14) & 3) * 4 + ((rgb >> 6) & 3)]++;
                pixels++;
            }
        }
        double mean = 0;
        for (double v : thumb) {
            mean += v / thumb.length;
        }
        double deviation = 0;
        for (double v : thumb) {
            deviation += (v - mean) * (v - mean) / thumb.length;
        }
        deviation = Math.sqrt(deviation);
        for (int i = 0; i < thumb.length; i++) {
            thumb[i] = deviation == 0 ? 0 : (thumb[i] - mean) / deviation;
        }
        for (int i = 0; i < histogram.length; i++) {
            histogram[i] /= pixels;
        }
        return new double[][]{thumb, histogram};
    }

    private static boolean skin(int rgb) {
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
                && r - Math.min(g, b) > 15;
    }

    private static int[] borderMean(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        long[] sums = new long[3];
        int n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int rgb = image.getRGB(x, y);
                sums[0] += (rgb >> 16) & 255;
                sums[1] += (rgb >> 8) & 255;
                sums[2] += rgb & 255;
                n++;
            }
        }
        return new int[]{(int) (sums[0] / n), (int) (sums[1] / n), (int) (sums[2] / n)};
    }

    private static int grey(int rgb) {
        return (((rgb >> 16) & 255) * 30 + ((rgb >> 8) & 255) * 59 + (rgb & 255) * 11) / 100;
    }

    private static void error(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        JSONObject error = new JSONObject();
        try {
            error.put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, status, error.toString());
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
