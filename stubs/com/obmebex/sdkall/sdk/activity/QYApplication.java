package com.obmebex.sdkall.sdk.activity;

import android.app.Application;

/**
 * Stand-in for the publisher's SDK: the application base that the game's application extends.
 */
public class QYApplication extends Application {
}
