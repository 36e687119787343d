/*
 * Keeps the application context in a static field once the process is created, so static helpers
 * can reach it without a Context argument.
 */
package com.pelvemex.JWPOD;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one
 * (ConnectivityChecker, AudioCacheMap.getCacheDirPath).
 */
public class PodcastApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getContext() {
        // Null until onCreate has run.
        return appContext;
    }
}
