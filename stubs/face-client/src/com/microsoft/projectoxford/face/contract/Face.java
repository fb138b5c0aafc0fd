// Stand-in for the face client library's Face (the library is served by no registry).
// Written from the app's callers: the id the service gave the face and where it is.
package com.microsoft.projectoxford.face.contract;

import java.util.UUID;

public class Face {
    public UUID faceId;
    public FaceRectangle faceRectangle;
}
