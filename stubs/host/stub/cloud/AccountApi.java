// Stand-in for the alarm company's cloud web API: accounts, registration, e-mailed keys, reference lists, app settings and billing calls, for the host and tests.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import stub.cloud.CloudServer.Reply;
import stub.cloud.SiteApi.Call;

import static stub.cloud.CloudServer.fail;
import static stub.cloud.CloudServer.ok;
import static stub.cloud.CloudServer.put;
import static stub.cloud.CloudServer.require;
import static stub.cloud.CloudState.num;
import static stub.cloud.CloudState.objects;
import static stub.cloud.CloudState.str;
import static stub.cloud.SiteApi.signedIn;

/**
 * Account-level calls: log-in and token refresh, user info and its edits, registration (check e-mail, enroll,
 * confirm), e-mail verification, password reset and change, invitations, terms acceptance, countries, states
 * and time zones, app settings, push registration, and the two billing calls. Keys go out through the outbox.
 */
final class AccountApi {

    /** The age in days at which a password is due for a change (three months). */
    static final int PASSWORD_MAX_AGE_DAYS = 90;

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    static void register(CloudServer s) {
        CloudState st = s.state();
        s.on("POST", "/api/auth/login", r -> login(st, r.json()));
        s.on("POST", "/api/auth/tokenrefresh", r -> {
            JSONObject token = st.refresh(r.query.get("refreshtoken"));
            return token == null ? fail(401, 0, null, null) : ok(tokenWire(token));
        });
        s.on("GET", "/api/ic/user/info", signedIn(st, c -> ok(userInfo(c.state, c.account))));
        s.on("POST", "/api/ic/user", signedIn(st, AccountApi::updateUser));
        s.on("PUT", "/api/ic/user/verify", signedIn(st, AccountApi::requestVerification));
        s.on("GET", "/api/ic/user/verify", r -> verificationInfo(st, r.query.get("validationkey")));
        s.on("POST", "/api/ic/user/verify", r -> verify(st, r));
        s.on("GET", "/api/wuws/register/checkEmail", r -> checkEmail(st, r.query.get("email")));
        s.on("POST", "/api/wuws/Register/enroll2?", r -> enroll(st, r.json()));
        s.on("POST", "/api/wuws/Register/verify", r -> confirmRegistration(st, r.json()));
        s.on("POST", "/api/ic/invitation/info", r -> invitationInfo(st, r.query.containsKey("invitationidentifier")
                ? r.query.get("invitationidentifier") : r.json().optString("invitationIdentifier")));
        s.on("POST", "/api/ic/invitation", r -> answerInvitation(st, r.json()));
        s.on("PUT", "/api/ic/user/PasswordReset", r -> passwordReset(st, r.json()));
        s.on("GET", "/api/ic/user/PasswordReset/info", r -> resetInfo(st, r.query.get("resetkey"), null));
        s.on("POST", "/api/ic/user/PasswordReset", r -> resetInfo(st, r.json().optString("resetKey"), r.json()));
        s.on("POST", "/api/ic/user/Password", signedIn(st, AccountApi::changePassword));
        s.on("POST", "/api/ic/user/PostponePasswordChange", signedIn(st, c -> {
            long until = System.currentTimeMillis() + num(c.body(), 0, "PostponeInterval") * CloudState.DAY;
            put(c.account, "passwordChangePostponedUntil", CloudState.utc(until));
            // The password's date moves so that it comes of age (a change is due) when the postponement ends.
            put(c.account, "passwordChangedAt", CloudState.utc(until - PASSWORD_MAX_AGE_DAYS * CloudState.DAY));
            return ok(passwordInfo(c.account));
        }));
        s.on("POST", "/api/ic/user/termsAndConditionsAccept", signedIn(st, c -> {
            put(c.account, "tcAccepted", st.data.optInt("termsRevision"));
            return ok(terms(st, c.account));
        }));

        s.on("GET", "/api/ic/country/Index", r -> page(st.list("countries"), r.query, "states"));
        s.on("GET", "/api/ic/country/(\\d+)", r -> {
            JSONObject country = country(st, r.intGroup(1));
            if (country == null) return fail(404, -1, "Country not found", null);
            JSONObject w = CloudState.copy(country);
            w.remove("states");
            return ok(w);
        });
        s.on("GET", "/api/ic/country/(\\d+)/states", r -> {
            JSONObject country = country(st, r.intGroup(1));
            return country == null ? fail(404, -1, "Country not found", null) : ok(country.optJSONArray("states"));
        });
        s.on("GET", "/api/ic/timezone/Index", r -> page(st.list("timezones"), r.query, "windowsTzName"));

        s.on("POST", "/api/wuws/AppSettings/GetAll", signedIn(st, c -> ok(SiteApi.array(c.account, "appSettings"))));
        s.on("POST", "/api/wuws/AppSettings/Set", signedIn(st, AccountApi::setAppSettings));
        s.on("POST", "/api/wuws/Notification/Register", signedIn(st, c -> SiteApi.pushRegistration(c, c.account, true)));
        s.on("POST", "/api/wuws/Notification/UnRegister", signedIn(st, c -> SiteApi.pushRegistration(c, c.account, false)));
        s.on("POST", "/api/wuws/billing/verifyGooglePurchase", signedIn(st, c -> {
            Reply missing = require(c.body(), "packageName", "subscriptionId", "token");
            return missing != null ? missing : fail(422, -1, "The purchase could not be verified", null);
        }));
        s.on("POST", "/api/wuws/user/ExistingUserAcknowledgeFreeTrial", signedIn(st, c -> {
            if (c.account.optInt("billingContext") != 1) return fail(422, -1, "There is no free trial to acknowledge", null);
            put(c.account, "billingContext", 2);
            put(c.account, "billingContextSince", CloudState.local(System.currentTimeMillis()));
            return ok(null);
        }));
    }

