/*
 * Static bridge between Unity scripts and the QYManager SDK. Unity calls the public static
 * methods, most of which post the SDK call to the UI thread. Results go back as JSON strings
 * through UnitySendMessage to the GameObject PGameSDKManager, with the callback method name as
 * key. The hosting activity forwards its lifecycle through the on* methods. State shared across
 * calls is the cached activity and the isInitialized flag: initSDK must report 0 before login,
 * logout, switchUser, role reports, pay, exit or the forum calls do anything, and otherwise they
 * send OnError and return. showPrivacy and initSDK are not gated.
 */
package com.melleria.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obmebex.sdkall.QYManager;
import com.obmebex.sdkall.entity.CallbackInfo;
import com.obmebex.sdkall.entity.QYPayInfo;
import com.obmebex.sdkall.entity.RoleInfos;
import com.obmebex.sdkall.entity.SdkInitInfo;
import com.obmebex.sdkall.listener.PrivacyCallback;
import com.obmebex.sdkall.listener.SDKListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity与Android SDK通信桥接类
 */
public class PGameUnityBridge {

    /**
     * Logs appear under UnitySDKBridge, not under the class name.
     */
    private static final String TAG = "UnitySDKBridge";

    // Unity中接收回调的对象名称
    private static final String UNITY_CALLBACK_OBJECT = "PGameSDKManager";

    // 当前Activity引用
    private static Activity currentActivity;

    // SDK是否已初始化
    private static boolean isInitialized = false;

    /**
     * 设置当前Activity
     */
    public static void setActivity(Activity activity) {
        // Overwrites any earlier reference. Nothing in this class clears it, so getActivity's
        // fallback applies only before the first call here.
        currentActivity = activity;
        // activity must be non-null, because its class name is read for the log.
        Log.d(TAG, "Activity set: " + activity.getClass().getName());
    }

    /**
     * 获取当前Activity
     */
    public static Activity getActivity() {
        // Falls back to Unity's static currentActivity only while none is set, and caches it.
        // Later calls therefore keep returning that activity even if Unity's field changes.
        if (currentActivity == null) {
            currentActivity = UnityPlayer.currentActivity;
        }
        return currentActivity;
    }

