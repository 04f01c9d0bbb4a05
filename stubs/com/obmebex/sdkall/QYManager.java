package com.obmebex.sdkall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.obmebex.sdkall.entity.CallbackInfo;
import com.obmebex.sdkall.entity.QYPayInfo;
import com.obmebex.sdkall.entity.RoleInfos;
import com.obmebex.sdkall.entity.SdkInitInfo;
import com.obmebex.sdkall.listener.PrivacyCallback;
import com.obmebex.sdkall.listener.SDKListener;
import com.obmebex.sdkall.sdk.request.UCConstants;

/**
 * Stand-in for the publisher's SDK (privacy, sign-in, billing, forum): no service is reached. It
 * answers through the listener that the game handed to init, on the caller's (main) thread, with
 * guest accounts that it makes itself. Payments stay unpaid unless a test calls setPaid.
 */
public class QYManager {
    private static final String TAG = "QYManager";
    private static final QYManager INSTANCE = new QYManager();

    private static boolean paid;

    private SDKListener listener;
    private int guests;

    public static QYManager getInstace() {
        return INSTANCE;
    }

    /** Only a test's own call sets the billing stand-in to paid. */
    public static void setPaid(boolean paid) {
        QYManager.paid = paid;
    }

    public void showPrivace(Activity activity, final PrivacyCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy")
                .setMessage("The game keeps your account, orders and roles to run. Agree to go on.")
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code is the game's id, the agreement the time of agreeing in seconds and the
                        // privacy the policy's version.
                        callback.Agree(Integer.parseInt(UCConstants.GAME_ID),
                                String.valueOf(System.currentTimeMillis() / 1000), UCConstants.SDK_VERSION);
                    }
                })
                .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.disAgree();
                    }
                })
                .show();
    }

    public void init(SdkInitInfo info, SDKListener listener) {
        this.listener = listener;
        listener.onInit(0);
    }

    public void sdkDestroy() {
        listener = null;
    }

    public void login() {
        CallbackInfo info = new CallbackInfo();
        info.userId = "guest" + (++guests);
        info.platformId = UCConstants.PLATFORM_ID;
        info.platformUserId = info.platformId + "_" + info.userId;
        info.timestamp = System.currentTimeMillis() / 1000;
        info.sign = Integer.toHexString((info.platformUserId + info.timestamp).hashCode());
        info.desc = "guest account";
        listener().onLogin(info, 0);
    }

    public void logout() {
        listener().onLogout(0);
    }

    public void sdkSwitchUser() {
        logout();
        login();
    }

    public void sdkRoleInfo(RoleInfos roleInfos) {
        Log.i(TAG, "sdkRoleInfo " + roleInfos);
    }

    public void pay(QYPayInfo payInfo) {
        Log.i(TAG, "pay " + payInfo + (paid ? " paid" : " unpaid"));
        listener().onPay(paid ? 0 : 1);
    }

    public void sdkExit() {
        listener().onExit(0);
    }

    public void openForumPage(Activity activity) {
        Log.i(TAG, "openForumPage for " + activity.getClass().getName());
    }

    public void openForumScene(Activity activity) {
        Log.i(TAG, "openForumScene for " + activity.getClass().getName());
    }

    public String getForumPageState() {
        return listener == null ? "0" : "1";
    }

    public String getForumSceneState() {
        return listener == null ? "0" : "1";
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public void onReStart(Activity activity) {
        Log.d(TAG, "onReStart");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    private SDKListener listener() {
        if (listener == null) {
            throw new IllegalStateException("SDK is not initialised");
        }
        return listener;
    }
}