    // ---- log-in and user info -------------------------------------------------------------------

    /** Checks the password and hands out an access token; a wrong one answers 401 with no text (the app words it). */
    private static Reply login(CloudState st, JSONObject b) {
        Reply missing = require(b, "userName", "password");
        if (missing != null) return missing;
        JSONObject account = st.accountByEmail(b.optString("userName"));
        if (account == null || !account.optString("password").equals(b.optString("password"))) return fail(401, 0, null, null);
        return ok(tokenWire(st.issueToken(account.optInt("userId"))));
    }

    private static JSONObject tokenWire(JSONObject token) {
        JSONObject w = CloudState.copy(token);
        w.remove("userId");
        w.remove("expiresMs");
        return w;
    }

    /** The account as UserInfo reads it, with password age and whether new terms await acceptance. */
    static JSONObject userInfo(CloudState st, JSONObject a) {
        JSONObject o = new JSONObject();
        put(o, "userId", a.optInt("userId"));
        put(o, "email", a.optString("email"));
        put(o, "name", a.optString("name"));
        put(o, "roleName", "End user");
        put(o, "createdAt", CloudState.utc(st.startedAt - 365 * CloudState.DAY));
        put(o, "location", a.optJSONObject("location"));
        put(o, "emailVerified", a.optBoolean("emailVerified"));
        put(o, "permissions", new JSONArray());
        put(o, "assignedRegions", new JSONArray());
        if (!a.optBoolean("emailVerified")) put(o, "unverfiedUserAllowedUntil", a.optString("unverifiedAllowedUntil"));
        put(o, "userVerificationPending", a.has("pendingEmail"));
        put(o, "passwordInfo", passwordInfo(a));
        put(o, "termsAndConditions", terms(st, a));
        return o;
    }

    private static JSONObject passwordInfo(JSONObject a) {
        JSONObject o = new JSONObject();
        put(o, "passwordLastChangedAt", a.optString("passwordChangedAt"));
        if (a.has("passwordChangePostponedUntil")) put(o, "passwordChangePostponedUntil", a.optString("passwordChangePostponedUntil"));
        return o;
    }

    private static JSONObject terms(CloudState st, JSONObject a) {
        int revision = st.data.optInt("termsRevision");
        JSONObject o = new JSONObject();
        put(o, "displayPopup", a.optInt("tcAccepted") < revision);
        put(o, "mustAcceptMessage", a.optInt("tcAccepted") < revision);
        put(o, "tcRevision", revision);
        put(o, "rcTcRevision", revision);
        return o;
    }

