// Stand-in for the alarm company's cloud web API: its in-memory state, for the host and tests.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static stub.cloud.CloudServer.put;

/**
 * Everything the stand-in knows: the seed data as mutable JSON (accounts, sites with their panels, cameras,
 * followers and events, reference lists), plus what requests create: access tokens, site sessions, e-mailed
 * keys and the outbox. All access happens under the server's lock on this object.
 */
public class CloudState {

    /** Link types the app's e-mail link handler knows (query parameter "t"). */
    public static final int MAIL_INVITATION = 4, MAIL_PASSWORD_RESET = 6, MAIL_REGISTRATION = 12, MAIL_VERIFY = 14;
    static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE, TOKEN_LIFE = 60 * MINUTE, KEY_LIFE = DAY;

    final JSONObject data;
    final long startedAt = System.currentTimeMillis();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> keys = new HashMap<>();
    private final Map<String, List<String>> outbox = new LinkedHashMap<>();
    private String baseUrl;
    private int nextId = 1000;

    /** Reads the seed file and turns its relative times and compact fields into state. */
    CloudState(File dataFile) throws IOException {
        data = parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (JSONObject account : list("accounts")) {
            put(account, "passwordChangedAt", utc(startedAt - account.optInt("passwordChangedDaysAgo") * DAY));
            if (!account.optBoolean("emailVerified")) {
                put(account, "unverifiedAllowedUntil", utc(startedAt + account.optInt("unverifiedAllowedDays") * DAY));
            }
            put(account, "billingContextSince", utc(startedAt - 30 * DAY));
        }
        for (JSONObject site : list("sites")) {
            PanelApi.prepare(this, site);
            JSONObject billing = site.optJSONObject("billing");
            if (billing != null) {
                long expires = startedAt + billing.optInt("expiresInDays") * DAY;
                put(billing, "subscriptionPurchaseDate", local(expires - 365 * DAY));
                put(billing, "subscriptionExpireDate", local(expires));
                put(billing, "gracePeriodEndDate", local(expires + billing.optInt("graceDays") * DAY));
            }
        }
        for (JSONObject inv : list("invitations")) {
            put(inv, "state", 1);
        }
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Sends the seeded invitations, as the cloud would have e-mailed them. */
    void sendStartupMail() {
        for (JSONObject inv : list("invitations")) {
            put(inv, "key", issueKey(inv.optInt("type"), inv.optString("email"), new JSONObject()));
        }
    }

    // ---- accounts, sites and reference lists ------------------------------------------------------

    /** The objects of a top-level array of the data, live. */
    List<JSONObject> list(String name) {
        return objects(data.optJSONArray(name));
    }

    JSONObject account(int userId) {
        for (JSONObject a : list("accounts")) if (a.optInt("userId") == userId) return a;
        return null;
    }

    public JSONObject accountByEmail(String email) {
        for (JSONObject a : list("accounts")) if (a.optString("email").equalsIgnoreCase(email == null ? "" : email.trim())) return a;
        return null;
    }

    /** The live site object (seed form plus state), or null; added routes may keep their own data in it. */
    public JSONObject site(int siteId) {
        for (JSONObject s : list("sites")) if (s.optInt("id") == siteId) return s;
        return null;
    }

    /** The sites the user may open. */
    List<JSONObject> sitesOf(int userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : list("sites")) if (contains(s.optJSONArray("users"), userId)) out.add(s);
        return out;
    }

    JSONObject timezone(int id) {
        for (JSONObject t : list("timezones")) if (t.optInt("id") == id) return t;
        return null;
    }

    /** A new id for anything the requests create (sites, followers, accounts). */
    int newId() {
        return ++nextId;
    }

    /** A stand-in password rule: at least 8 characters with letters and digits. */
    static boolean passwordOk(String password) {
        return password != null && password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }

    // ---- tokens and sessions ---------------------------------------------------------------------

    /** A fresh access token for the user, answered as AuthLogin reads it. */
    JSONObject issueToken(int userId) {
        JSONObject t = new JSONObject();
        put(t, "accessToken", UUID.randomUUID().toString().replace("-", ""));
        put(t, "tokenType", "Bearer");
        put(t, "expiresAt", utc(System.currentTimeMillis() + TOKEN_LIFE));
        put(t, "refreshToken", UUID.randomUUID().toString().replace("-", ""));
        put(t, "userId", userId);
        put(t, "expiresMs", System.currentTimeMillis() + TOKEN_LIFE);
        tokens.put(t.optString("accessToken"), t);
        return t;
    }

    /** The account an unexpired access token belongs to, or null. */
    JSONObject accountOfToken(String token) {
        JSONObject t = token == null ? null : tokens.get(token);
        if (t == null || t.optLong("expiresMs") < System.currentTimeMillis()) return null;
        return account(t.optInt("userId"));
    }

    /** Trades a refresh token for a new access token; null when unknown. */
    JSONObject refresh(String refreshToken) {
        for (JSONObject t : tokens.values()) {
            if (t.optString("refreshToken").equals(refreshToken)) {
                put(t, "refreshToken", "used");
                return issueToken(t.optInt("userId"));
            }
        }
        return null;
    }

