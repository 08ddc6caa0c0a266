/*
 * Answers whether the device has a network that is both active and connected, by asking the
 * system's connectivity service.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkDetector {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = conManager.getActiveNetworkInfo();
        // With no active network the service gives null, which is read as not connected.
        return nInfo != null && nInfo.isConnected();
    }
}
