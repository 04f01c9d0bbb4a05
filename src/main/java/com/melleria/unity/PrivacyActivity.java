/*
 * Gates startup on privacy consent stored in SharedPreferences. onCreate reads the stored flag.
 * When it is set, the activity forwards straight to PGameUnityActivity and finishes. Otherwise it
 * shows a black screen and, 500 ms later, asks QYManager to show its privacy dialog. Agreeing
 * stores the flag and forwards, while disagreeing finishes and ends the process. When the manager
 * is null or showing the dialog throws, the activity forwards without storing the flag, so the
 * check repeats on the next launch.
 */
package com.melleria.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;

import com.obmebex.sdkall.QYManager;
import com.obmebex.sdkall.listener.PrivacyCallback;

/**
 * 隐私合规Activity - 专门用于显示隐私信息
 */
public class PrivacyActivity extends Activity {
    private static final String TAG = "PrivacyActivity";
    
    // 本地存储Key
    private static final String PREFS_NAME = "GamePrivacyPrefs";
    private static final String KEY_PRIVACY_AGREED = "HasAgreedPrivacyPolicy";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "【隐私合规】PrivacyActivity启动");
        
        // 检查用户是否已同意隐私政策
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false, so a first install or cleared app data always reaches the dialog
        // branch.
        boolean hasAgreed = prefs.getBoolean(KEY_PRIVACY_AGREED, false);
        
        if (hasAgreed) {
            // 已同意，直接跳转到Unity主Activity
            Log.d(TAG, "【隐私合规】用户已同意隐私政策，直接启动Unity");
            startUnityActivity();
            // Finishing right after starting the Unity activity keeps this screen off the back
            // stack, so Back from the game does not return here.
            finish();
        } else {
            // 未同意，显示黑屏界面并弹出隐私弹窗
            Log.d(TAG, "【隐私合规】用户未同意隐私政策，显示隐私弹窗");
            
            // 设置黑屏背景
            RelativeLayout rootLayout = new RelativeLayout(this);
            rootLayout.setBackgroundColor(android.graphics.Color.BLACK);
            // The black view fills the window while the delayed dialog task is pending.
            setContentView(rootLayout);
            
            // 延迟显示隐私弹窗
            showPrivacyDialog();
        }
    }
    
    /**
     * 显示隐私弹窗
     */
    private void showPrivacyDialog() {
        // The no-argument Handler posts to the main thread's looper because onCreate runs there.
        // If the activity is finished or recreated within the 500 ms, the task does nothing; a
        // recreated activity posts its own.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                try {
                    Log.d(TAG, "【隐私合规】准备显示SDK隐私弹窗");
                    
                    // 使用SDK的隐私弹窗
                    QYManager qyManager = QYManager.getInstace();
                    // On this path and on the catch path the flag stays false, so the next launch
                    // tries the dialog again.
                    if (qyManager == null) {
                        Log.e(TAG, "【隐私合规】错误：QYManager未初始化，直接启动Unity");
                        startUnityActivity();
                        finish();
                        return;
                    }
                    
                    qyManager.showPrivace(PrivacyActivity.this, new PrivacyCallback() {
                        @Override
                        public void Agree(int code, String agreement, String privacy) {
                            Log.d(TAG, "【隐私合规】用户同意隐私政策");
                            
                            // 保存用户同意状态
                            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            // Once stored, later launches take the hasAgreed branch in onCreate
                            // and no longer show the dialog.
                            prefs.edit().putBoolean(KEY_PRIVACY_AGREED, true).apply();
                            
                            // 启动Unity主Activity
                            startUnityActivity();
                            finish();
                        }
                        
                        @Override
                        public void disAgree() {
                            Log.d(TAG, "【隐私合规】用户拒绝隐私政策，退出应用");
                            
                            // 用户拒绝，退出应用
                            finish();
                            // finish only closes this activity; System.exit ends the whole
                            // process, so the app does not keep running without consent.
                            System.exit(0);
                        }
                    });
                    
                    // This log only means showPrivace returned; the user's choice arrives later
                    // through the callback.
                    Log.d(TAG, "【隐私合规】SDK隐私弹窗调用成功");
                    
                } catch (Exception e) {
                    Log.e(TAG, "【隐私合规】显示隐私弹窗失败：" + e.getMessage(), e);
                    
                    // 异常情况下，直接启动Unity主Activity，让Unity处理隐私弹窗
                    Log.e(TAG, "【隐私合规】异常处理：直接启动Unity，隐私弹窗将在Unity内显示");
                    startUnityActivity();
                    finish();
                }
            }
        }, 500); // 延迟500ms显示
    }
    
    /**
     * 启动Unity主Activity
     */
    private void startUnityActivity() {
        Log.d(TAG, "【隐私合规】启动Unity主Activity");
        Intent intent = new Intent(this, PGameUnityActivity.class);
        
        // 传递启动Intent的数据
        if (getIntent() != null && getIntent().getData() != null) {
            // Only the launch data URI is forwarded; extras and flags of the incoming intent are
            // not copied.
            intent.setData(getIntent().getData());
        }
        
        startActivity(intent);
    }
}
