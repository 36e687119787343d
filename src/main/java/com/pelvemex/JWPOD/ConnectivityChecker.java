/*
 * Static checks made before network or download work: whether there is an active connected
 * network, and whether external storage is mounted.
 */
package com.pelvemex.JWPOD;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device is online and whether external storage can be written.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) PodcastApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service there is no way to tell, so the device counts as offline; having no
        // active network also gives false.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
