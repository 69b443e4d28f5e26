/*
 * Shows one lead: its details, company-defined fields and a dated timeline, and lets the user call
 * it or open WhatsApp. onCreate reads the extras, and start() picks a path. With a lead id it
 * calls loadLead, which fetches the lead, keeps it in the shared lead field, caches it through
 * PipelineStore and renders the header and timeline. With only a number, lookupUnknown resolves it
 * to an id, which then goes through loadLead, or it shows the create form; createLead uploads the
 * number and then repeats the lookup. callLead and openWhatsApp read the number through phone(),
 * so they work on both paths.
 */
package com.evroria.crm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroria.crm.adapters.LeadAdapter;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.fragments.CalendarFragment;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.utils.CallGuard;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.PermissionUtils;
import com.evroria.crm.utils.PipelineOutcomes;
import com.evroria.crm.utils.PipelineStore;
import com.evroria.crm.utils.SimUtils;
import com.evroria.crm.utils.TalkSplit;
import com.evroria.crm.utils.WhatsAppUtils;
import com.evroria.crm.v25.V25State;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One lead: its details, company-defined fields and a timeline of calls, follow-ups and notes
 * (GET /mobile/leads/{id}), with Call and WhatsApp in the toolbar. Opened with extra "lead_id",
 * or with "unknown_phone" for a number that may not be a lead yet: the number is looked up, and
 * when no lead has it a form saves it as one.
 */
public class LeadDetailActivity extends AppCompatActivity {

    private static final String TAG = "LeadDetailActivity";
    /**
     * Request code handed to PermissionUtils when makeCall finds the call or phone-state
     * permission missing.
     */
    private static final int PERMISSION_REQUEST_CALL = 100;

    private ApiClient apiClient;
    private MaterialToolbar toolbar;
    /**
     * The first three views are the whole-page states switched by showLoading, showError and
     * showContent; the rest are sections that are hidden when they have nothing to show.
     */
    private View loadingView, errorView, contentScroll, createBox, cardNextFollowup, cardLead, timelineSection;
    private TextView tvErrorMessage, tvInitials, tvName, tvPhone, tvSubtitle, tvStatusBadge, tvPriorityBadge,
            tvDncBadge, tvAssigned, tvNextWhen, tvNextNote, tvEmail, tvSource, tvTimelineCount, tvTimelineEmpty;
    private View rowEmail, rowSource, rowTags;
    private ChipGroup tagsGroup;
    private LinearLayout customFieldsContainer;
    private EditText inputCreateName;
    private Button btnCreateSave;
    private RecyclerView recyclerTimeline;

