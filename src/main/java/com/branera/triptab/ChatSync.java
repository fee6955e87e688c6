/*
 * Pulls pending chat commands for one fixed label from an HTTP RPC endpoint, applies each through
 * TripDb.applyChatCommand, and acknowledges each command back to the server with its success flag.
 * sync does this on a new background thread. It reports the count of applied commands and any
 * error message to Done on the main looper. req posts a JSON body with key headers and returns the
 * response text. It throws on any non-2xx status, so one failed request ends the whole run.
 */
package com.branera.triptab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pull pending chat commands from the server and apply them locally. */
public final class ChatSync {
    static final String BASE = System.getProperty("triptab.sync.url", "https://triptab-sync.example");
    static final String KEY = "YOUR_PUBLISHABLE_KEY";
    static final String BINDING = "example-binding";

    public interface Done { void onDone(int applied, String error); }

    static String req(String path, String jsonBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestProperty("apikey", KEY);
        c.setRequestProperty("Authorization", "Bearer " + KEY);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(jsonBody.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        // On a failure status the error stream is read instead, so the exception message can carry
        // the server's response body.
        String body = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
        c.disconnect();
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + body);
        return body;
    }

    static String read(InputStream in) throws Exception {
        // getErrorStream can return null when there is no body, and this yields an empty string
        // instead.
        if (in == null) return "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Lines are joined without separators, so line breaks are dropped, which is harmless
            // for JSON.
            StringBuilder sb = new StringBuilder(); String l;
            while ((l = r.readLine()) != null) sb.append(l);
            return sb.toString();
        }
    }

    public static void sync(Context ctx, final TripDb db, final Done done) {
        new Thread(() -> {
            // err stays null on success. The first exception stops the loop, so later rows stay
            // unapplied and unacknowledged, while applied keeps the count reached so far.
            int applied = 0; String err = null;
            try {
                JSONObject req = new JSONObject().put("p_label", BINDING);
                JSONArray rows = new JSONArray(req("/rest/v1/rpc/trip_pull_commands_by_label", req.toString()));
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String command = row.getString("command");
                    JSONObject payload = row.optJSONObject("payload");
                    // A missing or non-object payload is replaced by an empty object, so
                    // applyChatCommand never receives null.
                    if (payload == null) payload = new JSONObject();
                    boolean ok = db.applyChatCommand(command, payload);
                    // Every command is acknowledged, including failed ones, which are sent with
                    // p_success false.
                    JSONObject ackReq = new JSONObject().put("p_label", BINDING).put("p_command_id", row.getLong("id")).put("p_success", ok);
                    req("/rest/v1/rpc/trip_ack_command_by_label", ackReq.toString());
                    // The count rises only after the ack succeeds. If the ack throws, the command
                    // is applied locally but not counted.
                    if (ok) applied++;
                }
            } catch (Exception e) { err = e.getMessage(); }
            final int fa = applied; final String fe = err;
            // The callback always runs on the main thread, so Done can touch UI directly.
            new Handler(Looper.getMainLooper()).post(() -> done.onDone(fa, fe));
        }).start();
    }
}
