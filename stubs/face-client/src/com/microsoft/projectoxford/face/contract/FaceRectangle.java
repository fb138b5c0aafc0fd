// Stand-in for the face client library's FaceRectangle (the library is served by no registry).
// Written from the app's callers: the face's box in the image, in pixels.
package com.microsoft.projectoxford.face.contract;

public class FaceRectangle {
    public int left;
    public int top;
    public int width;
    public int height;
}
