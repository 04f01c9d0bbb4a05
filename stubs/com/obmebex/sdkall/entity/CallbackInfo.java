package com.obmebex.sdkall.entity;

/**
 * Stand-in for the publisher's SDK: the account that a login hands to the game.
 */
public class CallbackInfo {
    public String userId;
    public String platformUserId;
    public String platformId;
    public long timestamp;
    public String sign;
    public String desc;
}
