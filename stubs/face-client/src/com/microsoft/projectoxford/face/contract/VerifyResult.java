// Stand-in for the face client library's VerifyResult (the library is served by no registry).
// Written from the app's callers: whether two faces belong to one person, and how sure that is.
package com.microsoft.projectoxford.face.contract;

public class VerifyResult {
    public boolean isIdentical;
    public double confidence;
}
