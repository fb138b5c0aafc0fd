// Stand-in for the face client library's REST client (the library is served by no registry).
// Talks HTTP to the face service at the given endpoint; any answer other than 2xx becomes an
// IOException carrying the service's error message.
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.FaceRectangle;
import com.microsoft.projectoxford.face.contract.VerifyResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class FaceServiceRestClient implements FaceServiceClient {
    private final String mEndpoint;
    private final String mSubscriptionKey;

    public FaceServiceRestClient(String endpoint, String subscriptionKey) {
        mEndpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        mSubscriptionKey = subscriptionKey;
    }

    @Override
    public Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                         Object returnFaceAttributes) throws IOException {
        // In this stub returnFaceAttributes never reaches the request, and no landmarks or
        // attributes are read back, so each Face holds only faceId and faceRectangle. The
        // library's detect sends the requested attributes and returns them with the faces.
        String answer = post("/detect?returnFaceId=" + returnFaceId
                        + "&returnFaceLandmarks=" + returnFaceLandmarks,
                "application/octet-stream", readAll(imageStream));
        try {
            JSONArray array = new JSONArray(answer);
            Face[] faces = new Face[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Face face = new Face();
                if (item.has("faceId")) {
                    face.faceId = UUID.fromString(item.getString("faceId"));
                }
                JSONObject rect = item.getJSONObject("faceRectangle");
                face.faceRectangle = new FaceRectangle();
                face.faceRectangle.left = rect.getInt("left");
                face.faceRectangle.top = rect.getInt("top");
                face.faceRectangle.width = rect.getInt("width");
                face.faceRectangle.height = rect.getInt("height");
                faces[i] = face;
            }
            return faces;
        } catch (JSONException e) {
            throw new IOException("Unreadable detect answer: " + e.getMessage());
        }
    }

    @Override
    public VerifyResult verify(UUID faceId1, UUID faceId2) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("faceId1", faceId1.toString());
            body.put("faceId2", faceId2.toString());
            JSONObject answer = new JSONObject(post("/verify", "application/json",
                    body.toString().getBytes("UTF-8")));
            VerifyResult result = new VerifyResult();
            result.isIdentical = answer.getBoolean("isIdentical");
            result.confidence = answer.getDouble("confidence");
            return result;
        } catch (JSONException e) {
            throw new IOException("Unreadable verify answer: " + e.getMessage());
        }
    }

    private String post(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mEndpoint + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Ocp-Apim-Subscription-Key", mSubscriptionKey);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                InputStream error = connection.getErrorStream();
                String text = error == null ? "" : new String(readAll(error), "UTF-8");
                String message = "HTTP " + code;
                try {
                    message = new JSONObject(text).getJSONObject("error").getString("message");
                } catch (JSONException e) {
                    // not the service's error shape: keep the status code
                }
                // Service errors come out as IOException in this stub; the library reports them as
                // its own ClientException.
                throw new IOException(message);
            }
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