    /** Changes name, location and (when sent) password. */
    private static Reply updateUser(Call c) {
        JSONObject b = c.body();
        String password = b.optString("password", "");
        if (!password.isEmpty()) {
            if (!CloudState.passwordOk(password)) return fail(422, -1, "Failed password complexity policy!", null);
            setPassword(c.account, password);
        }
        if (!b.optString("name").isEmpty()) put(c.account, "name", b.optString("name"));
        JSONObject loc = b.optJSONObject("location");
        if (loc != null) put(c.account, "location", loc);
        return ok(userInfo(c.state, c.account));
    }

    private static void setPassword(JSONObject account, String password) {
        put(account, "password", password);
        put(account, "passwordChangedAt", CloudState.utc(System.currentTimeMillis()));
        account.remove("passwordChangePostponedUntil");
    }

    /** Changes the password after checking the current one. */
    private static Reply changePassword(Call c) {
        Reply missing = require(c.body(), "CurrentPassword", "Password");
        if (missing != null) return missing;
        if (!c.account.optString("password").equals(str(c.body(), "", "CurrentPassword"))) {
            return fail(422, -1, "Incorrect current password!", null);
        }
        if (!CloudState.passwordOk(str(c.body(), "", "Password"))) return fail(422, -1, "Failed password complexity policy!", null);
        setPassword(c.account, str(c.body(), "", "Password"));
        return ok(passwordInfo(c.account));
    }

    // ---- e-mail verification ------------------------------------------------------------------

    /** Mails a verification key (link type 14) to the address the user wants to verify as their user name. */
    private static Reply requestVerification(Call c) {
        String email = str(c.body(), "", "newEmail").trim();
        if (!email.matches(EMAIL)) return fail(422, -1, "Invalid email!", null);
        JSONObject other = c.state.accountByEmail(email);
        if (other != null && other != c.account) return fail(422, -1, "User with this email already exists!", null);
        if (other == c.account && c.account.optBoolean("emailVerified")) return fail(422, -1, "The user account is already verified!", null);
        put(c.account, "pendingEmail", email);
        JSONObject extra = new JSONObject();
        put(extra, "userId", c.userId());
        c.state.issueKey(CloudState.MAIL_VERIFY, email, extra);
        return ok(null);
    }

    /** What the verification link shows before the user confirms: the account's details and the new address. */
    private static Reply verificationInfo(CloudState st, String key) {
        JSONObject k = st.key(key, CloudState.MAIL_VERIFY);
        if (k == null) return fail(422, -1, "Invalid validation key!", null);
        JSONObject a = st.account(k.optInt("userId"));
        JSONObject loc = a.optJSONObject("location") == null ? new JSONObject() : a.optJSONObject("location");
        JSONObject o = new JSONObject();
        put(o, "name", a.optString("name"));
        put(o, "phone", loc.optString("phone1"));
        put(o, "address", loc.optString("address1"));
        put(o, "city", loc.optString("town"));
        put(o, "zipCode", loc.optString("zipCode"));
        put(o, "countryId", loc.optInt("countryId"));
        put(o, "state", loc.optString("state"));
        put(o, "newEmail", k.optString("email"));
        put(o, "currentUsername", a.optString("email"));
        if (CloudState.expired(k)) {
            JSONObject env = CloudServer.envelope(422, -1, "Username validation key has expired!", null, null);
            put(env, "response", o);
            return CloudServer.json(422, env);
        }
        return ok(o);
    }

