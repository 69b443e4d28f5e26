package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's data: the seed file's company records (read-only), plus runtime state that
 * is not company records (sign-in tokens, presence, coach events).
 *
 * Each record is kept under its company: its company_id, else the main company (seed "company");
 * the second company's own record is in "companies". A request sees one company's records
 * through in(id): its users are that company's and its members' (seed "memberships", with the
 * membership's role). prices, memberships and companies are not company records.
 *
 * Seed times may be written relative to the day the server starts: "@0 15:00" is today at
 * 15:00, "@-1 11:30" yesterday, "@+2 10:00" the day after tomorrow (IST wall clock).
 */
public final class Store {

    public static final String READ_ONLY_MESSAGE =
            "This company has no active licence, so the CRM is view only. Changes can't be saved.";
    public static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");
    private static final Pattern RELATIVE = Pattern.compile("^@([+-]?\\d+) (\\d{1,2}):(\\d{2})$");

    private static final List<String> SHARED = java.util.Arrays.asList("prices", "memberships", "companies");
    private static final SecureRandom random = new SecureRandom();

    private final JSONObject seed;
    private final Map<String, String> tokens;
    /** Runtime state that isn't company records, by name (e.g. "presence"). */
    public final Map<String, Object> runtime;
    /** The whole store, and the company this one shows (null: every record). */
    private final Store all;
    private final String companyId;

    public Store(JSONObject seed) throws Exception {
        this.seed = seed;
        tokens = new ConcurrentHashMap<>();
        runtime = new ConcurrentHashMap<>();
        all = this;
        companyId = null;
        resolveTimes(seed, System.currentTimeMillis());
    }

    private Store(Store all, String companyId) {
        seed = all.seed; tokens = all.tokens; runtime = all.runtime;
        this.all = all; this.companyId = companyId;
    }

    /** The records of one company (null or "": the main one). */
    public Store in(String company) {
        return new Store(all, company == null || company.isEmpty() ? companyOf(new JSONObject()) : company);
    }

    /** Every company's records. */
    public Store all() { return all; }

    /** The company a record is kept under. */
    public String companyOf(JSONObject o) {
        return o.optString("company_id", seed.optJSONObject("company").optString("id"));
    }

    /** The seed on the class path (stubs/data/seed.json is a test resource root). */
    public static Store load() throws Exception {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) return load(new File("stubs/data/seed.json"));
            return new Store(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public static Store load(File f) throws Exception {
        return new Store(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
    }

    // ── records ─────────
    public JSONObject company() {
        JSONObject main = seed.optJSONObject("company");
        return companyId == null || companyId.equals(main.optString("id")) ? main : all.find("companies", companyId);
    }

    /** A seed list by name ("leads", "followups", ...), this company's records; empty when absent. */
    public JSONArray list(String name) {
        JSONArray a = seed.optJSONArray(name);
        if (a == null) return new JSONArray();
        if (companyId == null || SHARED.contains(name)) return a;
        JSONArray mine = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && companyId.equals(companyOf(o))) mine.put(o);
        }
        if ("users".equals(name)) {
            for (JSONObject m : where("memberships", m -> companyId.equals(m.optString("company_id")))) {
                JSONObject u = all.user(m.optString("user_id"));
                try {
                    if (u != null) mine.put(new JSONObject(u.toString()).put("company_id", companyId)
                            .put("role", m.optString("role")).put("is_owner", m.optBoolean("is_owner")));
                } catch (Exception e) { throw new IllegalStateException(e); }
            }
        }
        return mine;
    }

    /** A seed object by name ("setup_questions", ...); empty when absent. */
    public JSONObject object(String name) {
        JSONObject o = seed.optJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    public List<JSONObject> where(String list, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && p.test(o)) out.add(o);
        }
        return out;
    }

    public JSONObject find(String list, String id) {
        List<JSONObject> l = where(list, o -> id != null && id.equals(o.optString("id")));
        return l.isEmpty() ? null : l.get(0);
    }

    public JSONObject user(String id) { return find("users", id); }

    public JSONObject userByEmail(String email) {
        List<JSONObject> l = where("users", o -> o.optString("email").equalsIgnoreCase(email == null ? "" : email.trim()));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Ids of the users a manager leads (its teams' members); admins see everyone. */
    public List<String> teamOf(JSONObject me) {
        List<String> ids = new ArrayList<>();
        if ("admin".equals(me.optString("role"))) {
            for (JSONObject u : where("users", o -> true)) ids.add(u.optString("id"));
            return ids;
        }
        ids.add(me.optString("id"));
        for (JSONObject t : where("teams", o -> me.optString("id").equals(o.optString("manager_id")))) {
            JSONArray m = t.optJSONArray("member_ids");
            for (int i = 0; m != null && i < m.length(); i++) if (!ids.contains(m.optString(i))) ids.add(m.optString(i));
        }
        return ids;
    }

    // ── licence (always refuses) ─────────
    /** The company's licence: no plan, state read_only. */
    public JSONObject licence() throws Exception {
        int inUse = where("users", u -> !"inactive".equals(u.optString("status"))).size();
        JSONObject banner = new JSONObject().put("text", "No active licence: the CRM is view only.").put("level", "red");
        return new JSONObject()
                .put("state", "read_only")
                .put("plan_name", JSONObject.NULL)
                .put("ends_at", JSONObject.NULL)
                .put("is_beta", false)
                .put("banner", banner)
                .put("read_only_message", READ_ONLY_MESSAGE)
                .put("users_in_use", inUse)
                .put("users_cap", 0)
                .put("users_left", 0)
                .put("ai_used", 0)
                .put("ai_monthly", 0)
                .put("prices", list("prices"))
                .put("gst", new JSONObject().put("label", "+ 18% GST"));
    }

    // ── tokens ─────────
    public String issueToken(String userId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("stub.");
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), userId);
        return sb.toString();
    }

    public JSONObject userForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        JSONObject u = id == null ? null : user(id);
        return u != null && !"inactive".equals(u.optString("status")) ? u : null;
    }

    public void revoke(String token) { if (token != null) tokens.remove(token); }

    // ── time ─────────
    public static String ist(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(IST);
        return f.format(new Date(ms));
    }

    /** IST "yyyy-MM-dd HH:mm:ss" (or with 'T') to ms; 0 when unreadable. */
    public static long parse(String s) {
        if (s == null || s.length() < 10) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat(s.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(IST);
            return f.parse(s.replace('T', ' ')).getTime();
        } catch (Exception e) { return 0; }
    }

    /** Start of the IST day holding ms, plus days. */
    public static long dayStart(long ms, int days) {
        Calendar c = Calendar.getInstance(IST, Locale.US);
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static void resolveTimes(Object node, long now) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> it = o.keys();
            List<String> keys = new ArrayList<>();
            while (it.hasNext()) keys.add(it.next());
            for (String k : keys) {
                Object v = o.opt(k);
                if (v instanceof String) {
                    String t = relative((String) v, now);
                    if (t != null) o.put(k, t);
                } else resolveTimes(v, now);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.opt(i);
                if (v instanceof String) {
                    String t = relative((String) v, now);
                    if (t != null) a.put(i, t);
                } else resolveTimes(v, now);
            }
        }
    }

    private static String relative(String v, long now) {
        Matcher m = RELATIVE.matcher(v);
        if (!m.matches()) return null;
        long day = dayStart(now, Integer.parseInt(m.group(1).replace("+", "")));
        return ist(day + (Integer.parseInt(m.group(2)) * 60L + Integer.parseInt(m.group(3))) * 60_000L);
    }
}