    /** Shortens every token and session so the next call must log in again (for tests of the 401 path). */
    public synchronized void expireAll() {
        for (JSONObject t : tokens.values()) put(t, "expiresMs", 0);
        for (JSONObject s : sessions.values()) put(s, "expiresMs", 0);
    }

    /** Opens a site session for the user. */
    JSONObject openSession(int userId, int siteId) {
        JSONObject s = new JSONObject();
        put(s, "sessionId", UUID.randomUUID().toString());
        put(s, "expiresAt", utc(System.currentTimeMillis() + TOKEN_LIFE));
        put(s, "userId", userId);
        put(s, "siteId", siteId);
        put(s, "expiresMs", System.currentTimeMillis() + TOKEN_LIFE);
        sessions.put(s.optString("sessionId"), s);
        return s;
    }

    /** True when the session is open, unexpired, and was opened by this user for this site. */
    boolean sessionValid(String sessionId, int userId, int siteId) {
        JSONObject s = sessionId == null ? null : sessions.get(sessionId);
        return s != null && s.optLong("expiresMs") >= System.currentTimeMillis()
                && s.optInt("userId") == userId && s.optInt("siteId") == siteId;
    }

    void closeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    // ---- e-mailed keys and the outbox --------------------------------------------------------------

    /** Issues a one-time key of a link type for an address and "sends" the link to it. */
    String issueKey(int type, String email, JSONObject extra) {
        String key = UUID.randomUUID().toString().replace("-", "");
        put(extra, "type", type);
        put(extra, "email", email);
        put(extra, "expiresMs", System.currentTimeMillis() + KEY_LIFE);
        keys.put(key, extra);
        String link = baseUrl + "/api/ic/invitation/redirector?v=" + key + "&t=" + type;
        outbox.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(link);
        System.out.println("[cloud stand-in] mail to " + email + ": " + link);
        return key;
    }

    /** The record of a key of the given type, or null when unknown, used up or of another type. */
    JSONObject key(String key, int type) {
        JSONObject k = key == null ? null : keys.get(key);
        return k != null && k.optInt("type") == type ? k : null;
    }

    static boolean expired(JSONObject key) {
        return key.optLong("expiresMs") < System.currentTimeMillis();
    }

    void useKey(String key) {
        keys.remove(key);
    }

    /** Makes a key look old, so the next use reports it expired (for tests). */
    public synchronized void expireKey(String key) {
        if (keys.containsKey(key)) put(keys.get(key), "expiresMs", 0);
    }

    /** The last link mailed to the address, or null. */
    public synchronized String lastMail(String email) {
        List<String> mails = outbox.get(email == null ? "" : email.toLowerCase(Locale.ROOT));
        return mails == null || mails.isEmpty() ? null : mails.get(mails.size() - 1);
    }

    // ---- JSON and time helpers -------------------------------------------------------------------

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad JSON: " + e.getMessage(), e);
        }
    }

    /** A deep copy, so a reply never hands out the live state. */
    static JSONObject copy(JSONObject o) {
        return parse(o.toString());
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    static boolean contains(JSONArray array, int value) {
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optInt(i, Integer.MIN_VALUE) == value) return true;
        return false;
    }

    /** A value of the object under a key compared case-insensitively (the app's bodies mix "City" and "city"). */
    static Object get(JSONObject o, String key) {
        if (o == null) return null;
        if (o.has(key)) return o.opt(key);
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) return o.opt(k);
        }
        return null;
    }

    /** The first of the keys present (case-insensitive) as a string, or the fallback. */
    static String str(JSONObject o, String fallback, String... names) {
        for (String n : names) {
            Object v = get(o, n);
            if (v != null && v != JSONObject.NULL) return v.toString();
        }
        return fallback;
    }

    /** The first of the keys present (case-insensitive) as an int, or the fallback. */
    static int num(JSONObject o, int fallback, String... names) {
        String s = str(o, null, names);
        try {
            return s == null ? fallback : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** {"a":"1"} to [{"key":"a","val":"1"}], the list form the app reads. */
    static JSONArray keyVals(JSONObject map) {
        JSONArray out = new JSONArray();
        if (map == null) return out;
        Iterator<String> it = map.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject kv = new JSONObject();
            put(kv, "key", k);
            put(kv, "val", map.optString(k));
            out.put(kv);
        }
        return out;
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" in UTC: how the cloud writes token and session expiry. */
    static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" in this machine's zone: how the app writes and reads panel and event times. */
    static String local(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(ms);
    }

    /** Reads a local "yyyy-MM-dd'T'HH:mm:ss" time; unreadable text gives the fallback. */
    static long parseLocal(String text, long fallback) {
        return parse(text, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US), fallback);
    }

    /** Reads a UTC "yyyy-MM-dd'T'HH:mm:ss" time; unreadable text gives the fallback. */
    static long parseUtc(String text, long fallback) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parse(text, f, fallback);
    }

    private static long parse(String text, SimpleDateFormat format, long fallback) {
        try {
            return format.parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return fallback;
        }
    }
}