    /** Confirms a verification key with the user's details: the new address becomes the verified user name. */
    private static Reply verify(CloudState st, CloudServer.Request r) {
        JSONObject b = r.json();
        JSONObject k = st.key(str(b, null, "validationKey"), CloudState.MAIL_VERIFY);
        if (k == null) return fail(422, -1, "Invalid validation key!", null);
        if (CloudState.expired(k)) return fail(422, -1, "Username validation key has expired!", null);
        JSONObject a = st.account(k.optInt("userId"));
        JSONObject caller = st.accountOfToken(r.accessToken());
        if (r.accessToken() != null && caller != a) return fail(401, 0, null, null);
        JSONObject other = st.accountByEmail(k.optString("email"));
        if (other != null && other != a) return fail(422, -1, "User with this email already exists!", null);
        put(a, "email", k.optString("email"));
        put(a, "emailVerified", true);
        a.remove("pendingEmail");
        if (!str(b, "", "Name").isEmpty()) put(a, "name", str(b, "", "Name"));
        JSONObject loc = a.optJSONObject("location") == null ? new JSONObject() : a.optJSONObject("location");
        put(loc, "town", str(b, loc.optString("town"), "City"));
        put(loc, "address1", str(b, loc.optString("address1"), "Address"));
        put(loc, "zipCode", str(b, loc.optString("zipCode"), "ZipCode"));
        put(loc, "countryId", num(b, loc.optInt("countryId"), "CountryId"));
        put(loc, "state", str(b, loc.optString("state"), "State"));
        put(loc, "phone1", str(b, loc.optString("phone1"), "Phone"));
        put(a, "location", loc);
        st.useKey(str(b, null, "validationKey"));
        return ok(userInfo(st, a));
    }

    // ---- registration ---------------------------------------------------------------------------

    /**
     * 200 when no account uses the address; 422 with errorTextCodeID "37" for an unverified account (the app
     * then resends its registration) and "36" for a verified one (taken).
     */
    private static Reply checkEmail(CloudState st, String email) {
        if (email == null || !email.trim().matches(EMAIL)) return fail(422, -1, "Invalid email!", "16");
        JSONObject a = st.accountByEmail(email);
        if (a == null) {
            JSONObject o = new JSONObject();
            put(o, "email", email.trim());
            return ok(o);
        }
        return fail(422, -1, "User with this email is already registered.", a.optBoolean("emailVerified") ? "36" : "37");
    }

    /**
     * Self-registration: creates (or, for a still unverified address, renews) the account and registers its
     * panel as a site, then mails the confirmation key (link type 12). Domain outcomes come as createResult.
     */
    private static Reply enroll(CloudState st, JSONObject b) {
        Reply missing = require(b, "useranme", "password", "name");
        if (missing != null) return missing;
        String email = b.optString("useranme").trim();
        JSONObject response = new JSONObject();
        JSONObject account = st.accountByEmail(email);
        int result = !email.matches(EMAIL) ? 16 : account != null && account.optBoolean("emailVerified") ? 12 : 0;
        if (result == 0 && !b.optString("equipmentId").isEmpty()) {
            result = SiteApi.equipmentCheck(st, b, account == null ? -1 : account.optInt("userId"));
        }
        put(response, "createResult", result);
        if (result != 0) return ok(response);
        if (!CloudState.passwordOk(b.optString("password"))) return fail(422, -1, "Failed password complexity policy!", null);
        if (account == null) {
            account = new JSONObject();
            put(account, "userId", st.newId());
            put(account, "email", email);
            put(account, "tcAccepted", st.data.optInt("termsRevision"));
            put(account, "billingContext", 0);
            put(account, "billingContextSince", CloudState.local(System.currentTimeMillis()));
            st.data.optJSONArray("accounts").put(account);
        }
        put(account, "name", b.optString("name"));
        put(account, "emailVerified", false);
        put(account, "unverifiedAllowedUntil", CloudState.utc(System.currentTimeMillis() + 30 * CloudState.DAY));
        setPassword(account, b.optString("password"));
        put(account, "location", userLocation(b.optJSONObject("userContactDetails"), num(b, 1, "timeZoneId")));
        if (!b.optString("equipmentId").isEmpty()) {
            put(response, "siteId", SiteApi.createSite(st, account.optInt("userId"), b).optInt("id"));
        }
        JSONObject extra = new JSONObject();
        put(extra, "userId", account.optInt("userId"));
        st.issueKey(CloudState.MAIL_REGISTRATION, email, extra);
        return ok(response);
    }

