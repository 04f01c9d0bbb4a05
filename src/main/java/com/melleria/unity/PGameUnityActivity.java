/*
 * Unity activity that logs each lifecycle event, activity result and new intent, then forwards it
 * to the PGameUnityBridge method of the same name. onCreate registers this activity with the
 * bridge, so bridge calls have an activity to post UI work to. Each hook calls super first, except
 * onDestroy and onBackPressed.
 */
package com.melleria.unity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class PGameUnityActivity extends UnityPlayerActivity {

    private static final String TAG = "PGameUnityActivity";

    private static final int REQUEST_PERMISSIONS = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // 设置Activity引用给Bridge
        PGameUnityBridge.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        PGameUnityBridge.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        PGameUnityBridge.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        PGameUnityBridge.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        PGameUnityBridge.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
        PGameUnityBridge.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The bridge runs before super.onDestroy, so the SDK is destroyed and its init flag
        // cleared while the Unity base class is still intact.
        PGameUnityBridge.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        PGameUnityBridge.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        PGameUnityBridge.onNewIntent(this, intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the default back handling does not run. Until
        // initSDK succeeds, exit only sends OnError, and the back key has no other effect.
        Log.d(TAG, "onBackPressed");
        // 返回键交给SDK的退出流程处理
        PGameUnityBridge.exit();
    }
}
