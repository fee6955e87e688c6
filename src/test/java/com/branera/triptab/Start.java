package com.branera.triptab;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity under Robolectric, the app's host here, and prints the texts on the screen.
 * Each argument names a button to tap first, for example "⚙" "Check for app update".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.taps", String.join("\n", args));
        org.junit.runner.Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Driver.settle();
        for (String t : System.getProperty("start.taps", "").split("\n")) if (!t.isEmpty()) Driver.tap(a, t);
        Driver.texts(Driver.top(a)).forEach(System.out::println);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }
}
