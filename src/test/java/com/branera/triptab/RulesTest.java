/*
 * Exercises TripDb, DebtEngine and CurrencyFx directly, without any screen. Each test opens a
 * TripDb on the Robolectric application and closes it afterwards. It then writes rows and checks
 * balances, settlement plans, whether chat commands apply, cent conversions and a version-1 schema
 * upgrade.
 */
package com.branera.triptab;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens and the sync rest on: TripDb, DebtEngine and CurrencyFx, on the seeded people Alex (1) to Eli (5). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final TripDb db = new TripDb(ctx);

    /**
     * Closing releases the SQLite handle before Robolectric tears the application down for the
     * next test.
     */
    @After public void close() { db.close(); }

    /**
     * Parses the payload text and returns applyChatCommand's verdict: true when the command was
     * applied.
     */
    boolean apply(String command, String payload) throws Exception { return db.applyChatCommand(command, new JSONObject(payload)); }

    /**
     * Taxi 1000 split three ways gives shares 334, 333 and 333, and Alex, the payer, carries the
     * extra cent. So Alex is 1000−334 = 666, less Bo's 333 payment, giving 333. Bo is −333+333 = 0
     * and Chris is −333. The expense with no participants changes nobody. After Chris pays 332,
     * the one cent left yields no settlement.
     */
    @Test public void balancesSplitRemainderCentsSkipEmptyExpensesAndCountPayments() {
        db.addExpense("Taxi", 1000, 1, "Transport", List.of(1L, 2L, 3L));
        db.addExpense("Nobody", 500, 4, "Other", List.of());
        db.addPayment(2, 1, 333);
        assertEquals(Map.of(1L, 1000L - 334 - 333, 2L, 0L, 3L, -333L, 4L, 0L, 5L, 0L), DebtEngine.balances(db));
        DebtEngine.Settlement s = DebtEngine.simplify(db).get(0);
        assertEquals("3 1 333", s.fromId + " " + s.toId + " " + s.amountCents);
        db.addPayment(3, 1, 332);
        assertTrue(DebtEngine.simplify(db).isEmpty());
    }

    /**
     * Each group is ORed, so assertFalse needs every call to return false. The cases are a blank
     * name, an existing name, SET_PEOPLE without a list, a null command and an unknown command.
     */
    @Test public void chatCommandsRejectWhatTheyCannotApply() throws Exception {
        assertFalse(apply("ADD_PERSON", "{\"name\":\" \"}") || apply("ADD_PERSON", "{\"name\":\"Alex\"}"));
        assertFalse(db.applyChatCommand("SET_PEOPLE", new JSONObject()) || db.applyChatCommand(null, new JSONObject()) || apply("DANCE", "{}"));
        String ok = "\"payer\":\"alex\",\"participants\":[\"Bo\",\"Zed\"]";
        // Rejected cases: a zero amount, an unknown payer, an unknown sole participant, EUR with
        // neither home_amount nor a cached rate, and one participant listed twice in different
        // case.
        assertFalse(apply("ADD_EXPENSE", "{\"amount\":0," + ok + "}") || apply("ADD_EXPENSE", "{\"amount\":5,\"payer\":\"Zed\",\"participants\":[\"Bo\"]}")
                || apply("ADD_EXPENSE", "{\"amount\":5,\"payer\":\"Bo\",\"participants\":[\"Zed\"]}") || apply("ADD_EXPENSE", "{\"amount\":5,\"currency\":\"EUR\"," + ok + "}")
                || apply("ADD_EXPENSE", "{\"amount\":5,\"payer\":\"Bo\",\"participants\":[\"Alex\",\"alex\"]}"));
        // Rejected payments: to the same person in other case, to an unknown person, a negative
        // amount, and EUR with no cached rate.
        assertFalse(apply("ADD_PAYMENT", "{\"from\":\"Bo\",\"to\":\"bo\",\"amount\":5}") || apply("ADD_PAYMENT", "{\"from\":\"Bo\",\"to\":\"Zed\",\"amount\":5}")
                || apply("ADD_PAYMENT", "{\"from\":\"Bo\",\"to\":\"Alex\",\"amount\":-5}") || apply("ADD_PAYMENT", "{\"from\":\"Bo\",\"to\":\"Alex\",\"amount\":5,\"currency\":\"EUR\"}"));
        // Refused commands must leave no rows behind.
        assertTrue(db.expenses().isEmpty() && db.payments().isEmpty());
    }

    /**
     * The expense keeps 12.50 EUR as original and stores home_amount 140 as 14000 cents. Unknown
     * Zed is dropped, so only Alex, id 1, takes part.
     */
    @Test public void chatAmountsConvertByHomeAmountOrACachedRateEitherWay() throws Exception {
        assertTrue(apply("ADD_EXPENSE", "{\"amount\":12.5,\"currency\":\"eur\",\"home_amount\":140,\"payer\":\"Alex\",\"participants\":[\"Alex\",\"Zed\"]}"));
        // Rates are text settings keyed fx_FROM_TO. Here it is SEK→EUR, used in the other
        // direction below.
        db.setSetting("fx_SEK_EUR", "0.08");
        assertTrue(apply("ADD_PAYMENT", "{\"from\":\"Bo\",\"to\":\"Alex\",\"amount\":4}"));
        db.setSetting("settlement_currency", "EUR");
        // With EUR as settlement currency, 4 means 400 EUR cents, and 400 / 0.08 = 5000 SEK cents.
        assertTrue(apply("ADD_PAYMENT", "{\"from\":\"Bo\",\"to\":\"Alex\",\"amount\":4}"));
        TripDb.Expense e = db.expenses().get(0);
        assertEquals("1250 EUR 14000 [1]", e.originalCents + " " + e.originalCurrency + " " + e.amountCents + " " + db.participants(e.id));
        // get(0) is the later EUR payment, so payments() lists newest first.
        assertEquals("5000 400", db.payments().get(0).amountCents + " " + db.payments().get(0).originalCents);
        assertEquals(400, db.payments().get(1).amountCents);
    }

    /**
     * Names replace the seeded people by position, a blank entry gets a "__tt_" name, and Fia,
     * beyond the five, is appended.
     */
    @Test public void setPeopleSwapsNamesAndAddsTheRest() {
        assertTrue(db.setPeople(new JSONArray(List.of("Bo", "Alex", "", "Dana", "Eli", "Fia"))));
        assertEquals("Bo Alex Dana", db.people().get(0).name + " " + db.people().get(1).name + " " + db.people().get(3).name);
        assertTrue(db.people().get(2).name.startsWith("__tt_") && db.people().get(5).name.equals("Fia"));
    }

    @Test public void centsConvertHalfUpAndRoundUpToWholeUnits() {
        // 1999 × 1.1 = 2198.9 rounds to 2199. Next, 5 × 0.5 = 2.5 rounds half up to 3.
        assertEquals(2199, CurrencyFx.convertCents(1999, 1.1));
        assertEquals(3, CurrencyFx.convertCents(5, 0.5));
        // Amounts round up to the next 100 cents, and a whole amount stays as it is. A negative
        // amount gives 0.
        assertEquals(List.of(1800L, 2000L, 2100L, 0L), List.of(CurrencyFx.roundUpWhole(1750), CurrencyFx.roundUpWhole(2000), CurrencyFx.roundUpWhole(2001), CurrencyFx.roundUpWhole(-5)));
    }

    @Test public void queriesForCallersSumPerPersonAndDeletePayments() {
        db.addExpense("Fuel", 800, 2, "Gas", List.of(1L, 2L));
        long paid = db.addPayment(1, 2, 400);
        db.addPayment(3, 1, 100);
        // Fuel was paid by Bo (2), so Alex has 0 paid, 400 sent to Bo and 100 received from Chris.
        assertEquals("800 0 400 100", db.expensePaidBy(2) + " " + db.expensePaidBy(1) + " " + db.transfersSent(1) + " " + db.transfersReceived(1));
        db.deletePayment(paid);
        assertEquals("0 1", db.transfersSent(1) + " " + db.payments().size());
    }

    @Test public void aVersionOneDatabaseUpgradesWithItsDataKept() {
        // Writes the version-1 schema at TripDb's file name by hand, so opening TripDb runs its
        // upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("triptab.db"), null);
        old.execSQL("create table settings(k text primary key,v text not null)");
        old.execSQL("create table people(id integer primary key autoincrement,name text not null unique)");
        old.execSQL("create table expenses(id integer primary key autoincrement,title text not null,amount_cents integer not null,payer_id integer not null,category text not null,created_at integer not null)");
        old.execSQL("create table expense_people(expense_id integer not null,person_id integer not null,primary key(expense_id,person_id))");
        old.execSQL("create table payments(id integer primary key autoincrement,from_id integer not null,to_id integer not null,amount_cents integer not null,created_at integer not null)");
        old.execSQL("insert into settings values('trip_name','Oslo'),('currency','NOK')");
        old.execSQL("insert into people(name) values('Person 1'),('Person 2'),('Bo'),('Person 4'),('Person 5')");
        old.execSQL("insert into expenses values(1,'Ferry',5000,1,'Transport',1),(2,'Bus',1000,2,'Transport',2)");
        old.execSQL("insert into expense_people values(1,1),(1,2),(2,2)");
        old.execSQL("insert into payments values(1,2,1,2500,3)");
        old.setVersion(1);
        old.close();
        // Version 1 stored no local currency, so the upgrade supplies one.
        assertEquals("Oslo NOK XCG", db.tripName() + " " + db.currency() + " " + db.localCurrency());
        StringBuilder names = new StringBuilder(); for (TripDb.Person p : db.people()) names.append(p.name).append(' ');
        // Placeholder names take the seeded names by position. Person 2 cannot become Bo, because
        // id 3 already holds that name, so it gets a "__tt_" name instead.
        assertEquals("Alex __tt_person_2 Bo Dana Eli ", names.toString());
        TripDb.Expense e = db.expenses().get(1);
        // get(1) is Ferry, the older row. Upgraded amounts keep their cents as original in the old
        // ledger currency NOK.
        assertEquals("Ferry 5000 5000 NOK [1, 2]", e.title + " " + e.amountCents + " " + e.originalCents + " " + e.originalCurrency + " " + db.participants(e.id));
        assertEquals("2500 NOK", db.payments().get(0).originalCents + " " + db.payments().get(0).originalCurrency);
        assertEquals(3, db.getReadableDatabase().getVersion());
    }
}