    /** A user location from contact details {countryId, countryState, city, address, zipCode, phone}. */
    private static JSONObject userLocation(JSONObject d, int timeZoneId) {
        if (d == null) d = new JSONObject();
        JSONObject loc = new JSONObject();
        put(loc, "countryId", num(d, 0, "countryId"));
        put(loc, "state", str(d, "", "countryState", "state"));
        put(loc, "town", str(d, "", "city", "town"));
        put(loc, "address1", str(d, "", "address"));
        put(loc, "zipCode", str(d, "", "zipCode"));
        put(loc, "phone1", str(d, "", "phone"));
        put(loc, "timeZoneId", timeZoneId);
        return loc;
    }

    /** Confirms a self-registration key: createResult 0 with the user name, or 13 for a wrong or old key. */
    private static Reply confirmRegistration(CloudState st, JSONObject b) {
        String key = b.optString("validationKey");
        JSONObject k = st.key(key, CloudState.MAIL_REGISTRATION);
        JSONObject response = new JSONObject();
        if (k == null || CloudState.expired(k)) {
            put(response, "createResult", 13);
            return ok(response);
        }
        JSONObject a = st.account(k.optInt("userId"));
        put(a, "emailVerified", true);
        st.useKey(key);
        put(response, "createResult", 0);
        put(response, "useranme", a.optString("email"));
        put(response, "name", a.optString("name"));
        return ok(response);
    }

    // ---- invitations ----------------------------------------------------------------------------

    private static JSONObject invitation(CloudState st, String key) {
        for (JSONObject inv : st.list("invitations")) if (inv.optString("key").equals(key)) return inv;
        return null;
    }

    /** What an invitation link shows: the invitee, the site, and whether the address still needs an account. */
    private static Reply invitationInfo(CloudState st, String key) {
        JSONObject inv = invitation(st, key);
        if (inv == null) return fail(422, -1, "Invalid validation key!", null);
        if (inv.optInt("state") != 1) return fail(422, -1, "Invitation already at final state", "18");
        JSONObject a = st.accountByEmail(inv.optString("email"));
        JSONObject loc = a == null || a.optJSONObject("location") == null ? new JSONObject() : a.optJSONObject("location");
        JSONObject site = st.site(inv.optInt("siteId"));
        JSONObject o = new JSONObject();
        put(o, "email", inv.optString("email"));
        put(o, "name", a == null ? inv.optString("name") : a.optString("name"));
        put(o, "phone1", loc.optString("phone1"));
        put(o, "phone2", loc.optString("phone2"));
        put(o, "address", loc.optString("address1"));
        put(o, "city", loc.optString("town"));
        put(o, "zipCode", loc.optString("zipCode"));
        put(o, "countryId", loc.optInt("countryId"));
        put(o, "countryState", loc.optString("state"));
        put(o, "siteName", site == null ? "" : site.optString("name"));
        put(o, "isNewUser", a == null);
        return ok(o);
    }

    /**
     * Accepts (state 2) or declines (3) an invitation. Accepting creates the account for a new address (a
     * password is then required) and adds the invitee to the site.
     */
    private static Reply answerInvitation(CloudState st, JSONObject b) {
        JSONObject inv = invitation(st, b.optString("invitationIdentifier"));
        if (inv == null) return fail(422, -1, "Invalid validation key!", null);
        if (inv.optInt("state") != 1) return fail(422, -1, "Invitation already at final state", "18");
        int answer = b.optInt("state");
        if (answer == 3) {
            put(inv, "state", 3);
            return ok(null);
        }
        if (answer != 2) return require(new JSONObject(), "state");
        JSONObject a = st.accountByEmail(inv.optString("email"));
        if (a == null) {
            Reply missing = require(b, "password", "name");
            if (missing != null) return missing;
            if (!CloudState.passwordOk(b.optString("password"))) return fail(422, -1, "Failed password complexity policy!", null);
            a = new JSONObject();
            put(a, "userId", st.newId());
            put(a, "email", inv.optString("email"));
            put(a, "name", b.optString("name"));
            put(a, "emailVerified", true);
            put(a, "tcAccepted", st.data.optInt("termsRevision"));
            put(a, "billingContext", 0);
            put(a, "billingContextSince", CloudState.local(System.currentTimeMillis()));
            setPassword(a, b.optString("password"));
            JSONObject contact = CloudState.copy(b);
            put(a, "location", userLocation(contact, 1));
            st.data.optJSONArray("accounts").put(a);
        }
        JSONObject site = st.site(inv.optInt("siteId"));
        if (site != null && !CloudState.contains(site.optJSONArray("users"), a.optInt("userId"))) {
            site.optJSONArray("users").put(a.optInt("userId"));
        }
        put(inv, "state", 2);
        return ok(null);
    }

