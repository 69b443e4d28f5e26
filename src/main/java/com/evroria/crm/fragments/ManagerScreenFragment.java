package com.evroria.crm.fragments;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.TalkSplit;
import com.evroria.crm.v25.Ui;

/**
 * Base of the list-style sub-screens (team, approvals, re-call list, performance) on
 * fragment_manager_list: a header with back and refresh, a chip row, a summary line, a
 * pull-to-refresh list the subclass fills with cards, and a bottom action bar (hidden until a
 * subclass shows it). Subclasses give the title and the loader, and build their rows with the
 * small view helpers below.
 */
public abstract class ManagerScreenFragment extends Fragment {

    protected PrefsManager prefs;
    protected ApiClient apiClient;
    /** Re-entry guard for load(); set and cleared through setLoading. */
    protected boolean loading;

    protected LinearLayout chips;
    protected LinearLayout list;
    protected TextView tvSummary;
    protected TextView tvSubtitle;
    protected View actionBar;
    protected TextView tvActionCount;
    protected TextView btnPrimary;
    protected TextView btnSecondary;
    private SwipeRefreshLayout swipe;

    protected abstract String title();

    protected String subtitle() { return ""; }

    /** Fetches and renders the screen. Called on view creation, refresh and pull-to-refresh. */
    protected abstract void load();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manager_list, container, false);
        // prefs comes first: subtitle() of several screens reads the company name from it.
        prefs = PrefsManager.getInstance(requireContext());
        apiClient = ApiClient.getInstance(requireContext());

        chips = v.findViewById(R.id.mgr_chips);
        list = v.findViewById(R.id.mgr_list);
        tvSummary = v.findViewById(R.id.mgr_summary);
        tvSubtitle = v.findViewById(R.id.mgr_subtitle);
        actionBar = v.findViewById(R.id.mgr_action_bar);
        tvActionCount = v.findViewById(R.id.mgr_action_count);
        btnPrimary = v.findViewById(R.id.mgr_action_primary);
        btnSecondary = v.findViewById(R.id.mgr_action_secondary);
        swipe = v.findViewById(R.id.mgr_swipe);

        ((TextView) v.findViewById(R.id.mgr_title)).setText(title());
        String sub = subtitle();
        tvSubtitle.setText(sub == null ? "" : sub);

        v.findViewById(R.id.mgr_back).setOnClickListener(x -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).closeSubScreen();
        });
        v.findViewById(R.id.mgr_refresh).setOnClickListener(x -> load());
        swipe.setColorSchemeColors(Ui.color(requireContext(), R.color.primary));
        swipe.setOnRefreshListener(() -> {
            // A pull while a load is running would be ignored by load(); the spinner then follows
            // the running load.
            if (loading) return;
            load();
            if (!loading) swipe.setRefreshing(false);
        });
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load();
    }

    protected void setLoading(boolean on) {
        loading = on;
        if (swipe != null) swipe.setRefreshing(on);
    }

    protected int dp(int v) {
        return Ui.dp(requireContext(), v);
    }

    /** A new, unattached card: a padded vertical column on the flat card background. */
    protected LinearLayout card() {
        LinearLayout c = Ui.column(requireContext(), 14);
        c.setBackgroundResource(R.drawable.bg_card_flat);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        c.setLayoutParams(lp);
        return c;
    }

    /** Horizontal, centred vertically. */
    protected LinearLayout row() {
        return Ui.row(requireContext());
    }

    protected TextView text(String s, int sp, int colorRes, boolean bold) {
        TextView t = Ui.text(requireContext(), s, sp, colorRes);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** A small label on one of the bg_pill_* shapes. */
    protected TextView pill(String label, int bgDrawableRes, int textColorRes) {
        TextView p = text(label, 11, textColorRes, true);
        p.setBackgroundResource(bgDrawableRes);
        p.setPadding(dp(8), dp(3), dp(8), dp(3));
        p.setSingleLine(true);
        p.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(6));
        p.setLayoutParams(lp);
        return p;
    }

    protected View stat(String value, String label) {
        return stat(value, label, R.color.text_primary);
    }

    /** A value over a caption, taking an even share of its row. */
    protected View stat(String value, String label, int valueColorRes) {
        LinearLayout s = new LinearLayout(requireContext());
        s.setOrientation(LinearLayout.VERTICAL);
        s.addView(text(value, 16, valueColorRes, true));
        s.addView(text(label, 11, R.color.text_secondary, false));
        s.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return s;
    }

    protected String talk(int seconds) {
        return TalkSplit.fmt(seconds);
    }

    /** Appends a centred hint to the list. */
    protected void empty(String msg) {
        TextView t = text(msg, 14, R.color.text_secondary, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(16), dp(32), dp(16), dp(32));
        list.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A selectable chip. It does not toggle itself: onTap re-renders with the new choice. */
    protected View chip(String label, boolean selected, Runnable onTap) {
        TextView c = text(label, 13, selected ? R.color.primary : R.color.text_secondary, selected);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(16));
        bg.setColor(Ui.color(requireContext(), selected ? R.color.primary_soft : R.color.card_bg));
        bg.setStroke(dp(1), Ui.color(requireContext(), selected ? R.color.primary : R.color.hairline));
        c.setBackground(bg);
        c.setPadding(dp(12), dp(6), dp(12), dp(6));
        c.setSingleLine(true);
        c.setSelected(selected);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(6));
        lp.topMargin = dp(4);
        lp.bottomMargin = dp(4);
        c.setLayoutParams(lp);
        c.setOnClickListener(v -> { if (onTap != null) onTap.run(); });
        return c;
    }
}
