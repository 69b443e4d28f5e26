/*
 * Holds static helpers that build and style views in code, turning dp and sp sizes into pixels and
 * color resources into color values. Screens stack title, sub, label and input views in a column
 * placed inside scroll, using matchWrap for full-width rows with a top margin. card adds a
 * bordered container to a parent and returns the inner column to fill. chips keeps a caller-owned
 * Set in step with the chip taps and then runs a callback.
 */
package com.evroria.crm.v25;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.evroria.crm.R;

import java.util.List;
import java.util.Set;

/**
 * Small programmatic view helpers, built from the app's color resources and
 * Material components.
 */
public final class Ui {

    private Ui() {}

    public static int dp(Context c, int v) {
        // The cast drops any fraction; for example, 1 dp at density 1.5 gives 1.5 px, which
        // becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    public static int color(Context c, int res) {
        return ContextCompat.getColor(c, res);
    }

    public static LinearLayout column(Context c, int padDp) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, padDp);
        l.setPadding(p, p, p, p);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static ScrollView scroll(Context c, View child) {
        ScrollView s = new ScrollView(c);
        // Fill-viewport lets a short column stretch to the screen height, so the background covers
        // the whole screen.
        s.setFillViewport(true);
        s.setBackgroundColor(color(c, R.color.background));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height set by the content.
        s.addView(child, new ViewGroup.LayoutParams(-1, -2));
        return s;
    }

    public static TextView title(Context c, String t) {
        TextView v = text(c, t, 22, R.color.text_primary);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    public static TextView heading(Context c, String t) {
        TextView v = text(c, t, 16, R.color.text_primary);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    public static TextView sub(Context c, String t) {
        return text(c, t, 14, R.color.text_secondary);
    }

    public static TextView small(Context c, String t) {
        return text(c, t, 12, R.color.text_secondary);
    }

    public static TextView label(Context c, String t) {
        // A null label becomes empty text instead of throwing.
        TextView v = text(c, t == null ? "" : t.toUpperCase(), 11, R.color.text_secondary);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setLetterSpacing(0.06f);
        return v;
    }

    public static TextView text(Context c, String t, int sp, int colorRes) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color(c, colorRes));
        v.setLineSpacing(0, 1.15f);
        return v;
    }

    public static View gap(Context c, int dp) {
        View v = new View(c);
        // The spacer is 1 px wide and dp tall, only useful in a vertical LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dp)));
        return v;
    }

    /** A card: rounded surface with a hairline border. Returns the inner column. */
    public static LinearLayout card(Context c, LinearLayout parent) {
        MaterialCardView card = new MaterialCardView(c);
        card.setRadius(dp(c, 14));
        card.setCardElevation(0);
        card.setStrokeWidth(dp(c, 1));
        card.setStrokeColor(color(c, R.color.hairline));
        card.setCardBackgroundColor(color(c, R.color.card_bg));
        LinearLayout inner = column(c, 14);
        card.addView(inner);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 10);
        parent.addView(card, lp);
        return inner;
    }

    /** A coloured status banner. level: red|amber|green, anything else is blue. */
    public static TextView banner(Context c, String text, String level) {
        TextView v = text(c, text, 13, R.color.text_primary);
        int p = dp(c, 12);
        v.setPadding(p, p, p, p);
        // A null or unknown level falls through to the last background and text color pair, since
        // each check is made on the string literal.
        int bg = "red".equals(level) ? 0xFFFEF2F2 : "amber".equals(level) ? 0xFFFFFBEB
                : "green".equals(level) ? 0xFFF0FDF4 : 0xFFEFF6FF;
        int fg = "red".equals(level) ? 0xFF991B1B : "amber".equals(level) ? 0xFF92400E
                : "green".equals(level) ? 0xFF166534 : 0xFF1E40AF;
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dp(c, 12));
        v.setBackground(d);
        v.setTextColor(fg);
        return v;
    }

    public static MaterialButton primary(Context c, String t, View.OnClickListener l) {
        MaterialButton b = new MaterialButton(c);
        b.setText(t);
        b.setAllCaps(false);
        b.setCornerRadius(dp(c, 12));
        b.setBackgroundTintList(ColorStateList.valueOf(color(c, R.color.primary)));
        b.setTextColor(0xFFFFFFFF);
        b.setOnClickListener(l);
        return b;
    }

    public static MaterialButton secondary(Context c, String t, View.OnClickListener l) {
        // Passing the outlined style attribute at construction is what gives this button a border
        // instead of a fill.
        MaterialButton b = new MaterialButton(c, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(t);
        b.setAllCaps(false);
        b.setCornerRadius(dp(c, 12));
        b.setTextColor(color(c, R.color.text_primary));
        b.setStrokeColor(ColorStateList.valueOf(color(c, R.color.hairline)));
        b.setOnClickListener(l);
        return b;
    }

    public static EditText input(Context c, String hint, int type) {
        EditText e = new EditText(c);
        e.setHint(hint);
        // Only the exact TEXT | MULTI_LINE combination allows several lines. Any other type,
        // e-mail included, stays single-line. This comes before the input type, so that a
        // password type keeps the transformation that hides what is typed.
        e.setSingleLine(type != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        // 0 means no type was chosen and becomes plain text; setSingleLine above already treated 0
        // as single-line.
        e.setInputType(type == 0 ? InputType.TYPE_CLASS_TEXT : type);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return e;
    }

    /**
     * Horizontal wrap-group of selectable chips.
     * options: pairs of {value, label}. multi chooses multi-select vs single.
     * Selection is mirrored into {@code selected}; {@code onChange} fires after.
     */
    public static ChipGroup chips(Context c, List<String[]> options, boolean multi,
                                  Set<String> selected, Runnable onChange) {
        ChipGroup g = new ChipGroup(c);
        g.setSingleSelection(!multi);
        g.setChipSpacingHorizontal(dp(c, 6));
        for (String[] o : options) {
            Chip chip = new Chip(c);
            chip.setText(o[1]);
            chip.setCheckable(true);
            chip.setChecked(selected.contains(o[0]));
            // The option value is kept on the tag so the click handler can find it without
            // indexing.
            chip.setTag(o[0]);
            chip.setOnClickListener(v -> {
                String k = (String) v.getTag();
                if (multi) {
                    // The checkable chip has already toggled by the time this runs, so its new
                    // state decides whether the value is added or removed.
                    if (((Chip) v).isChecked()) selected.add(k); else selected.remove(k);
                } else {
                    // In single mode the set always ends with exactly the tapped value, and that
                    // chip is forced back on, so tapping the chip that is already selected leaves
                    // it selected.
                    selected.clear();
                    selected.add(k);
                    for (int i = 0; i < g.getChildCount(); i++) {
                        View ch = g.getChildAt(i);
                        if (ch instanceof Chip) ((Chip) ch).setChecked(k.equals(ch.getTag()));
                    }
                }
                // onChange runs after the set is updated, so it sees the new selection.
                if (onChange != null) onChange.run();
            });
            g.addView(chip);
        }
        return g;
    }

    public static void toast(Context c, String t) {
        Toast.makeText(c, t, Toast.LENGTH_LONG).show();
    }

    public static LinearLayout.LayoutParams matchWrap(int topDp, Context c) {
        // Full width and wrapped height, with only the top margin set, in dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(c, topDp);
        return lp;
    }
}
