/*
 * Reports whether any network is in the connected state, using the system connectivity service
 * taken from the application context. getInstance lazily creates one shared provider. The result
 * reflects only the reported network state, not whether a server can be reached.
 */
package com.solnetor.simregistration_bel.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.solnetor.simregistration_bel.AppController;

public class NetworkDetailsProvider {

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private static NetworkDetailsProvider sNetworkDetailsProvider;
    private NetworkInfo mNetworkInfo[];
    private TelephonyManager mTelephonyManager;

    public static NetworkDetailsProvider getInstance() {
        if (sNetworkDetailsProvider == null) {
            sNetworkDetailsProvider = new NetworkDetailsProvider();
        }
        return sNetworkDetailsProvider;
    }

    public NetworkDetailsProvider() {
        mContext = AppController.getInstance();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isConnectingToInternet() {
        // Returns false when the connectivity service is missing, when no network list exists, or
        // when no listed network is CONNECTED.
        if (mConnectivityManager != null) {
            mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
            if (mNetworkInfo != null) {
                for (int i = 0; i < mNetworkInfo.length; i++) {
                    // Stops at the first connected network, so its type does not matter.
                    if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