    /**
     * Both ids are non-null after onCreate; leadId starts empty on the unknown-number path and is
     * filled in once the lookup finds a lead, so later reloads go by id.
     */
    private String leadId;
    private String unknownPhone;
    /** The lead shown; null while loading or for an unknown number. */
    private JSONObject lead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_detail);
        // Every request on this screen goes through this one client instance.
        apiClient = ApiClient.getInstance(this);
        initViews();

        // Both extras are read with "" as the fallback, so start() and onRestart test isEmpty()
        // rather than null.
        leadId = LeadAdapter.safeStr(getIntent().getStringExtra("lead_id"), "");
        unknownPhone = LeadAdapter.safeStr(getIntent().getStringExtra("unknown_phone"), "");
        start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a call or its outcome form: the timeline may have grown.
        if (!leadId.isEmpty()) loadLead(leadId);
    }

    private void initViews() {
        toolbar = findViewById(R.id.app_bar);
        // The toolbar's back arrow closes the screen.
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.inflateMenu(R.menu.menu_lead_options);
        // Returning false for any other menu item leaves it to the default handling.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_call) { callLead(); return true; }
            if (item.getItemId() == R.id.action_whatsapp) { openWhatsApp(); return true; }
            return false;
        });

        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);
        tvErrorMessage = findViewById(R.id.tv_error_message);
        // Retry runs start() again, so it goes by leadId if a lookup has already filled it in, and
        // otherwise repeats the lookup.
        findViewById(R.id.btn_error_retry).setOnClickListener(v -> start());
        contentScroll = findViewById(R.id.content_scroll);

        tvInitials = findViewById(R.id.lead_initials);
        tvName = findViewById(R.id.lead_name);
        tvPhone = findViewById(R.id.lead_phone);
        tvSubtitle = findViewById(R.id.lead_subtitle);
        tvStatusBadge = findViewById(R.id.lead_status_badge);
        tvPriorityBadge = findViewById(R.id.lead_priority_badge);
        tvDncBadge = findViewById(R.id.lead_dnc_badge);
        tvAssigned = findViewById(R.id.lead_assigned);

        createBox = findViewById(R.id.create_box);
        inputCreateName = findViewById(R.id.input_create_name);
        btnCreateSave = findViewById(R.id.btn_create_save);
        btnCreateSave.setOnClickListener(v -> createLead());

        cardNextFollowup = findViewById(R.id.card_next_followup);
        tvNextWhen = findViewById(R.id.tv_next_followup_when);
        tvNextNote = findViewById(R.id.tv_next_followup_note);

        cardLead = findViewById(R.id.card_lead);
        rowEmail = findViewById(R.id.row_email);
        tvEmail = findViewById(R.id.tv_detail_email);
        rowSource = findViewById(R.id.row_source);
        tvSource = findViewById(R.id.tv_detail_source);
        rowTags = findViewById(R.id.row_tags);
        tagsGroup = findViewById(R.id.tags_group);
        customFieldsContainer = findViewById(R.id.custom_fields_container);

        timelineSection = findViewById(R.id.timeline_section);
        tvTimelineCount = findViewById(R.id.tv_timeline_count);
        tvTimelineEmpty = findViewById(R.id.tv_timeline_empty);
        recyclerTimeline = findViewById(R.id.recycler_timeline);
        // Timeline rows stack vertically; the adapter is replaced on every load in renderTimeline.
        recyclerTimeline.setLayoutManager(new LinearLayoutManager(this));
    }

    private void start() {
        // A lead id wins over a phone number when both extras are present.
        if (!leadId.isEmpty()) {
            loadLead(leadId);
        } else if (!unknownPhone.isEmpty()) {
            lookupUnknown();
        } else {
            showError("No lead to show.");
        }
    }

    // ── Loading ───────────────────────────────────────────────────────────

    private void showLoading() {
        // A reload keeps the lead on screen; only the first load shows the spinner.
        if (lead != null) return;
        // Reached only while no lead has been shown, which is the first load or a lookup.
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
    }

    /**
     * Used only while no lead is on screen, so it never hides a lead that is already shown.
     */
    private void showError(String message) {
        loadingView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the lead by id. A failed reload leaves the current lead on screen; a failed first
     * load shows the error page.
     */
    private void loadLead(String id) {
        showLoading();
        apiClient.get("/mobile/leads/" + id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The answer can arrive after the user has left; touching views then would work on
                // a dead activity.
                if (isFinishing() || isDestroyed()) return;
                JSONObject data = response.optJSONObject("data");
                JSONObject l = data != null ? data.optJSONObject("lead") : null;
                // An answer marked as failed, or one without data.lead, counts as a failure even
                // when the HTTP call succeeded.
                if (!response.optBoolean("success", false) || l == null) {
                    if (lead == null) showError(failureText(response, "Could not load this lead."));
                    return;
                }
                // The field is updated before rendering so that phone(), callLead and showLoading
                // see the fresh lead.
                lead = l;
                try {
                    // Caching is best effort: any Throwable is logged and the screen still
                    // renders.
                    PipelineStore.rememberLead(LeadDetailActivity.this, l);
                } catch (Throwable t) {
                    Log.w(TAG, "cache lead: " + t.getMessage());
                }
                renderLead(l);
                renderTimeline(data, l);
                // Content is shown only after both render passes, so the first visible frame is
                // complete.
                showContent();
            }

            @Override
            public void onError(String error) {
                if (isFinishing() || isDestroyed()) return;
                // On a reload the existing lead stays visible and the error only appears as a
                // toast.
                if (lead == null) showError("Could not load this lead.\n" + error);
                else Toast.makeText(LeadDetailActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** First of data.message, message and error, else the fallback. */
    private static String failureText(JSONObject response, String fallback) {
        // Example: {"data":{"message":""},"message":"","error":"Not found"} gives "Not found",
        // because data.message is checked first, then message, then error.
        JSONObject data = response.optJSONObject("data");
        String[] picks = {data != null ? data.optString("message", "") : "",
                response.optString("message", ""), response.optString("error", "")};
        for (String s : picks) if (!LeadAdapter.safeStr(s, "").isEmpty()) return s;
        return fallback;
    }

    // ── Unknown number ────────────────────────────────────────────────────

    /** Opens the lead that has this number, or shows the form to save it as one. */
    private void lookupUnknown() {
        // The header shows the number at once, while the lookup is still running.
        renderUnknown();
        String last10 = CallGuard.last10(unknownPhone);
        // If CallGuard.last10 returns fewer than ten characters the server is not asked, and the
        // form opens straight away.
        if (last10.length() < 10) { showCreateForm(); return; }
        showLoading();
        apiClient.get("/mobile/lookup?phone=" + last10, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed()) return;
                JSONObject data = response.optJSONObject("data");
                // A lead counts only when data.found is true and data.lead is an object with a
                // non-empty id.
                JSONObject found = data != null && data.optBoolean("found", false) ? data.optJSONObject("lead") : null;
                String id = found != null ? LeadAdapter.safeStr(found.optString("id", ""), "") : "";
                if (id.isEmpty()) { showCreateForm(); return; }
                // Storing the id means onRestart and Retry go directly to loadLead from now on.
                leadId = id;
                loadLead(id);
            }

            @Override
            public void onError(String error) {
                if (isFinishing() || isDestroyed()) return;
                Log.w(TAG, "lookup: " + error);
                // A failed lookup is treated like "not found": the user can still save the number.
                showCreateForm();
            }
        });
    }

    private void renderUnknown() {
        // These texts stay until renderLead replaces them.
        toolbar.setTitle("Unknown number");
        tvInitials.setText("?");
        tvName.setText("Unknown number");
        tvPhone.setText(LeadAdapter.formatPhone(unknownPhone));
        tvSubtitle.setText("Not in your leads");
    }

    private void showCreateForm() {
        // The header from renderUnknown stays above the form.
        createBox.setVisibility(View.VISIBLE);
        showContent();
    }

    /**
     * Saves the number as a lead. The app has no single-lead create request; the lead upload
     * (POST /mobile/leads/upload) takes this one lead, kept out of the pool.
     */
    private void createLead() {
        // The name is trimmed and required; the phone always comes from the unknown_phone extra.
        String name = inputCreateName.getText().toString().trim();
        if (name.isEmpty()) {
            inputCreateName.setError("Enter a name");
            return;
        }
        // The body holds one lead in the "leads" array, with to_pool false and "equal"
        // distribution.
        JSONObject body = new JSONObject();
        try {
            JSONObject one = new JSONObject();
            one.put("name", name);
            one.put("mobile_number", unknownPhone);
            one.put("source", "Mobile");
            body.put("leads", new JSONArray().put(one));
            body.put("to_pool", false);
            body.put("distribution_method", "equal");
        } catch (Exception ignored) {}
        // The button stays disabled until either callback re-enables it, which blocks double
        // submits.
        btnCreateSave.setEnabled(false);
        apiClient.post("/mobile/leads/upload", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed()) return;
                btnCreateSave.setEnabled(true);
                if (!response.optBoolean("success", false)) {
                    // failureText picks the server's most specific message, or else the fallback.
                    Toast.makeText(LeadDetailActivity.this, failureText(response, "Could not save the lead"),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(LeadDetailActivity.this, "Saved as a lead", Toast.LENGTH_SHORT).show();
                // The form is hidden before the lookup, so a found lead renders without it.
                createBox.setVisibility(View.GONE);
                // The new lead's id comes from the lookup, which then opens it.
                lookupUnknown();
            }

            @Override
            public void onError(String error) {
                if (isFinishing() || isDestroyed()) return;
                btnCreateSave.setEnabled(true);
                Toast.makeText(LeadDetailActivity.this, "Could not save: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ── Lead ──────────────────────────────────────────────────────────────

    private void renderLead(JSONObject l) {
        // One timestamp is shared by the badge calculation below.
        long now = System.currentTimeMillis();
        // Name falls back to "Unknown" for the title, initials and header.
        String name = LeadAdapter.safeStr(l.optString("name", ""), "Unknown");
        toolbar.setTitle(name);
        tvInitials.setText(LeadAdapter.initialsOf(name));
        tvName.setText(name);
        tvPhone.setText(LeadAdapter.formatPhone(LeadAdapter.phoneOf(l)));
        // A loaded lead never shows the create form, even if it was open before the lookup.
        createBox.setVisibility(View.GONE);

        // Example: company_name empty, city "Pune" and call_count 3 give "Pune · 3 calls"; the
        // call count always appears, even at 0.
        StringBuilder sub = new StringBuilder();
        for (String k : new String[]{"company_name", "city"}) {
            String v = LeadAdapter.safeStr(l.optString(k, ""), "");
            if (!v.isEmpty()) sub.append(sub.length() > 0 ? " · " : "").append(v);
        }
        int calls = l.optInt("call_count", 0);
        sub.append(sub.length() > 0 ? " · " : "").append(calls).append(calls == 1 ? " call" : " calls");
        tvSubtitle.setText(sub.toString());

        // status_label is preferred; the prettified raw status is the fallback, and the badge
        // hides when both are empty.
        String status = LeadAdapter.safeStr(l.optString("status_label", ""), LeadAdapter.prettify(l.optString("status", "")));
        tvStatusBadge.setText(status);
        tvStatusBadge.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);

        String priority = LeadAdapter.safeStr(l.optString("priority", ""), "");
        if (priority.isEmpty()) {
            tvPriorityBadge.setVisibility(View.GONE);
        } else {
            // The "hot" bucket gets red styling, "warm" gets amber, and any other bucket gets
            // blue.
            String bucket = LeadAdapter.priorityBucket(priority);
            tvPriorityBadge.setText(LeadAdapter.prettify(bucket));
            tvPriorityBadge.setBackgroundResource("hot".equals(bucket) ? R.drawable.bg_pill_red
                    : "warm".equals(bucket) ? R.drawable.bg_pill_amber : R.drawable.bg_pill_blue);
            tvPriorityBadge.setTextColor(ContextCompat.getColor(this, "hot".equals(bucket) ? R.color.status_red_dark
                    : "warm".equals(bucket) ? R.color.status_amber_dark : R.color.status_blue_dark));
            tvPriorityBadge.setVisibility(View.VISIBLE);
        }

        // A null badge from PipelineOutcomes hides the pill.
        String badge = PipelineOutcomes.badge(l, now);
        tvDncBadge.setText(badge == null ? "" : badge);
        tvDncBadge.setVisibility(badge == null ? View.GONE : View.VISIBLE);

        String assigned = LeadAdapter.safeStr(l.optString("assigned_to_name", ""), "");
        tvAssigned.setText("Assigned to " + assigned);
        // The "Assigned to" line hides when no name is given.
        tvAssigned.setVisibility(assigned.isEmpty() ? View.GONE : View.VISIBLE);

        renderNextFollowup(l);

        String email = LeadAdapter.safeStr(l.optString("email", ""), "");
        tvEmail.setText(email);
        rowEmail.setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);
        String source = LeadAdapter.safeStr(l.optString("source", ""), "");
        tvSource.setText(source);
        rowSource.setVisibility(source.isEmpty() ? View.GONE : View.VISIBLE);
        // The chips are cleared first so a reload does not duplicate them; empty tags are skipped.
        tagsGroup.removeAllViews();
        JSONArray tags = l.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            String t = LeadAdapter.safeStr(tags.optString(i, ""), "");
            if (t.isEmpty()) continue;
            Chip chip = new Chip(this);
            chip.setText(t);
            chip.setClickable(false);
            tagsGroup.addView(chip);
        }
        rowTags.setVisibility(tagsGroup.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        int fields = renderCustomFields(l);
        // The details card hides only when email, source, tags and custom fields are all empty.
        cardLead.setVisibility(email.isEmpty() && source.isEmpty() && tagsGroup.getChildCount() == 0
                && fields == 0 ? View.GONE : View.VISIBLE);
    }

    private void renderNextFollowup(JSONObject l) {
        // The next_followup object is preferred; without it the flat next_followup_at string is
        // used, and type and note stay empty.
        JSONObject nf = l.optJSONObject("next_followup");
        String at = nf != null ? nf.optString("scheduled_at", "") : l.optString("next_followup_at", "");
        long when = CallGuard.parseServerTime(at);
        // The card hides when the time does not parse to a positive value or when CalendarFragment
        // reports the follow-up as "done".
        if (when <= 0 || (nf != null && "done".equals(CalendarFragment.stateOf(nf, System.currentTimeMillis())))) {
            cardNextFollowup.setVisibility(View.GONE);
            return;
        }
        tvNextWhen.setText(format("EEE d MMM, HH:mm", when));
        String note = nf != null ? LeadAdapter.safeStr(nf.optString("note", ""), "") : "";
        String type = nf != null ? LeadAdapter.safeStr(nf.optString("type", ""), "") : "";
        // Example: type "call" and note "send quote" give "call · send quote"; if only one is
        // present it appears alone.
        tvNextNote.setText(type.isEmpty() ? note : note.isEmpty() ? type : type + " · " + note);
        tvNextNote.setVisibility(note.isEmpty() && type.isEmpty() ? View.GONE : View.VISIBLE);
        cardNextFollowup.setVisibility(View.VISIBLE);
    }

    /**
     * The company-defined fields (V25State.leadFields) with this lead's values from
     * custom_fields, an object or its JSON text. Returns how many rows were added.
     */
    private int renderCustomFields(JSONObject l) {
        // Rows are rebuilt from scratch on each render, so this runs before the early return.
        customFieldsContainer.removeAllViews();
        JSONArray defs = V25State.leadFields(this);
        // With no fields defined the container stays empty and 0 lets renderLead count nothing.
        if (defs.length() == 0) return 0;
        JSONObject values = l.optJSONObject("custom_fields");
        // custom_fields can be a JSON object or a string holding one; a missing value parses as
        // "{}", and an unparsable one becomes an empty object.
        if (values == null) {
            try { values = new JSONObject(l.optString("custom_fields", "{}")); }
            catch (Exception e) { values = new JSONObject(); }
        }
        int rows = 0;
        for (int i = 0; i < defs.length(); i++) {
            JSONObject d = defs.optJSONObject(i);
            if (d == null) continue;
            String key = d.optString("key", "");
            if (key.isEmpty()) continue;
            // The label falls back to the prettified key, and a missing value shows "—", so every
            // defined field gets a row.
            String label = LeadAdapter.safeStr(d.optString("label", ""), LeadAdapter.prettify(key));
            String value = LeadAdapter.safeStr(values.optString(key, ""), "—");
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // The 8 dp bottom gap is converted to pixels; at density 2.0 this is 16 px.
            row.setPadding(0, 0, 0, (int) (8 * getResources().getDisplayMetrics().density));
            TextView tl = new TextView(this);
            tl.setText(label.toUpperCase(Locale.getDefault()));
            tl.setTextAppearance(R.style.Text_Evroria_Overline);
            TextView tv = new TextView(this);
            tv.setText(value);
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            row.addView(tl);
            row.addView(tv);
            customFieldsContainer.addView(row);
            rows++;
        }
        return rows;
    }

    // ── Timeline ──────────────────────────────────────────────────────────

    static final int T_HEADER = 0, T_CALL = 1, T_FOLLOWUP = 2, T_NOTE = 3, T_ACTIVITY = 4;

    /** One timeline row: a kind, its JSON and its time (0 = unknown, sorts last). */
    static final class Entry {
        /**
         * title is set only on header rows; o is null for headers and is the lead object itself
         * for T_ACTIVITY.
         */
        final int type;
        final JSONObject o;
        final long at;
        final String title;

        Entry(int type, JSONObject o, long at, String title) {
            this.type = type; this.o = o; this.at = at; this.title = title;
        }
    }

    /** Calls, follow-ups and notes from the answer plus the lead's creation, newest first, with day headers. */
    static List<Entry> timeline(JSONObject data, JSONObject l, long nowMs) {
        // Static and free of views, so it depends only on its arguments and nowMs.
        List<Entry> items = new ArrayList<>();
        add(items, data.optJSONArray("calls"), T_CALL, "called_at");
        add(items, data.optJSONArray("followups"), T_FOLLOWUP, "scheduled_at");
        add(items, data.optJSONArray("notes"), T_NOTE, "created_at");
        long created = CallGuard.parseServerTime(l.optString("created_at", ""));
        // The "lead added" row appears only when created_at parses to a positive time.
        if (created > 0) items.add(new Entry(T_ACTIVITY, l, created, null));
        // Sorted newest first by time. Collections.sort is stable, so equal times keep the order
        // calls, follow-ups, notes, creation, and 0 times end up last.
        Collections.sort(items, (a, b) -> Long.compare(b.at, a.at));

        List<Entry> out = new ArrayList<>();
        String lastDay = null;
        for (Entry e : items) {
            // Because the list is sorted, entries with the same label are next to each other, and
            // a header is added only when the label changes. Example: two calls today and a note
            // yesterday give Today, call, call, Yesterday, note.
            String day = dayLabel(e.at, nowMs);
            if (!day.equals(lastDay)) {
                out.add(new Entry(T_HEADER, null, e.at, day));
                lastDay = day;
            }
            out.add(e);
        }
        return out;
    }

    private static void add(List<Entry> items, JSONArray arr, int type, String timeKey) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // Each kind has its own time key, with created_at as the fallback when that key is
            // missing.
            long at = CallGuard.parseServerTime(o.optString(timeKey, o.optString("created_at", "")));
            items.add(new Entry(type, o, at, null));
        }
    }

    static String dayLabel(long at, long nowMs) {
        if (at <= 0) return "Earlier";
        // d0 is the start of today from CallGuard.startOfDay. Each label covers a window of
        // 86,400,000 ms counted from it, and future follow-ups can fall into "Tomorrow".
        long d0 = CallGuard.startOfDay(nowMs);
        if (at >= d0 && at < d0 + 86_400_000L) return "Today";
        // Example: with d0 at today's midnight, an entry at 23:00 the day before falls in [d0 − 1
        // day, d0) and is labelled "Yesterday".
        if (at >= d0 - 86_400_000L && at < d0) return "Yesterday";
        if (at >= d0 + 86_400_000L && at < d0 + 2 * 86_400_000L) return "Tomorrow";
        // Anything outside the three windows shows its date, for example "3 Mar 2024".
        return format("d MMM yyyy", at);
    }

    /** Formats an epoch time in IST, the server's clock. */
    static String format(String pattern, long ms) {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and must not be
        // shared across threads. Month and day names follow the device locale, and the zone is
        // fixed to CallGuard.IST.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.getDefault());
        f.setTimeZone(CallGuard.IST);
        return f.format(new Date(ms));
    }

    private void renderTimeline(JSONObject data, JSONObject l) {
        List<Entry> rows = timeline(data, l, System.currentTimeMillis());
        int n = 0;
        // The count leaves out headers and the "lead added" row. Example: two calls and one note
        // give "3 entries", and zero shows the empty message instead.
        for (Entry e : rows) if (e.type != T_HEADER && e.type != T_ACTIVITY) n++;
        tvTimelineCount.setText(n == 0 ? "" : n + (n == 1 ? " entry" : " entries"));
        tvTimelineEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        // A new adapter for each load, which holds the list built just above.
        recyclerTimeline.setAdapter(new TimelineAdapter(rows));
        timelineSection.setVisibility(View.VISIBLE);
    }

    /**
     * Each row's view type is its Entry.type, so the inflated layout always matches the bind
     * method chosen in onBindViewHolder.
     */
    static final class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Entry> rows;

        TimelineAdapter(List<Entry> rows) { this.rows = rows; }

        @Override public int getItemCount() { return rows.size(); }

        @Override public int getItemViewType(int position) { return rows.get(position).type; }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // T_ACTIVITY and any unlisted type both use the activity layout, just as the default
            // branch in onBindViewHolder does.
            int layout = viewType == T_HEADER ? R.layout.item_timeline_header
                    : viewType == T_CALL ? R.layout.item_timeline_call
                    : viewType == T_FOLLOWUP ? R.layout.item_timeline_followup
                    : viewType == T_NOTE ? R.layout.item_timeline_note : R.layout.item_timeline_activity;
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created; the
            // child views are looked up again on each bind.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Entry e = rows.get(position);
            View v = holder.itemView;
            switch (e.type) {
                case T_HEADER: ((TextView) v.findViewById(R.id.tv_title)).setText(e.title); break;
                case T_CALL: bindCall(v, e); break;
                case T_FOLLOWUP: bindFollowup(v, e); break;
                case T_NOTE: bindNote(v, e); break;
                default: bindActivity(v, e); break;
            }
        }

        /**
         * Hides the view for empty text so that no blank line is left in the row.
         */
        private static void setOrHide(TextView t, String text) {
            t.setText(text);
            t.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Unknown times (0 or less) give "", which join and setOrHide then drop.
         */
        private static String time(long at) {
            return at > 0 ? format("HH:mm", at) : "";
        }

        /**
         * Skips empty parts. Example: join("10:15", "", "Interested") gives "10:15 · Interested".
         */
        private static String join(String... parts) {
            StringBuilder b = new StringBuilder();
            for (String p : parts) if (!p.isEmpty()) b.append(b.length() > 0 ? " · " : "").append(p);
            return b.toString();
        }

        private static void bindCall(View v, Entry e) {
            JSONObject c = e.o;
            // direction falls back to call_type and then to "outbound", lowercased for the checks
            // below.
            String dir = LeadAdapter.safeStr(c.optString("direction", c.optString("call_type", "")), "outbound")
                    .toLowerCase(Locale.US);
            int duration = c.optInt("duration", 0);
            String st = c.optString("call_status", "");
            // A call counts as connected if call_status is "connected", or if there is no status
            // and a positive duration. Missed and rejected calls are treated as inbound.
            boolean connected = "connected".equals(st) || (st.isEmpty() && duration > 0);
            boolean missed = dir.contains("missed") || dir.contains("rejected");
            boolean inbound = missed || dir.startsWith("in");
            TextView icon = v.findViewById(R.id.call_icon);
            // Example: direction "missed", no status and duration 0 give a red ✕ and "Missed call
            // · not connected". "INCOMING" with duration 95 gives ↙ and "Incoming call · "
            // followed by TalkSplit.fmt(95).
            icon.setText(!connected ? "✕" : inbound ? "↙" : "↗");
            icon.setTextColor(ContextCompat.getColor(v.getContext(), connected ? R.color.primary : R.color.status_red));
            ((TextView) v.findViewById(R.id.tv_call_title)).setText(
                    (missed ? "Missed call" : inbound ? "Incoming call" : "Outgoing call")
                    + (connected ? " · " + TalkSplit.fmt(duration) : " · not connected"));
            String agent = LeadAdapter.safeStr(c.optString("agent_name", c.optString("user_name", "")), "");
            // A server disposition label is preferred over the prettified raw outcome.
            String outcome = LeadAdapter.safeStr(c.optString("disposition_label", ""),
                    LeadAdapter.prettify(c.optString("outcome", "")));
            setOrHide(v.findViewById(R.id.tv_call_subtitle), join(time(e.at), agent, outcome));
            setOrHide(v.findViewById(R.id.tv_call_notes), LeadAdapter.safeStr(c.optString("notes", ""), ""));
            String ai = LeadAdapter.safeStr(c.optString("ai_summary", ""), "");
            setOrHide(v.findViewById(R.id.tv_call_ai), ai.isEmpty() ? "" : "AI: " + ai);
        }

        private static void bindFollowup(View v, Entry e) {
            JSONObject f = e.o;
            // A follow-up without a type is titled as a call.
            String type = LeadAdapter.safeStr(f.optString("type", ""), "call");
            ((TextView) v.findViewById(R.id.tv_fu_title)).setText("Follow-up · " + type);
            String agent = LeadAdapter.safeStr(f.optString("agent_name", f.optString("user_name", "")), "");
            setOrHide(v.findViewById(R.id.tv_fu_meta), join(e.at > 0 ? format("EEE d MMM, HH:mm", e.at) : "", agent));
            setOrHide(v.findViewById(R.id.tv_fu_note),
                    LeadAdapter.safeStr(f.optString("note", f.optString("notes", "")), ""));
            // Done shows green, overdue red and due blue; any other state shows the prettified raw
            // status on gray with blue text.
            String state = CalendarFragment.stateOf(f, System.currentTimeMillis());
            TextView pill = v.findViewById(R.id.tv_fu_status);
            pill.setText(state.equals("done") ? "Done" : state.equals("overdue") ? "Overdue"
                    : state.equals("due") ? "Due" : LeadAdapter.prettify(f.optString("status", "")));
            pill.setBackgroundResource(state.equals("done") ? R.drawable.bg_pill_green
                    : state.equals("overdue") ? R.drawable.bg_pill_red
                    : state.equals("due") ? R.drawable.bg_pill_blue : R.drawable.bg_pill_gray);
            pill.setTextColor(ContextCompat.getColor(v.getContext(), state.equals("done") ? R.color.status_green_dark
                    : state.equals("overdue") ? R.color.status_red_dark : R.color.status_blue_dark));
        }

        private static void bindNote(View v, Entry e) {
            JSONObject n = e.o;
            // Note text is read from note, then text, then body.
            String text = LeadAdapter.safeStr(n.optString("note", n.optString("text", n.optString("body", ""))), "");
            ((TextView) v.findViewById(R.id.tv_note_text)).setText(text);
            String by = LeadAdapter.safeStr(n.optString("user_name", n.optString("agent_name", "")), "");
            setOrHide(v.findViewById(R.id.tv_note_meta), join(time(e.at), by));
        }

        private static void bindActivity(View v, Entry e) {
            ((TextView) v.findViewById(R.id.tv_activity_title)).setText("Lead added");
            ((TextView) v.findViewById(R.id.tv_activity_meta)).setText(time(e.at));
            // This row's JSON is the lead itself, so its source is the lead's source.
            String source = LeadAdapter.safeStr(e.o.optString("source", ""), "");
            setOrHide(v.findViewById(R.id.tv_activity_details), source.isEmpty() ? "" : "Source: " + source);
        }
    }

    // ── Call and WhatsApp ─────────────────────────────────────────────────

    private String phone() {
        // On the unknown-number screen, with no lead loaded, calls and WhatsApp use the number
        // from the extra.
        return lead != null ? LeadAdapter.phoneOf(lead) : unknownPhone;
    }

    private void callLead() {
        long now = System.currentTimeMillis();
        // Same order as the leads list: a number-list or do-not-call block ends it before the
        // phone check, and CallGuardUi may still stop it before dialing.
        String blocked = lead != null ? PipelineOutcomes.blockedText(lead, now) : null;
        if (blocked != null) {
            // A blocked lead shows the reason and never reaches the phone check or the dialer.
            Toast.makeText(this, blocked, Toast.LENGTH_LONG).show();
            return;
        }
        String phone = phone();
        if (phone.isEmpty()) {
            Toast.makeText(this, "No phone number available", Toast.LENGTH_SHORT).show();
            return;
        }
        // For an unknown number the id is empty and the name is "Unknown"; both are passed to the
        // tracking service as they are.
        String id = lead != null ? LeadAdapter.safeStr(lead.optString("id", ""), "") : "";
        String name = lead != null ? LeadAdapter.safeStr(lead.optString("name", ""), "Unknown") : "Unknown";
        // CallGuardUi gets the lead's can_call object and whether a follow-up with this person is
        // due today; the callback dials only if the guard lets the call go ahead.
        CallGuardUi.check(this, "LeadDetail.call", phone, id,
                lead != null ? lead.optJSONObject("can_call") : null,
                CallGuardUi.personFollowupToday(lead != null ? lead.optJSONObject("next_followup") : null, now),
                reason -> {
                    // The guard may answer after the user has left, so the activity is checked
                    // again before dialing.
                    if (!isFinishing() && !isDestroyed()) makeCall(phone, id, name);
                });
    }

    private void makeCall(String phone, String id, String name) {
        // Without both permissions it asks for them and returns without dialing.
        if (!PermissionUtils.hasCallPermission(this) || !PermissionUtils.hasPhoneStatePermission(this)) {
            PermissionUtils.requestAppPermissions(this, PERMISSION_REQUEST_CALL);
            return;
        }
        try {
            // The tracking service is started before dialing and given the number, lead id and
            // name. If it fails to start, the error is logged and the call still goes ahead.
            Intent serviceIntent = new Intent(this, CallTrackingService.class);
            serviceIntent.putExtra("phone_number", phone);
            serviceIntent.putExtra("lead_id", id);
            serviceIntent.putExtra("lead_name", name);
            ContextCompat.startForegroundService(this, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service", e);
        }
        try {
            // Dials on the SIM slot the user prefers; a failure is logged and reported with a
            // toast.
            SimUtils.makeCallWithSim(this, phone, SimUtils.getPreferredSimSlot(this));
        } catch (Exception e) {
            Log.e(TAG, "Error making call", e);
            Toast.makeText(this, "Could not place the call", Toast.LENGTH_SHORT).show();
        }
    }

    private void openWhatsApp() {
        String phone = phone();
        // An empty result from formatPhoneForWhatsApp means no usable number, so no chat is
        // opened.
        if (WhatsAppUtils.formatPhoneForWhatsApp(phone).isEmpty()) {
            Toast.makeText(this, "No valid phone number for WhatsApp", Toast.LENGTH_SHORT).show();
            return;
        }
        // Opens the chat with no pre-filled message.
        WhatsAppUtils.openChat(this, phone, "");
    }
}
