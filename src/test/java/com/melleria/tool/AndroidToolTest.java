/*
 * Calls AndroidTool's static entry points with a game activity set up before each test. The
 * reported Android version is switched through the static Build.VERSION.SDK_INT to reach each
 * version branch. runAsAndroid changes that field for the rest of a test, and destroyGame sets it
 * back to 35 before tearing the activity down, so a lowered level can't leak into the next test.
 */
package com.melleria.tool;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.melleria.unity.PGameUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AndroidTool called as Unity's scripts call it, with the game activity as Unity's current activity. */
@RunWith(RobolectricTestRunner.class)
public class AndroidToolTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and resumed afresh for every test and destroyed in destroyGame.
     */
    private ActivityController<PGameUnityActivity> game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(PGameUnityActivity.class).setup();
    }

    @After
    public void destroyGame() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        game.pause().stop().destroy();
    }

    /**
     * Takes effect only from that point in the test, so calls made before it run at the configured
     * level.
     */
    private static void runAsAndroid(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void screenshotGoesToTheMediaStoreOnAndroid10AndUp() throws Exception {
        AndroidTool.Screenshot();
        // Reads the first insert made on the content resolver. The display name must be MelleRia_
        // followed by digits only, with no extension, and the type is JPEG, unlike the PNG file
        // written at 28.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertTrue(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("MelleRia_\\d+"));
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void screenshotBelowAndroid10WritesAPngIntoCameraAndScansIt() {
        runAsAndroid(28);
        AndroidTool.Screenshot();
        // At 28 the shot must be the only file in the public DCIM/Camera folder, non-empty, and
        // handed to the media scanner by its absolute path.
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("MelleRia_\\d+\\.png") && shots[0].length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getAbsolutePath()));

        // Without the write permission in the app's package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        // After requestedPermissions is emptied, the next shot is expected under Camera in the
        // app's own external files folder instead.
        AndroidTool.Screenshot();
        assertEquals(1, new File(game.get().getExternalFilesDir(null), "Camera").listFiles().length);
    }

    @Test
    public void refreshImageAsksTheMediaScannerToScanThatFile() {
        // No file is created at this path; the assertion only looks for the same string among the
        // scanner's saved paths.
        AndroidTool.RefreshImage("/sdcard/DCIM/Camera/MelleRia_1.png");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/Camera/MelleRia_1.png"));
    }

    @Test
    public void isNotifyEnabledAsksTheNotificationServiceForThisApp() throws Exception {
        // INotificationManager is hidden, so it is loaded by name and faked with a Proxy placed in
        // NotificationManager's cached sService. The proxy answers true only for
        // areNotificationsEnabledForPackage with this package and uid, so a true result shows
        // AndroidTool asked with both. The old service is put back in finally.
        Class<?> service = Class.forName("android.app.INotificationManager");
        Object before = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) ->
                        method.getName().equals("areNotificationsEnabledForPackage")
                                && args[0].equals(app.getPackageName()) && args[1].equals(app.getApplicationInfo().uid)));
        try {
            assertTrue(AndroidTool.isNotifyEnabled());
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", before);
        }
    }

    @Test
    public void isNotifyEnabledBelowAndroid8ReadsAppOps() {
        // At 25 the answer comes from app ops: true by default, then false once
        // OP_POST_NOTIFICATION is set to MODE_IGNORED for this uid and package. The op constant is
        // hidden, so it is read by reflection.
        runAsAndroid(25);
        assertTrue(AndroidTool.isNotifyEnabled());
        int postNotification = ReflectionHelpers.getStaticField(AppOpsManager.class, "OP_POST_NOTIFICATION");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(postNotification, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(AndroidTool.isNotifyEnabled());
    }

    @Test
    public void goSettingOpensTheAppDetailsOrBelowAndroid8TheNotificationSettings() {
        // getNextStartedActivity consumes each intent, so the second check sees only the start
        // made at 25. That start must carry the package and uid as the app_package and app_uid
        // extras.
        AndroidTool.goSetting(game.get());
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.selvezo.game", details.getDataString());
        assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        runAsAndroid(25);
        AndroidTool.goSetting(game.get());
        Intent notifications = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.selvezo.game", notifications.getStringExtra("app_package"));
        assertEquals(app.getApplicationInfo().uid, notifications.getIntExtra("app_uid", -1));
    }
}
