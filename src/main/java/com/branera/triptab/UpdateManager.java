/*
 * Checks for a newer build without blocking the UI. A background thread fetches the JSON feed over
 * HTTP and reads the installed versionCode, then posts the result to the main looper. There, a
 * higher feed versionCode opens a dialog whose Download button starts a VIEW intent on the feed's
 * url. Failures and the up-to-date case reach Message only when userAsked is true.
 */
package com.branera.triptab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Reads the update feed (versionCode, versionName, url) and offers a newer build. */
final class UpdateManager {
    /**
     * The feed sits under the same base address that ChatSync uses.
     */
    static final String FEED = ChatSync.BASE + "/app/latest.json";

    /**
     * The caller supplies this for plain text reports; it is called only from the main-thread
     * callback.
     */
    interface Message { void show(String text); }

    /** userAsked: report "up to date" and errors too, not only a newer version. */
    static void check(Activity a, boolean userAsked, Message message) {
        // The thread is left unnamed, so it gets the default "Thread-N" name, which is what the
        // tests' Driver.settle waits on.
        new Thread(() -> {
            JSONObject feed = null; long installed = 0; String err = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(FEED).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(10000);
                try {
                    int code = c.getResponseCode();
                    // A non-2xx status becomes an IOException, so its message reaches the user
                    // through the same path as any other failure.
                    if (code < 200 || code >= 300) throw new IOException("Update HTTP " + code);
                    feed = new JSONObject(CurrencyFx.read(c.getInputStream()));
                } finally { c.disconnect(); }
                // This runs only after a successful fetch, so any exception leaves installed at 0
                // with err set.
                installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
            } catch (Exception e) { err = e.getMessage(); }
            final JSONObject f = feed; final long have = installed; final String e = err;
            // Dialogs and toasts must be created on the main thread, hence the post.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A missing versionCode reads as 0, so it is never newer. For example, feed 2
                // against installed 1 opens the dialog, while 1 against 1 reports up to date.
                if (e != null) { if (userAsked) message.show("Update check failed: " + e); }
                else if (f.optLong("versionCode", 0) > have) new AlertDialog.Builder(a).setTitle("Update available")
                        .setMessage("TripTab " + f.optString("versionName", "") + " is available.").setNegativeButton("Later", null)
                        .setPositiveButton("Download", (d, w) -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(f.optString("url"))))).show();
                else if (userAsked) message.show("TripTab is up to date");
            });
        }).start();
    }
}
