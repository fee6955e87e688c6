/*
 * Drives MainActivity under Robolectric through Driver. Tests tap views by their text, fill fields
 * and spinners found by index on the topmost dialog or screen, then assert on the joined screen
 * texts, toasts and database rows. Data is mostly seeded straight into a.db followed by render().
 * The stub server runs only in the test that starts it.
 */
package com.branera.triptab;

import static com.branera.triptab.Driver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a screen job, driving MainActivity as a user does; the stand-in runs only where a job needs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    MainActivity a;

    /**
     * setup() runs create, start and resume, and settle() then waits for the background threads
     * and runs what they posted, so startup sync results are on screen.
     */
    static MainActivity start() throws Exception { MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); settle(); return a; }
    String screen() { return Driver.screen(a); }
    /**
     * The index counts visible EditTexts in tree order on the topmost dialog, or on the screen
     * when no dialog shows.
     */
    EditText field(int i) { return view(a, EditText.class, i); }
    Spinner spinner(int i) { return view(a, Spinner.class, i); }
    long id(String name) { return a.db.personByName(name).id; }
    /**
     * The category doubles as the title, which is why ledger rows read "Food   20.00 SEK" over
     * "Food  •  ...".
     */
    long spend(String payer, long cents, String category, String... parts) { List<Long> ids = new ArrayList<>(); for (String p : parts) ids.add(id(p)); return a.db.addExpense(category, cents, id(payer), category, ids); }

    /**
     * stopStub does nothing when no stub was started.
     */
    @After public void stop() throws Exception { stopStub(); if (a != null) a.db.close(); }

    @Test public void startSeedsTheTripSyncsAndFetchesRates() throws Exception {
        // The one queued row adds Fia during the startup sync, giving six people.
        startStub("[{\"label\":\"example-binding\",\"command\":\"ADD_PERSON\",\"payload\":{\"name\":\"Fia\"}}]", null);
        a = start();
        // The second money line converts the total into other currencies with cached rates.
        assertEquals("TRIPTAB|Our Trip|↻|i|⚙|TOTAL SPENT|0.00 SEK|0.00 SEK  ·  0.00 DKK  ·  0.00 EUR  ·  0.00 USD|＋ Add expense|No expenses yet|Ledger|Settle|People|Overview", screen());
        assertEquals("SEK XCG SEK true", a.db.currency() + " " + a.db.localCurrency() + " " + a.db.settlementCurrency() + " " + a.db.roundUp());
        List<String> names = new ArrayList<>(); for (TripDb.Person p : a.db.people()) names.add(p.name);
        assertEquals(List.of("Alex", "Bo", "Chris", "Dana", "Eli", "Fia"), names);
        assertEquals(0.090909, CurrencyFx.cachedRate(a.db, "SEK", "EUR"), 1e-9);
    }

    @Test public void ledgerListsExpensesNewestFirstWithTheRatesLine() throws Exception {
        a = start();
        spend("Alex", 2000, "Food", "Alex", "Bo");
        // Stored as 10.00 EUR originally, worth 11000 SEK cents.
        a.db.addExpense("Taxi", 1000, "EUR", 11000, id("Bo"), "Transport", List.of(id("Bo")));
        a.db.setSetting("fx_SEK_EUR", "0.1");
        // Direct database writes do not refresh the views, so render() redraws them. The total is
        // 2000+11000 = 130.00 SEK, and at 0.1 that is 13.00 EUR. DKK and USD have no rate yet and
        // show "—".
        a.render();
        assertTrue(screen(), screen().contains("130.00 SEK|130.00 SEK  ·  — DKK  ·  13.00 EUR  ·  — USD|＋ Add expense|Taxi   10.00 EUR\nTransport  •  Bo paid  •  1 participant|Food   20.00 SEK\nFood  •  Alex paid  •  2 participants|Ledger"));
    }

    @Test public void addExpenseSplitsAmongTheTickedPeople() throws Exception {
        a = start();
        tap(a, "＋ Add expense");
        // A comma decimal is accepted, and "12,50" is stored as 1250 cents.
        field(1).setText("12,50");
        a.select(spinner(0), "SEK");
        tap(a, "Participants: all 5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        tap(a, "Done");
        tap(a, "Save");
        TripDb.Expense e = a.db.expenses().get(0);
        // Only the amount was typed; the title and category come out as Groceries.
        assertEquals("Groceries 1250 1250 SEK", e.title + " " + e.amountCents + " " + e.originalCents + " " + e.originalCurrency);
        assertEquals(List.of(id("Alex"), id("Chris"), id("Dana"), id("Eli")), a.db.participants(e.id));
        assertTrue(screen().contains("Groceries   12.50 SEK\nGroceries  •  Alex paid  •  4 participants"));
    }

    @Test public void addExpenseRefusesBadInput() throws Exception {
        a = start();
        tap(a, "＋ Add expense");
        tap(a, "Save");
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());
        field(1).setText("-3");
        tap(a, "Save");
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());
        field(1).setText("5");
        tap(a, "Participants: all 5");
        // Clicking all five rows unticks everyone.
        for (int i = 0; i < 5; i++) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        tap(a, "Done");
        tap(a, "Save");
        assertEquals("Choose at least one participant", ShadowToast.getTextOfLatestToast());
        assertTrue(a.db.expenses().isEmpty());
        tap(a, "Cancel");
        // No one is in the ledger, so all people can be deleted, and the add button then refuses
        // with a toast.
        for (TripDb.Person p : a.db.people()) a.db.deletePerson(p.id);
        tap(a, "＋ Add expense");
        assertEquals("Add people first", ShadowToast.getTextOfLatestToast());
    }

    @Test public void longPressDeletesAnExpense() throws Exception {
        a = start();
        spend("Alex", 2000, "Food", "Alex", "Bo");
        a.render();
        // tap matches the row's first line; true sends a long click, which offers Delete.
        tap(a, "Food   20.00 SEK", true);
        tap(a, "Delete");
        assertTrue(a.db.expenses().isEmpty());
        assertTrue(screen().contains("No expenses yet"));
    }

    @Test public void settleUpShowsThePlanInTheRepaymentCurrencyAndRecordsPayments() throws Exception {
        a = start();
        // Food 9000 gives 3000 each to Alex, Bo and Chris. Gas 2000 gives 1000 each to Bo and
        // Dana. The balances are Alex +6000, Bo −2000, Chris −3000 and Dana −1000.
        spend("Alex", 9000, "Food", "Alex", "Bo", "Chris");
        spend("Bo", 2000, "Gas", "Bo", "Dana");
        a.db.setSetting("fx_SEK_EUR", "0.0909");
        tap(a, "Settle");
        assertTrue(screen(), screen().contains("Settle up|SEK|Chris → Alex\n30 SEK|Paid ✓|Bo → Alex\n20 SEK|Paid ✓|Dana → Alex\n10 SEK|Paid ✓|Ledger"));
        a.select(spinner(0), "EUR");
        // Runs anything posted by the spinner selection before the screen is read.
        settle();
        assertEquals("EUR", a.db.settlementCurrency());
        // With rounding up on, 30 SEK × 0.0909 = 2.73 becomes 3 EUR, and 20 SEK × 0.0909 = 1.82
        // becomes 2 EUR.
        assertTrue(screen(), screen().contains("Chris → Alex\n3 EUR|Paid ✓|Bo → Alex\n2 EUR"));
        tap(a, "Paid ✓");
        tap(a, "Yes");
        // The payment is recorded as 3000 SEK cents in the ledger currency, not as the rounded 3
        // EUR shown.
        assertEquals(3000, a.db.payments().get(0).amountCents);
        assertTrue(screen(), screen().contains("Bo → Alex\n2 EUR|Paid ✓|Dana → Alex\n1 EUR|Paid ✓|Payment history|Chris paid Alex\n30.00 SEK  •  settled"));
        tap(a, "Paid ✓");
        tap(a, "Yes");
        tap(a, "Paid ✓");
        tap(a, "Yes");
        assertTrue(screen().contains("All settled 🎉"));
    }

    @Test public void peopleAreListedAddedRenamedAndDeletedUntilTheyAreInTheLedger() throws Exception {
        a = start();
        // Alex pays 10000 split with Bo, so Alex is owed 50 and Bo owes 50.
        spend("Alex", 10000, "Food", "Alex", "Bo");
        tap(a, "People");
        assertTrue(screen(), screen().contains("People  ·  5|＋ Add person|Alex\nis owed 50 SEK|Bo\nowes 50 SEK|Chris\nsettled"));
        tap(a, "＋ Add person");
        field(0).setText(" Fia ");
        tap(a, "Save");
        // The name was trimmed on save, so the row reads "Fia".
        tap(a, "Fia");
        field(0).setText("Finn");
        tap(a, "Save");
        assertTrue(screen().contains("People  ·  6|") && screen().contains("Finn\nsettled"));
        tap(a, "Finn");
        // Renaming to an existing name is refused, and Finn stays.
        field(0).setText("Alex");
        tap(a, "Save");
        assertNotNull(a.db.personByName("Finn"));
        tap(a, "Finn");
        // The first Delete is on the person dialog and the second confirms it.
        tap(a, "Delete");
        tap(a, "Delete");
        assertNull(a.db.personByName("Finn"));
        tap(a, "Alex");
        // Alex appears in an expense, so the delete is refused with a toast.
        tap(a, "Delete");
        tap(a, "Delete");
        assertEquals("This person is already part of the ledger", ShadowToast.getTextOfLatestToast());
        assertNotNull(a.db.personByName("Alex"));
    }

    @Test public void overviewTotalsCategoriesLargestFirstAndBalances() throws Exception {
        a = start();
        spend("Alex", 3000, "Food", "Alex", "Bo");
        spend("Alex", 5000, "Gas", "Alex", "Bo");
        tap(a, "Overview");
        // Categories sort by total, Gas 50 before Food 30. Alex paid 8000 with a 4000 share and
        // shows +40, while Bo shows −40.
        assertTrue(screen(), screen().contains("Trip total\n80.00 SEK\n80.00 SEK  ·  — DKK  ·  — EUR  ·  — USD|By category|Gas\n50.00 SEK|Food\n30.00 SEK|Balances · SEK|Alex\n+40 SEK|Bo\n−40 SEK|Chris\nSettled"));
    }

    @Test public void settingsSaveWithTheLedgerCurrencyLockedAfterTheFirstExpense() throws Exception {
        a = start();
        tap(a, "⚙");
        field(0).setText("Lisbon");
        a.select(spinner(0), "EUR");
        // Spinner 0 is the ledger currency and spinner 1 the local one; the checkbox turns
        // rounding up off.
        a.select(spinner(1), "GBP");
        view(a, CheckBox.class, 0).setChecked(false);
        tap(a, "Save");
        assertEquals("Lisbon EUR GBP false", a.db.tripName() + " " + a.db.currency() + " " + a.db.localCurrency() + " " + a.db.roundUp());
        assertTrue(screen().contains("Lisbon"));
        spend("Alex", 100, "Food", "Alex");
        tap(a, "⚙");
        field(0).setText(" ");
        a.select(spinner(0), "SEK");
        tap(a, "Save");
        assertEquals("Ledger currency is locked after the first expense", ShadowToast.getTextOfLatestToast());
        // The currency change is refused, yet the blank name ends up as Our Trip, not Lisbon.
        assertEquals("Our Trip EUR", a.db.tripName() + " " + a.db.currency());
    }

    @Test public void infoExplainsTheCurrencies() throws Exception {
        a = start();
        tap(a, "i");
        // top(a) reads the info dialog's views, not the activity's.
        assertTrue(texts(top(a)).get(0).equals("TripTab ⓘ") && texts(top(a)).get(1).startsWith("Expenses stay in their original currency."));
    }
}
