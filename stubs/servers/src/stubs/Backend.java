// Stand-in for the operator's backend server (it cannot be had here). It serves the calls of
// the app's ApiRequest under /api/: SIM validation against the SIM list in
// stubs/servers/sims.txt, MRZ reading (MrzReader, with tesseract), the document check (expiry)
// and the upload of registrations, which it keeps in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class Backend implements HttpHandler {
    /** Every registration received by uploadData, in order. */
    private final List<JSONObject> mSubmissions =
            Collections.synchronizedList(new ArrayList<JSONObject>());

    private final File mSimList;
    private final String mFaceEndpoint;
    private final String mFaceKey;

    Backend(File simList, String faceEndpoint, String faceKey) {
        mSimList = simList;
        mFaceEndpoint = faceEndpoint;
        mFaceKey = faceKey;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (!"POST".equals(exchange.getRequestMethod())) {
                fail(exchange, 405, "Only POST is served");
                return;
            }
            JSONObject request = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            switch (name) {
                case "validateSimDetails":
                    answer = validateSim(request.optString("iccid").trim());
                    break;
                case "userinformation":
                    answer = readMrz(request.optString("image"), false);
                    break;
                case "getMrzValues":
                    answer = readMrz(request.optString("image"), true);
                    break;
                case "checkdocapi":
                    answer = checkDocument(request);
                    break;
                case "uploadData":
                    answer = upload(request);
                    break;
                default:
                    fail(exchange, 404, "Unknown call " + name);
                    return;
            }
            FaceService.send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            fail(exchange, 400, "Bad request: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            fail(exchange, 500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** An answer that is no business answer: errcode 9 with the reason, and the HTTP status. */
    private static void fail(HttpExchange exchange, int status, String message) throws IOException {
        FaceService.send(exchange, status,
                "{\"errcode\":9,\"errmsg\":" + JSONObject.quote(message) + "}");
    }

    private JSONObject validateSim(String iccid) throws IOException, JSONException {
        // Each line of the SIM list: ICCID and mobile number; '#' starts a comment.
        for (String line : Files.readAllLines(mSimList.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            if (parts.length == 2 && !iccid.isEmpty() && parts[0].equals(iccid)) {
                return new JSONObject().put("errcode", 0).put("mobileno", parts[1])
                        .put("faceendpoint", mFaceEndpoint).put("subscriptionkey", mFaceKey);
            }
        }
        return new JSONObject().put("errcode", 1)
                .put("errmsg", "SIM card " + iccid + " is not known to the operator");
    }

    private JSONObject readMrz(String imageBase64, boolean asText)
            throws IOException, JSONException {
        MrzReader.Mrz mrz = null;
        if (!imageBase64.isEmpty()) {
            try {
                mrz = MrzReader.read(Base64.getDecoder().decode(imageBase64));
            } catch (IllegalArgumentException e) {
                mrz = null;
            }
        }
        JSONObject answer = new JSONObject().put("errcode", 0);
        if (mrz == null) {
            return answer.put("mrz", "null");
        }
        answer.put("mrz", asText ? String.join("\n", mrz.lines) : new JSONArray(mrz.lines));
        return answer.put("data", new JSONObject(mrz.data));
    }

    private JSONObject checkDocument(JSONObject request) throws JSONException {
        String expiry = request.optString("Exp_date");
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setLenient(false);
        try {
            Date expires = format.parse(expiry);
            if (expires.before(format.parse(format.format(new Date())))) {
                return new JSONObject().put("errcode", 2)
                        .put("errmsg", "Document expired on " + expiry);
            }
        } catch (ParseException e) {
            // no readable expiry date: nothing to refuse it for
        }
        return new JSONObject().put("errcode", 0);
    }

    private JSONObject upload(JSONObject request) throws JSONException {
        for (String key : new String[]{"iccid", "firstname", "lastname"}) {
            if (request.optString(key).trim().isEmpty()) {
                return new JSONObject().put("errcode", 3)
                        .put("errmsg", "Registration refused: " + key + " is missing");
            }
        }
        mSubmissions.add(request);
        System.out.println("stubs backend: registration of SIM " + request.optString("iccid")
                + " kept (" + mSubmissions.size() + " so far)");
        return new JSONObject().put("errcode", 0).put("errmsg", "Registration received");
    }
}
