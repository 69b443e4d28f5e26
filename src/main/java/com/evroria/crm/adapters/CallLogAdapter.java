/*
 * Turns a list of call-log JSON objects into RecyclerView rows and overlays the state of one
 * external audio player on them. Logs enter through setCallLogs or appendCallLogs and are stored
 * in list order, so a list index is also the adapter position. A full bind runs bind and then
 * bindPlayback. One PlaybackState instance is shared by every row. The playback setters change it
 * and notify only the affected positions with PAYLOAD_PLAYBACK, so only bindPlayback runs again.
 * Stable item ids are hashes of each log's normalized id string.
 */
package com.evroria.crm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call-log list adapter.
 * <p>
 * Each row renders an avatar with the lead's initials, a direction glyph,
 * the lead name, a "number · time" meta line, duration, and a status pill
 * coloured by outcome (green for connected, red for not-connected, amber for
 * follow-up, gray otherwise).
 * <p>
 * Optional extras: a WhatsApp pill for VoIP calls, and a play button that
 * appears only when the log carries a recording ({@code has_recording} and a
 * {@code recording_url}). Taps are forwarded to {@link OnPlayClickListener}.
 * <p>
 * The adapter does not play audio itself. The owner projects the player's
 * state here via {@link #setPlaybackState}, {@link #updatePlaybackProgress}
 * and {@link #clearPlaybackState}; the viewholder then paints the inline
 * playback strip (play/pause icon, progress, position/duration) for the
 * active row only, using partial payload rebinds.
 */
public class CallLogAdapter
        extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    /** Payload for partial playback rebinds. */
    public static final Object PAYLOAD_PLAYBACK = new Object();

    /** Row click. Nullable. */
    public interface OnCallLogClickListener {
        /**
         * Receives the JSONObject the row was bound with. It fires from the whole-row click
         * listener that bind installs.
         */
        void onCallLogClick(JSONObject callLog);
    }

    /** Play-button click — owner starts audio playback for this row. */
    public interface OnPlayClickListener {
        /** @param position adapter position of the tapped row. */
        void onPlayClick(JSONObject callLog, int position);
    }

    /**
     * Snapshot of the shared audio player, projected onto the row whose id
     * matches {@link #id}. Mutated by {@link CallLogAdapter#setPlaybackState} /
     * {@link CallLogAdapter#updatePlaybackProgress} /
     * {@link CallLogAdapter#clearPlaybackState}; read by
     * {@link CallLogViewHolder#bindPlayback} when painting.
     */
    public static final class PlaybackState {
        /** Call-log id of the active row (as returned by {@link CallLogAdapter#idOf}) or null when idle. */
        public String id;
        /**
         * When true on the active row, the play button is dimmed to 0.55 alpha, the progress bar
         * turns indeterminate and the time reads "Loading…".
         */
        public boolean buffering;
        /**
         * Chooses the pause glyph over the play glyph, but only on the active row.
         */
        public boolean playing;
        /**
         * Both times are clamped to zero or more by the adapter setters; a durationMs of 0 keeps
         * the progress bar at 0.
         */
        public int positionMs;
        public int durationMs;

        /**
         * A null on either side never matches, so an idle state (null id) highlights no row. Since
         * idOf yields "" rather than null, an id-less row matches only if the active id is also
         * "".
         */
        boolean matches(String rowId) {
            return id != null && rowId != null && id.equals(rowId);
        }
    }

    /**
     * List order is adapter order; positionOf and getItemId both index into it directly.
     */
    private final List<JSONObject> callLogs = new ArrayList<>();
    private OnCallLogClickListener clickListener;
    private OnPlayClickListener playListener;
    /** When true, the optional agent line is shown under the lead's name. */
    private boolean showAgent = false;
    /**
     * A single instance read by every holder; getPlaybackState hands out this same object, so
     * changing it directly alters later binds without triggering any repaint.
     */
    private final PlaybackState playback = new PlaybackState();

    public CallLogAdapter() {
        // Stable ids are on, so getItemId must give the same value for the same log after inserts
        // and refreshes.
        setHasStableIds(true);
    }

    public CallLogAdapter(OnCallLogClickListener listener) {
        setHasStableIds(true);
        // The row listener is set only here, so the no-argument constructor leaves rows
        // unclickable.
        this.clickListener = listener;
    }

    public void setOnPlayClickListener(OnPlayClickListener listener) {
        // bind reads this field when a row is bound, so a change reaches already-visible rows only
        // once they are rebound.
        this.playListener = listener;
    }

    /** Replace the list. */
    public void setCallLogs(JSONArray callLogsArray) {
        // Clearing first means a null array leaves an empty list.
        callLogs.clear();
        if (callLogsArray != null) {
            for (int i = 0; i < callLogsArray.length(); i++) {
                try {
                    JSONObject obj = callLogsArray.getJSONObject(i);
                    // Entries that are not objects throw and are skipped; the rest keep their
                    // relative order.
                    if (obj != null) callLogs.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Full refresh, because every position and id may have changed.
        notifyDataSetChanged();
    }

    /** Append a page of logs to the end of the list. */
    public void appendCallLogs(JSONArray callLogsArray) {
        // Returns early so an empty page never sends a zero-length insert.
        if (callLogsArray == null || callLogsArray.length() == 0) return;
        // Captured before adding; it is the position of the first appended row.
        int start = callLogs.size();
        int added = 0;
        for (int i = 0; i < callLogsArray.length(); i++) {
            try {
                JSONObject obj = callLogsArray.getJSONObject(i);
                if (obj != null) {
                    callLogs.add(obj);
                    added++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only rows actually added are announced. Example: with 10 rows loaded and a page of 5
        // where one entry is not an object, this inserts at 10 with a count of 4.
        if (added > 0) notifyItemRangeInserted(start, added);
    }

    /** Number of logs currently bound. */
    public int getCallLogCount() {
        return callLogs.size();
    }

    /** Sum of {@code duration} (seconds) across all loaded logs. */
    public long getTotalDurationSeconds() {
        long total = 0;
        for (JSONObject c : callLogs) {
            // Only the "duration" key is summed; negative values count as 0, and a missing key
            // counts as 0.
            total += Math.max(0, c.optLong("duration", 0));
        }
        return total;
    }

    /** Show / hide the optional agent line under the lead name. */
    public void setShowAgent(boolean show) {
        // Skipping an unchanged flag avoids a needless full rebind.
        if (showAgent == show) return;
        showAgent = show;
        // Every row's agent-line visibility depends on this flag, so all rows rebind.
        notifyDataSetChanged();
    }

    /** Adapter position for a call log id, or -1 when not bound. */
    public int positionOf(String id) {
        // NO_POSITION is -1, which matches the -1 promised above.
        if (id == null) return RecyclerView.NO_POSITION;
        for (int i = 0; i < callLogs.size(); i++) {
            // This is a linear scan comparing against the normalized idOf form, so callers must
            // pass that form. With duplicate ids, the first row wins.
            if (id.equals(idOf(callLogs.get(i)))) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /** Normalized call-log id: empty for null/"null"/missing rows. */
    public static String idOf(JSONObject callLog) {
        if (callLog == null) return "";
        String id = callLog.optString("id", "");
        // A literal "null" text in any case becomes "", the same as a missing id.
        return "null".equalsIgnoreCase(id) ? "" : id;
    }

    public PlaybackState getPlaybackState() {
        // Returns the live instance, not a snapshot.
        return playback;
    }

    /** Project the player's current state; repaints only the row(s) whose highlight changed. */
    public void setPlaybackState(String id, boolean buffering, boolean playing,
                                 int positionMs, int durationMs) {
        // The old id is kept so that its row can be repainted without the highlight once the id
        // changes.
        final String previous = playback.id;
        playback.id = id;
        playback.buffering = buffering;
        playback.playing = playing;
        // Negative times are clamped to 0 so that bindPlayback never sees them.
        playback.positionMs = Math.max(0, positionMs);
        playback.durationMs = Math.max(0, durationMs);
        // The previous row is repainted only when the active id really changes. When the id is
        // unchanged, the current-row notify below covers it. When the id changes to null, only
        // this branch runs.
        if (previous != null && !previous.equals(id)) {
            final int prev = positionOf(previous);
            // If the previous log is no longer in the list, nothing is notified for it.
            if (prev != RecyclerView.NO_POSITION) notifyItemChanged(prev, PAYLOAD_PLAYBACK);
        }
        if (id != null) {
            final int cur = positionOf(id);
            // Each positionOf call scans the whole list, so one state change costs up to two
            // scans.
            if (cur != RecyclerView.NO_POSITION) notifyItemChanged(cur, PAYLOAD_PLAYBACK);
        }
    }

    /** Progress update for the active row (no-op if {@code id} isn't the active row). */
    public void updatePlaybackProgress(String id, int positionMs, int durationMs) {
        // Updates for any row other than the active one are dropped. The buffering and playing
        // flags stay as they were.
        if (id == null || !id.equals(playback.id)) return;
        playback.positionMs = Math.max(0, positionMs);
        playback.durationMs = Math.max(0, durationMs);
        final int pos = positionOf(id);
        if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos, PAYLOAD_PLAYBACK);
    }

    /** Reset the projection to idle (no row highlighted). */
    public void clearPlaybackState() {
        // A null id matches no row, and the previously active row is repainted so its strip is
        // hidden.
        setPlaybackState(null, false, false, 0, 0);
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the list return NO_ID.
        if (position < 0 || position >= callLogs.size()) return RecyclerView.NO_ID;
        final JSONObject log = callLogs.get(position);
        String id = idOf(log);
        // Rows without an id fall back to a position-based key, so their id changes if they move.
        // Example: an id-less row at position 3 hashes "row_3".
        if (id.isEmpty()) id = "row_" + position;
        // The 32-bit String hash is widened to long.
        return id.hashCode();
    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_log, parent, false);
        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogViewHolder holder, int position) {
        if (position < 0 || position >= callLogs.size()) return;
        final JSONObject callLog = callLogs.get(position);
        if (callLog == null) return;
        // The full bind runs first, then the playback overlay, so the play button's visibility is
        // already settled before its glyph and alpha are painted.
        holder.bind(callLog, showAgent, clickListener, playListener);
        holder.bindPlayback(callLog, playback);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogViewHolder holder, int position,
                                 @NonNull List<Object> payloads) {
        // Missing or non-playback payloads, and out-of-range positions, go to super, which calls
        // the two-argument bind. That bind repeats the range guard.
        if (payloads.isEmpty() || !payloads.contains(PAYLOAD_PLAYBACK)
                || position < 0 || position >= callLogs.size()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        final JSONObject callLog = callLogs.get(position);
        // Only the play glyph and the strip are repainted; every other view keeps what the last
        // full bind set.
        if (callLog != null) holder.bindPlayback(callLog, playback);
    }

    @Override
    public int getItemCount() {
        return callLogs.size();
    }

    public static class CallLogViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each view reference is null-checked before use, so a layout lacking one of these ids
         * just skips that part of the row.
         */
        private final TextView tvAvatar;
        private final TextView tvDirection;
        private final TextView tvLeadName;
        private final TextView tvMeta;
        private final TextView tvAgent;
        private final TextView tvDuration;
        private final TextView tvWhatsApp;
        private final TextView tvDisposition;
        private final com.google.android.material.button.MaterialButton btnPlay;
        // Optional inline playback strip (shown only on the active row)
        @Nullable private final LinearLayout playbackRow;
        @Nullable private final ProgressBar playbackProgress;
        @Nullable private final TextView tvPlaybackTime;

        public CallLogViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAvatar = itemView.findViewById(R.id.avatar_initials);
            tvDirection = itemView.findViewById(R.id.direction_icon);
            tvLeadName = itemView.findViewById(R.id.lead_name);
            tvMeta = itemView.findViewById(R.id.call_meta);
            tvAgent = itemView.findViewById(R.id.agent_line);
            tvDuration = itemView.findViewById(R.id.call_duration);
            tvWhatsApp = itemView.findViewById(R.id.pill_whatsapp);
            tvDisposition = itemView.findViewById(R.id.call_disposition);
            btnPlay = itemView.findViewById(R.id.btn_play);
            // These three views are looked up the same way and may be null; bindPlayback guards
            // each one separately.
            playbackRow = itemView.findViewById(R.id.playback_row);
            playbackProgress = itemView.findViewById(R.id.playback_progress);
            tvPlaybackTime = itemView.findViewById(R.id.playback_time);
        }

        public void bind(JSONObject callLog, boolean showAgent,
                         OnCallLogClickListener listener, OnPlayClickListener playListener) {
            if (callLog == null) return;
            final Context ctx = itemView.getContext();

            // Exceptions are caught for the whole bind. If one is thrown midway, the views not yet
            // set keep whatever a previously bound row left in this reused holder.
            try {
                // Lead name — fall back to the number / "Unknown" so every row reads.
                final String leadName = safe(callLog.optString("lead_name", ""));
                // "phone_number" is preferred, with "phone" as the fallback key.
                final String phoneNumber = safe(callLog.optString("phone_number",
                        callLog.optString("phone", "")));
                // With no lead name, the number (or "Unknown") becomes the title.
                final boolean unknown = leadName.isEmpty();
                final String displayName = unknown
                        ? (phoneNumber.isEmpty() ? "Unknown" : phoneNumber)
                        : leadName;

                if (tvLeadName != null) tvLeadName.setText(displayName);

                // Avatar initials (or "#" when no lead name is known)
                if (tvAvatar != null) {
                    tvAvatar.setText(unknown ? "#" : initials(leadName));
                }

                // Direction → glyph (inward / outward arrow)
                final String direction = safe(callLog.optString("direction",
                        callLog.optString("call_type", "outbound"))).toLowerCase(Locale.getDefault());
                // The row counts as inbound only if the text contains "in" but not "out". For
                // example, "incoming" is inbound, while "outbound" and the default "outbound" are
                // not.
                final boolean isInbound = direction.contains("in") && !direction.contains("out");
                if (tvDirection != null) {
                    tvDirection.setText(isInbound ? "↙" : "↗");
                }

                // Meta line: "<number> · <time>"
                final String calledAt = safe(callLog.optString("called_at",
                        callLog.optString("created_at", callLog.optString("call_time", ""))));
                final String when = formatRelative(calledAt);
                final StringBuilder meta = new StringBuilder();
                // The number is left out of the meta line when it is already the title, so it is
                // not shown twice.
                if (!phoneNumber.isEmpty() && !unknown) meta.append(phoneNumber);
                if (!when.isEmpty()) {
                    if (meta.length() > 0) meta.append(" · ");
                    meta.append(when);
                }
                // The meta line is never left empty. Example: a log with only a number and no
                // parseable time shows that number both as the title and here.
                if (meta.length() == 0) meta.append(phoneNumber.isEmpty() ? "No number" : phoneNumber);
                if (tvMeta != null) tvMeta.setText(meta.toString());

                // Optional agent line
                final String agentName = safe(callLog.optString("agent_name", ""));
                if (tvAgent != null) {
                    if (showAgent && !agentName.isEmpty()) {
                        tvAgent.setText("by " + agentName);
                        tvAgent.setVisibility(View.VISIBLE);
                    } else {
                        // GONE also hides any text left from a previously bound row.
                        tvAgent.setVisibility(View.GONE);
                    }
                }

                // Duration
                final long duration = callLog.optLong("duration",
                        callLog.optLong("talk_time", 0));
                if (tvDuration != null) tvDuration.setText(formatDuration(duration));

                // Disposition pill — prefer an explicit label, else derive from the call
                String status = safe(callLog.optString("disposition_label", ""));
                if (status.isEmpty()) status = safe(callLog.optString("call_status", ""));
                // With no label or status, any positive duration counts as connected.
                if (status.isEmpty()) status = duration > 0 ? "Connected" : "Not Connected";
                if (tvDisposition != null) {
                    tvDisposition.setText(prettify(status));
                    // The pill colour is chosen from the raw status, not the prettified text, so
                    // underscore forms such as "no_answer" still match.
                    applyPill(ctx, tvDisposition, status);
                }

                // WhatsApp pill (only for VoIP calls)
                final String callType = safe(callLog.optString("call_type", ""))
                        .toLowerCase(Locale.getDefault());
                if (tvWhatsApp != null) {
                    // The pill depends on "call_type" alone, not on the "direction" key used for
                    // the glyph above.
                    tvWhatsApp.setVisibility("voip".equals(callType) ? View.VISIBLE : View.GONE);
                }

                // Playback — only when the log actually carries a recording.
                final boolean hasRecording = callLog.optBoolean("has_recording", false);
                final String recordingUrl = safe(callLog.optString("recording_url", ""));
                // Both the flag and a non-empty URL are needed; bindPlayback repeats this same
                // test.
                final boolean canPlay = hasRecording && !recordingUrl.isEmpty();
                if (btnPlay != null) {
                    btnPlay.setVisibility(canPlay ? View.VISIBLE : View.GONE);
                    if (canPlay && playListener != null) {
                        btnPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is read at tap time rather than captured at bind
                                // time, so a row that has moved reports where it is now.
                                final int pos = getBindingAdapterPosition();
                                if (pos == RecyclerView.NO_POSITION) return;
                                playListener.onPlayClick(callLog, pos);
                            }
                        });
                    } else {
                        // The listener is cleared so a reused holder cannot fire play for a row
                        // without a recording.
                        btnPlay.setOnClickListener(null);
                    }
                }

                // Row click — play button consumes its own taps above
                if (listener != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onCallLogClick(callLog);
                        }
                    });
                } else {
                    itemView.setOnClickListener(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Paint the inline playback strip for this row from a projected
         * {@link PlaybackState}: play/pause glyph on the play button, and the
         * strip with progress and time (or "Loading…") for the active row
         * only; the strip is hidden when the row isn't the active one.
         */
        public void bindPlayback(JSONObject callLog, PlaybackState state) {
            // Returns without painting anything if either input is null.
            if (callLog == null || state == null) return;
            final String rowId = CallLogAdapter.idOf(callLog);
            final boolean hasRecording = callLog.optBoolean("has_recording", false);
            final String recordingUrl = safe(callLog.optString("recording_url", ""));
            final boolean canPlay = hasRecording && !recordingUrl.isEmpty();
            // A matching id alone is not enough; a row that cannot play is never active.
            final boolean active = canPlay && state.matches(rowId);

            // The glyph is touched only on playable rows, because bind hides the button on all
            // others.
            if (btnPlay != null && canPlay) {
                final boolean showPause = active && state.playing;
                btnPlay.setIconResource(showPause
                        ? R.drawable.ic_pause
                        : R.drawable.ic_play);
                btnPlay.setAlpha(active && state.buffering ? 0.55f : 1f);
                btnPlay.setContentDescription(showPause ? "Pause recording" : "Play recording");
            }

            if (playbackRow != null) {
                playbackRow.setVisibility(active ? View.VISIBLE : View.GONE);
            }

            // An inactive row's strip is hidden, so its progress and time are left untouched.
            if (!active) return;

            final int dur = Math.max(0, state.durationMs);
            // The position is clamped into [0, dur]. Example: 70000 of 60000 gives 60000. When dur
            // is 0, the position is only floored at 0.
            final int pos = Math.max(0, Math.min(state.positionMs, dur > 0 ? dur : state.positionMs));

            if (playbackProgress != null) {
                // Only buffering makes the bar indeterminate; a known-zero duration while not
                // buffering shows an empty determinate bar.
                if (state.buffering || dur <= 0) {
                    playbackProgress.setIndeterminate(state.buffering);
                    playbackProgress.setProgress(0);
                } else {
                    playbackProgress.setIndeterminate(false);
                    // Progress is in thousandths of the duration, e.g. 15000 of 60000 ms gives
                    // 250. The long arithmetic keeps 1000 times a long position from overflowing
                    // int.
                    playbackProgress.setProgress((int) ((1000L * pos) / dur));
                }
            }

            if (tvPlaybackTime != null) {
                if (state.buffering) {
                    tvPlaybackTime.setText("Loading…");
                } else {
                    // Integer division truncates, so 59999 ms shows as 0:59.
                    tvPlaybackTime.setText(formatClock(pos / 1000) + " / " + formatClock(dur / 1000));
                }
            }
        }

        // ------------------------------------------------------------------
        // Formatting helpers
        // ------------------------------------------------------------------

        private static String safe(String s) {
            if (s == null) return "";
            final String t = s.trim();
            // The input is trimmed, and a "null" text in any case counts as empty.
            return "null".equalsIgnoreCase(t) ? "" : t;
        }

        private static String initials(String name) {
            // The name is split on runs of whitespace.
            final String[] parts = name.trim().split("\\s+");
            final StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                if (p.isEmpty()) continue;
                final char c = p.charAt(0);
                // Words whose first character is not a letter or digit add nothing. Example:
                // "@john smith" gives "S", while "ann lee" gives "AL".
                if (Character.isLetterOrDigit(c)) sb.append(Character.toUpperCase(c));
                if (sb.length() == 2) break;
            }
            // If no word added a character, the result falls back to "#", as for a missing name.
            if (sb.length() == 0) return "#";
            return sb.toString();
        }

        private static String prettify(String s) {
            final String t = s.replace('_', ' ').trim();
            if (t.isEmpty()) return t;
            // Any uppercase character leaves the text as it is. Example: "not_connected" becomes
            // "Not Connected", and "DND" stays "DND".
            if (!t.equals(t.toLowerCase(Locale.getDefault()))) return t; // already label-cased
            final StringBuilder sb = new StringBuilder();
            // Splitting on single spaces can leave empty pieces where there were double spaces;
            // those are skipped.
            for (String word : t.split(" ")) {
                if (word.isEmpty()) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return sb.toString();
        }

        /** Colour the pill from the disposition text. */
        private static void applyPill(Context ctx, TextView pill, String status) {
            final String s = status.toLowerCase(Locale.getDefault());
            int bg, fg;
            // Red is tested first, so "not connected" and "not_interested" never reach the green
            // checks for "connected" or "interested".
            if (s.contains("not connected") || s.contains("not_connected")
                    || s.contains("not interested") || s.contains("not_interested")
                    || s.contains("no answer") || s.contains("no_answer")
                    || s.contains("not reachable") || s.contains("not_reachable")
                    || s.contains("missed") || s.contains("failed")
                    || s.contains("rejected") || s.contains("wrong") || s.contains("dnd")
                    || s.contains("switched off")) {
                bg = R.drawable.bg_pill_red;
                fg = R.color.status_red_dark;
            } else if (s.contains("follow") || s.contains("callback") || s.contains("call back")
                    || s.contains("busy") || s.contains("ringing") || s.contains("later")) {
                // Amber is tested before green, so "busy" or "callback" wins over any green word
                // in the same text.
                bg = R.drawable.bg_pill_amber;
                fg = R.color.status_amber_dark;
            } else if (s.contains("connected") || s.contains("interested")
                    || s.contains("converted") || s.contains("answered")
                    || s.contains("success") || s.contains("won")) {
                // Green applies only when no red or amber keyword is present.
                bg = R.drawable.bg_pill_green;
                fg = R.color.status_green_dark;
            } else {
                // Any text with no known keyword, such as "pending", gets the gray pill.
                bg = R.drawable.bg_pill_gray;
                fg = R.color.status_gray;
            }
            pill.setBackgroundResource(bg);
            pill.setTextColor(ContextCompat.getColor(ctx, fg));
        }

        /** "Today 10:42" / "Yesterday 09:15" / "12 Jun, 17:20". */
        private static String formatRelative(String raw) {
            if (raw == null || raw.isEmpty()) return "";
            // Patterns run from most to least specific. Because parse may stop before the end of
            // the text, a shorter pattern tried earlier could match only a prefix and drop the
            // time.
            final String[] patterns = {
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd HH:mm:ssXXX",
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd HH:mm",
                    "yyyy-MM-dd"
            };
            Date date = null;
            for (String p : patterns) {
                try {
                    // Locale.US keeps digit and field parsing the same whatever the device locale
                    // is, and non-lenient parsing rejects out-of-range fields.
                    final SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                    f.setLenient(false);
                    date = f.parse(raw);
                    if (date != null) break;
                } catch (ParseException | IllegalArgumentException ignored) {
                }
            }
            // Text that no pattern parses is shown exactly as received.
            if (date == null) return raw;

            // Both calendars use the device's default time zone, so "Today" means today in local
            // time.
            final Calendar now = Calendar.getInstance();
            final Calendar then = Calendar.getInstance();
            then.setTime(date);

            final String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
            if (sameDay(now, then)) return "Today " + time;

            // Calendar.add carries across year boundaries, so on January 1 this checks December 31
            // of the previous year.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if (sameDay(now, then)) return "Yesterday " + time;

            final Calendar thisYear = Calendar.getInstance();
            // The year is omitted only for dates in the current calendar year.
            final String pattern = thisYear.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    ? "d MMM, HH:mm" : "d MMM yyyy, HH:mm";
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        }

        private static boolean sameDay(Calendar a, Calendar b) {
            return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                    && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
        }

        /** Duration in seconds → "mm:ss" or "h:mm:ss". */
        private static String formatDuration(long seconds) {
            // Zero and negative durations both show "00:00".
            if (seconds <= 0) return "00:00";
            final long h = seconds / 3600;
            final long m = (seconds % 3600) / 60;
            final long s = seconds % 60;
            // Example: 3725 s gives h=1, m=2, s=5, so "1:02:05"; 125 s has h=0 and gives "02:05".
            if (h > 0) {
                return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
            }
            return String.format(Locale.getDefault(), "%02d:%02d", m, s);
        }

        /** Compact "m:ss" clock for the playback strip. */
        private static String formatClock(int totalSeconds) {
            if (totalSeconds < 0) totalSeconds = 0;
            // Minutes never roll into hours. Example: 125 gives "2:05", and 3725 gives "62:05".
            return String.format(Locale.getDefault(), "%d:%02d", totalSeconds / 60, totalSeconds % 60);
        }
    }
}
