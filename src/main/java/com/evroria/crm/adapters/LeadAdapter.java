/*
 * Feeds a RecyclerView with lead rows built from JSONObject records, optionally topped by one
 * section header row. Callers change the backing list through setLeads, appendLeads, removeLead
 * and updateLead, each of which sends its own change notification. Adapter positions and list
 * indexes are converted through headerOffset, which is 1 only while a header title is set and the
 * list is non-empty. Binding reads each lead through static helpers that normalize blanks, phones,
 * names, priorities, colours and API timestamps, then styles the row. Clicks look the lead up
 * again by its current position and pass it to whichever listener is registered.
 */
package com.evroria.crm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.LeadPlaybook;
import com.evroria.crm.utils.PipelineOutcomes;
import com.evroria.crm.utils.PipelineRules;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LeadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for the single header row; onCreateViewHolder inflates the header layout for it.
     */
    public static final int TYPE_HEADER = 0;
    /**
     * View type for every lead row.
     */
    public static final int TYPE_ITEM   = 1;

    /**
     * Stable id for the header row, kept apart from lead ids because lead ids are hashed with an
     * "I:" prefix instead of "H:".
     */
    private static final long HEADER_ID = ("H:leads").hashCode();

    /**
     * Backing list in display order. setLeads and appendLeads skip null entries, so it holds no
     * nulls.
     */
    private final List<JSONObject> leads = new ArrayList<>();

    /**
     * Used for colour and resource lookups, toasts and reading stored lead statuses while binding.
     */
    private final Context context;

    // ── Listener interfaces ──────────────────────────────────────────
    public interface OnLeadClickListener    { void onLeadClick(JSONObject lead); }
    /**
     * The anchor is the row view that was long-pressed, so the listener can position a popup
     * against it.
     */
    public interface OnLeadLongClickListener { void onLeadLongClick(JSONObject lead, View anchor); }
    public interface OnCallClickListener    { void onCallClick(JSONObject lead); }
    public interface OnWhatsAppClickListener { void onWhatsAppClick(JSONObject lead); }
    public interface OnClaimClickListener   { void onClaimClick(JSONObject lead); }

    /**
     * Each listener is optional; a click is ignored while its listener is null.
     */
    private OnLeadClickListener     clickListener;
    private OnLeadLongClickListener longClickListener;
    private OnCallClickListener     callListener;
    private OnWhatsAppClickListener whatsAppListener;
    private OnClaimClickListener    claimListener;

    // Pool mode — an unassigned/claimable pool. Shows Claim instead
    // of the Call/WhatsApp actions.
    private boolean poolMode = false;

    // Optional section header (e.g., "Pipeline Leads") — appears above all leads.
    private String headerTitle = null;
    /**
     * Shown as-is in the header; setHeader clamps it at 0 and removeLead decrements it, but never
     * below 0.
     */
    private int    headerCount  = 0;

    // API timestamp formats ('yyyy-MM-dd HH:mm:ss' and the ISO 'T' variant)
    // plus the display formats for follow-up labels.
    private final SimpleDateFormat apiFormat    =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Tried instead of apiFormat when the timestamp contains a 'T' between date and time.
     */
    private final SimpleDateFormat apiFormatIso =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Locale.US keeps digits and month names fixed whatever the device locale is.
     */
    private final SimpleDateFormat timeFormat   = new SimpleDateFormat("HH:mm", Locale.US);
    private final SimpleDateFormat dayFormat    = new SimpleDateFormat("d MMM", Locale.US);

    /**
     * Setters can be called at any time, since click handlers read the listener fields only when a
     * click happens.
     */
    public void setOnLeadClickListener(OnLeadClickListener l)         { clickListener     = l; }
    public void setOnLeadLongClickListener(OnLeadLongClickListener l) { longClickListener = l; }
    public void setOnCallClickListener(OnCallClickListener l)         { callListener       = l; }
    public void setOnWhatsAppClickListener(OnWhatsAppClickListener l) { whatsAppListener   = l; }
    public void setOnClaimClickListener(OnClaimClickListener l)       { claimListener     = l; }

    public LeadAdapter(Context context) {
        this.context = context;
        // Stable ids let RecyclerView match rows across full refreshes; this relies on getItemId
        // returning a distinct value per lead.
        setHasStableIds(true);
    }

    // ── Pure mapping helpers ─────────────────────────────────────────
    public static String safeStr(String value, String fallback) {
        // Treats null, blank and the literal text "null" in any case as missing. For example, "
        // NULL " returns the fallback, and " Pune " returns "Pune".
        if (value == null) return fallback;
        String v = value.trim();
        if (v.isEmpty() || "null".equalsIgnoreCase(v)) return fallback;
        return v;
    }

    /** Best phone value: mobile_number, else phone. */
    public static String phoneOf(JSONObject lead) {
        // mobile_number wins when it has any non-blank value; phone is used only when it is empty.
        // The result is "" when neither exists.
        if (lead == null) return "";
        String phone = safeStr(lead.optString("mobile_number", ""), "");
        if (phone.isEmpty()) phone = safeStr(lead.optString("phone", ""), "");
        return phone;
    }

    /**
     * Best-effort display formatting for an Indian mobile in grouped
     * style ("+91 XXXXX XXXXX"). Tolerates the common shapes; anything it
     * doesn't recognise is returned trimmed and untouched.
     */
    public static String formatPhone(String raw) {
        if (raw == null) return "";
        // Keeps only digits and '+', so "+91-98765-43210" becomes "+919876543210" (13 chars) and
        // formats as "+91 98765 43210".
        String digits = raw.replaceAll("[^0-9+]", "");
        // Strip a leading dialling zero
        if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        // A bare 10-digit number, or an 11-digit one after its leading 0 is dropped (for example
        // "09876543210"), is split 5+5 after "+91".
        if (digits.length() == 10) {
            return "+91 " + digits.substring(0, 5) + " " + digits.substring(5);
        }
        // A 12-digit value starting with 91 is a country code without '+'; the code is skipped and
        // the remaining ten digits are split 5+5.
        if (digits.length() == 12 && digits.startsWith("91")) {
            return "+91 " + digits.substring(2, 7) + " " + digits.substring(7);
        }
        if (digits.length() == 13 && digits.startsWith("+91")) {
            return "+91 " + digits.substring(3, 8) + " " + digits.substring(8);
        }
        // The original text is returned rather than the stripped digits, so separators in
        // unrecognised numbers stay visible.
        return raw.trim();
    }

    /** Up to two uppercase initials from a name, or "?" when none can be found. */
    public static String initialsOf(String name) {
        // Takes the first character of each whitespace-separated word, keeping only letters and
        // digits, and stops after two. For example, "ravi kumar singh" gives "RK".
        String n = safeStr(name, "");
        if (n.isEmpty()) return "?";
        String[] parts = n.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            char c = part.charAt(0);
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toUpperCase(c));
                if (sb.length() >= 2) break;
            }
        }
        // No word started with a letter or digit, for example "- x". The whole name's first
        // character is tried once more, which here gives "?".
        if (sb.length() == 0) {
            char c = n.charAt(0);
            return Character.isLetterOrDigit(c)
                    ? String.valueOf(Character.toUpperCase(c)) : "?";
        }
        return sb.toString();
    }

    /**
     * Converts a snake/lowercase status key into readable sentence case,
     * e.g. "not_contacted" -> "Not contacted". Already-formatted strings pass through untouched.
     */
    public static String prettify(String raw) {
        // Blank or "null" input gives "", not a placeholder; bind supplies its own fallbacks.
        String s = safeStr(raw, "");
        if (s.isEmpty()) return "";
        // Mixed- or upper-case text with no underscore is treated as already readable. "CALLBACK"
        // is returned unchanged, while "callback" becomes "Callback".
        if (!s.contains("_") && !s.equals(s.toLowerCase(Locale.US))) {
            return s; // already a display string
        }
        // "Follow_Up" contains an underscore, so it becomes "follow up" and then "Follow up"; only
        // the first letter is capitalised.
        s = s.replace('_', ' ').trim().toLowerCase(Locale.US);
        if (s.isEmpty()) return "";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Maps raw priority to a display bucket: hot (red), warm (amber), else cold (blue). */
    public static String priorityBucket(String raw) {
        // Matching ignores case; blank or unrecognised values, including "low", fall into "cold".
        String p = safeStr(raw, "").toLowerCase(Locale.US);
        switch (p) {
            case "hot":
            case "high":
            case "urgent":
                return "hot";
            case "warm":
            case "medium":
                return "warm";
            default:
                return "cold";
        }
    }

    /** Parses a hex colour string (e.g. "#046833" or "046833") safely. */
    public static int parseHexColor(String hex, int fallback) {
        // A parse failure, such as bad hex digits or a wrong length, returns the fallback instead
        // of throwing.
        String h = safeStr(hex, "");
        if (h.isEmpty()) return fallback;
        if (!h.startsWith("#")) h = "#" + h;
        // A 4-character value is a short hex form. "abc" becomes "#abc" and then "#aabbcc".
        if (h.length() == 4) { // expand #RGB -> #RRGGBB
            h = "#" + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2)
                    + h.charAt(3) + h.charAt(3);
        }
        try {
            return Color.parseColor(h);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Parses the API's "yyyy-MM-dd HH:mm:ss". Returns null if absent/unparseable. */
    public Date parseApiDate(String value) {
        // Normalizes the text to 19 characters before parsing. Longer values are cut, which drops
        // fractional seconds or a zone suffix. A 16-char value without seconds gets ":00", and a
        // 10-char date-only value gets midnight.
        String s = safeStr(value, "");
        if (s.isEmpty()) return null;
        try {
            if (s.length() > 19) s = s.substring(0, 19);
            if (s.length() == 16) s = s + ":00";
            if (s.length() == 10) s = s + " 00:00:00";
            // The ISO form keeps its 'T' after trimming, so it is routed to the format with the
            // literal 'T'. A date-only value never reaches this branch because its padding uses a
            // space.
            if (s.contains("T")) return apiFormatIso.parse(s);
            return apiFormat.parse(s);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    // Midnight of the same local calendar day, for whole-day difference math.
    private static long startOfDay(long millis) {
        // Uses the device's default time zone, so "day" here means the local calendar day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** "Today 14:30" / "Tomorrow 10:00" / "Yesterday 09:15", else "d MMM, HH:mm". Returns "" if null. */
    public String followUpLabel(Date d) {
        // Compares local midnights, not raw times, so a follow-up at 00:30 tomorrow still counts
        // as one day away even when fewer than 24 hours remain.
        if (d == null) return "";
        long dayMs = 24L * 60L * 60L * 1000L;
        // Rounding absorbs days that are 23 or 25 hours long at clock changes. For example, a
        // follow-up tomorrow at 10:00 gives midnights one day apart, so diffDays is 1 and the
        // label is "Tomorrow 10:00".
        long diffDays = Math.round((startOfDay(d.getTime()) - startOfDay(System.currentTimeMillis())) / (double) dayMs);
        String time = timeFormat.format(d);
        if (diffDays == 0) return "Today " + time;
        if (diffDays == 1) return "Tomorrow " + time;
        if (diffDays == -1) return "Yesterday " + time;
        // Anything two or more days away in either direction shows the date itself, for example "5
        // Mar, 14:30".
        return dayFormat.format(d) + ", " + time;
    }

    /**
     * The header needs both a title and at least one lead, so an empty list shows no header row.
     */
    private boolean hasHeader() {
        return headerTitle != null && !leads.isEmpty();
    }

    /**
     * Added to a list index to get its adapter position, and subtracted to go back.
     */
    private int headerOffset() {
        return hasHeader() ? 1 : 0;
    }

    public boolean isHeader(int position) {
        return hasHeader() && position == 0;
    }

    /** Pool mode shows a Claim button in place of Call/WhatsApp. */
    public boolean isPoolMode() { return poolMode; }

    /** Enable/disable pool mode; rebinds every visible row on change. */
    public void setPoolMode(boolean poolMode) {
        // Returns early when nothing changed, to avoid rebinding every row.
        if (this.poolMode == poolMode) return;
        this.poolMode = poolMode;
        notifyDataSetChanged();
    }

    // ── Data management ──────────────────────────────────────────────
    public void setLeads(List<JSONObject> newLeads) {
        // Replaces the list wholesale. A null argument just empties it, followed by a full
        // refresh.
        leads.clear();
        if (newLeads != null) {
            for (JSONObject l : newLeads) if (l != null) leads.add(l);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggle a section header above the lead list (e.g. "Pipeline Leads").
     * Pass null title to hide. An empty list still shows the default
     * empty-state view (header only appears once leads exist).
     */
    public void setHeader(String title, int count) {
        // Header presence is computed before and after the change because adding or removing the
        // header shifts every position and changes the item count.
        boolean had = hasHeader();
        this.headerTitle = title;
        this.headerCount = Math.max(count, 0);
        boolean has = hasHeader();
        // If the header stays visible, only row 0 is rebound. If it appears or disappears,
        // everything is refreshed; if it stays hidden, nothing is notified.
        if (had && has) notifyItemChanged(0);
        else if (had != has) notifyDataSetChanged(); // layout appears/disappears
    }

    /** Append a page of leads, growing the list in place
     *  instead of rebuilding it. */
    public void appendLeads(List<JSONObject> newLeads) {
        // Null or empty pages are ignored, and so is a page of only nulls, via the added check
        // below.
        if (newLeads == null || newLeads.isEmpty()) return;
        // Recorded before adding because going from empty to non-empty can make the header row
        // appear too.
        boolean wasEmpty = leads.isEmpty();
        int start = leads.size();
        int added = 0;
        for (JSONObject l : newLeads) {
            if (l != null) { leads.add(l); added++; }
        }
        if (added == 0) return;
        if (wasEmpty) {
            notifyDataSetChanged(); // header/empty-state visibility may change
        } else {
            // Converts the first new list index to an adapter position. With a header and 20
            // leads, 10 new leads are reported as inserted at position 21.
            notifyItemRangeInserted(headerOffset() + start, added);
        }
    }

    /** Remove a single lead by id. O(n). */
    public boolean removeLead(String leadId) {
        // Removes only the first lead whose "id" string equals leadId; an empty id never matches.
        if (leadId == null || leadId.isEmpty()) return false;
        for (int i = 0; i < leads.size(); i++) {
            JSONObject l = leads.get(i);
            if (l != null && leadId.equals(l.optString("id", ""))) {
                // Captured before removal so the removed row's adapter position is computed with
                // the header as it was shown.
                boolean hadHeader = hasHeader();
                leads.remove(i);
                if (leads.isEmpty()) {
                    // Empty-state view replaces the header — rebuild.
                    notifyDataSetChanged();
                } else {
                    // With a header, list index 3 was adapter position 4.
                    notifyItemRemoved(i + (hadHeader ? 1 : 0));
                    // Keep the header count label in step without a refetch.
                    if (hasHeader()) {
                        // Only the header label changes; headerCount is not checked against the
                        // list size.
                        if (headerCount > 0) headerCount--;
                        notifyItemChanged(0);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Patch a single lead in place by id, merging the given fields into it,
     * and rebind its row.
     */
    public void updateLead(String leadId, JSONObject fields) {
        // Does nothing when the id is not found. Existing keys are overwritten, and keys missing
        // from fields are left as they were.
        if (leadId == null || leadId.isEmpty() || fields == null) return;
        for (int i = 0; i < leads.size(); i++) {
            JSONObject l = leads.get(i);
            if (l != null && leadId.equals(l.optString("id", ""))) {
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // A key that cannot be stored is skipped silently, and the remaining keys are
                    // still merged.
                    try { l.put(k, fields.opt(k)); } catch (Exception ignored) {}
                }
                // Rebinds only this row; its stable id is unchanged unless "id" itself was among
                // the merged fields.
                notifyItemChanged(headerOffset() + i);
                return;
            }
        }
    }

    /** Current lead object at an adapter position, or null for headers/out-of-range. */
    public JSONObject getLeadAt(int adapterPosition) {
        // Click handlers can pass NO_POSITION while a row is being removed or laid out; null tells
        // them to ignore the click.
        if (adapterPosition == RecyclerView.NO_POSITION) return null;
        // The header row and any position past the end both map outside the list and return null.
        int idx = adapterPosition - headerOffset();
        if (idx < 0 || idx >= leads.size()) return null;
        return leads.get(idx);
    }

    public int getLeadCount() { return leads.size(); }

    public boolean isEmpty() { return leads.isEmpty(); }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
        // A lead with no "id" falls back to its position, so that id holds only while the row does
        // not move.
        if (isHeader(position)) return HEADER_ID;
        JSONObject lead = getLeadAt(position);
        if (lead == null) return RecyclerView.NO_ID;
        String id = lead.optString("id", "");
        if (id.isEmpty()) id = "P:" + position;
        // The prefixed string is hashed to a long. Equal ids always give equal row ids, so
        // duplicate ids in the list share one row id.
        return ("I:" + id).hashCode();
    }

    @Override
    public int getItemCount() {
        return leads.size() + headerOffset();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only TYPE_HEADER gets the header layout; any other view type gets a lead row.
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_lead_header, parent, false));
        }
        return new LeadViewHolder(inflater.inflate(R.layout.item_lead, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind();
            return;
        }
        // If no lead is found at this position, the holder is left as it was last bound.
        JSONObject lead = getLeadAt(position);
        if (holder instanceof LeadViewHolder && lead != null) {
            ((LeadViewHolder) holder).bind(lead);
        }
    }

    // ── Section header ────────────────────────────────────────────────
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Either view may be absent from the layout; bind checks each one before using it.
         */
        private final TextView tvTitle;
        private final TextView tvCount;

        HeaderViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_lead_header_title);
            tvCount = itemView.findViewById(R.id.tv_lead_header_count);
        }

        /**
         * Reads headerTitle and headerCount when bound, so changing them needs a rebind of
         * position 0, as setHeader and removeLead send.
         */
        void bind() {
            if (tvTitle != null) tvTitle.setText(headerTitle != null ? headerTitle : "");
            if (tvCount != null) tvCount.setText(String.valueOf(headerCount));
        }
    }

    // ── ViewHolder ───────────────────────────────────────────────────
    class LeadViewHolder extends RecyclerView.ViewHolder {

        /**
         * Every view is looked up once and may be null if the layout lacks it. Each use below is
         * null-checked.
         */
        private final TextView  tvInitials;
        private final TextView  tvName;
        private final TextView  tvMeta;
        private final TextView  tvPhone;
        private final TextView  tvCallCount;
        private final TextView  tvNextFollowUp;
        private final TextView  tvStatus;
        private final TextView  tvDisposition;
        private final MaterialButton btnWhatsApp;
        private final MaterialButton btnCall;
        private final MaterialButton btnClaim;

        // Perception layer.
        private final View     rowPlaybook;
        private final TextView tvAgeChip;
        private final TextView tvDncBadge;
        private final TextView tvPlaybookInfo;

        LeadViewHolder(View itemView) {
            super(itemView);
            tvInitials     = itemView.findViewById(R.id.tv_initials);
            tvName         = itemView.findViewById(R.id.tv_name);
            tvMeta         = itemView.findViewById(R.id.tv_meta);
            tvPhone        = itemView.findViewById(R.id.tv_phone);
            tvCallCount    = itemView.findViewById(R.id.tv_call_count);
            tvNextFollowUp = itemView.findViewById(R.id.tv_next_followup);
            tvStatus       = itemView.findViewById(R.id.tv_status);
            tvDisposition  = itemView.findViewById(R.id.tv_disposition);
            btnWhatsApp    = itemView.findViewById(R.id.btn_whatsapp);
            btnCall        = itemView.findViewById(R.id.btn_call);
            btnClaim       = itemView.findViewById(R.id.btn_claim);

            rowPlaybook    = itemView.findViewById(R.id.row_playbook);
            tvAgeChip      = itemView.findViewById(R.id.tv_age_chip);
            tvDncBadge     = itemView.findViewById(R.id.tv_dnc_badge);
            tvPlaybookInfo = itemView.findViewById(R.id.tv_playbook_info);

            // Click handlers are attached once per holder and look the lead up at click time, so a
            // recycled holder always acts on the lead it currently shows.
            itemView.setOnClickListener(v -> {
                JSONObject lead = getLeadAt(getBindingAdapterPosition());
                if (lead != null && clickListener != null) clickListener.onLeadClick(lead);
            });

            // Returning false when no listener handled the press lets the system treat it as an
            // ordinary long press.
            itemView.setOnLongClickListener(v -> {
                JSONObject lead = getLeadAt(getBindingAdapterPosition());
                if (lead != null && longClickListener != null) {
                    longClickListener.onLeadLongClick(lead, v);
                    return true;
                }
                return false;
            });

            if (btnCall != null) {
                btnCall.setOnClickListener(v -> {
                    JSONObject lead = getLeadAt(getBindingAdapterPosition());
                    if (lead == null) return;
                    // Client-side DNC guard: a blocked lead shows the reason
                    // instead of placing the call.
                    String blocked = PipelineOutcomes.blockedText(lead, System.currentTimeMillis());
                    // Any non-null text from blockedText cancels the call and is shown as a long
                    // toast; callListener is not invoked.
                    if (blocked != null) {
                        Toast.makeText(context, blocked, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (callListener != null) callListener.onCallClick(lead);
                });
            }
            if (btnWhatsApp != null) {
                btnWhatsApp.setOnClickListener(v -> {
                    JSONObject lead = getLeadAt(getBindingAdapterPosition());
                    if (lead != null && whatsAppListener != null)
                        whatsAppListener.onWhatsAppClick(lead);
                });
            }
            if (btnClaim != null) {
                btnClaim.setOnClickListener(v -> {
                    JSONObject lead = getLeadAt(getBindingAdapterPosition());
                    if (lead != null && claimListener != null)
                        claimListener.onClaimClick(lead);
                });
            }
        }

        /**
         * Every optional view is set both ways, shown or hidden and with text and colour, because
         * recycled holders carry over the previous lead's state.
         */
        void bind(JSONObject lead) {
            if (lead == null) return;

            String name    = safeStr(lead.optString("name", ""), "Unknown");
            String phone   = phoneOf(lead);
            String company = safeStr(lead.optString("company_name", ""), "");
            String city    = safeStr(lead.optString("city", ""), "");
            String status  = safeStr(lead.optString("status", ""), "");
            String statusLabel = safeStr(lead.optString("status_label", ""), "");
            String statusColorHex = safeStr(lead.optString("status_color", ""), "");
            String disposition = safeStr(lead.optString("last_disposition", ""), "");
            int callCount = lead.optInt("call_count", 0);
            // A negative call_count is shown as "Not called", the same as zero.
            if (callCount < 0) callCount = 0;

            if (tvName != null) tvName.setText(name);

            if (tvMeta != null) {
                String meta;
                // Joins company and city with " · " when both exist. The meta line is hidden only
                // when both are blank.
                if (!company.isEmpty() && !city.isEmpty()) {
                    meta = company + " · " + city;
                } else if (!company.isEmpty()) {
                    meta = company;
                } else {
                    meta = city;
                }
                tvMeta.setText(meta);
                tvMeta.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);
            }

            if (tvPhone != null) {
                // An empty phone shows a hint-coloured placeholder instead of a formatted number.
                tvPhone.setText(phone.isEmpty() ? "No phone number" : formatPhone(phone));
                tvPhone.setTextColor(ContextCompat.getColor(context,
                        phone.isEmpty() ? R.color.text_hint : R.color.text_primary));
            }

            if (tvInitials != null) {
                tvInitials.setText(initialsOf(name));
                int tintRes, textRes;
                // The avatar tint and text colour follow the priority bucket, so unknown
                // priorities are shown blue.
                switch (priorityBucket(lead.optString("priority", ""))) {
                    case "hot":
                        tintRes = R.color.tint_red;    textRes = R.color.status_red_dark;    break;
                    case "warm":
                        tintRes = R.color.tint_amber;  textRes = R.color.status_amber_dark;  break;
                    default:
                        tintRes = R.color.tint_blue;   textRes = R.color.status_blue_dark;   break;
                }
                tvInitials.setBackgroundTintList(
                        ContextCompat.getColorStateList(context, tintRes));
                tvInitials.setTextColor(ContextCompat.getColor(context, textRes));
            }

            // Stage chip — label and colour from the server status fields, else
            // the locally synced pipeline statuses.
            if (tvStatus != null) {
                // The result is read as {label, hex colour}; the code below uses elements 0 and 1
                // and calls isEmpty on element 0.
                String[] stage = stageStyle(status, statusLabel, statusColorHex,
                    safeStr(lead.optString("stage_group", ""), ""));
                // Label order is the resolved stage label, then the prettified raw status, then
                // "New" when the lead has no status at all.
                String label = !stage[0].isEmpty() ? stage[0]
                    : (!status.isEmpty() ? prettify(status) : "New");
                tvStatus.setText(label);
                int fallback = ContextCompat.getColor(context, R.color.text_secondary);
                int color = parseHexColor(stage[1], fallback);
                // Keep light stage colours readable on the white card without losing the hue.
                if (ColorUtils.calculateLuminance(color) > 0.55) {
                    // Colours brighter than the 0.55 luminance threshold are mixed 45% toward
                    // black. A near-white yellow keeps its hue but becomes dark enough to read.
                    color = ColorUtils.blendARGB(color, 0xFF000000, 0.45f);
                }
                tvStatus.setTextColor(color);
            }

            // The last disposition is shown only when present, and is passed through prettify like
            // the status.
            if (tvDisposition != null) {
                if (disposition.isEmpty()) {
                    tvDisposition.setVisibility(View.GONE);
                } else {
                    tvDisposition.setVisibility(View.VISIBLE);
                    tvDisposition.setText(prettify(disposition));
                }
            }

            if (tvCallCount != null) {
                // Zero calls is highlighted in amber; any other count is shown in the muted hint
                // colour.
                if (callCount == 0) {
                    tvCallCount.setText("Not called");
                    tvCallCount.setTextColor(
                            ContextCompat.getColor(context, R.color.status_amber_dark));
                } else {
                    tvCallCount.setText(callCount == 1 ? "1 call" : callCount + " calls");
                    tvCallCount.setTextColor(
                            ContextCompat.getColor(context, R.color.text_hint));
                }
            }

            // An absent or unparseable next_followup_at hides the chip rather than showing an
            // empty label.
            if (tvNextFollowUp != null) {
                Date next = parseApiDate(lead.optString("next_followup_at", ""));
                if (next == null) {
                    tvNextFollowUp.setVisibility(View.GONE);
                } else {
                    tvNextFollowUp.setVisibility(View.VISIBLE);
                    tvNextFollowUp.setText(followUpLabel(next));
                    // Overdue compares exact times, so a follow-up earlier today reads "Today …"
                    // on a red pill.
                    boolean overdue = next.getTime() < System.currentTimeMillis();
                    tvNextFollowUp.setBackgroundResource(
                            overdue ? R.drawable.bg_pill_red : R.drawable.bg_pill_blue);
                    tvNextFollowUp.setTextColor(ContextCompat.getColor(context,
                            overdue ? R.color.status_red_dark : R.color.status_blue_dark));
                }
            }

            // Missing phone disables both contact buttons below; pool mode shows only Claim,
            // without checking the phone.
            boolean hasPhone = !phone.isEmpty();
            if (btnClaim != null)
                btnClaim.setVisibility(poolMode ? View.VISIBLE : View.GONE);

            // DNC/opt-out: Call stays visible but dimmed, with a blocked description.
            boolean dnc = PipelineOutcomes.callBlocked(lead, System.currentTimeMillis());

            if (btnCall != null) {
                btnCall.setVisibility(poolMode ? View.GONE : View.VISIBLE);
                // A do-not-call lead keeps the button enabled but dimmed, so a tap still reaches
                // the click handler, which shows the blocked reason.
                btnCall.setEnabled(hasPhone);
                btnCall.setAlpha(hasPhone && !dnc ? 1f : 0.4f);
                btnCall.setContentDescription(
                        dnc ? "Call blocked — do not call" : "Call");
            }

            bindPlaybook(lead, dnc);

            // WhatsApp dims only for a missing phone; the do-not-call flag does not affect it.
            if (btnWhatsApp != null) {
                btnWhatsApp.setVisibility(poolMode ? View.GONE : View.VISIBLE);
                btnWhatsApp.setEnabled(hasPhone);
                btnWhatsApp.setAlpha(hasPhone ? 1f : 0.5f);
            }
        }

        // ── Perception layer ─────────────────────────────────────────
        // age chip · DNC/Opted-out chip · one-line timeline. The row's
        // controls are unaffected.
        private void bindPlaybook(JSONObject lead, boolean dnc) {
            // The whole strip is skipped when the layout has no playbook row.
            if (rowPlaybook == null) return;
            long now = System.currentTimeMillis();

            // Is this a closed (won) lead? Prefer the server stage_group, fall
            // back to the locally-synced pipeline statuses.
            boolean won = "won".equalsIgnoreCase(safeStr(lead.optString("stage_group", ""), ""));
            // A won stage_group from the server takes precedence. Otherwise the stored lead
            // statuses decide, and any failure while reading or checking them leaves won false.
            if (!won) {
                try {
                    won = PipelineRules.isWon(
                            safeStr(lead.optString("status", ""), ""),
                            PrefsManager.getInstance(context).getLeadStatuses());
                } catch (Throwable ignored) { }
            }

            String age = LeadPlaybook.ageChipFor(lead, won);
            // PipelineOutcomes.infoLine receives the playbook's own info line as an argument; a
            // null result hides the info text.
            String info = PipelineOutcomes.infoLine(lead, LeadPlaybook.infoLine(lead, now));

            // DNC / Opted-out chip.
            if (tvDncBadge != null) {
                String nlBadge = PipelineOutcomes.badge(lead, now);
                tvDncBadge.setText(nlBadge != null ? nlBadge : "Do not call");
                // The chip is shown only when dnc is set; its text comes from
                // PipelineOutcomes.badge, or "Do not call" when that returns null.
                tvDncBadge.setVisibility(dnc ? View.VISIBLE : View.GONE);
            }

            // Age chip (tone-seeded).
            if (tvAgeChip != null) {
                if (age == null) {
                    tvAgeChip.setVisibility(View.GONE);
                } else {
                    // The tone from LeadPlaybook picks a {drawable, colour} pair; unknown tones
                    // fall back to grey.
                    int[] st = agePillStyle(LeadPlaybook.ageTone(lead));
                    tvAgeChip.setText(age);
                    tvAgeChip.setBackgroundResource(st[0]);
                    tvAgeChip.setTextColor(ContextCompat.getColor(context, st[1]));
                    tvAgeChip.setVisibility(View.VISIBLE);
                }
            }

            // One-line timeline info.
            if (tvPlaybookInfo != null) {
                tvPlaybookInfo.setText(info != null ? info : "");
                tvPlaybookInfo.setVisibility(info != null ? View.VISIBLE : View.GONE);
            }

            // The row is hidden when none of its three parts is shown, so an empty strip does not
            // take up space.
            boolean any = dnc || age != null || info != null;
            rowPlaybook.setVisibility(any ? View.VISIBLE : View.GONE);
        }
    }

    // Resolves the stage chip's {label, hex colour} via PipelineRules, using the
    // server fields and the locally stored lead statuses.
    private String[] stageStyle(String status, String serverLabel, String serverColor, String rowGroup) {
        // Starts from an empty JSON array, so stage resolution still runs when the stored statuses
        // cannot be read.
        String json = "[]";
        try { json = PrefsManager.getInstance(context).getLeadStatuses(); }
        catch (Throwable ignored) { }
        return PipelineRules.style(status, serverLabel, serverColor, json, rowGroup);
    }

    // {background drawable, text color} for a tone-seeded age pill.
    static int[] agePillStyle(String tone) {
        // Only exact lower-case "green", "amber" and "red" match; null or any other tone gets a
        // grey pill with secondary text.
        if ("green".equals(tone)) return new int[] { R.drawable.bg_pill_green, R.color.status_green_dark };
        if ("amber".equals(tone)) return new int[] { R.drawable.bg_pill_amber, R.color.status_amber_dark };
        if ("red".equals(tone))   return new int[] { R.drawable.bg_pill_red,   R.color.status_red_dark   };
        return new int[] { R.drawable.bg_pill_gray, R.color.text_secondary };
    }
}
