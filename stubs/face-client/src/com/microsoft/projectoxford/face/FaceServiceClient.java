// Stand-in for the face client library's FaceServiceClient (the library is served by no
// registry). Only the calls the app makes: detect faces in an image, verify two faces.
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.VerifyResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public interface FaceServiceClient {

    Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                  Object returnFaceAttributes) throws IOException;

    VerifyResult verify(UUID faceId1, UUID faceId2) throws IOException;
}
