/*
 * Tests network features against the stub server. The app is already running with no server, and
 * each test starts the stub with its own queue and, optionally, a release feed. Sync, rate
 * refresh, live or cached conversion and the update check are then triggered by taps. Assertions
 * read toasts, the screen, the database and the stub's log lines.
 */
package com.branera.triptab;

import static com.branera.triptab.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sync, exchange rates and the update check, against the stand-in in stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    MainActivity a;

    /** The app starts with the stand-in down, so onResume's sync and rate refresh find nothing. */
    @Before public void open() throws Exception { a = ScreensTest.start(); }
    /**
     * This stops the stub after each test.
     */
    @After public void stop() throws Exception { stopStub(); a.db.close(); }

    String screen() { return Driver.screen(a); }
    /**
     * Only rows with this label are applied and acknowledged by the app.
     */
    static String row(String command, String payload) { return "{\"label\":\"example-binding\",\"command\":\"" + command + "\",\"payload\":" + payload + "}"; }

    /**
     * Seven rows. SET_PEOPLE with ["x"] and the payer Nobody fail, and the row labelled "other" is
     * skipped. That leaves four applied: the rename, Fia, Dinner and the payment.
     */
    @Test public void syncAppliesEachQueuedCommandOnce() throws Exception {
        startStub("[" + String.join(",", row("RENAME_TRIP", "{\"title\":\"Lisbon\"}"), row("SET_PEOPLE", "[\"x\"]"), row("ADD_PERSON", "{\"name\":\"Fia\"}"),
                row("ADD_EXPENSE", "{\"title\":\"Dinner\",\"amount\":60,\"currency\":\"SEK\",\"payer\":\"Fia\",\"participants\":[\"Fia\",\"Bo\"],\"category\":\"Food\"}"),
                row("ADD_EXPENSE", "{\"amount\":5,\"payer\":\"Nobody\",\"participants\":[\"Bo\"]}"),
                row("ADD_PAYMENT", "{\"from\":\"Bo\",\"to\":\"Fia\",\"amount\":10}"), "{\"label\":\"other\",\"command\":\"ADD_PERSON\",\"payload\":{\"name\":\"Gus\"}}") + "]", null);
        tap(a, "↻");
        assertEquals("Applied 4 updates", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(), screen().startsWith("TRIPTAB|Lisbon|") && screen().contains("Dinner   60.00 SEK\nFood  •  Fia paid  •  2 participants"));
        // Fia paid 6000 with a 3000 share, which gives +3000. Bo's 1000 payment to Fia reduces
        // that to 2000.
        assertEquals(2000, DebtEngine.balances(a.db).get(a.db.personByName("Fia").id).longValue());
        assertNull(a.db.personByName("Gus"));
        // One startup line plus six acks makes seven, so the unlabelled row got no ack.
        synchronized (stubLog) { assertTrue(stubLog.toString(), stubLog.contains("ack 2 SET_PEOPLE success=false") && stubLog.contains("ack 5 ADD_EXPENSE success=false") && stubLog.size() == 7); }
        tap(a, "↻");
        // A second sync finds nothing new, so each row was applied only once.
        assertEquals("Synced", ShadowToast.getTextOfLatestToast());
    }

    @Test public void syncWithTheServerDownKeepsLocalData() throws Exception {
        tap(a, "↻");
        assertEquals("Offline — local data is safe", ShadowToast.getTextOfLatestToast());
        // A failed sync leaves the trip name and the five people untouched.
        assertEquals("Our Trip 5", a.db.tripName() + " " + a.db.people().size());
    }

    @Test public void refreshCachesEachRateForTheRatesLine() throws Exception {
        startStub("[]", null);
        a.db.addExpense("Food", 11000, a.db.personByName("Alex").id, "Food", List.of(a.db.personByName("Alex").id));
        tap(a, "⚙");
        tap(a, "Refresh exchange rates");
        assertEquals("Exchange rates refreshed", ShadowToast.getTextOfLatestToast());
        // Every code in CurrencyFx.CODES gets a positive cached SEK rate.
        for (String code : CurrencyFx.CODES) assertTrue(code, CurrencyFx.cachedRate(a.db, "SEK", code) > 0);
        assertEquals("2026-12-15", a.db.setting("fx_date_SEK_EUR", ""));
        // 110 SEK shown in each currency using the freshly cached rates.
        assertTrue(screen(), screen().contains("|110.00 SEK  ·  74.60 DKK  ·  10.00 EUR  ·  11.60 USD|"));
    }

    /**
     * Returns −1 when Save was refused. Otherwise it returns the newest expense's home amount in
     * cents.
     */
    long addInEuro(String amount) throws Exception {
        tap(a, "＋ Add expense");
        view(a, EditText.class, 1).setText(amount);
        a.select(view(a, Spinner.class, 0), "EUR");
        tap(a, "Save");
        return a.db.expenses().isEmpty() ? -1 : a.db.expenses().get(0).amountCents;
    }

    @Test public void euroExpensesConvertLiveThenCachedElseNot() throws Exception {
        // With no server and no cached rate, the EUR expense is refused.
        assertEquals(-1, addInEuro("10"));
        assertEquals("No FX rate available — connect once to refresh rates", ShadowToast.getTextOfLatestToast());
        // The refused dialog is still open, so it is closed before the next add.
        tap(a, "Cancel");
        startStub("[]", null);
        // The live rate turns 10 EUR into 11000 SEK cents.
        assertEquals(11000, addInEuro("10"));
        stopStub();
        // The stub is down now, so this hand-set cached rate is used: 200 EUR cents × 10.5 = 2100.
        a.db.setSetting("fx_EUR_SEK", "10.5");
        assertEquals(2100, addInEuro("2"));
        assertEquals("200 EUR", a.db.expenses().get(0).originalCents + " " + a.db.expenses().get(0).originalCurrency);
    }

    @Test public void updateCheckOffersANewerVersion() throws Exception {
        // versionCode 2 counts as newer than the installed build, while 1 in the next test counts
        // as current.
        startStub("[]", "{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"https://triptab.example/1.1.apk\"}");
        tap(a, "⚙");
        tap(a, "Check for app update");
        assertEquals(List.of("Update available", "TripTab 1.1 is available.", "Later", "Download"), texts(top(a)));
        tap(a, "Download");
        // Download starts an ACTION_VIEW intent carrying the feed's url.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://triptab.example/1.1.apk", i.getAction() + " " + i.getDataString());
    }

    @Test public void updateCheckReportsUpToDateOrTheError() throws Exception {
        tap(a, "⚙");
        tap(a, "Check for app update");
        // Without a server the fetch fails, and the error shows because the button passes
        // userAsked.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Update check failed: "));
        startStub("[]", "{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"https://triptab.example/1.0.apk\"}");
        tap(a, "Check for app update");
        assertEquals("TripTab is up to date", ShadowToast.getTextOfLatestToast());
    }
}