    /**
     * 发送消息到Unity
     *
     * @param methodName 回调方法名
     * @param message    消息内容（JSON格式）
     */
    private static void sendMessageToUnity(String methodName, String message) {
        Log.d(TAG, "SendToUnity: " + methodName + " -> " + message);
        // UnitySendMessage passes message as the single string argument of methodName on the
        // GameObject named by UNITY_CALLBACK_OBJECT. Every caller here passes a JSON object
        // string.
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, methodName, message);
    }

    // ==================== 生命周期方法 ====================

    /**
     * Activity onResume
     */
    public static void onResume(Activity activity) {
        // Each lifecycle method hands the activity to the QYManager call of the same name.
        // onRestart maps to onReStart, and onDestroy maps to sdkDestroy.
        QYManager.getInstace().onResume(activity);
    }

    /**
     * Activity onPause
     */
    public static void onPause(Activity activity) {
        QYManager.getInstace().onPause(activity);
    }

    /**
     * Activity onStart
     */
    public static void onStart(Activity activity) {
        QYManager.getInstace().onStart(activity);
    }

    /**
     * Activity onStop
     */
    public static void onStop(Activity activity) {
        QYManager.getInstace().onStop(activity);
    }

    /**
     * Activity onRestart
     */
    public static void onRestart(Activity activity) {
        QYManager.getInstace().onReStart(activity);
    }

    /**
     * Activity onDestroy
     */
    public static void onDestroy(Activity activity) {
        QYManager.getInstace().sdkDestroy();
        // With the flag cleared, checkInitialized fails from here on, so a recreated activity must
        // call initSDK again before login or pay.
        isInitialized = false;
    }

    /**
     * Activity onActivityResult
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        QYManager.getInstace().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Activity onNewIntent
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        QYManager.getInstace().onNewIntent(activity, intent);
    }

    // ==================== SDK初始化相关 ====================

    /**
     * 显示隐私协议
     */
    public static void showPrivacy() {
        Log.d(TAG, "showPrivacy called");
        final Activity activity = getActivity();
        // This check is not gated by checkInitialized, so it can run before initSDK. With no
        // activity, Unity gets OnPrivacyCallback carrying {"error":"Activity is null"} and no
        // dialog is shown.
        if (activity == null) {
            sendMessageToUnity("OnPrivacyCallback", createErrorJson("Activity is null"));
            return;
        }

        // runOnUiThread runs the task at once if already on the UI thread, otherwise it queues it.
        // Either way this method returns before the user answers.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QYManager.getInstace().showPrivace(activity, new PrivacyCallback() {
                    @Override
                    public void Agree(int code, String agreement, String privacy) {
                        try {
                            // Agree sends code, agreement, privacy and result "agree", while
                            // disAgree sends only {"result":"disagree"}, so Unity should branch on
                            // result first. A null agreement or privacy string leaves its key out,
                            // since put with null removes the key.
                            JSONObject json = new JSONObject();
                            json.put("code", code);
                            json.put("agreement", agreement);
                            json.put("privacy", privacy);
                            json.put("result", "agree");
                            sendMessageToUnity("OnPrivacyCallback", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void disAgree() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("result", "disagree");
                            sendMessageToUnity("OnPrivacyCallback", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * 初始化SDK
     */
    public static void initSDK() {
        Log.d(TAG, "initSDK called");
        final Activity activity = getActivity();
        // Calling this again re-runs init with a new listener. A null activity yields
        // OnInitCallback with an error field instead of statusCode.
        if (activity == null) {
            sendMessageToUnity("OnInitCallback", createErrorJson("Activity is null"));
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkInitInfo info = new SdkInitInfo();
                // The SDK receives the activity, not the application, as its context.
                info.setmCtx(activity);

                // Every SDK callback below enters this class through this listener, and each one
                // turns its status into a JSON message for Unity.
                QYManager.getInstace().init(info, new SDKListener() {
                    @Override
                    public void onInit(int result) {
                        // The flag is set from every init result, so a failed re-init after a
                        // success clears it too. Example: result 0 sends
                        // {"statusCode":0,"message":"初始化成功"} and enables gated calls, while a
                        // result of 3 disables them.
                        isInitialized = (result == 0);

                        try {
                            JSONObject json = new JSONObject();
                            json.put("statusCode", result);
                            json.put("message", result == 0 ? "初始化成功" : "初始化失败");
                            sendMessageToUnity("OnInitCallback", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLogin(Object info, int statusCode) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("statusCode", statusCode);

                            // Only a zero status with a CallbackInfo payload gets the structured
                            // form. There, info is a JSON object serialized to a string inside the
                            // outer object, so Unity must parse twice, e.g.
                            // {"statusCode":0,"info":"{\"statusCode\":0,\"userId\":...}"}.
                            if (statusCode == 0 && info instanceof CallbackInfo) {
                                CallbackInfo callbackInfo = (CallbackInfo) info;
                                JSONObject infoJson = new JSONObject();
                                try {
                                    infoJson.put("statusCode", statusCode);
                                    // A CallbackInfo field whose value is null is left out of
                                    // infoJson, because put with null removes the key.
                                    infoJson.put("userId", callbackInfo.userId);
                                    infoJson.put("platformUserId", callbackInfo.platformUserId);
                                    infoJson.put("platformId", callbackInfo.platformId);
                                    infoJson.put("timestamp", callbackInfo.timestamp);
                                    infoJson.put("sign", callbackInfo.sign);
                                    infoJson.put("desc", callbackInfo.desc);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to get callback info: " + e.getMessage());
                                    json.put("info", callbackInfo.toString());
                                }
                                json.put("info", infoJson.toString());
                                sendMessageToUnity("OnLoginCallback", json.toString());
                            } else {
                                // A non-zero status, or a zero status with some other payload
                                // type, sends the payload's toString. When info is null it sends
                                // the fixed failure text instead.
                                json.put("info", info != null ? info.toString() : "登录失败");
                                sendMessageToUnity("OnLoginCallback", json.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLogout(int statusCode) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("statusCode", statusCode);
                            // Zero gets the success text and any other code gets the failure text.
                            // The raw code is sent as well, so Unity can tell failures apart.
                            json.put("message", statusCode == 0 ? "注销成功" : "注销失败");
                            sendMessageToUnity("OnLogoutCallback", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPay(int statusCode) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("statusCode", statusCode);
                            // Per the message, 0 only marks the payment flow as completed, while
                            // non-zero groups failure and quitting together. The raw statusCode
                            // lets Unity separate them.
                            json.put("message", statusCode == 0 ? "支付流程完成" : "支付失败或退出");
                            sendMessageToUnity("OnPayCallback", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onExit(int statusCode) {
                        try {
                            JSONObject json = new JSONObject();
                            // Only statusCode is sent; this callback has no message field.
                            json.put("statusCode", statusCode);
                            sendMessageToUnity("OnExitCallback", json.toString());

                            // Unity receives OnExitCallback before the SDK is destroyed; as in
                            // onDestroy, gated calls are then rejected until initSDK succeeds
                            // again. A non-zero status leaves the SDK running.
                            if (statusCode == 0) {
                                QYManager.getInstace().sdkDestroy();
                                isInitialized = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // ==================== 登录相关 ====================
    /**
     * 普通用户登录
     */
    public static void login() {
        Log.d(TAG, "login called");
        // On success nothing is sent back here. OnLoginCallback is sent only from the onLogin
        // handler of the listener set in initSDK.
        if (!checkInitialized()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QYManager.getInstace().login();
            }
        });
    }

    /**
     * 账号注销
     */
    public static void logout() {
        Log.d(TAG, "logout called");
        // OnLogoutCallback comes only from that listener's onLogout. This method sends nothing
        // after posting.
        if (!checkInitialized()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QYManager.getInstace().logout();
            }
        });
    }

    /**
     * 切换用户
     */
    public static void switchUser() {
        Log.d(TAG, "switchUser called");
        // Sends no message of its own once the SDK call is posted.
        if (!checkInitialized()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QYManager.getInstace().sdkSwitchUser();
            }
        });
    }

    // ==================== 角色信息相关 ====================

    /**
     * 上报角色信息
     *
     * @param roleInfoJson 角色信息JSON字符串，包含字段：
     *                     - infoType: 上报类型 (int)
     *                     - roleId: 角色ID (String)
     *                     - roleName: 角色名称 (String)
     *                     - roleLevel: 角色等级 (String)
     *                     - serverId: 服务器ID (String)
     *                     - serverName: 服务器名称 (String)
     *                     - createRoleTime: 创建时间 (String, 秒级时间戳)
     *                     - balance: 余额 (String)
     *                     - partyName: 帮派名称 (String)
     *                     - roleUpLevelTime: 升级时间 (String, 秒级时间戳)
     *                     - vip: VIP等级 (String)
     *                     - fightPower: 战力 (String)
     */
    public static void reportRoleInfo(final String roleInfoJson) {
        Log.d(TAG, "reportRoleInfo called: " + roleInfoJson);
        // The flag is checked before parsing, so an uninitialized SDK yields OnError even for
        // malformed JSON.
        if (!checkInitialized()) return;

        try {
            // Parsing happens on the caller's thread. Malformed JSON is only logged in the outer
            // catch, and Unity gets no message.
            final JSONObject json = new JSONObject(roleInfoJson);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RoleInfos roleInfos = new RoleInfos();
                        // Missing keys take defaults: infoType 1, roleLevel "1", balance "0", and
                        // the rest empty. optString turns numbers into text, so roleLevel 12
                        // becomes "12", and optInt accepts "2" as 2.
                        roleInfos.setInfoType(json.optInt("infoType", 1));
                        roleInfos.setRoleId(json.optString("roleId", ""));
                        roleInfos.setRoleName(json.optString("roleName", ""));
                        roleInfos.setRoleLevel(json.optString("roleLevel", "1"));
                        roleInfos.setServerId(json.optString("serverId", ""));
                        roleInfos.setServerName(json.optString("serverName", ""));
                        // A missing time defaults to now in whole seconds, e.g. 1234567 ms gives
                        // "1234". The two time defaults are read separately, so they can differ by
                        // a second.
                        roleInfos.setCreateRoleTime(json.optString("createRoleTime", String.valueOf(System.currentTimeMillis() / 1000)));
                        roleInfos.setBalance(json.optString("balance", "0"));
                        roleInfos.setPartyName(json.optString("partyName", ""));
                        roleInfos.setRoleUpLevelTime(json.optString("roleUpLevelTime", String.valueOf(System.currentTimeMillis() / 1000)));
                        roleInfos.setVip(json.optString("vip", ""));
                        roleInfos.setFightPower(json.optString("fightPower", ""));

                        // Any exception from the setters or sdkRoleInfo is only logged; no Unity
                        // callback exists for role reports.
                        QYManager.getInstace().sdkRoleInfo(roleInfos);
                    } catch (Exception e) {
                        Log.e(TAG, "reportRoleInfo error: " + e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Parse role info error: " + e.getMessage());
        }
    }

    // ==================== 支付相关 ====================

    /**
     * 发起支付
     *
     * @param payInfoJson 支付信息JSON字符串，包含字段：
     *                    - cpOrderId: 订单ID (String)
     *                    - roleId: 角色ID (String)
     *                    - roleName: 角色名称 (String)
     *                    - callBackStr: 回调字符串 (String)
     *                    - productId: 商品ID (String)
     *                    - money: 金额 (int)
     *                    - payType: 支付类型 (int)
     *                    - moreCharge (int)
     *                    - productName: 商品名称 (String)
     *                    - rate: 比率 (int)
     *                    - gameGold: 游戏币单位 (String)
     *                    - exStr: 扩展字段 (String)
     */
    public static void pay(final String payInfoJson) {
        Log.d(TAG, "pay called: " + payInfoJson);
        if (!checkInitialized()) return;

        try {
            // As in reportRoleInfo, malformed JSON is logged on the caller's thread and nothing
            // reaches Unity.
            final JSONObject json = new JSONObject(payInfoJson);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        QYPayInfo payInfo = new QYPayInfo();
                        // Without cpOrderId, the order id is the current epoch milliseconds as
                        // text, so two pays in the same millisecond share an id.
                        payInfo.setCpOrderId(json.optString("cpOrderId", String.valueOf(System.currentTimeMillis())));
                        payInfo.setRoleId(json.optString("roleId", ""));
                        payInfo.setRoleName(json.optString("roleName", ""));
                        payInfo.setCallBackStr(json.optString("callBackStr", ""));
                        payInfo.setProductId(json.optString("productId", ""));
                        // Defaults are money 1, payType 1, moreCharge 0, rate 10 and the coin
                        // label for gameGold. A quoted money "6" still parses to 6, while "abc"
                        // falls back to 1.
                        payInfo.setMoney(json.optInt("money", 1));
                        payInfo.setPayType(json.optInt("payType", 1));
                        payInfo.setMoreCharge(json.optInt("moreCharge", 0));
                        payInfo.setProductName(json.optString("productName", ""));
                        payInfo.setRate(json.optInt("rate", 10));
                        payInfo.setGameGold(json.optString("gameGold", "金币"));
                        payInfo.setExStr(json.optString("exStr", ""));

                        // The outcome reaches Unity only as OnPayCallback from the listener's
                        // onPay. A failure while building payInfo is only logged.
                        QYManager.getInstace().pay(payInfo);
                    } catch (Exception e) {
                        Log.e(TAG, "pay error: " + e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Parse pay info error: " + e.getMessage());
        }
    }

    // ==================== 退出相关 ====================

    /**
     * 退出SDK
     */
    public static void exit() {
        Log.d(TAG, "exit called");
        // The activity's back key also lands here. With the flag false this sends OnError, and the
        // SDK's exit flow never starts.
        if (!checkInitialized()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QYManager.getInstace().sdkExit();
            }
        });
    }

    // ==================== 论坛相关 ====================

    /**
     * 打开论坛页面
     */
    public static void openForumPage() {
        Log.d(TAG, "openForumPage called");
        if (!checkInitialized()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getActivity is read again on the UI thread rather than captured. It returns the
                // same cached reference unless setActivity ran in between.
                QYManager.getInstace().openForumPage(getActivity());
            }
        });
    }

    /**
     * 获取论坛页面状态，未初始化时返回"0"
     */
    public static String getForumPageState() {
        Log.d(TAG, "getForumPageState called");
        // Runs on the calling thread, because a posted task could not return the value. Returns
        // "0" when uninitialized, after OnError has been sent.
        if (!checkInitialized()) return "0";
        return QYManager.getInstace().getForumPageState();
    }

    /**
     * 打开论坛热榜
     */
    public static void openForumScene() {
        Log.d(TAG, "openForumScene called");
        if (!checkInitialized()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QYManager.getInstace().openForumScene(getActivity());
            }
        });
    }

    /**
     * 获取论坛热榜状态，未初始化时返回"0"
     */
    public static String getForumSceneState() {
        Log.d(TAG, "getForumSceneState called");
        // Same rules as getForumPageState: a direct call, and "0" plus OnError when uninitialized.
        if (!checkInitialized()) return "0";
        return QYManager.getInstace().getForumSceneState();
    }

    // ==================== 辅助方法 ====================

    /**
     * 检查SDK是否已初始化
     */
    private static boolean checkInitialized() {
        // isInitialized becomes true only when onInit reports 0 and is cleared in onDestroy and
        // when exit reports 0. A failed check reports OnError to Unity instead of throwing, so
        // callers simply return.
        if (!isInitialized) {
            sendMessageToUnity("OnError", createErrorJson("SDK未初始化，请先调用initSDK"));
            return false;
        }
        return true;
    }

    /**
     * 创建错误信息JSON字符串
     */
    private static String createErrorJson(String errorMessage) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject escapes the text, e.g. "Activity is null" becomes {"error":"Activity is
            // null"}. The fallback below inserts the text as is.
            json.put("error", errorMessage);
            return json.toString();
        } catch (JSONException e) {
            return "{\"error\":\"" + errorMessage + "\"}";
        }
    }

    /**
     * 取出第一个"["与最后一个"]"之间的内容，并用花括号包裹
     */
    public static String convertToJsonSimple(String input) {

        // 移除方括号
        String content = input.substring(input.indexOf("[") + 1, input.lastIndexOf("]"));


        // Example: ["a":1,"b":2] gives {"a":1,"b":2}, and [[1]] takes the outer pair, giving
        // {[1]}. Input with no "]", or with the last "]" before the first "[", makes substring
        // throw StringIndexOutOfBoundsException. With no "[" but a "]", everything before the last
        // "]" is kept.
        return "{" + content + "}";
    }
}
