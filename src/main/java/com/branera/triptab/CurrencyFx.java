/*
 * Converts cent amounts between currencies using rates fetched over HTTP, and caches each rate and
 * its date in TripDb settings under the names built by key. fetchRate fetches a rate and writes it
 * to the cache. cachedRate reads the cache and returns 0 for a missing or unparsable entry.
 * convertAsync tries the live rate first and the cached rate second on a background thread, then
 * reports to the main looper. refreshIfStale refetches home-to-code rates for every entry in
 * CODES, at most once per six hours.
 */
package com.branera.triptab;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Live FX via Frankfurter v2. Fetched rates are cached under fx_<FROM>_<TO>
 * settings keys for offline use.
 */
final class CurrencyFx {

    /** Cached rate FROM->TO (multiply local amount by this). 0 if unknown. */
    static double cachedRate(TripDb db, String from, String to) {
        // Codes that match ignoring case give 1.0 without reading settings.
        if (from.equalsIgnoreCase(to)) return 1.0;
        // The "0" default makes a missing key return 0, which callers treat as unknown.
        try { return Double.parseDouble(db.setting(key(from, to), "0")); }
        catch (Exception e) { return 0.0; }
    }

    /** Fetch the live rate and cache it for future offline use. */
    static double fetchRate(TripDb db, String from, String to) throws Exception {
        if (from.equalsIgnoreCase(to)) return 1.0;
        // The base URL can be overridden by a system property. The path uses lowercase codes,
        // while the cache keys use uppercase.
        URL url = new URL(System.getProperty("triptab.fx.url", "https://api.frankfurter.dev") + "/v2/rate/"
                + from.toLowerCase(Locale.ROOT) + "/"
                + to.toLowerCase(Locale.ROOT));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        int code = c.getResponseCode();
        String body = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
        c.disconnect();
        // Only the status code goes into the message, and the error body read above is discarded.
        if (code < 200 || code >= 300) throw new IOException("FX HTTP " + code);
        JSONObject o = new JSONObject(body);
        double rate = o.getDouble("rate");
        // Zero or negative rates are rejected before caching, so this path never stores a
        // non-positive rate.
        if (rate <= 0) throw new IOException("Bad FX rate");
        db.setSetting(key(from, to), Double.toString(rate));
        db.setSetting("fx_date_" + from.toUpperCase(Locale.ROOT) + "_"
                + to.toUpperCase(Locale.ROOT), o.optString("date", ""));
        return rate;
    }

    interface FxDone { void done(long convertedCents, String error); }

    /** Convert a cents amount from->to: live first, cached second, else error. */
    static void convertAsync(TripDb db, long cents, String from, String to, FxDone done) {
        new Thread(() -> {
            long result = 0; String err = null;
            try {
                double rate;
                try { rate = fetchRate(db, from, to); }
                catch (Exception net) { rate = cachedRate(db, from, to); }
                if (rate <= 0) throw new IOException("No cached rate");
                // Example: 1050 cents at rate 0.0921 gives 96.705, which rounds to 97.
                result = convertCents(cents, rate);
            } catch (Exception e) { err = e.getMessage(); }
            final long r = result; final String e = err;
            // On error the callback gets 0 along with the message.
            new Handler(Looper.getMainLooper()).post(() -> done.done(r, e));
        }).start();
    }

    /** All currencies the converter offers. */
    static final String[] CODES = {"XCG","SEK","DKK","EUR","USD","NOK","GBP"};

    interface Done { void done(); }

    /** Refresh every HOME->code cache entry from the live API, at most one
        round per 6 hours. */
    static void refreshIfStale(TripDb db, Done done) {
        // An unparsable timestamp becomes 0, which forces a refresh.
        long last; try { last = Long.parseLong(db.setting("fx_last_refresh", "0")); }
        catch (Exception e) { last = 0; }
        // 6 × 3,600,000 ms is 21,600,000 ms.
        if (System.currentTimeMillis() - last < 6L * 3600_000L) {
            // The callback still fires when nothing is fetched, so callers can rely on it.
            if (done != null) new Handler(Looper.getMainLooper()).post(done::done);
            return;
        }
        new Thread(() -> {
            String home = db.currency();
            boolean any = false;
            for (String code : CODES) {
                if (code.equals(home)) continue;
                // A failure for one code is ignored, so the other codes still refresh.
                try { fetchRate(db, home, code); any = true; } catch (Exception ignored) {}
            }
            // The timestamp is written only if at least one fetch succeeded, so a full failure
            // retries on the next call.
            if (any) db.setSetting("fx_last_refresh", Long.toString(System.currentTimeMillis()));
            if (done != null) new Handler(Looper.getMainLooper()).post(done::done);
        }).start();
    }

    /** Convert cents by the given rate, rounding HALF_UP to whole cents. */
    static long convertCents(long cents, double rate) {
        BigDecimal c = BigDecimal.valueOf(cents);
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 multiplies as
        // exactly 0.1.
        BigDecimal r = BigDecimal.valueOf(rate);
        return c.multiply(r).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    static String key(String from, String to) {
        return "fx_" + from.toUpperCase(Locale.ROOT) + "_"
                + to.toUpperCase(Locale.ROOT);
    }

    /** Round cents UP to whole units: 1750 -> 1800, 2001 -> 2100. Whole values pass,
        non-positive values give 0. */
    static long roundUpWhole(long cents) {
        // Example: (1750 + 99) / 100 = 18 by integer division, and 18 × 100 = 1800.
        return cents > 0 ? ((cents + 99) / 100) * 100 : 0;
    }

    static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder(); String l;
            while ((l = r.readLine()) != null) sb.append(l);
            return sb.toString();
        }
    }
}
