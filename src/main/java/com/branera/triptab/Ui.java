package com.branera.triptab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Static view helpers for the screens built in code, in MainActivity's palette. */
final class Ui {
    static final int WHITE = Color.rgb(239,247,250), MUTED = Color.rgb(151,171,181), CARD = Color.rgb(20,32,42), FIELD = Color.rgb(30,46,58);

    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    static TextView text(Context c, String s, int sp, int color) { TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }

    static GradientDrawable bg(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(radius); return d; }

    /** White text on a raised card colour, so the label reads on the dark background. */
    static Button button(Context c, String s) { Button b = new Button(c); b.setText(s); b.setAllCaps(false); b.setTextColor(WHITE); b.setBackground(bg(FIELD, dp(c,14))); return b; }

    /** A card with a title line and, when given, a muted second line. */
    static TextView card(Context c, String title, String sub) {
        TextView t = text(c, sub.isEmpty() ? title : title + "\n" + sub, 16, WHITE);
        t.setPadding(dp(c,16), dp(c,14), dp(c,16), dp(c,14)); t.setBackground(bg(CARD, dp(c,18)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, 0, 0, dp(c,10)); t.setLayoutParams(lp);
        return t;
    }

    static EditText input(Context c, String hint) { EditText e = new EditText(c); e.setHint(hint); e.setTextColor(WHITE); e.setHintTextColor(MUTED); e.setSingleLine(true); return e; }
}
