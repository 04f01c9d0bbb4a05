/*
 * Replays a scripted session against the app inside Robolectric. main hands the class to JUnit so
 * the runner can build the Android environment, and run then feeds each input line to step. step
 * dispatches the line, lets settle drain the main looper and follow every finish and start the app
 * caused, and then has showScreen print what changed. running and current track the live
 * activities between steps, and logsShown keeps log lines from being printed twice.
 */
package com.melleria.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android and the game's Unity scripts run it. Android
 * creates the application from the manifest and starts the launcher activity; then each line of
 * standard input is one step: "press <button text>", "back", "launch", or a Unity call such as
 * "PGameUnityBridge.pay {...}" or "AndroidTool.Screenshot". After each line it prints the logs
 * at INFO and ERROR (the app's own; the framework's warnings are left out) and the screen.
 * Not a test: the test run does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Searched in this order by callUnity. A call name is the simple class name plus the method
     * name, so "AndroidTool.Screenshot" can only match the second entry.
     */
    private static final String[] UNITY_CLASSES = {"com.melleria.unity.PGameUnityBridge", "com.melleria.tool.AndroidTool"};

    /**
     * Every activity started and not yet destroyed, oldest first. settle removes those that
     * finish, and run destroys the rest newest first when input ends.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * The activity in front. start resumes it, and it is null once it finishes until the next
     * start. "back" and any Context argument read it, so with no activity in front they throw a
     * NullPointerException, which step catches and prints.
     */
    private ActivityController<? extends Activity> current;
    /**
     * Index of the first ShadowLog entry not yet examined. It only grows, so each entry is printed
     * at most once across all steps.
     */
    private int logsShown;

    /**
     * Goes through JUnitCore so that RobolectricTestRunner sets up the application from the
     * manifest. Each failure's trace is printed, and the exit status is 0 only if run passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application " + app.getClass().getName());
        // The launch runs before any input is read, so a first screen is printed even when
        // standard input is empty.
        step("launch");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of stream. Blank lines are skipped and the rest are trimmed before
        // dispatch, so "  back " acts as "back".
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                step(line.trim());
            }
        }
        // Unwinds newest first, like a back stack. Only current is still resumed; start already
        // paused and stopped the others, so they go straight to destroy.
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = running.get(i);
            (controller == current ? controller.pause().stop() : controller).destroy();
            System.out.println("destroyed " + controller.get().getClass().getSimpleName());
        }
    }

    /**
     * A failing step doesn't end the session. An InvocationTargetException prints its cause and
     * any other RuntimeException prints itself; in both cases settle is skipped but the screen is
     * still shown. Other checked exceptions, such as ClassNotFoundException, propagate and fail
     * run.
     */
    private void step(String line) throws Exception {
        try {
            if (line.equals("launch")) {
                Application app = RuntimeEnvironment.getApplication();
                // Asks the package manager for the manifest's launcher intent, as the home screen
                // would.
                start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            } else if (line.equals("back")) {
                // Calls onBackPressed directly; whatever it posts or finishes only takes effect in
                // settle.
                current.get().onBackPressed();
            } else if (line.startsWith("press ")) {
                press(line.substring("press ".length()));
            } else {
                // Any other line is taken as a Unity call. A name that matches nothing prints "no
                // such call" rather than throwing.
                callUnity(line);
            }
            settle();
        } catch (InvocationTargetException e) {
            System.out.println("threw " + e.getCause());
        } catch (RuntimeException e) {
            System.out.println("threw " + e);
        }
        showScreen();
    }

    /** Runs the main looper, including delayed work, and does Android's part for each activity started or finished. */
    private void settle() throws Exception {
        while (true) {
            // Runs delayed main-thread work first, so a dialog posted with a delay or a finish()
            // triggered by a click has already happened before the activities are checked.
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            // Iterates over a copy because finished controllers are removed from running inside
            // the loop. A finishing current is paused and stopped before destroy so the lifecycle
            // order matches Android's; the others were stopped when they lost the front.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    if (controller == current) {
                        controller.pause().stop();
                        current = null;
                    }
                    controller.destroy();
                    running.remove(controller);
                    System.out.println("finished " + controller.get().getClass().getSimpleName());
                }
            }
            // Each started intent is taken from the application's queue once, and starting it may
            // post more work. The loop therefore repeats until the queue is empty. Example: an
            // activity that calls startActivity and finish gives one pass that destroys it and
            // starts the next, then a second pass that finds nothing and returns.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                return;
            }
            start(next);
        }
    }

    /**
     * Only intents that resolve to an activity of this package are built. Anything else, such as a
     * settings screen, is printed as started and ignored, leaving current in front. Otherwise the
     * old front is paused and stopped, and setup takes the new one through create, start and
     * resume.
     */
    private void start(Intent intent) throws Exception {
        System.out.println("started " + intent);
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || !resolved.activityInfo.packageName.equals(context.getPackageName())) {
            return;
        }
        if (current != null) {
            current.pause().stop();
        }
        Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        intent.setComponent(new ComponentName(context, type));
        current = Robolectric.buildActivity(type, intent).setup();
        running.add(current);
    }

    /**
     * Looks only at the latest dialog and its visible positive, negative and neutral buttons, and
     * matches the label exactly and case-sensitively. Views in the activity's own layout can't be
     * pressed this way.
     */
    private void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (Button button : buttons(dialog)) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        System.out.println("no button " + text);
    }

    /** Calls a public static method by name, as AndroidJavaClass.CallStatic does: a String gets the argument, a Context the current activity. */
    private void callUnity(String line) throws Exception {
        // Splits at the first space only, so the argument keeps any later spaces. For example,
        // "PGameUnityBridge.pay {\"a\": 1}" gives the call "PGameUnityBridge.pay" and the argument
        // "{\"a\": 1}". With no space the argument is null.
        int space = line.indexOf(' ');
        String call = space < 0 ? line : line.substring(0, space);
        String argument = space < 0 ? null : line.substring(space + 1);
        for (String className : UNITY_CLASSES) {
            for (Method method : Class.forName(className).getMethods()) {
                String name = className.substring(className.lastIndexOf('.') + 1) + "." + method.getName();
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // A parameter that is neither Context nor String gets this as a marker, and
                    // the check below then passes that method over.
                    args[i] = type == Context.class ? current.get() : type == String.class ? argument : this;
                }
                // Invokes the first public static method whose name matches and whose parameters
                // are all Context or String. Instance methods and other overloads are skipped, and
                // getMethods order decides between several that qualify.
                if (Modifier.isStatic(method.getModifiers()) && name.equals(call) && !Arrays.asList(args).contains(this)) {
                    Object result = method.invoke(null, args);
                    // A void method prints nothing; otherwise the result is printed, even when it
                    // is null.
                    if (method.getReturnType() != void.class) {
                        System.out.println("returned " + result);
                    }
                    return;
                }
            }
        }
        System.out.println("no such call " + call);
    }

    private void showScreen() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Visits only entries added since the last step. INFO, ERROR and ASSERT pass, while WARN,
        // DEBUG and VERBOSE are dropped, because Log's levels run from VERBOSE 2 to ASSERT 7 with
        // WARN at 5.
        for (; logsShown < logs.size(); logsShown++) {
            if (logs.get(logsShown).type >= Log.INFO && logs.get(logsShown).type != Log.WARN) {
                System.out.println("log " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
            }
        }
        System.out.println("screen: " + (current == null ? "none" : current.get().getClass().getSimpleName()));
        // Only a still-showing AlertDialog is described. A dismissed one is left out even though
        // getLatestDialog still returns it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            StringBuilder buttons = new StringBuilder();
            for (Button button : buttons(dialog)) {
                buttons.append(" [").append(button.getText()).append("]");
            }
            System.out.println("dialog: " + shown.getTitle() + " | " + shown.getMessage() + " |" + buttons);
        }
    }

    /**
     * Collects the buttons in positive, negative, neutral order. It gives an empty list for null,
     * for a dialog that is not an AlertDialog and for one that is not showing, so press then
     * reports "no button".
     */
    private static List<Button> buttons(Dialog dialog) {
        List<Button> buttons = new ArrayList<>();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.add(button);
                }
            }
        }
        return buttons;
    }
}
