/*
 * Follows the app's start as Android runs it: the application made from the manifest, the launcher
 * activity's privacy gate with its delayed dialog, and the game activity's hand-off to the bridge.
 * Activities are built with Robolectric, and the main looper's clock is advanced by hand so posted
 * and delayed work runs only when a test says so. Results are read from shared preferences,
 * started intents, the log and the game messages caught by the UnityMessages rule.
 */
package com.melleria.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /**
     * A new instance per test captures standard output and restores it afterwards, so messages
     * from one test never show in another.
     */
    @Rule
    public final UnityMessages unity = new UnityMessages();

    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

    /**
     * The file the privacy gate records agreement in. The tests write and read the
     * HasAgreedPrivacyPolicy key directly.
     */
    private SharedPreferences privacyPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GamePrivacyPrefs", Activity.MODE_PRIVATE);
    }

    /**
     * Pins the dialog's delay to more than 400 ms and at most 500 ms: after 400 ms none may exist,
     * and after 100 more the latest dialog is returned as an AlertDialog.
     */
    private AlertDialog privacyDialogAfter500ms() {
        mainLooper.idleFor(Duration.ofMillis(400));
        assertNull(ShadowDialog.getLatestDialog());
        mainLooper.idleFor(Duration.ofMillis(100));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void androidCreatesTheApplicationFromTheManifestAndSetsUpTheSdk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PGameUnityApplication);
        // The first entry logged under RequestInctence must be initApp with the package name, and
        // no activity has been built in this test when it is read.
        assertEquals("initApp com.selvezo.game", ShadowLog.getLogsForTag("RequestInctence").get(0).msg);
    }

    @Test
    public void firstLaunchShowsThePrivacyDialogOnBlackAndAgreeStartsTheGame() {
        // Resolving the launcher intent checks that the manifest names PrivacyActivity. The data
        // URI added here lets the test see whether it reaches the game activity unchanged.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selvezo.game");
        assertEquals(PrivacyActivity.class.getName(), launch.getComponent().getClassName());
        launch.setData(Uri.parse("melleria://invite/7"));
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, launch).setup().get();
        ViewGroup content = privacy.findViewById(android.R.id.content);
        // The content view's first child must have a plain black ColorDrawable background; the
        // cast fails if it is any other drawable.
        assertEquals(Color.BLACK, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        // The button's click is handled through a message on the main looper, so idle must run
        // before the preference, the started intent and the finishing state are checked.
        privacyDialogAfter500ms().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mainLooper.idle();

        assertTrue(privacyPrefs().getBoolean("HasAgreedPrivacyPolicy", false));
        Intent started = shadowOf(privacy).getNextStartedActivity();
        assertEquals(PGameUnityActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(launch.getData(), started.getData());
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void disagreeFinishesAndEndsTheProcessWithoutStoringAnything() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacyDialogAfter500ms().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click just before only queued its handling, so System.exit(0) happens inside idle,
        // after this manager is installed. checkExit turns it into a SecurityException with the
        // message "exit 0" instead of stopping the JVM, and the empty checkPermission lets every
        // other check pass. The previous manager is restored in finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            mainLooper.idle();
            fail("the process did not end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Nothing may be stored, not even false, and no activity may have been started.
        assertTrue(privacy.isFinishing());
        assertFalse(privacyPrefs().contains("HasAgreedPrivacyPolicy"));
        assertNull(shadowOf(privacy).getNextStartedActivity());
    }

    @Test
    public void laterLaunchesStartTheGameAtOnce() {
        // apply updates the in-memory preferences at once, so the activity built next already
        // reads true.
        privacyPrefs().edit().putBoolean("HasAgreedPrivacyPolicy", true).apply();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();

        assertEquals(PGameUnityActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());
        // A full second covers the 500 ms delay, so a dialog posted despite the stored agreement
        // would show up here.
        mainLooper.idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void gameActivityRegistersWithTheBridgeAndForwardsItsLifecycleToTheSdk() {
        // A plain activity is registered first, so assertSame shows that creating the game
        // activity replaced it.
        PGameUnityBridge.setActivity(Robolectric.buildActivity(Activity.class).get());
        ActivityController<PGameUnityActivity> game = Robolectric.buildActivity(PGameUnityActivity.class).setup();
        assertSame(game.get(), PGameUnityBridge.getActivity());
        shadowOf(game.get()).callOnActivityResult(7, Activity.RESULT_OK, null);
        game.newIntent(new Intent(Intent.ACTION_VIEW)).pause().stop().restart().destroy();

        // Keeps only the first word of each QYManager entry, which drops the request codes and the
        // intent. The expected list starts with setup's onStart and onResume and has no onResume
        // after restart.
        List<String> sdkCalls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QYManager")) {
            sdkCalls.add(item.msg.split(" ")[0]);
        }
        assertEquals(List.of("onStart", "onResume", "onActivityResult", "onNewIntent", "onPause", "onStop",
                "onReStart", "onStart"), sdkCalls);
    }

    @Test
    public void backKeyRunsTheSdkExitFlowAndDestroyClearsTheInitialisedState() {
        ActivityController<PGameUnityActivity> game = Robolectric.buildActivity(PGameUnityActivity.class).setup();
        game.get().onBackPressed();
        // The whole list is compared, so setup itself must send nothing and the back key only the
        // not-initialised error.
        assertEquals(List.of("OnError {\"error\":\"SDK未初始化，请先调用initSDK\"}"), unity.all());

        // Once initialised, back must send OnExitCallback with statusCode 0 and leave the activity
        // running.
        PGameUnityBridge.initSDK();
        game.get().onBackPressed();
        assertEquals("{\"statusCode\":0}", unity.last("OnExitCallback"));
        assertFalse(game.get().isFinishing());

        // Initialised again before teardown, so the checks below show destroy itself puts the
        // forum state back to "0"; the last message sent is then the not-initialised error.
        PGameUnityBridge.initSDK();
        game.pause().stop().destroy();
        assertEquals("0", PGameUnityBridge.getForumPageState());
        List<String> messages = unity.all();
        assertEquals("OnError {\"error\":\"SDK未初始化，请先调用initSDK\"}", messages.get(messages.size() - 1));
    }
}
