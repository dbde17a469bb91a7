/*
 * Drives a simulated game session. run sets up the fake device, builds and starts ExampleActivity
 * (with a VIEW intent when a link is given), then loops over standard input. Each line is split,
 * sent to wait, press, result or a reflective CocosManager call, and followed by one second of
 * pump. pump alone advances the looper and clock, fires due alarms and prints new dialogs, toasts,
 * notifications and started activities. lastDialog, lastToast and notifications remember what was
 * already printed, so each item appears once.
 */
package com.seldalia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldalia.cocossdk.CocosManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's side of a session: reads lines from standard input and calls CocosManager as the
 * engine's reflection bridge does (a public static method found by name, all arguments strings),
 * printing any returned value, then lets the main looper and the clock run so callbacks arrive.
 * Lines: {@code method arg…} (an argument with spaces goes in double quotes, and a backslash
 * takes the next character as is), {@code wait N} (let
 * N more seconds pass), {@code result} / {@code result cancel} (close the activity last started
 * for a result, as a device does when a sign-in or web page closes, and hand its result back),
 * {@code press TEXT} (press the button with that text on the dialog in front, as the player
 * does). Dialogs, toasts and started activities that show up are printed as they appear. When
 * the system property LINK_PROPERTY holds a link, the game is opened from it, as a device does
 * when the player taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {

    /** The system property holding the link the game is opened from, if any. */
    public static final String LINK_PROPERTY = "example.link";

    /**
     * Kept so deliverResult can pause and resume the game's activity around a result.
     */
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;
    /**
     * Latest dialog pump has seen, so the same dialog object is not printed twice.
     */
    private Dialog lastDialog;
    /**
     * Text of the latest toast seen; a new toast with identical text is not printed again.
     */
    private String lastToast;
    /**
     * Count of notifications already printed; pump prints only those posted from this index on.
     */
    private int notifications;

    @Test
    public void run() throws Exception {
        // The device is set up before the activity is built, so the signature, launcher filter and
        // permission are in place when its onCreate runs.
        setUpDevice();
        String link = System.getProperty(LINK_PROPERTY);
        // setup() takes the activity through create, start and resume before any input is read.
        controller = Robolectric.buildActivity(ExampleActivity.class,
                link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        activity = controller.get();
        // One second of pump first, so work posted during startup runs and its output appears
        // before the first command.
        pump(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends at end of input, which ends the test and lets ExampleMain exit.
        while ((line = in.readLine()) != null) {
            List<String> words = split(line);
            // Blank lines and lines of only spaces split to no words and are skipped without a
            // pump.
            if (words.isEmpty()) {
                continue;
            }
            String name = words.get(0);
            List<String> args = words.subList(1, words.size());
            if (name.equals("wait")) {
                // wait with no argument means one second, and a non-number throws
                // NumberFormatException, which fails the session. The continue skips the trailing
                // pump, so "wait 3" pumps exactly 3 seconds.
                pump(args.isEmpty() ? 1 : Integer.parseInt(args.get(0)));
                continue;
            }
            if (name.equals("press")) {
                // The words are rejoined with single spaces, so extra spacing inside a button text
                // must be quoted to survive the split.
                press(String.join(" ", args));
            } else if (name.equals("result")) {
                // Only a first argument of exactly "cancel" cancels; any other argument delivers
                // an OK result.
                deliverResult(!args.isEmpty() && args.get(0).equals("cancel"));
            } else {
                call(name, args);
            }
            // Every command except wait gets a second of pump, so callbacks it triggers print
            // before the next line is read.
            pump(1);
        }
    }

    /**
     * Makes the sandbox the device a game runs on: the package is signed, the game's activity is
     * its launcher and notifications are allowed (pump fires alarms when their time comes).
     */
    private static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The signature is set through Robolectric's SigningInfo shadow.
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature("01020304")});
        // Writing into the package manager's mutable package info gives this package that signing
        // info for later lookups.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        ComponentName launcher = new ComponentName(app, ExampleActivity.class);
        // The activity is registered first, so the intent filter below is attached to an activity
        // the package manager already knows.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // With MAIN and LAUNCHER on it, a launch-intent query for this package resolves to
        // ExampleActivity.
        pm.addIntentFilterForActivity(launcher, filter);
        // The permission is granted up front so posted notifications reach the notification
        // manager that pump reads.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Calls the public static CocosManager method with that name and as many string arguments. */
    private void call(String name, List<String> args) throws Exception {
        // getMethods lists public methods, inherited ones included. The first match by name,
        // static, parameter count and all-String parameter types wins, so an overload with any
        // non-String parameter is never chosen.
        for (Method method : CocosManager.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                    && types.length == args.size() && Arrays.stream(types).allMatch(t -> t == String.class)) {
                // A null target works because only static methods pass the check. An exception
                // thrown inside comes out as InvocationTargetException and fails the session.
                Object value = method.invoke(null, args.toArray());
                // Void methods print nothing, and a method returning null prints "=> null".
                if (method.getReturnType() != void.class) {
                    System.out.println("=> " + value);
                }
                return;
            }
        }
        // Example: "login a b" when login takes one String prints "no method login with 2 string
        // arguments".
        System.out.println("no method " + name + " with " + args.size() + " string arguments");
    }

    /**
     * Closes the activity last started for a result, with the game's activity paused meanwhile
     * and resumed after, as on a device. A cancel hands back nothing; otherwise, when the started
     * activity is one this class path holds, it is run, closed with back, and its own result is
     * handed back; else the started intent itself comes back as the result.
     */
    private void deliverResult(boolean cancel) throws Exception {
        ShadowActivity host = shadowOf((Activity) activity);
        // Each result command takes the next started-for-result entry from the host's shadow, so
        // two results answer two separate starts.
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("no activity is waiting for a result");
            return;
        }
        // The host is paused first, as on a device where the started page covers the game while it
        // is open.
        controller.pause();
        int code = cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        Intent data = cancel ? null : started.intent;
        // An intent with no component, such as one aimed only by action, leaves target null, and
        // the intent itself comes back as the data.
        Class<?> target = cancel || started.intent.getComponent() == null ? null
                : Class.forName(started.intent.getComponent().getClassName());
        // A component class that is not an Activity also falls back to handing back the started
        // intent.
        if (target != null && Activity.class.isAssignableFrom(target)) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> page =
                    Robolectric.buildActivity((Class<? extends Activity>) target, started.intent).setup();
            pump(1);
            // Back finishes the page. Whatever result it set by then, or RESULT_CANCELED by
            // default, is read from its shadow next.
            page.get().onBackPressed();
            code = shadowOf(page.get()).getResultCode();
            data = shadowOf(page.get()).getResultIntent();
            // The page is taken through pause, stop and destroy before its result reaches the
            // host.
            page.pause().stop().destroy();
        }
        // receiveResult looks up the request code of the original start and calls the host's
        // onActivityResult with it.
        host.receiveResult(started.intent, code, data);
        // The host resumes after the result, so onActivityResult comes before onResume, as on a
        // device.
        controller.resume();
    }

    /** Presses the button with that text on the dialog in front. */
    private void press(String text) {
        // Only the latest dialog is searched, and only while it is showing; a dismissed one gives
        // the "no button" message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            System.out.println("no button '" + text + "' on a dialog in front");
            return;
        }
        // performClick runs the button's listener at once, and the pump after the command lets any
        // follow-up it posts run.
        button.performClick();
    }

    /**
     * Depth-first search for the first clickable, shown TextView whose text equals the given text,
     * ignoring case; buttons qualify since they extend TextView. Returns null when nothing
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && view.isShown()
                && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a view shows, joined with " | ". */
    private static void texts(View view, StringBuilder out) {
        // Hidden and empty TextViews are skipped, and separators go only between texts: a title
        // "Hi" and a button "OK" give "Hi | OK".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Runs the main looper for about the given number of seconds of clock, in small steps, then
     * prints a dialog, toast or started activity that showed up meanwhile.
     */
    private void pump(int seconds) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Twenty steps per second: each step advances the looper clock 50 ms and sleeps 25 ms of
        // real time so background threads can post back. pump(3) does 60 steps, 3 s of looper time
        // and about 1.5 s of wall time.
        for (int i = 0; i < seconds * 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
            // Alarms are compared with the wall clock, not the looper clock, and at most one due
            // alarm fires per step.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        // Only the latest dialog is checked, so a dialog opened and then replaced within one pump
        // is never printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            StringBuilder out = new StringBuilder();
            texts(dialog.getWindow().getDecorView(), out);
            System.out.println("dialog: " + out);
        }
        // Recorded even when not printed, so the same dialog object showing again later is not
        // printed again.
        lastDialog = dialog;
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
        // Entries from index notifications onward are the ones posted since the last pump.
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        for (int i = notifications; i < posted.size(); i++) {
            // A title or text missing from the extras prints as "null".
            System.out.println("notification: " + posted.get(i).extras.get(Notification.EXTRA_TITLE)
                    + " | " + posted.get(i).extras.get(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();
        Intent started;
        // Drains the started-activity queue, so each started intent prints once.
        while ((started = shadowOf((Activity) activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started);
        }
    }

    /** Splits a line on spaces, keeping double-quoted parts whole; a backslash takes the next character as is. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        // any marks that a word has begun. A pair of quotes alone gives one empty word, while
        // repeated spaces give none.
        boolean any = false;
        boolean escaped = false;
        for (char c : line.toCharArray()) {
            if (escaped) {
                word.append(c);
                escaped = false;
            } else if (c == '\\') {
                // The backslash itself is dropped and the next character is kept as is: x\ y gives
                // the single word "x y".
                escaped = true;
                any = true;
            } else if (c == '"') {
                // Quotes are dropped and can start mid-word: ab"c d" gives the single word "abc
                // d".
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) {
                    words.add(word.toString());
                }
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        // The last word has no space after it, so it is added here.
        if (any) {
            words.add(word.toString());
        }
        return words;
    }
}
