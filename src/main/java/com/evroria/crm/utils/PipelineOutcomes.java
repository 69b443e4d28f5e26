package com.evroria.crm.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-call outcome buttons for pipeline accounts, plus the number-list badges,
 * banners and recycle / next-step lines shown for a lead.
 *
 * fromPipeline() returns null when the pipeline has no usable outcome list,
 * so the caller can fall back to its own buttons.
 */
public final class PipelineOutcomes {

    // Canonical call_type values.
    public static final String IN_ANSWERED     = "incoming_answered";
    public static final String IN_MISSED       = "incoming_missed";
    public static final String OUT_CONNECTED   = "outgoing_connected";
    public static final String OUT_NOT_CONNECTED = "outgoing_not_connected";

    /** One button. key is null for built-in lines (no pipeline outcome key). */
    public static final class Outcome {
        public final String  key;      // pipeline outcome key, or null for built-ins
        public final String  legacy;   // legacy status code
        public final String  label;    // plain-language button label
        public final String  next;     // pipeline next code, or null
        public final String  toStage;  // target stage key, or null
        public final String  emoji;
        public final String  color;
        public Outcome(String key, String legacy, String label, String next,
                       String toStage, String emoji, String color) {
            this.key = key; this.legacy = legacy; this.label = label;
            this.next = next; this.toStage = toStage;
            this.emoji = emoji; this.color = color;
        }
        public boolean isPipeline() { return key != null && !key.isEmpty(); }

        /** True when this button needs a follow-up time. */
        public boolean followupRequired() {
            // When a pipeline next is set, it alone decides. Only "followup_required" counts, so
            // followup_optional returns false.
            if (next != null && !next.isEmpty())
                return "followup_required".equals(next);
            // Built-in lines carry no next, so the legacy code decides.
            return PipelineRules.requiresFollowupTime(legacy);
        }

        /**
         * Built-ins have no key, so they print their legacy code instead.
         */
        @Override public String toString() { return label + "[" + (key != null ? key : legacy) + "]"; }
    }

    private PipelineOutcomes() {}

    // ── call_type --------------------------------------------------------

    /** Canonical call_type for a call's direction and whether it connected. */
    public static String callType(boolean inbound, boolean connected) {
        if (inbound) return connected ? IN_ANSWERED : IN_MISSED;
        return connected ? OUT_CONNECTED : OUT_NOT_CONNECTED;
    }

    // ── pipeline lookup ---------------------------------------------------

    /** The pipeline object (status-list "pipelines" element) for an id, or
     *  null. */
    public static JSONObject findPipeline(JSONArray pipelines, String pipelineId) {
        String pid = clean(pipelineId);
        if (pipelines == null || pid.isEmpty()) return null;
        for (int i = 0; i < pipelines.length(); i++) {
            JSONObject p = pipelines.optJSONObject(i);
            // Ids are compared as trimmed text, and the first matching element wins.
            if (p != null && pid.equals(clean(p.optString("id", ""))))
                return p;
        }
        return null;
    }

    /** Plain label of a stage key inside a pipeline ("" if unknown). */
    public static String stageLabel(JSONObject pipeline, String stageKey) {
        String sk = clean(stageKey);
        if (pipeline == null || sk.isEmpty()) return "";
        JSONArray stages = pipeline.optJSONArray("stages");
        if (stages == null) return "";
        for (int i = 0; i < stages.length(); i++) {
            JSONObject s = stages.optJSONObject(i);
            if (s != null && sk.equals(clean(s.optString("key", ""))))
                return clean(s.optString("label", ""));
        }
        return "";
    }

