package com.obmebex.sdkall.sdk.activity;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the publisher's SDK: its per-process request part, which keeps the application.
 */
public class RequestInctence {
    private static final String TAG = "RequestInctence";
    private static final RequestInctence INSTANCE = new RequestInctence();

    private Application application;

    public static RequestInctence getInstance() {
        return INSTANCE;
    }

    public void initApp(Application application) {
        this.application = application;
        Log.i(TAG, "initApp " + application.getPackageName());
    }
}
