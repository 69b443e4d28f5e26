package com.evroria.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.utils.TalkSplit;
import com.evroria.crm.v25.Ui;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * "Calls need an outcome": every call on this phone still waiting for its outcome
 * (utils/PendingOutcomes). A tap reopens the post-call screen for that call; saving the outcome
 * there takes it off the list. The Dashboard shows the first few as a card (workQueueCard).
 */
public class PendingOutcomesActivity extends AppCompatActivity {

    /** Rows shown on the Dashboard card before "See all". */
    private static final int CARD_ROWS = 3;

    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = Ui.column(this, 16);
        setContentView(Ui.scroll(this, root));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Entries are completed by the post-call screen, so the list is rebuilt on each return.
        render();
    }

    private void render() {
        root.removeAllViews();
        LinearLayout head = Ui.row(this);
        TextView back = Ui.text(this, "←", 22, R.color.text_primary);
        back.setPadding(0, 0, Ui.dp(this, 12), 0);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> finish());
        head.addView(back);
        head.addView(Ui.title(this, "Calls need an outcome"));
        root.addView(head);

        List<JSONObject> items = PendingOutcomes.list(this);
        if (items.isEmpty()) {
            root.addView(Ui.sub(this, "Nothing waiting. Every call has its outcome."), Ui.matchWrap(16, this));
            return;
        }
        root.addView(Ui.sub(this, items.size() + (items.size() == 1 ? " call" : " calls")
                + " without an outcome. Tap one to add what happened, or mark it personal."),
                Ui.matchWrap(4, this));
        LinearLayout inner = Ui.card(this, root);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) inner.addView(Ui.gap(this, 10));
            inner.addView(rowView(this, items.get(i)));
        }
    }

    /** The Dashboard card, tagged "yk_work_queue_card"; null when no call waits. */
    public static View workQueueCard(Context ctx) {
        List<JSONObject> items = PendingOutcomes.list(ctx);
        if (items.isEmpty()) return null;
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(ctx, 16);
        wrap.setPadding(p, Ui.dp(ctx, 8), p, 0);
        wrap.setTag("yk_work_queue_card");
        LinearLayout inner = Ui.card(ctx, wrap);
        int n = items.size();
        inner.addView(Ui.heading(ctx, n + (n == 1 ? " call needs" : " calls need") + " an outcome"));
        inner.addView(Ui.small(ctx, "Tap a call to add what happened."));
        for (int i = 0; i < Math.min(CARD_ROWS, n); i++) {
            inner.addView(Ui.gap(ctx, 10));
            inner.addView(rowView(ctx, items.get(i)));
        }
        if (n > CARD_ROWS) {
            inner.addView(Ui.secondary(ctx, "See all " + n, v ->
                    ctx.startActivity(new Intent(ctx, PendingOutcomesActivity.class))), Ui.matchWrap(10, ctx));
        }
        return wrap;
    }

    /** One call: who, then kind · talk · when. A tap opens its post-call screen. */
    private static View rowView(Context ctx, JSONObject o) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        String name = o.optString("name", "").trim();
        String phone = o.optString("phone", "").trim();
        String who = !name.isEmpty() ? name : !phone.isEmpty() ? phone : "Unknown number";
        TextView title = Ui.text(ctx, who, 15, R.color.text_primary);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        row.addView(title);

        String type = o.optString("call_type", "outgoing");
        String kind = o.has("voip_session_id") ? "WhatsApp call"
                : "missed".equals(type) || "rejected".equals(type) ? "Missed call"
                : "incoming".equals(type) || "inbound".equals(type) ? "Incoming call" : "Outgoing call";
        StringBuilder line = new StringBuilder(kind);
        if (!name.isEmpty() && !phone.isEmpty()) line.append(" · ").append(phone);
        line.append(" · ").append(TalkSplit.fmt(o.optInt("duration", 0)));
        long start = o.optLong("start", 0);
        if (start > 0) line.append(" · ")
                .append(new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(new Date(start)));
        row.addView(Ui.small(ctx, line.toString()));
        row.setOnClickListener(v -> ctx.startActivity(PendingOutcomes.pageIntent(ctx, o)));
        return row;
    }
}
