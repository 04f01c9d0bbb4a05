package com.obmebex.sdkall.listener;

/**
 * Stand-in for the publisher's SDK: the listener through which it answers the game.
 */
public interface SDKListener {

    void onInit(int result);

    void onLogin(Object info, int statusCode);

    void onLogout(int statusCode);

    void onPay(int statusCode);

    void onExit(int statusCode);
}
