/*
 * Holds platform and game identifiers plus a permission flag as static fields; GAME_ID and
 * PERMISSION are reassignable.
 */
package com.obmebex.sdkall.sdk.request;

public class UCConstants {

    // platform游戏ID
    public static String GAME_ID = "1347848";
    // 平台ID
    public static final String PLATFORM_ID = "000255";

    public static final String SDK_VERSION = "9.7.12.0";

    public static Boolean PERMISSION = false;

}