    /** The pipeline's lost_reasons, cleaned and de-duplicated; empty if
     *  none. */
    public static java.util.List<String> lostReasons(JSONObject pipeline) {
        java.util.List<String> out = new java.util.ArrayList<>();
        JSONArray a = pipeline == null ? null : pipeline.optJSONArray("lost_reasons");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            String r = clean(a.optString(i, ""));
            // First-seen order is kept; blank and repeated reasons are dropped.
            if (!r.isEmpty() && !out.contains(r)) out.add(r);
        }
        return out;
    }

    // ── the mapping ------------------------------------------------------

    /**
     * Button list for a call on a pipeline, or null when the pipeline is
     * missing, has no outcomes for this call type, or none apply at this
     * stage.
     *
     * @param pipeline       the pipeline object (see findPipeline)
     * @param callType       canonical call_type (see callType())
     * @param stageKey       lead.stage_key, or null
     */
    public static List<Outcome> fromPipeline(JSONObject pipeline, String callType, String stageKey) {
        if (pipeline == null) return null;
        JSONObject map = pipeline.optJSONObject("outcomes");
        JSONArray arr = map == null ? null : map.optJSONArray(callType);
        if (arr == null || arr.length() == 0) return null;

        String sk = clean(stageKey);
        List<Outcome> out = new ArrayList<>();
        java.util.List<String> seenKeys = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String okey = clean(o.optString("key", ""));
            // Outcomes without a key are dropped. A repeated key keeps only its first occurrence,
            // including that occurrence's "from" check.
            if (okey.isEmpty() || seenKeys.contains(okey)) continue;

            // "from" filter: which stages offer this outcome (empty = all).
            JSONArray from = o.optJSONArray("from");
            // An empty or missing "from" offers the outcome at every stage. A lead with no stage
            // key becomes "". It passes a non-empty list only if that list holds an empty or
            // "null" entry.
            if (from != null && from.length() > 0) {
                boolean ok = false;
                for (int j = 0; j < from.length(); j++) {
                    if (sk.equals(clean(from.optString(j, "")))) { ok = true; break; }
                }
                if (!ok) continue;
            }

            String next  = clean(o.optString("next", ""));
            String label = clean(o.optString("label", ""));
            if (label.isEmpty()) label = pretty(okey);
            String legacy = legacyCodeFor(okey, next, callType);
            String[] look = look(okey, next, callType);
            out.add(new Outcome(okey, legacy, label, nullIfEmpty(next),
                nullIfEmpty(clean(o.optString("to_stage", ""))),
                look[0], look[1]));
            seenKeys.add(okey);
        }
        // This check runs before the built-ins are appended. A pipeline whose outcomes all fail
        // the key or "from" checks yields null, not a row made only of built-ins.
        if (out.isEmpty()) return null;

        // Which built-in lines the admin's own buttons already cover.
        boolean hasNotNow = false, hasLost = false, hasDnc = false,
                hasWrong = false, hasOff = false, hasUnreach = false,
                hasInvalid = false;
        // The flags read next, legacy and key, which the relabel loop below leaves unchanged.
        // Computing them before that loop gives the same result as computing them after it.
        for (Outcome bo : out) {
            if ("not_now".equals(bo.next)) hasNotNow = true;
            if ("lost_with_reason".equals(bo.next)) hasLost = true;
            if ("dnc".equals(bo.next)) hasDnc = true;
            if ("wrong_number".equals(bo.next)) hasWrong = true;
            // Switched off and Not reachable are recognised by legacy code. For off_track
            // outcomes, legacyCodeFor derives that code from the key: a key containing "reach"
            // counts as Not reachable, any other key as Switched off.
            if ("default_switched_off".equals(bo.legacy)) hasOff = true;
            if ("default_not_reachable".equals(bo.legacy)) hasUnreach = true;
            if ("invalid_track".equals(bo.next) || "invalid".equals(bo.key)) hasInvalid = true;
        }

        // Plain labels on the admin's own not_now/dnc/lost buttons when they
        // use a default wording; specifically named labels stay word-for-word.
        for (int bi = 0; bi < out.size(); bi++) {
            Outcome bo = out.get(bi);
            String plain = plainLabel(bo.next, bo.label, hasNotNow);
            // Outcome fields are final, so a relabel builds a new instance. Key, codes, stage and
            // look carry over unchanged.
            if (!plain.equals(bo.label))
                out.set(bi, new Outcome(bo.key, bo.legacy, plain, bo.next,
                    bo.toStage, bo.emoji, bo.color));
        }

        // Missed incoming calls and unrecognised call types get no built-in lines. Only the
        // admin's own buttons are returned for them.
        if (OUT_NOT_CONNECTED.equals(callType)) {
            // Switched off / Not reachable / Invalid number join the row
            // whenever none of the admin's own buttons already carry them.
            if (!hasOff)     out.add(builtIn("default_switched_off", "Switched off", "🔌", "#6B7280"));
            if (!hasUnreach) out.add(builtIn("default_not_reachable", "Not reachable", "📡", "#6B7280"));
            if (!hasInvalid) out.add(invalidButton());
        } else if (OUT_CONNECTED.equals(callType)
                || IN_ANSWERED.equals(callType)) {
            // Answered calls: Not interested now (unless a not_now or lost
            // button exists), Wrong number and Don't call me.
            if (!hasNotNow && !hasLost) out.add(notNowButton());
            if (!hasWrong)              out.add(builtIn("default_wrong_number", "Wrong number", "⚠️", "#6B7280"));
            if (!hasDnc)                out.add(dncButton());
        }
        return out;
    }

    /** The built-in "Not interested now" button. */
    public static Outcome notNowButton() {
        return builtIn("default_not_interested", "Not interested now", "⏸️", "#F97316");
    }

    /** The built-in "Don't call me" button. */
    public static Outcome dncButton() {
        return builtIn("default_dnc", "Don't call me", "🚫", "#991B1B");
    }

    // ── Plain-language relabel -------------------------------------------
    // Admin buttons that use a default wording for not-now / do-not-call /
    // lost show the fixed plain labels below instead.

    /** The plain-language label a button shows in-app. */
    public static final String NOT_NOW_LABEL      = "Not interested now";
    public static final String NI_CLOSE_LABEL     = "Not interested (close)";
    public static final String DNC_LABEL          = "Don't call me";
    public static final String WRONG_LABEL        = "Wrong number";
    public static final String INVALID_LABEL      = "Invalid number";
    public static final String INVALID_CODE       = "default_invalid";
    public static final String INVALID_KEY        = "invalid";
    public static final String DEAD_CLIENT        = "dead_client";
    public static final String DEAD_CLIENT_BADGE  = "Dead client";
    public static final String DEAD_CLIENT_BLOCKED =
        "This number is on the Dead client list — it is never called. An admin can release it.";

    /** Admin labels (lowercased) that relabel to NOT_NOW_LABEL on a not_now
     *  button. Other wordings keep their own label. */
    private static final java.util.Set<String> NOT_NOW_DEFAULTS =
        new java.util.HashSet<>(java.util.Arrays.asList(
            "", "not now", "not interested", "not interested now",
            "not interested right now",
            "not interested (call again later)",
            "not interested - call again later",
            "not interested — call again later",
            "call again later", "not now (call again later)"));

    /** Admin labels (lowercased) that relabel to DNC_LABEL on a dnc
     *  button. */
    private static final java.util.Set<String> DNC_DEFAULTS =
        new java.util.HashSet<>(java.util.Arrays.asList(
            "", "do not call", "don't call me", "dont call me",
            "don't call me (do not call)", "do not call (dnc)",
            "dnc", "do-not-call", "do not call me"));

    /** Plain label for a button, given its pipeline next code and the
     *  admin's own label; listHasNotNow = this pipeline has a not_now
     *  outcome (decides whether a bare lost button reads "(close)"). */
    public static String plainLabel(String next, String adminLabel, boolean listHasNotNow) {
        String nx = clean(next);
        String label = clean(adminLabel);
        // The label is lowercased with Locale.US and the curly apostrophe is turned straight. For
        // example, "Don’t Call Me" matches "don't call me" in DNC_DEFAULTS. The empty string is in
        // both default sets, so an unlabelled not_now or dnc button gets the fixed label.
        String norm = label.toLowerCase(java.util.Locale.US).replace('’', '\'');
        if ("not_now".equals(nx) && NOT_NOW_DEFAULTS.contains(norm))
            return NOT_NOW_LABEL;
        if ("dnc".equals(nx) && DNC_DEFAULTS.contains(norm))
            return DNC_LABEL;
        // A lost button becomes "Not interested (close)" only when the list also has a not_now
        // outcome. Without one, its own label stays.
        if ("lost_with_reason".equals(nx) && listHasNotNow
            && ("not interested".equals(norm) || norm.isEmpty()))
            return NI_CLOSE_LABEL;
        // Within fromPipeline the label is never empty here, because an empty admin label was
        // already replaced by pretty(key).
        return label.isEmpty() ? pretty(nx) : label;
    }

    // ── Recycle engine ---------------------------------------------------

    /** True when the pipeline's "engine" is "R" (recycle). */
    public static boolean isRecycle(JSONObject pipeline) {
        // Matches "R" or "r" after trimming. Any other engine value, or none, is not recycle.
        return pipeline != null
            && "R".equalsIgnoreCase(clean(pipeline.optString("engine", "")));
    }

    /** True when any of the pipelines is a recycle pipeline. */
    public static boolean anyRecycle(JSONArray pipelines) {
        if (pipelines == null) return false;
        for (int i = 0; i < pipelines.length(); i++)
            if (isRecycle(pipelines.optJSONObject(i))) return true;
        return false;
    }

    // ── built-in lines (Invalid number) ----------------------------------

    /** "Invalid number" — legacy code default_invalid. */
    public static Outcome invalidButton() {
        return new Outcome(null, "default_invalid", "Invalid number", null, null, "✖️", "#6B7280");
    }

    /** A built-in line with a fixed legacy code and no next. */
    public static Outcome builtIn(String code, String label, String emoji, String color) {
        return new Outcome(null, code, label, null, null, emoji, color);
    }

    // ── legacy fallback code ---------------------------------------------

    /** Legacy status code for a pipeline outcome, from its next code, key
     *  and call type. */
    public static String legacyCodeFor(String key, String next, String callType) {
        String k = clean(key).toLowerCase(java.util.Locale.US);
        String nx = clean(next).toLowerCase(java.util.Locale.US);
        // Both next and key are lowercased, and key tests use contains. For example, key
        // "Busy_Retry" with next "retry" gives default_busy, and key "lost_language" with next
        // "lost_with_reason" gives default_language_barrier.
        switch (nx) {
            case "not_now":          return "default_not_interested";
            case "lost_with_reason": return k.contains("language") ? "default_language_barrier" : "default_not_interested";
            case "off_track":        return k.contains("reach") ? "default_not_reachable" : "default_switched_off";
            case "wrong_number":     return "default_wrong_number";
            case "dnc":              return "default_dnc";
            case "won_claim":        return "default_sale_closed";
            case "invalid_track":    return "default_invalid";
            case "customer_service": return "default_support";
            case "retry":            return k.contains("busy") ? "default_busy" : "default_npc";
            case "keep_stage":
                // A call-back button on a missed incoming call maps to the
                // call-back-now code, else no-action.
                if (IN_MISSED.equals(callType)
                        && (k.equals("call_back") || k.equals("callback")
                            || k.equals("callback_now") || k.equals("call_back_now")))
                    return "default_callback_now";
                return "default_no_action";
            case "followup_required":
                return (k.contains("call_later") || k.contains("callback")
                        || k.contains("call_back")) ? "default_callback"
                        : "default_follow_up";
            case "followup_optional":
                return (k.contains("enquiry") || k.contains("interested"))
                    ? "default_new_enquiry" : "default_follow_up";
        }
        // Unknown or missing next: fall back by call type.
        if (OUT_NOT_CONNECTED.equals(callType)) return "default_npc";
        if (IN_MISSED.equals(callType))         return "default_no_action";
        return "default_follow_up";
    }

    // ── look + label -----------------------------------------------------

    /** Emoji + hex color for a pipeline outcome. */
    static String[] look(String key, String next, String callType) {
        String k = clean(key).toLowerCase(java.util.Locale.US);
        // Here next is matched as given, without lowercasing. Any next not listed gets a grey
        // bullet.
        switch (clean(next)) {
            case "won_claim":        return new String[]{"💰", "#059669"};
            case "lost_with_reason": return k.contains("language")
                ? new String[]{"🗣", "#3B82F6"} : new String[]{"🙅", "#EF4444"};
            case "off_track":        return k.contains("reach")
                ? new String[]{"📡", "#6B7280"} : new String[]{"🔌", "#6B7280"};
            case "wrong_number":     return new String[]{"⚠️", "#6B7280"};
            case "not_now":          return new String[]{"⏸️", "#F97316"};
            case "dnc":              return new String[]{"🚫", "#991B1B"};
            case "invalid_track":    return new String[]{"✖️", "#6B7280"};
            case "customer_service": return new String[]{"🤝", "#0EA5E9"};
            case "retry":            return k.contains("busy")
                ? new String[]{"📵", "#F97316"} : new String[]{"☎️", "#6B7280"};
            case "keep_stage":       return IN_MISSED.equals(callType)
                ? new String[]{"📞", "#059669"} : new String[]{"✔️", "#6B7280"};
            case "followup_required": return (k.contains("call_later")
                    || k.contains("callback") || k.contains("call_back"))
                ? new String[]{"⏰", "#F59E0B"} : new String[]{"📅", "#F59E0B"};
            case "followup_optional": return new String[]{"🆕", "#2563EB"};
        }
        return new String[]{"•", "#6B7280"};
    }

    // ── number lists -------------------------------------------------------

    /** The lead's number-list record, or null when there is none or its
     *  blocked_until has passed at nowMs. */
    public static JSONObject numberList(JSONObject lead, long nowMs) {
        JSONObject nl = lead == null ? null : lead.optJSONObject("number_list");
        if (nl == null) return null;
        String list = clean(nl.optString("list", "")).toLowerCase(java.util.Locale.US);
        if (list.isEmpty()) return null;
        Date until = parseDate(str(nl, "blocked_until"));
        // A blocked_until that is present but unparseable gives null above. The list then stays
        // active with no end, and untilText shows the raw text.
        if (until != null && until.getTime() <= nowMs) return null; // lapsed
        return nl;
    }

    /** Active list code ("dnc"/"dnd"/"dead"/"wrong"/…) or "". */
    public static String listOf(JSONObject lead, long nowMs) {
        JSONObject nl = numberList(lead, nowMs);
        return nl == null ? "" : clean(nl.optString("list", "")).toLowerCase(java.util.Locale.US);
    }

    /** Badge text for the lead's number list, or null when the lead is on
     *  no number list. */
    public static String badge(JSONObject lead, long nowMs) {
        JSONObject nl = numberList(lead, nowMs);
        if (nl == null) return null;
        String list = clean(nl.optString("list", "")).toLowerCase(java.util.Locale.US);
        String until = untilText(nl);
        switch (list) {
            case "dnc":  return until.isEmpty() ? "DNC" : "DNC until " + until;
            case "dnd":  return "DND";
            case "dead": return until.isEmpty() ? "Dead number" : "Dead until " + until;
            case "wrong":return until.isEmpty() ? "Wrong number" : "Wrong number until " + until;
            case DEAD_CLIENT: return DEAD_CLIENT_BADGE;
            default:
                return pretty(list) + (until.isEmpty() ? "" : " until " + until);
        }
    }

    /** True when this lead's number must not be dialled: do-not-call or on
     *  any active number list. */
    public static boolean callBlocked(JSONObject lead, long nowMs) {
        return LeadPlaybook.isDoNotCall(lead) || numberList(lead, nowMs) != null;
    }

    /** One-line reason why calling is blocked; null = not blocked. */
    public static String blockedText(JSONObject lead, long nowMs) {
        JSONObject nl = numberList(lead, nowMs);
        // An active number-list record decides the message ahead of the lead's do-not-call flag.
        if (nl == null) {
            return LeadPlaybook.isDoNotCall(lead)
                ? "This customer asked not to be called. Use WhatsApp instead." : null;
        }
        String until = untilText(nl);
        switch (clean(nl.optString("list", "")).toLowerCase(java.util.Locale.US)) {
            case "dnc":
                return "This customer asked not to be called. Use WhatsApp instead.";
            case "dnd":
                return "This number is on the national Do-Not-Disturb list — it can't be called.";
            case "dead":
                return "This number is on the dead-number list"
                    + (until.isEmpty() ? "" : " until " + until) + " — it can't be called.";
            case "wrong":
                return "This number was marked as a wrong number"
                    + (until.isEmpty() ? "" : " until " + until) + " — it can't be called.";
            case DEAD_CLIENT:
                return DEAD_CLIENT_BLOCKED;
            default:
                return "This number is blocked"
                    + (until.isEmpty() ? "" : " until " + until) + " — it can't be called.";
        }
    }

    static String untilText(JSONObject nl) {
        String raw = str(nl, "blocked_until");
        if (raw.isEmpty()) return "";
        Date d = parseDate(raw);
        // An unparseable date is shown as its raw text rather than dropped.
        return d == null ? raw : day(d);
    }

    /** The DNC banner for an inbound call from a do-not-call lead, or null.
     *
     *  @param lead   the call-log lead object (carries number_list), or null
     *  @param inbound true when the customer called us
     *  @return a one-line banner, or null when no banner applies */
    public static String dncBanner(JSONObject lead, boolean inbound, long nowMs) {
        if (!inbound || lead == null) return null;
        JSONObject nl = numberList(lead, nowMs);
        // When the lead has an active number-list record, only a "dnc" list gives a banner. The
        // lead's own do-not-call flag is consulted only when there is no active record.
        boolean dnc = nl != null
            ? "dnc".equalsIgnoreCase(clean(nl.optString("list", "")))
            : LeadPlaybook.isDoNotCall(lead);
        if (!dnc) return null;
        // Server-built banner first; else a local line with the listing date.
        String server = nl != null ? str(nl, "banner") : "";
        if (!server.isEmpty()) return server;
        // The listing date is the first non-empty value of created_at, since, listed_at. If it
        // won't parse, the line is shown without a date.
        String since = nl != null ? firstNonEmpty(
            str(nl, "created_at"), str(nl, "since"), str(nl, "listed_at")) : "";
        Date d = parseDate(since);
        return "Asked not to be called"
            + (d != null ? " on " + day(d) : "")
            + " — they called us";
    }

    /** The call-log list banner when one applies — DNC (via
     *  {@link #dncBanner}) or the Dead-client notice. null when neither
     *  applies. */
    public static String listBanner(JSONObject lead, boolean inbound, long nowMs) {
        String dnc = dncBanner(lead, inbound, nowMs);
        if (dnc != null) return dnc;
        JSONObject nl = numberList(lead, nowMs);
        if (nl != null && DEAD_CLIENT.equalsIgnoreCase(clean(nl.optString("list", "")))) {
            String server = str(nl, "banner");
            if (!server.isEmpty()) return server;
            return inbound
                ? "Dead client list — they called us. The admin is told; the lead is not reopened."
                : "Dead client list — this number is never called. An admin can release it.";
        }
        return null;
    }

    /** The banner carried by a call-log item: number_list.banner, else
     *  pipeline.dnc_banner. null = no banner. */
    public static String bannerFromCallLog(JSONObject data) {
        if (data == null) return null;
        JSONObject nl = data.optJSONObject("number_list");
        // number_list.banner takes precedence over pipeline.dnc_banner. Blank values count as
        // absent.
        if (nl != null && !str(nl, "banner").isEmpty()) return str(nl, "banner");
        JSONObject pl = data.optJSONObject("pipeline");
        if (pl != null && !str(pl, "dnc_banner").isEmpty()) return str(pl, "dnc_banner");
        return null;
    }

    /** Notice for a call-log item whose number is on the Dead-client list.
     *  null when not on that list or when "released" contains dead_client. */
    public static String deadClientNotice(JSONObject data) {
        if (data == null) return null;
        JSONObject nl = data.optJSONObject("number_list");
        // This reads number_list directly instead of going through numberList, so blocked_until is
        // not checked here. Only a "dead_client" entry in "released" clears the notice.
        if (nl == null || !DEAD_CLIENT.equalsIgnoreCase(clean(nl.optString("list", "")))) return null;
        JSONArray rel = nl.optJSONArray("released");
        if (rel != null) {
            for (int i = 0; i < rel.length(); i++)
                if (DEAD_CLIENT.equalsIgnoreCase(clean(rel.optString(i, "")))) return null;
        }
        String b = str(nl, "banner");
        return b.isEmpty() ? "Dead client (permanent list) — the admin has been told" : b;
    }

    /** True when number_list.dnc_lifted or pipeline.dnc_lifted is set. */
    public static boolean dncLifted(JSONObject data) {
        if (data == null) return false;
        JSONObject nl = data.optJSONObject("number_list");
        if (nl != null && nl.optBoolean("dnc_lifted", false)) return true;
        JSONObject pl = data.optJSONObject("pipeline");
        return pl != null && pl.optBoolean("dnc_lifted", false);
    }

    // ── What-happens-next ------------------------------------------------

    /** The next-step sentence: dialer_text (top level, pipeline or lead),
     *  else built from a structured next step. null = show nothing. */
    public static String engineHint(JSONObject leadOrAnswer) {
        if (leadOrAnswer == null) return null;
        // Any dialer_text beats every structured next step. It is checked at the top level, then
        // on the pipeline, then on the lead.
        String t = str(leadOrAnswer, "dialer_text");
        JSONObject pl = leadOrAnswer.optJSONObject("pipeline");
        JSONObject l = leadOrAnswer.optJSONObject("lead");
        if (t.isEmpty() && pl != null) t = str(pl, "dialer_text");
        if (t.isEmpty() && l != null) t = str(l, "dialer_text");
        if (t.isEmpty()) {
            String k = nextStepText(leadOrAnswer.optJSONObject("next_step"));
            // The pipeline's step sits under "next", while the top level and the lead use
            // "next_step".
            if (k == null && pl != null) k = nextStepText(pl.optJSONObject("next"));
            if (k == null && l != null) k = nextStepText(l.optJSONObject("next_step"));
            if (k != null) t = k;
        }
        return t.isEmpty() ? null : t;
    }

    /** Plain sentence for a structured next step, or null for a missing or
     *  unknown kind. */
    public static String nextStepText(JSONObject next) {
        if (next == null) return null;
        String kind = clean(next.optString("kind", "")).toLowerCase(java.util.Locale.US);
        if (kind.isEmpty()) return null;
        Date at = parseDate(str(next, "at"));
        // A missing or unparseable "at" only drops the date part; the sentence is still shown.
        String when = at == null ? "" : ": " + shortDay(at);
        String fin = clean(next.optString("final", "")).toLowerCase(java.util.Locale.US);
        switch (kind) {
            case "followup":        return "Follow-up" + when;
            case "recall":          return "Recall" + when;
            case "checkin":         return "Check-in" + when;
            // A churned customer's line ignores the date.
            case "customer_status": return "churned".equals(fin)
                ? "Customer — churned" : "Customer step" + when;
            case "rest":            return at == null ? "Resting"
                : "Resting until " + shortDay(at);
            case "next_call":       return "Next try" + when;
            case "fresh_queue":     return "Waiting in the fresh queue";
            case "list_expiry":     return at == null ? "Blocked"
                : "Blocked until " + day(at);
            case "dead_client":     return "Dead client list — never called";
            case "reupload":        return "Closed — comes back on a re-upload or an enquiry";
            case "reenquiry":       return "dnc".equals(fin)
                ? "Do not call — only if they contact us" : "Closed — comes back if they enquire again";
            default: return null;
        }
    }

    /** The lead's batch name, or null. */
    public static String batchName(JSONObject lead) {
        JSONObject b = lead == null ? null : lead.optJSONObject("batch");
        String n = b == null ? "" : str(b, "name");
        return n.isEmpty() ? null : n;
    }

    /** The info line under the stage chip, using the device clock and no
     *  pipeline. */
    public static String infoLine(JSONObject lead, String base) {
        return infoLine(lead, base, null, System.currentTimeMillis());
    }

    /** Batch name, recycle position or next-step hint (cycleOrHint) and the
     *  base line, joined with " · "; null when all are missing. */
    public static String infoLine(JSONObject lead, String base,
                                  JSONObject pipeline, long nowMs) {
        // Parts are ordered batch, recycle line or hint, then base. For example: "Batch: B1 · NPC
        // try 1 of 3 · " followed by base.
        java.util.List<String> parts = new java.util.ArrayList<>();
        String b = batchName(lead);
        if (b != null) parts.add("Batch: " + b);
        String h = cycleOrHint(lead, pipeline, nowMs);
        if (h != null) parts.add(h);
        if (base != null && !base.isEmpty()) parts.add(base);
        if (parts.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(p);
        }
        return sb.toString();
    }

    /** Recycle position ("Not interested recall 2 of 5 · next call today",
     *  "Switched off · re-check …", "NPC try 1 of 3 …"), or null when the
     *  lead isn't mid-cycle on a recycle pipeline. */
    public static String recycleText(JSONObject lead, JSONObject pipeline, long nowMs) {
        if (lead == null) return null;
        // Leads on the Dead-client list never show a recycle line.
        if (listOf(lead, nowMs).equals(DEAD_CLIENT)) return null;
        String lr = str(lead, "lost_reason");
        int[] rec = recycleFromReason(lr);
        // A "Recycle n/m" lost_reason does two things. It enables the line even when the pipeline
        // is not a recycle pipeline, and it supplies fallback counts.
        if (!isRecycle(pipeline) && rec == null) return null;
        String stage = clean(lead.optString("stage_key", "")).toLowerCase(java.util.Locale.US);
        String track = clean(lead.optString("track", "")).toLowerCase(java.util.Locale.US);
        Date next = parseDate(str(lead, "next_call_at"));
        String nextTxt = nextCallText(next, nowMs);
        if ("lost".equals(stage) || "closed".equals(track)) {
            int ni = intOf(lead, "ni_count");
            // Max comes from the lead first, then from the pipeline setting. The reason's counts
            // fill in only the values that are still not positive. For example, with ni_count
            // missing, ni_max 0, no setting and lost_reason "Recycle 2/5", the line is "Not
            // interested recall 2 of 5".
            int max = firstPositive(intOf(lead, "ni_max"), setting(pipeline, "ni_max"));
            if (rec != null) {
                if (ni <= 0) ni = rec[0];
                if (max <= 0) max = rec[1];
            }
            if (ni <= 0) return null;
            return "Not interested recall " + ni + (max > 0 ? " of " + max : "")
                + (nextTxt.isEmpty() ? "" : " · next call " + nextTxt);
        }
        if ("off_track".equals(track))
            return "Switched off"
                + (nextTxt.isEmpty() ? "" : " · re-check " + nextTxt);
        // NPC counts come only from the lead; the reason line is not used on this branch.
        if ("trying".equals(stage) || "retry".equals(track) || "new".equals(stage)) {
            int npc = intOf(lead, "npc_count");
            if (npc <= 0) return null;
            int max = firstPositive(intOf(lead, "npc_max"), setting(pipeline, "npc_max"));
            return "NPC try " + npc + (max > 0 ? " of " + max : "")
                + (nextTxt.isEmpty() ? "" : " · next call " + nextTxt);
        }
        return null;
    }

    /** The recycle line when the lead is mid-cycle, else the next-step
     *  hint. */
    public static String cycleOrHint(JSONObject lead, JSONObject pipeline, long nowMs) {
        String c = recycleText(lead, pipeline, nowMs);
        return c != null ? c : engineHint(lead);
    }

    /** "Recycle 2/5" → {2, 5}; null when the reason line isn't a cycle. */
    static int[] recycleFromReason(String reason) {
        // The pattern matches anywhere in the text, in any case, with spaces allowed around the
        // slash. For example, "moved · RECYCLE 3 / 4" gives {3, 4}. Digits too long for an int
        // make parseInt throw, which gives null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
            "recycle\\s+(\\d+)\\s*/\\s*(\\d+)",
            java.util.regex.Pattern.CASE_INSENSITIVE).matcher(clean(reason));
        if (!m.find()) return null;
        try {
            return new int[]{Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2))};
        } catch (Exception e) { return null; }
    }

    /** Engine setting: under engine_settings, settings or recycle (plain or
     *  as {"value": n}), else flat on the pipeline. */
    static int setting(JSONObject pipeline, String key) {
        if (pipeline == null) return 0;
        // Boxes are tried in this order. A box whose value is zero, negative or non-numeric falls
        // through to the next box and finally to the flat key. The flat key may itself be 0 or
        // negative, and callers treat any non-positive value as unset.
        for (String box : new String[]{"engine_settings", "settings", "recycle"}) {
            JSONObject o = pipeline.optJSONObject(box);
            if (o != null && o.has(key)) {
                JSONObject v = o.optJSONObject(key);
                int n = v != null ? v.optInt("value", 0) : o.optInt(key, 0);
                if (n > 0) return n;
            }
        }
        return pipeline.optInt(key, 0);
    }

    private static int intOf(JSONObject o, String k) {
        if (o == null || !o.has(k) || o.isNull(k)) return 0;
        // The value is read through its text, so 3, "3" and "3.0" all work. It is rounded and
        // negatives clamp to 0: "2.6" gives 3, "-1" gives 0, and non-numeric text gives 0.
        try { return Math.max(0, (int) Math.round(
            Double.parseDouble(clean(o.optString(k, "0"))))); }
        catch (Exception e) { return 0; }
    }

    private static int firstPositive(int... v) {
        for (int n : v) if (n > 0) return n;
        return 0;
    }

    /** "today" / "Sun 6 Jul" in IST, or "" when the date is missing or
     *  already past. */
    static String nextCallText(Date d, long nowMs) {
        if (d == null) return "";
        // IST calendar days are compared as yyyyMMdd integers. A time earlier today that has
        // already passed still reads "today", while any earlier day gives "".
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd", Locale.US);
        key.setTimeZone(IST);
        int a = Integer.parseInt(key.format(d));
        int b = Integer.parseInt(key.format(new Date(nowMs)));
        if (a < b) return "";
        if (a == b) return "today";
        return shortDay(d);
    }

    static String shortDay(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.US);
        f.setTimeZone(IST);
        return f.format(d);
    }

    // ── date helpers ------------------------------------------------------

    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

    static Date parseDate(String raw) {
        // Server time formats first (PipelineRules.parseServerTime).
        Date d = PipelineRules.parseServerTime(raw);
        if (d != null) return d;
        // Date-only ("YYYY-MM-DD") -> start of day, IST.
        String s = clean(raw);
        // This is the date-only fallback. Only the first ten characters are parsed, strictly, at
        // IST midnight, so anything after them is ignored. An impossible date such as month 13
        // gives null.
        if (s.length() < 10) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            f.setTimeZone(IST);
            return f.parse(s.substring(0, 10));
        } catch (Exception e) { return null; }
    }

    static String day(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy", Locale.US);
        f.setTimeZone(IST);
        return f.format(d);
    }

    // ── tiny JSON helpers -------------------------------------------------

    static String str(JSONObject o, String k) {
        return LeadPlaybook.str(o, k);
    }

    /**
     * Treats null, blank and the literal text "null" (any case) alike as "". A JSON null read back
     * as the string "null" therefore never reaches a comparison or a label. Every key, stage and
     * list code in this class passes through here before it is matched.
     */
    static String clean(String s) {
        if (s == null) return "";
        String t = s.trim();
        return "null".equalsIgnoreCase(t) ? "" : t;
    }

    private static String nullIfEmpty(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    private static String firstNonEmpty(String... v) {
        for (String s : v) if (s != null && !s.isEmpty()) return s;
        return "";
    }

    /** Sentence-case a key: "sale_closed" -> "Sale closed". */
    static String pretty(String key) {
        // Underscores become spaces and only the first character is uppercased; the rest keeps its
        // case.
        String k = clean(key).replace('_', ' ');
        return k.isEmpty() ? "" : k.substring(0, 1).toUpperCase(Locale.US) + k.substring(1);
    }
}
