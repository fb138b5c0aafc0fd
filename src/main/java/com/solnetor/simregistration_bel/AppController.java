package com.solnetor.simregistration_bel;

import android.app.Application;

import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.FaceServiceRestClient;

/**
 * The application object: gives the rest of the app its context and builds the face client from
 * the endpoint and key that LoginActivity saved after the SIM check.
 */
public class AppController extends Application {

    private static AppController mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    static FaceServiceClient getFaceServiceClient() {
        return new FaceServiceRestClient(AppPreferences.instance().getStringValue("endPoint"),
                AppPreferences.instance().getStringValue("SubscriptionKey"));
    }
}
