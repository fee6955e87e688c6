package com.branera.triptab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure-function debt engine: balances derived from the data, greedy
 * settlement simplification. Equal splits (remainder cents go to the
 * first participants). Payments move money from debtor to creditor.
 */
public final class DebtEngine {

    /**
     * One transfer: fromId pays amountCents to toId.
     */
    public static class Settlement {
        public long fromId, toId, amountCents;
        Settlement(long from, long to, long amt) { fromId = from; toId = to; amountCents = amt; }
    }

    /** personId -> net balance in cents (+ = owed money, - = owes money). */
    public static Map<Long, Long> balances(TripDb db) {
        Map<Long, Long> bal = new LinkedHashMap<>();
        // Everyone starts at 0 so people with no activity still appear. Ids missing from people
        // are added on first use.
        for (TripDb.Person p : db.people()) bal.put(p.id, 0L);

        for (TripDb.Expense e : db.expenses()) {
            List<Long> parts = db.participants(e.id);
            // An expense with no participants is skipped entirely, and its payer is not credited.
            if (parts.isEmpty()) continue;
            // Payer paid for everyone.
            bal.put(e.payerId, bal.getOrDefault(e.payerId, 0L) + e.amountCents);
            // Equal split with remainder cents to the first N.
            long share = e.amountCents / parts.size();
            // Example: 1000 split over 3 gives 334, 333, 333. The debits always sum to the amount,
            // so totals stay balanced.
            long rem = e.amountCents % parts.size();
            for (int i = 0; i < parts.size(); i++) {
                long debit = share + (i < rem ? 1 : 0);
                bal.put(parts.get(i), bal.getOrDefault(parts.get(i), 0L) - debit);
            }
        }
        for (TripDb.Payment pay : db.payments()) {
            // Paying raises the payer's balance and lowers the receiver's, cancelling debt.
            bal.put(pay.fromId, bal.getOrDefault(pay.fromId, 0L) + pay.amountCents);
            bal.put(pay.toId, bal.getOrDefault(pay.toId, 0L) - pay.amountCents);
        }
        return bal;
    }

    /** Minimal-ish transfer list settling all positive/negative balances. */
    public static List<Settlement> simplify(TripDb db) {
        Map<Long, Long> bal = balances(db);
        class N { long id; long amount; N(long i, long a){id=i;amount=a;} }
        List<N> dl = new ArrayList<>(), cl = new ArrayList<>();
        for (Map.Entry<Long, Long> en : bal.entrySet()) {
            // Balances within ±1 cent are treated as settled.
            if (en.getValue() < -1) dl.add(new N(en.getKey(), -en.getValue()));
            else if (en.getValue() > 1) cl.add(new N(en.getKey(), en.getValue()));
        }
        // Largest flows first for fewer transfers.
        dl.sort((a, b) -> Long.compare(b.amount, a.amount));
        cl.sort((a, b) -> Long.compare(b.amount, a.amount));
        List<Settlement> out = new ArrayList<>();
        int i = 0, j = 0;
        // Each step zeroes at least one side, so there are at most debtors + creditors - 1
        // transfers. Whatever remains on one side is left unsettled.
        while (i < dl.size() && j < cl.size()) {
            N d = dl.get(i), c = cl.get(j);
            long amt = Math.min(d.amount, c.amount);
            out.add(new Settlement(d.id, c.id, amt));
            d.amount -= amt; c.amount -= amt;
            if (d.amount == 0) i++;
            if (c.amount == 0) j++;
        }
        return out;
    }
}
