package com.branera.triptab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user does, against the stand-in servers in stubs/server.py. */
final class Driver {
    static Process stub;
    static final List<String> stubLog = new ArrayList<>();

    static String temp(String json) throws Exception { File f = File.createTempFile("stub", ".json"); Files.writeString(f.toPath(), json); return f.getPath(); }

    /** Starts the stand-in on the tests' port with a queue (rows of label, command, payload) and, unless null, a release feed. */
    static void startStub(String queueJson, String releaseJson) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/server.py", "--port", System.getProperty("stub.port"), "--queue", temp(queueJson)));
        if (releaseJson != null) cmd.addAll(List.of("--release", temp(releaseJson)));
        stub = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        stubLog.clear(); stubLog.add(out.readLine());
        Thread log = new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) synchronized (stubLog) { stubLog.add(l); } } catch (Exception ignored) {} }, "stub-log");
        log.setDaemon(true); log.start();
    }

    static void stopStub() throws Exception { if (stub != null) { stub.destroy(); stub.waitFor(); stub = null; } }

    /** Waits for the app's background threads, then runs what they posted to the main thread. */
    static void settle() throws Exception {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith("Thread-") && t.isAlive()) { t.join(20000); busy = true; }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The views of the newest dialog still showing, else the activity's. */
    static View top(Activity a) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** The i-th view of that type on the showing dialog or the screen. */
    static <T extends View> T view(Activity a, Class<T> type, int i) { return find(top(a), type, new ArrayList<>()).get(i); }

    static String screen(Activity a) { return String.join("|", texts(a.getWindow().getDecorView())); }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : find(v, TextView.class, new ArrayList<>())) if (t.getText().length() > 0) out.add(t.getText().toString());
        return out;
    }

    /** Clicks the view whose text, or its first line, is s (long-clicks with long), on the showing dialog or the screen, then settles. */
    static void tap(Activity a, String s, boolean longPress) throws Exception {
        for (TextView t : find(top(a), TextView.class, new ArrayList<>()))
            if (t.getText().toString().split("\n")[0].equals(s)) { if (longPress) t.performLongClick(); else t.performClick(); settle(); return; }
        throw new AssertionError("No \"" + s + "\" in " + texts(top(a)));
    }

    static void tap(Activity a, String s) throws Exception { tap(a, s, false); }
}
