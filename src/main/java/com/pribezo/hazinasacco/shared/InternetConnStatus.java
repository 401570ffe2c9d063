package com.pribezo.hazinasacco.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network before a request is sent.
 */
public class InternetConnStatus {
    private final Context context;

    public InternetConnStatus(Context context) {
        this.context = context;
    }

    public boolean Connecting() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
