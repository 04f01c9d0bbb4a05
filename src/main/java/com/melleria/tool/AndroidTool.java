package com.melleria.tool;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public class AndroidTool {
    /**
     * 刷新相册
     */
    public static void RefreshImage(String path) {
        Activity activity = UnityPlayer.currentActivity;
        // A null MIME type lets the scanner infer it from the file extension; no completion
        // callback is given.
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
    }

    public static void Screenshot() {

        Log.e("Screenshot", "Start");

        Activity activity = UnityPlayer.currentActivity;
        // The name is "MelleRia_" plus epoch milliseconds, so two shots in the same millisecond get
        // the same name.
        String timeStamp = "MelleRia_" + System.currentTimeMillis();
        //生成bitmap
        View view = activity.getWindow().getDecorView().getRootView();
        // The drawing cache has to be enabled and built before getDrawingCache, or there is no
        // rendered content to copy.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // Copying detaches the saved image from the view's drawing cache, so the result is a
        // bitmap of its own rather than the cache buffer; it is mutable so that the game's surface
        // can be drawn into it.
        Bitmap bitmap = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        drawSurfaces(view, new Canvas(bitmap));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //保存文件到公共文件存储夹
            try {

                MediaScannerConnection.scanFile(
                        activity,
                        new String[0],
                        null,
                        null
                );

                Log.e("Screenshot", "SDK_INT 29 Start");
                // The timestamp serves as both title and description; s is null when the insert
                // fails, and any exception is only printed.
                String s = MediaStore.Images.Media.insertImage(activity.getApplicationContext().getContentResolver(), bitmap, timeStamp, timeStamp);
                Log.e("Screenshot", "SDK_INT 29 End" + s);


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Screenshot", "SDK_INT < 29 Start" + timeStamp);
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

            Log.e("Screenshot", "SDK_INT < 29 filePath" + filePath);
            // Without the write permission the image goes under the app's own external files
            // directory instead of public DCIM; either way it lands in a Camera subfolder.
            if (!checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                filePath = activity.getExternalFilesDir(null).getAbsolutePath();

                Log.e("Screenshot", "SDK_INT < 29 filePath 2" + filePath);
            }


            //创建文件
            File dirFilePath = new File(filePath, "Camera");
            if (!dirFilePath.exists()) {
                dirFilePath.mkdirs();
            }
            File outFile = new File(dirFilePath, timeStamp + ".png");

            Log.e("Screenshot", "SDK_INT < 29 outFile" + outFile.getPath());
            //保存图片到共享文件夹
            FileOutputStream out= null;
            try {
                out = new FileOutputStream(outFile);
                // The media scan below must come after compress has written and closed the file,
                // otherwise there is nothing to index. PNG is lossless, so the quality value 100
                // has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                //使图片内容生效
                MediaScannerConnection.scanFile(activity, new String[]{outFile.getAbsolutePath()}, null, null);

                Log.e("Screenshot", "SDK_INT < 29 outFile" + outFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The drawing cache leaves out what a SurfaceView shows, such as the game that Unity renders
     * into its surface, so each surface's content is copied and drawn at its place in the window.
     */
    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        } else if (view instanceof SurfaceView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            final int[] result = {PixelCopy.ERROR_UNKNOWN};
            final CountDownLatch done = new CountDownLatch(1);
            // The result comes on a thread of its own, so waiting here blocks no looper it needs.
            HandlerThread thread = new HandlerThread("Screenshot");
            thread.start();
            PixelCopy.request((SurfaceView) view, surface, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    result[0] = copyResult;
                    done.countDown();
                }
            }, new Handler(thread.getLooper()));
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread.quitSafely();
            if (result[0] == PixelCopy.SUCCESS) {
                int[] location = new int[2];
                view.getLocationInWindow(location);
                canvas.drawBitmap(surface, location[0], location[1], null);
            }
        }
    }
    /**
     *
     * @param context
     * @param permission 要判断的权限名
     * @return true 表示有该权限，false表示没有
     */
    private static boolean checkPermission(Context context, String permission) {
        // Checked against this app's own package, so it reflects install-time and runtime grants
        // alike.
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager()
                .checkPermission(permission, context.getPackageName());
    }

    public static boolean isNotifyEnabled()
    {
        Activity activity = UnityPlayer.currentActivity;
        // Android 8.0 (API 26) and up ask the notification service; older versions read the AppOps
        // setting.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return isEnabledV26(activity);
        }
        else
        {
            return isEnabledV19(activity);
        }
    }
    /**
     * 8.0以下，反射检查
     * 没有提供api，只能用反射的方式查看
     */
    private static boolean isEnabledV19(final Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            Class<?> appOpsClass = AppOpsManager.class;
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            int value = (int) opPostNotificationValue.get(null);
            // checkOpNoThrow returns an AppOps mode and only MODE_ALLOWED counts as enabled. Any
            // reflection failure falls through to false, the opposite default of isEnabledV26.
            return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 8.0以上，调取接口判断
     */
    private static boolean isEnabledV26(final Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = notificationManager.getClass().getDeclaredMethod("getService");
            getService.setAccessible(true);//私有的接口
            Object notificationService = getService.invoke(notificationManager); //获取到接口，调用接口方法
            // Looked up by name and the exact signature (String, int); the package and uid passed
            // in belong to this app.
            Method areNotificationsEnabledForPackage = notificationService.getClass().getDeclaredMethod("areNotificationsEnabledForPackage"
                    , String.class, Integer.TYPE);
            areNotificationsEnabledForPackage.setAccessible(true);//私有的接口
            return (boolean) areNotificationsEnabledForPackage.invoke(notificationService, pkg, uid);
        } catch (Exception e) {
            // 出问题了，默认返回开启
            return true;
        }
    }

   public static void goSetting(Context context)
    {
        Intent i=new Intent();

        // From API 26 the app details screen opens; below it the notification settings screen
        // opens with package and uid extras. Only the first branch adds FLAG_ACTIVITY_NEW_TASK, so
        // below 26 the context must be an Activity.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getApplicationContext().getPackageName(), null);
            i.setData(uri);

        }else{
            i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra("app_package", context.getApplicationContext().getPackageName());
            i.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        context.startActivity(i);
    }


}
