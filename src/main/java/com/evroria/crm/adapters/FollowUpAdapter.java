/*
 * Turns a list of follow-up JSON objects into a flat list of header and item rows for a
 * RecyclerView. setFollowUps sorts the objects by scheduled time, can pull overdue ones into a
 * leading section, groups the rest by calendar day and rebuilds the rows. removeFollowUp edits
 * those rows in place and then updates or drops the section header. Each row's type, group key and
 * JSON object drive the view type, the stable ID and binding. The view holders colour items
 * through stateOf and send clicks, resolved through followUpAt, to whichever listeners are set.
 */
package com.evroria.crm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.evroria.crm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Follow-up list adapter with day-grouped section headers.
 */
public class FollowUpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * State codes returned by stateOf, used by the item view holder to choose colours and whether
     * actions show. Overdue means scheduled before the current instant, so an item from earlier
     * today counts as overdue, not today.
     */
    public static final int STATE_OVERDUE   = 0;
    public static final int STATE_TODAY     = 1;
    public static final int STATE_LATER     = 2;
    public static final int STATE_DONE      = 3;

    /**
     * Of these, only FILTER_TODAY and FILTER_UPCOMING change how setFollowUps builds rows. Any
     * other value, including "all" from the one-argument overload, leaves overdue items inside
     * their day groups.
     */
    public static final String FILTER_OVERDUE  = "overdue";
    public static final String FILTER_TODAY    = "today";
    public static final String FILTER_UPCOMING = "upcoming";
    public static final String FILTER_DONE     = "done";

    /**
     * Values stored in Row.type and returned by getItemViewType, so onCreateViewHolder picks the
     * layout from them.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM   = 1;

    private final Context context;
    /**
     * Flat display list rebuilt by setFollowUps. Each header row comes directly before the item
     * rows that share its group key, and a group key has at most one header per rebuild.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Replaced on every two-argument setFollowUps call; a null filter falls back to today.
     */
    private String currentFilter = FILTER_TODAY;

    private OnFollowUpClickListener clickListener;
    private OnCallClickListener     callListener;
    private OnWhatsAppClickListener whatsAppListener;
    private OnDoneClickListener     doneListener;
    private OnMoreClickListener     moreListener;

    /**
     * Patterns have no zone, so parsing and formatting use the device's default time zone.
     * Locale.US keeps weekday, month and AM/PM text in English whatever the device locale.
     */
    private final SimpleDateFormat apiFormat    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final SimpleDateFormat apiFormatIso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private final SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat dayLabelFormat = new SimpleDateFormat("EEE d MMM", Locale.US);
    private final SimpleDateFormat hourMinFormat  = new SimpleDateFormat("h:mm", Locale.US);
    private final SimpleDateFormat amPmFormat     = new SimpleDateFormat("a", Locale.US);

    /**
     * Group key of the overdue section. It cannot clash with day keys, which are in yyyy-MM-dd
     * form, or with "__none__". The header view holder colours this section red.
     */
    private static final String KEY_OVERDUE = "__overdue__";

    public interface OnFollowUpClickListener { void onFollowUpClick(JSONObject followUp); }
    public interface OnCallClickListener { void onCallClick(JSONObject followUp); }
    public interface OnWhatsAppClickListener { void onWhatsAppClick(JSONObject followUp); }
    public interface OnDoneClickListener { void onDoneClick(JSONObject followUp); }
    public interface OnMoreClickListener { void onMoreClick(View anchor, JSONObject followUp); }

    /**
     * Any listener may stay null. The click handlers read these fields at click time, so listeners
     * can be set before or after data is loaded.
     */
    public void setOnFollowUpClickListener(OnFollowUpClickListener l) { this.clickListener = l; }
    public void setOnCallClickListener(OnCallClickListener l) { this.callListener = l; }
    public void setOnWhatsAppClickListener(OnWhatsAppClickListener l) { this.whatsAppListener = l; }
    public void setOnDoneClickListener(OnDoneClickListener l) { this.doneListener = l; }
    public void setOnMoreClickListener(OnMoreClickListener l) { this.moreListener = l; }

    public FollowUpAdapter(@NonNull Context context) {
        this.context = context;
        // getItemId derives IDs from group keys and follow-up ids, which lets RecyclerView match
        // rows across full refreshes.
        setHasStableIds(true);
    }

    /**
     * Trims the value and treats null, blank or the word "null" in any case as missing. For
     * example, "  Null " returns defaultVal, while " Ana " returns "Ana".
     */
    public static String safeStr(String value, String defaultVal) {
        if (value == null) return defaultVal;
        String v = value.trim();
        if (v.isEmpty() || "null".equalsIgnoreCase(v)) return defaultVal;
        return v;
    }

    @Nullable
    public Date parseScheduledAt(String scheduledAt) {
        String s = safeStr(scheduledAt, "");
        if (s.isEmpty()) return null;
        try {
            // Normalises by length before parsing. A 10-character date-only value gains "
            // 00:00:00" and is read as local midnight, and a 16-character value without seconds
            // gains ":00". Anything longer than 19 characters, such as a value with fractional
            // seconds or a zone suffix, is cut to 19, so the suffix is dropped and the time is
            // read as local.
            if (s.length() > 19) s = s.substring(0, 19);
            if (s.length() == 16) s = s + ":00";
            if (s.length() == 10) s = s + " 00:00:00";
            // Any "T" selects the ISO pattern. A 16-character ISO value therefore still parses
            // once ":00" has been appended.
            if (s.contains("T")) return apiFormatIso.parse(s);
            return apiFormat.parse(s);
        } catch (ParseException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Local midnight of the day containing millis, in the device's default zone.
     */
    private static Calendar startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * A missing or blank status defaults to "pending". Only "completed" or "done", in any case,
     * count as finished.
     */
    private static boolean isCompleted(JSONObject fu) {
        String status = safeStr(fu.optString("status", ""), "pending");
        return "completed".equalsIgnoreCase(status) || "done".equalsIgnoreCase(status);
    }

    /**
     * The checks run in order: null gives later, a completed status wins over any time, an
     * unparseable time gives later, and a past time gives overdue. Only then is the today window
     * tested. With the clock at 10:00, an item at 09:30 today is overdue, one at 15:00 today is
     * today, and one at 09:00 tomorrow is later.
     */
    public int stateOf(JSONObject fu) {
        if (fu == null) return STATE_LATER;
        if (isCompleted(fu)) return STATE_DONE;
        Date d = parseScheduledAt(fu.optString("scheduled_at", ""));
        if (d == null) return STATE_LATER;
        long now = System.currentTimeMillis();
        if (d.getTime() < now) return STATE_OVERDUE;
        long todayStart = startOfDay(now).getTimeInMillis();
        long tomorrowStart = todayStart + 24L * 60L * 60L * 1000L;
        if (d.getTime() >= todayStart && d.getTime() < tomorrowStart) return STATE_TODAY;
        return STATE_LATER;
    }

    /**
     * Compares local midnights, so the time of day never matters. Dates two or more days away in
     * either direction get an upper-cased "EEE d MMM" label, such as a weekday abbreviation, the
     * day number and a month abbreviation. The dayKey argument is not read.
     */
    private String labelForDay(String dayKey, @Nullable Date date) {
        if (date == null) return "UNSCHEDULED";
        long todayStart = startOfDay(System.currentTimeMillis()).getTimeInMillis();
        long msPerDay = 24L * 60L * 60L * 1000L;
        long itemStart = startOfDay(date.getTime()).getTimeInMillis();
        // Rounding keeps the day count whole when the gap between two midnights is 23 or 25 hours
        // around a daylight-saving change.
        long diffDays = Math.round((double) (itemStart - todayStart) / (double) msPerDay);
        if (diffDays == 0L) return "TODAY";
        if (diffDays == 1L) return "TOMORROW";
        if (diffDays == -1L) return "YESTERDAY";
        return dayLabelFormat.format(date).toUpperCase(Locale.US);
    }

    public void setFollowUps(@Nullable List<JSONObject> followUps) {
        // "all" matches neither today nor upcoming, so overdue items stay in their own day groups.
        setFollowUps(followUps, "all");
    }

    public void setFollowUps(@Nullable List<JSONObject> followUps, String filter) {
        this.currentFilter = filter != null ? filter : FILTER_TODAY;
        rows.clear();

        // Rows are cleared and the view is notified even for empty input, so stale rows disappear.
        if (followUps == null || followUps.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        boolean pullOverdueToTop = FILTER_TODAY.equals(currentFilter) || FILTER_UPCOMING.equals(currentFilter);

        // Sort by scheduled time ascending
        List<JSONObject> sorted = new ArrayList<>(followUps);
        // Missing or unparseable times sort last. Collections.sort is stable, so items with equal
        // times keep their input order. Each comparison parses both timestamps again.
        Collections.sort(sorted, (a, b) -> {
            Date da = a == null ? null : parseScheduledAt(a.optString("scheduled_at", ""));
            Date db = b == null ? null : parseScheduledAt(b.optString("scheduled_at", ""));
            if (da == null && db == null) return 0;
            if (da == null) return 1;
            if (db == null) return -1;
            return da.compareTo(db);
        });

        Map<String, String> titles = new LinkedHashMap<>();
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        List<JSONObject> overdue = new ArrayList<>();

        // The input is sorted ascending, and the LinkedHashMaps keep insertion order. As a result,
        // day sections appear in ascending order, the unscheduled section comes last, and overdue
        // items stay in time order.
        for (JSONObject fu : sorted) {
            if (fu == null) continue;
            Date d = parseScheduledAt(fu.optString("scheduled_at", ""));
            // Uses stateOf, so completed items with past times are not pulled out and stay in
            // their day group.
            if (pullOverdueToTop && stateOf(fu) == STATE_OVERDUE) {
                overdue.add(fu);
                continue;
            }
            // Items without a usable time share the "__none__" key, which labelForDay labels
            // "UNSCHEDULED".
            String key = d == null ? "__none__" : dayKeyFormat.format(d);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
                // A section's title is computed once, from the first item seen for that key. All
                // items under one key share a calendar day, so any of them gives the same label.
                titles.put(key, labelForDay(key, d));
            }
            groups.get(key).add(fu);
        }

        // Example: with two overdue items and three items later today, the rows become OVERDUE(2),
        // two items, TODAY(3), three items.
        if (!overdue.isEmpty()) {
            rows.add(new Row(KEY_OVERDUE, "OVERDUE", overdue.size()));
            for (JSONObject fu : overdue) rows.add(new Row(KEY_OVERDUE, fu));
        }

        for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
            List<JSONObject> items = e.getValue();
            rows.add(new Row(e.getKey(), titles.get(e.getKey()), items.size()));
            for (JSONObject fu : items) rows.add(new Row(e.getKey(), fu));
        }

        // Notifies a full refresh; stable IDs let RecyclerView match surviving rows.
        notifyDataSetChanged();
    }

    /** Removes a follow-up in place, animates potential empty section header cleanup. */
    public boolean removeFollowUp(@Nullable String followUpId) {
        // Only the first item row whose "id" equals followUpId is removed. Returns false for a
        // null or empty id, or when no row matches.
        if (followUpId == null || followUpId.isEmpty()) return false;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.type == TYPE_ITEM && r.followUp != null && followUpId.equals(r.followUp.optString("id", ""))) {
                rows.remove(i);
                // Notified before the header is touched. The header scan below runs on the
                // already-shortened list, so headerIndex matches what RecyclerView now holds.
                notifyItemRemoved(i);

                // Counts the items still under the removed row's group key and finds that group's
                // header. Example: removing one of three TODAY items sets the header count to 2
                // and rebinds it. Removing the last item removes the header as well.
                int headerIndex = -1;
                int remaining = 0;
                for (int j = 0; j < rows.size(); j++) {
                    Row rr = rows.get(j);
                    if (!r.groupKey.equals(rr.groupKey)) continue;
                    if (rr.type == TYPE_HEADER) {
                        headerIndex = j;
                    } else {
                        remaining++;
                    }
                }

                if (headerIndex >= 0) {
                    if (remaining == 0) {
                        rows.remove(headerIndex);
                        notifyItemRemoved(headerIndex);
                    } else {
                        rows.get(headerIndex).headerCount = remaining;
                        notifyItemChanged(headerIndex);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Counts item rows only; headers are excluded.
     */
    public int getFollowUpCount() {
        int n = 0;
        for (Row r : rows) if (r.type == TYPE_ITEM) n++;
        return n;
    }

    public boolean isEmpty() { return getFollowUpCount() == 0; }

    @Override public int getItemViewType(int position) { return rows.get(position).type; }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= rows.size()) return RecyclerView.NO_ID;
        Row r = rows.get(position);
        // The "H:" and "I:" prefixes keep header and item IDs apart even when a group key and a
        // follow-up id share the same text. An item without an "id" falls back to its position, so
        // its ID changes whenever rows above it are added or removed.
        if (r.type == TYPE_HEADER) return ("H:" + r.groupKey).hashCode();
        String id = r.followUp != null ? r.followUp.optString("id", "") : "";
        if (id.isEmpty()) id = "P:" + position;
        return ("I:" + id).hashCode();
    }

    @Override public int getItemCount() { return rows.size(); }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_followup_header, parent, false));
        }
        return new FollowUpViewHolder(inflater.inflate(R.layout.item_followup, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Ignores positions outside the current rows.
        if (position < 0 || position >= rows.size()) return;
        Row r = rows.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(r);
        } else if (holder instanceof FollowUpViewHolder) {
            // setFollowUps skips null entries, so item rows always carry a follow-up.
            if (r.followUp != null) ((FollowUpViewHolder) holder).bind(r.followUp);
        }
    }

    // ============================================================
    // Inner: row model
    // ============================================================
    private static class Row {
        /**
         * One of TYPE_HEADER or TYPE_ITEM, fixed by the constructor that was used.
         */
        final int type;
        /**
         * Shared by a header and its items. removeFollowUp relies on this to find the header to
         * update.
         */
        final String groupKey;
        /**
         * Null for item rows.
         */
        final String headerTitle;
        /**
         * Left mutable so removeFollowUp can lower a header's count in place; it is 0 for item
         * rows.
         */
        int headerCount;
        final JSONObject followUp;
        Row(String groupKey, String headerTitle, int count) {
            this.type = TYPE_HEADER;
            this.groupKey = groupKey;
            this.headerTitle = headerTitle;
            this.headerCount = count;
            this.followUp = null;
        }
        Row(String groupKey, JSONObject followUp) {
            this.type = TYPE_ITEM;
            this.groupKey = groupKey;
            this.headerTitle = null;
            this.headerCount = 0;
            this.followUp = followUp;
        }
    }

    // ============================================================
    // View holders
    // ============================================================

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final TextView tvCount;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle  = itemView.findViewById(R.id.tv_header_title);
            tvCount  = itemView.findViewById(R.id.tv_header_count);
        }

        /**
         * The overdue section's title and count pill are drawn red, and every other section uses
         * secondary colours. Missing views are skipped.
         */
        void bind(Row row) {
            if (tvTitle != null) {
                tvTitle.setText(row.headerTitle != null ? row.headerTitle : "");
                boolean overdue = KEY_OVERDUE.equals(row.groupKey);
                tvTitle.setTextColor(ContextCompat.getColor(context, overdue ? R.color.status_red_dark : R.color.text_secondary));
            }
            if (tvCount != null) {
                tvCount.setText(String.valueOf(row.headerCount));
                boolean overdue = KEY_OVERDUE.equals(row.groupKey);
                tvCount.setBackgroundResource(overdue ? R.drawable.bg_pill_red : R.drawable.bg_pill_gray);
                tvCount.setTextColor(ContextCompat.getColor(context, overdue ? R.color.status_red_dark : R.color.text_secondary));
            }
        }
    }

    /**
     * Views are looked up once, and any may be absent from the layout, so every use is
     * null-checked. Click handlers resolve the follow-up at click time through
     * followUpAt(getBindingAdapterPosition()) rather than keeping the bound object. A click
     * therefore reaches the row currently in that position, or nothing if the holder has lost its
     * position.
     */
    class FollowUpViewHolder extends RecyclerView.ViewHolder {
        private final View accentBar;
        private final View timeBlock;
        private final TextView tvTime;
        private final TextView tvAmPm;
        private final TextView tvLeadName;
        private final TextView tvTypePill;
        private final TextView tvPhone;
        private final TextView tvNote;
        private final TextView tvCompletedPill;
        private final View actionRow;
        private final MaterialButton btnCall;
        private final MaterialButton btnWhatsApp;
        private final MaterialButton btnDone;
        private final MaterialButton btnMore;

        FollowUpViewHolder(@NonNull View itemView) {
            super(itemView);
            accentBar        = itemView.findViewById(R.id.accent_bar);
            timeBlock        = itemView.findViewById(R.id.time_block);
            tvTime           = itemView.findViewById(R.id.tv_time);
            tvAmPm           = itemView.findViewById(R.id.tv_ampm);
            tvLeadName       = itemView.findViewById(R.id.tv_lead_name);
            tvTypePill       = itemView.findViewById(R.id.tv_type_pill);
            tvPhone          = itemView.findViewById(R.id.tv_phone);
            tvNote           = itemView.findViewById(R.id.tv_note);
            tvCompletedPill  = itemView.findViewById(R.id.tv_completed_pill);
            actionRow        = itemView.findViewById(R.id.action_row);
            btnCall          = itemView.findViewById(R.id.btn_call);
            btnWhatsApp      = itemView.findViewById(R.id.btn_whatsapp);
            btnDone          = itemView.findViewById(R.id.btn_done);
            btnMore          = itemView.findViewById(R.id.btn_more);

            itemView.setOnClickListener(v -> {
                JSONObject fu = followUpAt(getBindingAdapterPosition());
                if (fu != null && clickListener != null) clickListener.onFollowUpClick(fu);
            });
            if (btnCall != null) btnCall.setOnClickListener(v -> {
                JSONObject fu = followUpAt(getBindingAdapterPosition());
                if (fu != null && callListener != null) callListener.onCallClick(fu);
            });
            if (btnWhatsApp != null) btnWhatsApp.setOnClickListener(v -> {
                JSONObject fu = followUpAt(getBindingAdapterPosition());
                if (fu != null && whatsAppListener != null) whatsAppListener.onWhatsAppClick(fu);
            });
            if (btnDone != null) btnDone.setOnClickListener(v -> {
                JSONObject fu = followUpAt(getBindingAdapterPosition());
                if (fu != null && doneListener != null) doneListener.onDoneClick(fu);
            });
            if (btnMore != null) btnMore.setOnClickListener(v -> {
                JSONObject fu = followUpAt(getBindingAdapterPosition());
                if (fu != null && moreListener != null) moreListener.onMoreClick(v, fu);
            });
        }

        /**
         * The note falls back from "note" to "notes", and type defaults to "call". State and time
         * come from the same parse that drives grouping.
         */
        void bind(JSONObject fu) {
            if (fu == null) return;
            String leadName  = safeStr(fu.optString("lead_name", ""), "Unknown lead");
            String phone     = safeStr(fu.optString("lead_phone", ""), "");
            String note      = safeStr(fu.optString("note", ""), "");
            if (note.isEmpty()) note = safeStr(fu.optString("notes", ""), "");
            String type      = safeStr(fu.optString("type", ""), "call");
            Date   scheduled = parseScheduledAt(fu.optString("scheduled_at", ""));
            int    state     = stateOf(fu);

            if (tvLeadName != null) tvLeadName.setText(leadName);
            if (tvPhone != null) tvPhone.setText(phone.isEmpty() ? "No phone number" : formatPhone(phone));

            // Note inline
            if (tvNote != null) {
                if (note.isEmpty()) {
                    tvNote.setVisibility(View.GONE);
                } else {
                    tvNote.setVisibility(View.VISIBLE);
                    tvNote.setText(note);
                }
            }

            // Time block
            if (scheduled != null) {
                // The time is split across two views. For example, 14:05 shows "2:05" in one and
                // "PM" in the other.
                if (tvTime != null) tvTime.setText(hourMinFormat.format(scheduled));
                if (tvAmPm != null) tvAmPm.setText(amPmFormat.format(scheduled).toUpperCase(Locale.US));
            } else {
                if (tvTime != null) tvTime.setText("--:--");
                if (tvAmPm != null) tvAmPm.setText("");
            }

            // State colors
            int barColor;
            int blockTint;
            int blockText;
            // Maps each state to accent bar, time-block tint and time-text colours. Unknown values
            // fall through to the later palette.
            switch (state) {
                case STATE_OVERDUE:
                    barColor = R.color.status_red;
                    blockTint = R.color.tint_red;
                    blockText = R.color.status_red_dark;
                    break;
                case STATE_TODAY:
                    barColor = R.color.primary;
                    blockTint = R.color.tint_blue;
                    blockText = R.color.primary;
                    break;
                case STATE_DONE:
                    barColor = R.color.status_green;
                    blockTint = R.color.tint_green;
                    blockText = R.color.status_green_dark;
                    break;
                case STATE_LATER:
                default:
                    barColor = R.color.status_gray;
                    blockTint = R.color.tint_gray;
                    blockText = R.color.text_secondary;
                    break;
            }
            if (accentBar != null) accentBar.setBackgroundColor(ContextCompat.getColor(context, barColor));
            if (timeBlock != null) timeBlock.setBackgroundTintList(ContextCompat.getColorStateList(context, blockTint));
            if (tvTime != null) tvTime.setTextColor(ContextCompat.getColor(context, blockText));
            if (tvAmPm != null) tvAmPm.setTextColor(ContextCompat.getColor(context, blockText));

            // Type pill (bubble bg adjusts by type)
            if (tvTypePill != null) {
                String label = formatTypeDisplay(type);
                tvTypePill.setText(label);
                // The colour matches substrings of the raw type, but the label matches exact
                // values. For example, "video_meeting" gets the purple pill with the label
                // "Video_meeting". Checks run in order, so "whatsapp_call" is green, not blue.
                String t = type.toLowerCase(Locale.US);
                if (t.contains("whatsapp") || t.equals("sms")) {
                    tvTypePill.setBackgroundResource(R.drawable.bg_pill_green);
                    tvTypePill.setTextColor(ContextCompat.getColor(context, R.color.status_green_dark));
                } else if (t.contains("meet") || t.contains("visit")) {
                    tvTypePill.setBackgroundResource(R.drawable.bg_pill_purple);
                    tvTypePill.setTextColor(ContextCompat.getColor(context, R.color.status_purple));
                } else if (t.contains("mail")) {
                    tvTypePill.setBackgroundResource(R.drawable.bg_pill_amber);
                    tvTypePill.setTextColor(ContextCompat.getColor(context, R.color.status_amber_dark));
                } else {
                    tvTypePill.setBackgroundResource(R.drawable.bg_pill_blue);
                    tvTypePill.setTextColor(ContextCompat.getColor(context, R.color.status_blue_dark));
                }
            }

            // Done state
            boolean done = (state == STATE_DONE);
            if (actionRow != null) actionRow.setVisibility(done ? View.GONE : View.VISIBLE);
            if (tvCompletedPill != null) tvCompletedPill.setVisibility(done ? View.VISIBLE : View.GONE);
            // Without a phone number, call and WhatsApp buttons are disabled and dimmed to half
            // alpha. The values are set again on every bind, so recycled holders don't keep an old
            // state.
            if (!done) {
                boolean hasPhone = !phone.isEmpty();
                if (btnCall != null) {
                    btnCall.setEnabled(hasPhone);
                    btnCall.setAlpha(hasPhone ? 1f : 0.5f);
                }
                if (btnWhatsApp != null) {
                    btnWhatsApp.setEnabled(hasPhone);
                    btnWhatsApp.setAlpha(hasPhone ? 1f : 0.5f);
                }
            }
        }

        /** Formats Indian mobile numbers as +91 XXXXX XXXXX; other input is returned unchanged. */
        private String formatPhone(String raw) {
            // Keeps only digits and plus signs before checking the length. For example, "01234
            // 56789" becomes 0123456789, shown as "+91 01234 56789". "910123456789" and
            // "+910123456789" give the same result. Other lengths return the raw input, not the
            // stripped digits.
            String digits = raw.replaceAll("[^0-9+]", "");
            if (digits.length() == 10) {
                return "+91 " + digits.substring(0, 5) + " " + digits.substring(5);
            }
            if (digits.length() == 12 && digits.startsWith("91")) {
                return "+91 " + digits.substring(2, 7) + " " + digits.substring(7);
            }
            if (digits.length() == 13 && digits.startsWith("+91")) {
                return "+91 " + digits.substring(3, 8) + " " + digits.substring(8);
            }
            return raw;
        }

        private String formatTypeDisplay(String type) {
            // Unknown types get their first letter upper-cased and the rest lower-cased, so
            // "FOLLOWUP" shows "Followup". bind always passes a non-empty type, because safeStr
            // defaults it to "call".
            if (type == null || type.isEmpty()) return "Call";
            switch (type.toLowerCase(Locale.US)) {
                case "call":    case "callback": case "phone": return "Call";
                case "meeting": case "meet":                    return "Meeting";
                case "email":   case "mail":                    return "Email";
                case "whatsapp": case "sms":                    return "WhatsApp";
                case "visit":                                   return "Visit";
                default:
                    return type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1).toLowerCase(Locale.US);
            }
        }
    }

    @Nullable
    private JSONObject followUpAt(int position) {
        // NO_POSITION comes back when the holder is not bound to a current position, for example
        // during a removal animation. Header rows also return null, so listeners only receive
        // follow-up objects.
        if (position == RecyclerView.NO_POSITION || position < 0 || position >= rows.size()) return null;
        Row r = rows.get(position);
        return r.type == TYPE_ITEM ? r.followUp : null;
    }
}
