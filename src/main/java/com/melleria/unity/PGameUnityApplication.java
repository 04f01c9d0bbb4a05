/*
 * Application subclass that runs QYApplication's startup and then passes itself to
 * RequestInctence.getInstance().initApp, once per process start.
 */
package com.melleria.unity;

import android.util.Log;

import com.obmebex.sdkall.sdk.activity.QYApplication;
import com.obmebex.sdkall.sdk.activity.RequestInctence;

public class PGameUnityApplication extends QYApplication {
    private static final String TAG = "PGameUnityApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        RequestInctence.getInstance().initApp(this);
    }
}
