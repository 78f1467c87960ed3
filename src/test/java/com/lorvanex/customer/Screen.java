/*
 * Test helpers that act on MainActivity's screen the way a user would, plus one stub API server
 * shared by every test in the JVM. The static block starts that server once, unless lorvanex.api
 * is already set, and keeps reading the server's output for SMS codes. Every lookup walks the
 * activity's views and then the latest showing dialog's views, and returns the first shown view
 * that matches. tap, tab and type act on that view and then settle the main looper so that posted
 * UI work runs. await repeats settle and a text check until a worker thread's reply reaches the
 * screen.
 */
package com.lorvanex.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a person does: reads, taps and types on its screen, against one stub API server for the whole run. */
final class Screen {
    /**
     * This field is volatile because the reader thread writes it and the tests read it. It holds
     * the last word of the stub's latest output line.
     */
    static volatile String smsCode;

    static {
        if (System.getProperty("lorvanex.api") == null) {
            try {
                // Port argument 0 lets the stub pick a free port, which it prints as its first
                // line. Its stderr is merged into the same stream.
                Process server = new ProcessBuilder("python3", "stubs/cargo_api.py", "0").redirectErrorStream(true).start();
                // The shutdown hook stops the python process when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
                System.setProperty("lorvanex.api", "http://127.0.0.1:" + out.readLine().trim() + "/api.php");
                // Every later output line is taken as a message whose last space-separated word is
                // the code. The loop ends when the stream closes.
                Thread reader = new Thread(() -> { try { for (String line; (line = out.readLine()) != null; ) smsCode = line.substring(line.lastIndexOf(' ') + 1); } catch (Exception ignored) { } });
                // The reader is a daemon thread so that it never keeps the JVM alive.
                reader.setDaemon(true); reader.start();
            } catch (Exception error) { throw new IllegalStateException("the stub API server did not start", error); }
        }
    }

    static ActivityController<MainActivity> launch() { return Robolectric.buildActivity(MainActivity.class).setup(); }
    static MainActivity open() { return launch().get(); }

    /** The views of the activity and, when one is showing, of the latest dialog above it. */
    static List<View> views(MainActivity activity) {
        List<View> all = new ArrayList<>(); collect(activity.getWindow().getDecorView(), all);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and only while it is showing, so the views of a
        // dismissed menu never match.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), all);
        return all;
    }
    /**
     * The walk is depth-first with each parent before its children, which sets the order in which
     * find tries views.
     */
    static void collect(View view, List<View> all) { all.add(view); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all); }

    static String text(MainActivity activity) {
        StringBuilder screen = new StringBuilder();
        // EditText is a TextView too, so typed values are part of the returned text.
        for (View view : views(activity)) if (view instanceof TextView && view.isShown()) screen.append(((TextView) view).getText()).append('\n');
        return screen.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(MainActivity activity, Predicate<View> match) {
        for (View view : views(activity)) if (view.isShown() && match.test(view)) return (T) view;
        // A failed lookup lists the visible text to show what was on screen instead.
        throw new AssertionError("not on screen; the screen reads:\n" + text(activity));
    }
    static TextView labelled(MainActivity activity, String label) { return find(activity, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(label)); }
    static EditText field(MainActivity activity, String hint) { return find(activity, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))); }
    static View described(MainActivity activity, String description) { return find(activity, v -> description.equals(String.valueOf(v.getContentDescription()))); }

    static void tap(MainActivity activity, String label) { labelled(activity, label).performClick(); settle(); }
    static void tab(MainActivity activity, String page) { described(activity, page).performClick(); settle(); }
    static void type(MainActivity activity, String hint, String value) { field(activity, hint).setText(value); settle(); }

    /**
     * Advances the main looper's clock by 50 ms and runs the tasks posted in that window.
     */
    static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }

    /** Waits for the worker threads' replies to reach the screen. */
    static void await(MainActivity activity, String expected) {
        // The 15-second limit is wall-clock time, because the replies come from real threads
        // talking to the stub server.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            settle();
            if (text(activity).contains(expected)) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        fail("\"" + expected + "\" never showed; the screen reads:\n" + text(activity));
    }

    static void signIn(MainActivity activity, String phone, String password) {
        activity.show("My parcels"); await(activity, "Welcome back");
        type(activity, "0970 000 000", phone); type(activity, "At least 8 characters", password);
        // Only the prefix is awaited, because the number is shown in normalized form.
        tap(activity, "Sign in  →"); await(activity, "Signed in as +");
    }
}