    // ---- password reset -------------------------------------------------------------------------

    /** Mails a reset key (link type 6) to a known address. */
    private static Reply passwordReset(CloudState st, JSONObject b) {
        JSONObject a = st.accountByEmail(b.optString("email"));
        if (a == null) return fail(422, -1, "Invalid email!", null);
        JSONObject extra = new JSONObject();
        put(extra, "userId", a.optInt("userId"));
        st.issueKey(CloudState.MAIL_PASSWORD_RESET, a.optString("email"), extra);
        return ok(who(a));
    }

    /** Looks up a reset key (code 8006 when expired); with a body carrying a password, sets it and uses the key up. */
    private static Reply resetInfo(CloudState st, String key, JSONObject setPassword) {
        JSONObject k = st.key(key, CloudState.MAIL_PASSWORD_RESET);
        if (k == null) return fail(422, -1, "Invalid password reset key!", "8005");
        if (CloudState.expired(k)) return fail(422, -1, "Password reset key has expired!", "8006");
        JSONObject a = st.account(k.optInt("userId"));
        if (setPassword != null) {
            Reply missing = require(setPassword, "password");
            if (missing != null) return missing;
            if (!CloudState.passwordOk(setPassword.optString("password"))) return fail(422, -1, "Failed password complexity policy!", null);
            setPassword(a, setPassword.optString("password"));
            st.useKey(key);
        }
        return ok(who(a));
    }

    private static JSONObject who(JSONObject a) {
        JSONObject o = new JSONObject();
        put(o, "email", a.optString("email"));
        put(o, "name", a.optString("name"));
        return o;
    }

    // ---- reference lists and app settings -------------------------------------------------------

    private static JSONObject country(CloudState st, int id) {
        for (JSONObject c : st.list("countries")) if (c.optInt("id") == id) return c;
        return null;
    }

    /** {totalRows, rows} of a list, by the take and skip of the query; the internal key is left out of rows. */
    private static Reply page(List<JSONObject> all, java.util.Map<String, String> query, String internal) {
        int skip = Math.max(0, parse(query.get("skip"), 0)), take = Math.max(0, parse(query.get("take"), all.size()));
        JSONArray rows = new JSONArray();
        for (int i = skip; i < Math.min(all.size(), skip + take); i++) {
            JSONObject row = CloudState.copy(all.get(i));
            row.remove(internal);
            rows.put(row);
        }
        JSONObject o = new JSONObject();
        put(o, "totalRows", all.size());
        put(o, "rows", rows);
        return ok(o);
    }

    private static int parse(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Stores app settings [{key, val}] by key (e.g. "quickbuttons_101"), replacing ones of the same key; answers all
     * of them in an object, as the app reads this answer.
     */
    private static Reply setAppSettings(Call c) {
        List<JSONObject> items = objects(c.body().optJSONArray("settings"));
        if (items.isEmpty()) return require(c.body(), "settings");
        JSONArray list = SiteApi.array(c.account, "appSettings");
        for (JSONObject item : items) {
            String key = str(item, null, "key");
            if (key == null) return require(item, "key");
            for (JSONObject old : objects(list)) if (old.optString("key").equalsIgnoreCase(key)) SiteApi.remove(list, old);
            JSONObject kv = new JSONObject();
            put(kv, "key", key);
            put(kv, "val", str(item, "", "val"));
            list.put(kv);
        }
        JSONObject answer = new JSONObject();
        put(answer, "settings", list);
        return ok(answer);
    }
}
