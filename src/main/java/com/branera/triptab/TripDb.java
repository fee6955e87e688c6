/*
 * Stores a group trip's shared-cost ledger in SQLite: key/value settings, people, expenses linked
 * to their participants, and payments between people. onCreate builds the version-3 schema with
 * seeded settings and five people, and onUpgrade adds original-amount columns to older databases.
 * The public methods are synchronized on the helper and open the database lazily, so they can call
 * one another while holding the same lock. applyChatCommand turns an intent string plus a JSON
 * payload into calls on these same methods, and uses toHome and CurrencyFx cached rates to convert
 * foreign amounts. Money is held as long cents: amount_cents in the home currency, original_cents
 * in the currency entered.
 */
package com.branera.triptab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripDb extends SQLiteOpenHelper {
    /**
     * Plain row holders filled from cursors; their constructors are package-private, so callers
     * outside the package only read them.
     */
    public static class Person { public long id; public String name; Person(long i, String n) { id=i; name=n; } }
    /**
     * amountCents is the home-currency value that every total and sum query reads; originalCents
     * and originalCurrency only record what was entered.
     */
    public static class Expense { public long id; public String title; public long amountCents; public long originalCents; public String originalCurrency; public long payerId; public String category; public long createdAt; Expense(long i, String t, long a, long oa, String oc, long p, String c, long created) { id=i; title=t; amountCents=a; originalCents=oa; originalCurrency=oc; payerId=p; category=c; createdAt=created; } }
    public static class Payment { public long id; public long fromId; public long toId; public long amountCents; public long originalCents; public String originalCurrency; public long createdAt; Payment(long i, long f, long t, long a, long oa, String oc, long created) { id=i; fromId=f; toId=t; amountCents=a; originalCents=oa; originalCurrency=oc; createdAt=created; } }

    /**
     * Raising the version number makes SQLite call onUpgrade with the stored version, and the
     * "oldVersion < n" blocks there run cumulatively.
     */
    public TripDb(Context context) { super(context, "triptab.db", null, 3); }

    /**
     * Runs only for a new database file, so these seeded defaults never reach upgraded installs;
     * onUpgrade adds the settings it needs with insert or ignore instead.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table settings(k text primary key,v text not null)");
        db.execSQL("create table people(id integer primary key autoincrement,name text not null unique)");
        db.execSQL("create table expenses(id integer primary key autoincrement,title text not null,amount_cents integer not null,original_cents integer not null,original_currency text not null,payer_id integer not null,category text not null,created_at integer not null)");
        // The composite key allows each person once per expense, so a repeated id in addExpense's
        // parts list makes insertOrThrow fail and rolls back the whole expense.
        db.execSQL("create table expense_people(expense_id integer not null,person_id integer not null,primary key(expense_id,person_id))");
        db.execSQL("create table payments(id integer primary key autoincrement,from_id integer not null,to_id integer not null,amount_cents integer not null,original_cents integer not null,original_currency text not null,created_at integer not null)");
        db.execSQL("insert into settings(k,v) values('trip_name','Our Trip'),('currency','SEK'),('local_currency','XCG'),('settlement_currency','SEK'),('round_up','1'),('setup_done','1')");
        String[] seeded = {"Alex", "Bo", "Chris", "Dana", "Eli"};
        for (String n : seeded) db.execSQL("insert into people(name) values(?)", new Object[]{n});
    }

    /**
     * A version-1 database passes through both blocks in order; a version-2 database runs only the
     * payments block.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("alter table expenses add column original_cents integer not null default 0");
            db.execSQL("alter table expenses add column original_currency text not null default 'SEK'");
            String home = "SEK";
            try (Cursor c = db.rawQuery("select v from settings where k='currency'", null)) { if (c.moveToFirst()) home = c.getString(0); }
            db.execSQL("update expenses set original_cents=amount_cents, original_currency=? where original_cents=0", new Object[]{home});
            db.execSQL("insert or ignore into settings(k,v) values('local_currency','XCG')");
            db.execSQL("insert or ignore into settings(k,v) values('settlement_currency','SEK')");
            db.execSQL("insert or ignore into settings(k,v) values('round_up','1')");
            String[] seeded = {"Alex", "Bo", "Chris", "Dana", "Eli"};
            // Replace the old "Person N" defaults via a temporary name, unless the new name is already taken
            for (int i = 1; i <= 5; i++) db.execSQL("update people set name=? where id=? and name=?", new Object[]{"__tt_person_" + i, i, "Person " + i});
            // Second pass: a row holding its temporary name takes the seeded name only if no row
            // already has that name, compared case-insensitively; otherwise it keeps
            // "__tt_person_i". For example, if a person "bo" already exists, id 2 stays
            // "__tt_person_2".
            for (int i = 1; i <= 5; i++) db.execSQL("update people set name=? where id=? and name=? and not exists(select 1 from people where lower(name)=lower(?))", new Object[]{seeded[i - 1], i, "__tt_person_" + i, seeded[i - 1]});
        }
        // The payments table gets the same backfill as expenses did, with 0 again marking rows to
        // copy from amount_cents.
        if (oldVersion < 3) {
            String home = "SEK";
            try (Cursor c = db.rawQuery("select v from settings where k='currency'", null)) { if (c.moveToFirst()) home = c.getString(0); }
            db.execSQL("alter table payments add column original_cents integer not null default 0");
            db.execSQL("alter table payments add column original_currency text not null default 'SEK'");
            db.execSQL("update payments set original_cents=amount_cents, original_currency=? where original_cents=0", new Object[]{home});
        }
    }

    /**
     * The fallback is returned only when the key row is missing; a stored empty string is returned
     * as it is.
     */
    public synchronized String setting(String key, String fallback) {
        try (Cursor c = getReadableDatabase().rawQuery("select v from settings where k=?", new String[]{key})) { return c.moveToFirst() ? c.getString(0) : fallback; }
    }
    /**
     * Because k is the primary key, CONFLICT_REPLACE makes this an upsert: an existing key has its
     * value replaced.
     */
    public synchronized void setSetting(String key, String value) { ContentValues v = new ContentValues(); v.put("k", key); v.put("v", value); getWritableDatabase().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE); }
    public String tripName() { return setting("trip_name", "Our Trip"); }
    public String currency() { return setting("currency", "SEK").toUpperCase(Locale.ROOT); }
    public String localCurrency() { return setting("local_currency", "XCG").toUpperCase(Locale.ROOT); }
    /**
     * Without a settlement_currency row, the settlement currency follows the home currency.
     */
    public String settlementCurrency() { return setting("settlement_currency", currency()).toUpperCase(Locale.ROOT); }
    /**
     * Any stored value other than "1" reads as disabled.
     */
    public boolean roundUp() { return "1".equals(setting("round_up", "1")); }

    public synchronized List<Person> people() {
        ArrayList<Person> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("select id,name from people order by id", null)) { while (c.moveToNext()) out.add(new Person(c.getLong(0), c.getString(1))); }
        return out;
    }

    /**
     * Matches case-insensitively and returns null when no name matches; chat commands use this to
     * turn typed names into ids.
     */
    public synchronized Person personByName(String name) {
        try (Cursor c = getReadableDatabase().rawQuery("select id,name from people where lower(name)=lower(?) limit 1", new String[]{name})) { return c.moveToFirst() ? new Person(c.getLong(0), c.getString(1)) : null; }
    }
    /**
     * Blank or null names return -1 without touching the database, and the stored name is trimmed.
     * The unique column uses SQLite's default case-sensitive comparison, so "bo" and "Bo" can both
     * be stored.
     */
    public synchronized long addPerson(String name) { if (name == null || name.trim().isEmpty()) return -1; ContentValues v = new ContentValues(); v.put("name", name.trim()); return getWritableDatabase().insertWithOnConflict("people", null, v, SQLiteDatabase.CONFLICT_IGNORE); }
    /**
     * The name is trimmed but not checked for null or blank; on a unique clash CONFLICT_IGNORE
     * leaves the row unchanged.
     */
    public synchronized void renamePerson(long id, String n) { ContentValues v=new ContentValues(); v.put("name", n.trim()); getWritableDatabase().updateWithOnConflict("people", v, "id=?", new String[]{String.valueOf(id)}, SQLiteDatabase.CONFLICT_IGNORE); }
    /**
     * Assigns names by position onto existing people in id order and inserts any surplus names.
     * For old ids [1,2,3] and names ["Bo","Alex"], count is 2, ids 1 and 2 swap names, and id 3 is
     * untouched. A blank entry leaves that person with the temporary name.
     */
    public synchronized boolean setPeople(JSONArray names) {
        if (names == null || names.length()==0) return false;
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try {
            // people() runs inside the open transaction; the synchronized lock is re-entrant and
            // sees the same database connection.
            List<Person> old=people(); int count=Math.min(old.size(), names.length());
            // Rename existing people to unique temporary names first so swapped names don't hit the unique constraint
            String run="__tt_"+System.currentTimeMillis()+"_";
            for(int i=0;i<count;i++){ContentValues v=new ContentValues();v.put("name",run+old.get(i).id);db.update("people",v,"id=?",new String[]{""+old.get(i).id});}
            // db.update throws on a unique clash, for example when a name matches a person past
            // count. The catch below then returns false, and endTransaction rolls back the
            // temporary renames too, because the transaction was never marked successful.
            for(int i=0;i<count;i++){String n=names.optString(i,"").trim();if(!n.isEmpty()){ContentValues v=new ContentValues();v.put("name",n);db.update("people",v,"id=?",new String[]{""+old.get(i).id});}}
            for(int i=count;i<names.length();i++){String n=names.optString(i,"").trim();if(!n.isEmpty()){ContentValues v=new ContentValues();v.put("name",n);db.insertWithOnConflict("people",null,v,SQLiteDatabase.CONFLICT_IGNORE);}}
            db.setTransactionSuccessful(); return true;
        } catch(Exception e){return false;} finally{db.endTransaction();}
    }
    /**
     * Adds the four reference counts, so a person can be deleted only when no expense, participant
     * link or payment points at them.
     */
    public synchronized boolean canDeletePerson(long id) { try (Cursor c=getReadableDatabase().rawQuery("select (select count(*) from expense_people where person_id=?) + (select count(*) from expenses where payer_id=?) + (select count(*) from payments where from_id=?) + (select count(*) from payments where to_id=?)", new String[]{String.valueOf(id),String.valueOf(id),String.valueOf(id),String.valueOf(id)})) { c.moveToFirst(); return c.getLong(0)==0; } }
    public synchronized boolean deletePerson(long id) { if(!canDeletePerson(id)) return false; return getWritableDatabase().delete("people","id=?",new String[]{String.valueOf(id)})>0; }

    /**
     * Convenience form for home-currency entries: the original and home amounts are the same
     * number of cents.
     */
    public synchronized long addExpense(String title, long cents, long payer, String category, List<Long> parts) { return addExpense(title, cents, currency(), cents, payer, category, parts); }
    /**
     * The expense row and its participant rows commit together. Any insertOrThrow failure rethrows
     * after rollback, so no partial expense remains. An empty parts list is accepted here.
     */
    public synchronized long addExpense(String title, long originalCents, String originalCurrency, long homeCents, long payer, String category, List<Long> parts) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); long id;
        try {
            ContentValues v=new ContentValues(); v.put("title",title); v.put("amount_cents",homeCents); v.put("original_cents",originalCents); v.put("original_currency",originalCurrency.toUpperCase(Locale.ROOT)); v.put("payer_id",payer); v.put("category",category); v.put("created_at",System.currentTimeMillis()); id=db.insertOrThrow("expenses",null,v);
            for(long p:parts){ContentValues pp=new ContentValues(); pp.put("expense_id",id); pp.put("person_id",p); db.insertOrThrow("expense_people",null,pp);}
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return id;
    }
    public synchronized List<Expense> expenses() { ArrayList<Expense> out=new ArrayList<>();
        try (Cursor c=getReadableDatabase().rawQuery("select id,title,amount_cents,original_cents,original_currency,payer_id,category,created_at from expenses order by created_at desc,id desc", null)) { while(c.moveToNext()) out.add(new Expense(c.getLong(0),c.getString(1),c.getLong(2),c.getLong(3),c.getString(4),c.getLong(5),c.getString(6),c.getLong(7))); }
        return out; }
    public synchronized List<Long> participants(long id){ArrayList<Long> out=new ArrayList<>(); try(Cursor c=getReadableDatabase().rawQuery("select person_id from expense_people where expense_id=? order by person_id",new String[]{""+id})){while(c.moveToNext())out.add(c.getLong(0));} return out;}
    /**
     * Participant links are removed before the expense row; the two deletes are not wrapped in a
     * transaction.
     */
    public synchronized void deleteExpense(long id) { SQLiteDatabase db=getWritableDatabase(); db.delete("expense_people","expense_id=?",new String[]{""+id}); db.delete("expenses","id=?",new String[]{""+id}); }
    /**
     * coalesce turns the null sum of an empty table into 0.
     */
    public synchronized long totalSpent(){try(Cursor c=getReadableDatabase().rawQuery("select coalesce(sum(amount_cents),0) from expenses",null)){c.moveToFirst();return c.getLong(0);}}
    /**
     * The LinkedHashMap keeps the query's order, so categories come out with the largest
     * home-currency total first.
     */
    public synchronized Map<String,Long> categoryTotals(){LinkedHashMap<String,Long> m=new LinkedHashMap<>();try(Cursor c=getReadableDatabase().rawQuery("select category,sum(amount_cents) from expenses group by category order by sum(amount_cents) desc",null)){while(c.moveToNext())m.put(c.getString(0),c.getLong(1));}return m;}
    public synchronized long expensePaidBy(long id){try(Cursor c=getReadableDatabase().rawQuery("select coalesce(sum(amount_cents),0) from expenses where payer_id=?",new String[]{""+id})){c.moveToFirst();return c.getLong(0);}}

    public synchronized long addPayment(long from,long to,long cents) { return addPayment(from,to,cents,currency(),cents); }
    /**
     * Self-payments and non-positive amounts return -1 without writing anything; otherwise the
     * result is insert's row id.
     */
    public synchronized long addPayment(long from,long to,long originalCents,String originalCurrency,long homeCents){if(from==to||originalCents<=0||homeCents<=0)return -1;ContentValues v=new ContentValues();v.put("from_id",from);v.put("to_id",to);v.put("amount_cents",homeCents);v.put("original_cents",originalCents);v.put("original_currency",originalCurrency.toUpperCase(Locale.ROOT));v.put("created_at",System.currentTimeMillis());return getWritableDatabase().insert("payments",null,v);}
    public synchronized List<Payment> payments(){ArrayList<Payment> o=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("select id,from_id,to_id,amount_cents,original_cents,original_currency,created_at from payments order by created_at desc,id desc",null)){while(c.moveToNext())o.add(new Payment(c.getLong(0),c.getLong(1),c.getLong(2),c.getLong(3),c.getLong(4),c.getString(5),c.getLong(6)));}return o;}
    public synchronized void deletePayment(long id){getWritableDatabase().delete("payments","id=?",new String[]{""+id});}
    public synchronized long transfersSent(long id){try(Cursor c=getReadableDatabase().rawQuery("select coalesce(sum(amount_cents),0) from payments where from_id=?",new String[]{""+id})){c.moveToFirst();return c.getLong(0);}}
    public synchronized long transfersReceived(long id){try(Cursor c=getReadableDatabase().rawQuery("select coalesce(sum(amount_cents),0) from payments where to_id=?",new String[]{""+id})){c.moveToFirst();return c.getLong(0);}}

    /**
     * Any exception, including a null intent reaching the string switch or a bad JSON value, is
     * reported as false, so callers only learn whether the command applied.
     */
    public synchronized boolean applyChatCommand(String intent, JSONObject d) {
        try { switch(intent) {
            case "ADD_PERSON": return addPerson(d.optString("name","")) > 0;
            case "SET_PEOPLE": return setPeople(d.optJSONArray("names"));
            // optString keeps the current value when the payload lacks the key, so a missing key
            // rewrites the same setting.
            case "RENAME_TRIP": setSetting("trip_name", d.optString("title",tripName())); return true;
            case "SET_CURRENCY": setSetting("currency", d.optString("currency",currency()).toUpperCase(Locale.ROOT)); return true;
            case "SET_LOCAL_CURRENCY": setSetting("local_currency", d.optString("currency",localCurrency()).toUpperCase(Locale.ROOT)); return true;
            case "SET_SETTLEMENT_CURRENCY": setSetting("settlement_currency", d.optString("currency",settlementCurrency()).toUpperCase(Locale.ROOT)); return true;
            case "SET_ROUND_UP": setSetting("round_up", d.optBoolean("enabled",true)?"1":"0"); return true;
            // The amount is decimal major units and defaults to the local currency. For example,
            // 12.5 becomes 1250 original cents before toHome converts it. Participant names that
            // match nobody are skipped silently; the command fails only if none match, or if the
            // payer is unknown.
            case "ADD_EXPENSE": { String t=d.optString("title","Expense"); double a=d.optDouble("amount",0); if(a<=0) return false; Person payer=personByName(d.optString("payer","")); if(payer==null) return false; JSONArray np=d.optJSONArray("participants"); ArrayList<Long> ids=new ArrayList<>(); if(np!=null)for(int i=0;i<np.length();i++){Person p=personByName(np.optString(i)); if(p!=null)ids.add(p.id);} if(ids.isEmpty()) return false; String cur=d.optString("currency",localCurrency()).toUpperCase(Locale.ROOT); long original=Math.round(a*100); long home=toHome(d,original,cur); if(home<=0) return false; addExpense(t,original,cur,home,payer.id,d.optString("category","Other"),ids); return true; }
            // Payments default to the settlement currency, not the local one, and fail when either
            // name is unknown or both names resolve to the same person.
            case "ADD_PAYMENT": { Person f=personByName(d.optString("from","")), to=personByName(d.optString("to","")); double a=d.optDouble("amount",0); if(f==null||to==null||f.id==to.id||a<=0) return false; String cur=d.optString("currency",settlementCurrency()).toUpperCase(Locale.ROOT); long original=Math.round(a*100); long home=toHome(d,original,cur); if(home<=0) return false; return addPayment(f.id,to.id,original,cur,home)>0; }
            default: return false;} } catch(Exception e){return false;} }
    // Converts an amount to the home currency: explicit home_amount, else cached rate (direct or inverted), else -1
    long toHome(JSONObject d, long cents, String cur) {
        if (d.has("home_amount")) return Math.round(d.optDouble("home_amount",0)*100);
        // Callers pass cur uppercased and currency() is uppercased, so this exact comparison
        // matches the same code in either case.
        if (cur.equals(currency())) return cents;
        double fx = CurrencyFx.cachedRate(this, cur, currency()); if (fx <= 0) { double r = CurrencyFx.cachedRate(this, currency(), cur); if(r > 0) fx = 1.0 / r; }
        return fx <= 0 ? -1 : CurrencyFx.convertCents(cents, fx);
    }
}
