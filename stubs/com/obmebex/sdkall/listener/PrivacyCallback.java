package com.obmebex.sdkall.listener;

/**
 * Stand-in for the publisher's SDK: the answer of its privacy dialog.
 */
public interface PrivacyCallback {

    void Agree(int code, String agreement, String privacy);

    void disAgree();
}
