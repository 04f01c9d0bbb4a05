package com.obmebex.sdkall.entity;

import android.content.Context;

/**
 * Stand-in for the publisher's SDK: what the game hands to its init.
 */
public class SdkInitInfo {
    private Context mCtx;

    public void setmCtx(Context mCtx) {
        this.mCtx = mCtx;
    }
}
