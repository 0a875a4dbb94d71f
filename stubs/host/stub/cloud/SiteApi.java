// Stand-in for the alarm company's cloud web API: sites, site sessions, followers, cameras and NVRs, for the host and tests.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import stub.cloud.CloudServer.Handler;
import stub.cloud.CloudServer.Reply;
import stub.cloud.CloudServer.Request;

import static stub.cloud.CloudServer.fail;
import static stub.cloud.CloudServer.ok;
import static stub.cloud.CloudServer.put;
import static stub.cloud.CloudServer.require;
import static stub.cloud.CloudState.copy;
import static stub.cloud.CloudState.local;
import static stub.cloud.CloudState.objects;

/**
 * Site-level calls: the site list, site login with PIN and billing lock, site details and their edits,
 * resigning, alert recipients (followers), site settings and push registrations, camera and NVR P2P sessions,
 * rule triggers. Also holds the access checks every account and site call goes through.
 */
final class SiteApi {

    /** The signed-in account, the site (null for account calls) and the request of one call. */
    static final class Call {
        final CloudState state;
        final JSONObject account;
        final JSONObject site;
        final Request req;

        Call(CloudState state, JSONObject account, JSONObject site, Request req) {
            this.state = state;
            this.account = account;
            this.site = site;
            this.req = req;
        }

        JSONObject body() {
            return req.json();
        }

        int userId() {
            return account.optInt("userId");
        }
    }

    interface Action {
        Reply run(Call c) throws Exception;
    }

    /** Runs the action for the holder of a valid access token; otherwise answers 401. */
    static Handler signedIn(CloudState st, Action action) {
        return r -> {
            JSONObject account = st.accountOfToken(r.accessToken());
            if (account == null) return fail(401, 0, null, null);
            return action.run(new Call(st, account, null, r));
        };
    }

    /**
     * Runs the action on the site of path group 1 for a user of that site; with needSession the call must
     * also carry a session that user opened for that site. Pending delayed panics fall due first.
     */
    static Handler onSite(CloudState st, boolean needSession, Action action) {
        return signedIn(st, c -> {
            JSONObject site = st.site(c.req.intGroup(1));
            if (site == null) return fail(404, -1, "Site not found!", null);
            if (!CloudState.contains(site.optJSONArray("users"), c.userId())) {
                return fail(403, -1, "You are not authorized to operate the specified site", null);
            }
            if (needSession && !st.sessionValid(c.req.sessionToken(), c.userId(), site.optInt("id"))) {
                return fail(401, 0, null, null);
            }
            PanelApi.settlePanics(st, site);
            return action.run(new Call(st, c.account, site, c.req));
        });
    }

    static void register(CloudServer s) {
        CloudState st = s.state();
        s.on("POST", "/api/wuws/site/GetAll/v2", signedIn(st, SiteApi::getAll));
        s.on("POST", "/api/wuws/site/GetAllForUnverifiedUser", signedIn(st, SiteApi::getAllForUnverified));
        s.on("POST", "/api/wuws/site/GetSiteForUnverifiedUser", signedIn(st, SiteApi::getSiteForUnverified));
        s.on("POST", "/api/wuws/site/(\\d+)/Login", onSite(st, false, SiteApi::login));
        s.on("POST", "/api/wuws/site/(\\d+)/Logout", onSite(st, true, c -> {
            st.closeSession(c.req.sessionToken());
            return ok("Logged out");
        }));
        s.on("POST", "/api/wuws/site/(\\d+)/GetDetails", onSite(st, true, c -> ok(details(c))));
        s.on("GET", "/api/ic/site/(\\d+)", onSite(st, false, c -> ok(details(c))));
        s.on("POST", "/api/wuws/site/(\\d+)/UpdateDetails", onSite(st, true, SiteApi::updateDetails));
        s.on("POST", "/api/wuws/site/(\\d+)/resign", onSite(st, false, SiteApi::resign));
        s.on("POST", "/api/wuws/Register/createNewSite", signedIn(st, SiteApi::createNewSite));

        s.on("GET", "/api/wuws/site/(\\d+)/Follower", onSite(st, true, c -> ok(c.site.optJSONArray("followers"))));
        s.on("PUT", "/api/wuws/site/(\\d+)/Follower", onSite(st, true, c -> saveFollower(c, 0)));
        s.on("GET", "/api/wuws/site/(\\d+)/Follower/(\\d+)", onSite(st, false, c -> {
            JSONObject f = follower(c.site, c.req.intGroup(2));
            return f == null ? fail(404, -1, "Follower not found", null) : ok(f);
        }));
        s.on("POST", "/api/wuws/site/(\\d+)/Follower/(\\d+)", onSite(st, true, c -> saveFollower(c, c.req.intGroup(2))));
        s.on("DELETE", "/api/wuws/site/(\\d+)/Follower/(\\d+)", onSite(st, true, SiteApi::deleteFollower));

        s.on("POST", "/api/wuws/site/(\\d+)/settings/get", onSite(st, true, c -> ok(array(c.site, "settings"))));
        s.on("POST", "/api/wuws/site/(\\d+)/settings/set", onSite(st, true, SiteApi::setSettings));
        s.on("POST", "/api/wuws/site/(\\d+)/Notification/Register", onSite(st, true, c -> pushRegistration(c, c.site, true)));
        s.on("POST", "/api/wuws/site/(\\d+)/Notification/Unregister", onSite(st, true, c -> pushRegistration(c, c.site, false)));

        s.on("POST", "/api/wuws/site/(\\d+)/camera/([^/]+)/NewP2PSession", onSite(st, true, SiteApi::cameraSession));
        s.on("POST", "/api/wuws/site/(\\d+)/nvr/Index", onSite(st, true, c -> ok(nvrs(c.site))));
        s.on("POST", "/api/wuws/site/(\\d+)/nvr/(\\d+)", onSite(st, true, c -> {
            JSONObject nvr = nvr(c.site, c.req.intGroup(2));
            return nvr == null ? fail(404, -1, "There is no such NVR under this site.", null) : ok(nvrWire(nvr));
        }));
        s.on("POST", "/api/wuws/site/(\\d+)/nvr/(\\d+)/p2pSession", onSite(st, true, c -> nvrSession(c, -1)));
        s.on("POST", "/api/wuws/site/(\\d+)/nvr/(\\d+)/channel/(\\d+)/p2pSession", onSite(st, true, c -> nvrSession(c, c.req.intGroup(3))));

        s.on("POST", "/api/wuws/site/(\\d+)/SmartHome/GetRuleTriggers", onSite(st, true, SiteApi::getRuleTriggers));
        s.on("POST", "/api/wuws/site/(\\d+)/SmartHome/SetRuleTrigger", onSite(st, true, SiteApi::setRuleTrigger));
    }

    // ---- site list, login, details -----------------------------------------------------------------

    /** The caller's sites with their billing, and the account's billing context. */
    private static Reply getAll(Call c) {
        JSONArray sites = new JSONArray();
        for (JSONObject site : c.state.sitesOf(c.userId())) sites.put(listItem(site, c.userId()));
        JSONObject context = new JSONObject();
        put(context, "state", c.account.optInt("billingContext"));
        put(context, "stateEnteredAt", c.account.optString("billingContextSince"));
        put(context, "stateEndsAt", local(c.state.startedAt + 30 * CloudState.DAY));
        JSONObject response = new JSONObject();
        put(response, "sites", sites);
        put(response, "endUserBillingContext", context);
        return ok(response);
    }

    /** A site as the site list shows it to this user. */
    static JSONObject listItem(JSONObject site, int userId) {
        JSONObject o = new JSONObject();
        put(o, "id", site.optInt("id"));
        put(o, "siteUUID", site.optString("siteUUID"));
        put(o, "name", site.optString("name"));
        put(o, "ownerUserId", site.optInt("ownerUserId"));
        put(o, "masterUserId", site.optInt("ownerUserId"));
        put(o, "companyId", site.optInt("companyId"));
        put(o, "userId", userId);
        put(o, "userInvitationState", 2);
        put(o, "requirePin", site.optBoolean("requirePin"));
        JSONObject loc = site.optJSONObject("location");
        put(o, "siteDetailsMissing", loc == null || loc.optString("town").isEmpty() || loc.optString("address1").isEmpty());
        JSONObject billing = billingDetails(site);
        if (billing != null) put(o, "siteBillingDetails", billing);
        return o;
    }

    /**
     * The site's subscription as the app reads it, worked out from the dates: Active (1) before expiry,
     * OnGrace (3) until the grace end, Expired (4) after it. Null for a site that needs no subscription.
     */
    static JSONObject billingDetails(JSONObject site) {
        JSONObject b = site.optJSONObject("billing");
        if (b == null) return null;
        long now = System.currentTimeMillis();
        long expires = CloudState.parseLocal(b.optString("subscriptionExpireDate"), 0);
        long graceEnd = CloudState.parseLocal(b.optString("gracePeriodEndDate"), 0);
        JSONObject access = new JSONObject();
        put(access, "classVersion", 1);
        put(access, "siteSubscriptionState", now < expires ? 1 : now < graceEnd ? 3 : 4);
        put(access, "subscriptionPurchaseDate", b.optString("subscriptionPurchaseDate"));
        put(access, "subscriptionExpireDate", b.optString("subscriptionExpireDate"));
        put(access, "gracePeriodEndDate", b.optString("gracePeriodEndDate"));
        put(access, "paidBySiteOwnerCompany", false);
        put(access, "productId", b.optString("productId"));
        put(access, "subscriptionId", b.optString("subscriptionId"));
        put(access, "subscriptionPlatform", 2);
        put(access, "autoRenewProductId", b.optString("productId"));
        JSONObject details = new JSONObject();
        put(details, "classVersion", 1);
        put(details, "basicAccess", access);
        return details;
    }

    /**
     * Opens a site session. Refused with 403 and an empty session id for a site whose subscription has run out,
     * with result 51 for a wrong or missing PIN, and for an unverified account past its allowed period.
     */
    private static Reply login(Call c) {
        JSONObject billing = billingDetails(c.site);
        if (billing != null && billing.optJSONObject("basicAccess").optInt("siteSubscriptionState") == 4) {
            JSONObject response = new JSONObject();
            put(response, "sessionId", "");
            put(response, "siteBillingDetails", billing);
            JSONObject env = CloudServer.envelope(403, 403, "The site is locked until its subscription is renewed", null, null);
            put(env, "response", response);
            return CloudServer.json(403, env);
        }
        if (!c.account.optBoolean("emailVerified")
                && CloudState.parseUtc(c.account.optString("unverifiedAllowedUntil"), 0) < System.currentTimeMillis()) {
            return fail(422, -1, "To login to a site, you must first verify your account!", null);
        }
        String pin = pin(c.body(), "pinCode");
        if ((pin != null || c.site.optBoolean("requirePin")) && !c.site.optString("pin").equals(pin)) {
            return fail(422, 51, "Invalid PIN code", null);
        }
        JSONObject session = c.state.openSession(c.userId(), c.site.optInt("id"));
        JSONObject response = new JSONObject();
        put(response, "sessionId", session.optString("sessionId"));
        put(response, "expiresAt", session.optString("expiresAt"));
        if (billing != null) put(response, "siteBillingDetails", billing);
        return ok(response);
    }

    /** Site details as GetDetails answers them: location, company, panel, cameras, NVRs, doorbells, MS. */
    static JSONObject details(Call c) {
        JSONObject site = c.site;
        JSONObject o = listItem(site, c.userId());
        o.remove("siteBillingDetails");
        put(o, "timeZoneId", site.optInt("timeZoneId"));
        JSONObject tz = c.state.timezone(site.optInt("timeZoneId"));
        if (tz != null) put(o, "windowsTzName", tz.optString("windowsTzName"));
        for (String key : new String[]{"location", "company", "smartHome", "assignedMS", "eventGroupsAlertTypes", "unifiedDesign"}) {
            if (site.opt(key) != null) put(o, key, site.opt(key));
        }
        JSONObject panel = site.optJSONObject("panel");
        JSONObject cp = new JSONObject();
        put(cp, "id", site.optInt("id"));
        put(cp, "cpid", panel.optString("cpid"));
        put(cp, "isAcomEnabled", false);
        put(o, "controlPanel", cp);
        JSONArray cameras = new JSONArray();
        for (JSONObject cam : objects(site.optJSONArray("ipCameras"))) {
            JSONObject w = copy(cam);
            put(w, "cameraParameters", CloudState.keyVals(cam.optJSONObject("cameraParameters")));
            cameras.put(w);
        }
        put(o, "ipCameras", cameras);
        put(o, "nvrs", nvrs(site));
        JSONArray doorbells = new JSONArray();
        for (JSONObject vdb : objects(site.optJSONArray("vdBs"))) {
            JSONObject w = copy(vdb);
            put(w, "token", UUID.randomUUID().toString());
            put(w, "expiresAt", CloudState.utc(System.currentTimeMillis() + CloudState.DAY));
            doorbells.put(w);
        }
        put(o, "vdBs", doorbells);
        put(o, "profileFeatures", CloudState.keyVals(site.optJSONObject("profileFeatures")));
        put(o, "rcConfigurationParameters", CloudState.keyVals(site.optJSONObject("rcConfigurationParameters")));
        put(o, "panicButtonUserPermission", site.optBoolean("panicButtonUserPermission"));
        put(o, "pirSkip1stImage", false);
        return o;
    }

    /** Renames the site and changes its address, phone and time zone. */
    private static Reply updateDetails(Call c) {
        JSONObject b = c.body();
        Reply missing = require(b, "SiteName");
        if (missing != null) return missing;
        put(c.site, "name", CloudState.str(b, "", "SiteName"));
        put(c.site, "timeZoneId", CloudState.num(b, c.site.optInt("timeZoneId"), "TimeZoneId"));
        put(c.site, "location", location(c.state, b, c.site.optJSONObject("location")));
        PanelApi.touch(c.state, c.site, false);
        return ok(listItem(c.site, c.userId()));
    }

    /**
     * A site location from a body in either spelling (UpdateDetails "City", site details "city"/"town"); its
     * country code is the chosen country's, which site details are read back by.
     */
    static JSONObject location(CloudState st, JSONObject b, JSONObject old) {
        JSONObject loc = old == null ? new JSONObject() : old;
        int countryId = CloudState.num(b, loc.optInt("countryId"), "countryId");
        put(loc, "countryId", countryId);
        for (JSONObject country : st.list("countries")) {
            if (country.optInt("id") == countryId) put(loc, "countryCode", country.optString("isoAlpha2"));
        }
        put(loc, "state", CloudState.str(b, loc.optString("state"), "state", "countryState"));
        put(loc, "town", CloudState.str(b, loc.optString("town"), "city", "town"));
        String address = CloudState.str(b, null, "address", "address1");
        if (address != null) {
            // The app sends one street address and shows address1, a line break and address2 when there is an
            // address2: its first line is address1, the rest (if any) address2.
            int br = address.indexOf('\n');
            put(loc, "address1", br < 0 ? address : address.substring(0, br));
            put(loc, "address2", br < 0 ? null : address.substring(br + 1));
        }
        put(loc, "zip", CloudState.str(b, loc.optString("zip"), "zipCode", "zip"));
        String phone = CloudState.str(b, null, "phone");
        if (phone != null) put(loc, "phones", new JSONArray().put(phone));
        return loc;
    }

    /** The user leaves the site; it stays for its other users. */
    private static Reply resign(Call c) {
        String session = c.req.sessionToken();
        if (session != null && !c.state.sessionValid(session, c.userId(), c.site.optInt("id"))) return fail(401, 0, null, null);
        JSONArray users = c.site.optJSONArray("users");
        JSONArray left = new JSONArray();
        for (int i = 0; i < users.length(); i++) if (users.optInt(i) != c.userId()) left.put(users.optInt(i));
        put(c.site, "users", left);
        if (c.site.optInt("ownerUserId") == c.userId()) put(c.site, "ownerUserId", left.length() > 0 ? left.optInt(0) : 0);
        if (session != null) c.state.closeSession(session);
        return ok(null);
    }

    /** Registers a panel for the signed-in user as a new site; the checks give the app's CreateResult codes. */
    private static Reply createNewSite(Call c) {
        JSONObject b = c.body();
        Reply missing = require(b, "siteName", "equipmentId");
        if (missing != null) return missing;
        JSONObject response = new JSONObject();
        int result = equipmentCheck(c.state, b, c.userId());
        put(response, "createResult", result);
        if (result == 0) put(response, "siteId", createSite(c.state, c.userId(), b).optInt("id"));
        return ok(response);
    }

    /**
     * The CreateResult of registering the panel named in the body: 3 bad id, 10 not a control panel, 7 used by
     * a site of another user, 4 unknown, 5 PIN mismatch, 6 never connected, 0 fine.
     */
    static int equipmentCheck(CloudState st, JSONObject b, int userId) {
        String id = CloudState.str(b, "", "equipmentId");
        if (!id.matches("[0-9A-Fa-f]{12,15}")) return 3;
        if (CloudState.num(b, 1, "equipmentType") != 1) return 10;
        for (JSONObject s : st.list("sites")) {
            if (s.optJSONObject("panel").optString("cpid").equalsIgnoreCase(id)) return s.optInt("ownerUserId") == userId ? 0 : 7;
        }
        JSONObject eq = null;
        for (JSONObject e : st.list("equipment")) if (e.optString("equipmentId").equalsIgnoreCase(id)) eq = e;
        if (eq == null) return 4;
        if (!eq.optString("pin").equals(CloudState.str(b, "", "controlPanelPin"))) return 5;
        return eq.optBoolean("everConnected") ? 0 : 6;
    }

    /** The user's site for the body's panel: the existing one after a repeated registration, else a new one. */
    static JSONObject createSite(CloudState st, int userId, JSONObject b) {
        String cpid = CloudState.str(b, "", "equipmentId");
        for (JSONObject s : st.list("sites")) if (s.optJSONObject("panel").optString("cpid").equalsIgnoreCase(cpid)) return s;
        JSONObject site = new JSONObject();
        put(site, "id", st.newId());
        put(site, "name", CloudState.str(b, "My site", "siteName"));
        put(site, "ownerUserId", userId);
        put(site, "users", new JSONArray().put(userId));
        put(site, "pin", CloudState.str(b, "", "controlPanelPin"));
        put(site, "requirePin", false);
        put(site, "timeZoneId", CloudState.num(b, 1, "timeZoneId"));
        Object details = CloudState.get(b, "siteLocationDetails");
        put(site, "location", location(st, details instanceof JSONObject ? (JSONObject) details : new JSONObject(), null));
        put(site, "panel", CloudState.parse("{\"cpid\":\"" + cpid + "\",\"type\":3,\"online\":true,"
                + "\"partitions\":[{\"id\":1,\"name\":\"Partition 1\",\"groups\":[]}],\"zones\":[],\"outputs\":[]}"));
        put(site, "maxFollowers", 5);
        PanelApi.prepare(st, site);
        st.data.optJSONArray("sites").put(site);
        return site;
    }

    /** Sites of an unverified (older) account, looked up with that account's credentials. */
    private static Reply getAllForUnverified(Call c) {
        JSONObject other = unverified(c);
        if (other == null) return fail(422, -1, "This is not an email of an unverified user!", null);
        JSONArray sites = new JSONArray();
        for (JSONObject site : c.state.sitesOf(other.optInt("userId"))) sites.put(listItem(site, other.optInt("userId")));
        return ok(sites);
    }

    /** Moves one site of an unverified account to the signed-in user after checking its PIN. */
    private static Reply getSiteForUnverified(Call c) {
        JSONObject other = unverified(c);
        if (other == null) return fail(422, -1, "This is not an email of an unverified user!", null);
        JSONObject site = c.state.site(CloudState.num(c.body(), -1, "SiteId"));
        if (site == null || !CloudState.contains(site.optJSONArray("users"), other.optInt("userId"))) {
            return fail(404, -1, "Site not found!", null);
        }
        String pin = pin(c.body(), "Pin");
        if ((pin != null || site.optBoolean("requirePin")) && !site.optString("pin").equals(pin)) {
            return fail(422, 51, "Invalid PIN code", null);
        }
        if (!CloudState.contains(site.optJSONArray("users"), c.userId())) site.optJSONArray("users").put(c.userId());
        if (site.optInt("ownerUserId") == other.optInt("userId")) put(site, "ownerUserId", c.userId());
        return ok(listItem(site, c.userId()));
    }

    /** The PIN the body carries, or null when it carries none or an empty one. */
    private static String pin(JSONObject body, String key) {
        String pin = CloudState.str(body, null, key);
        return pin == null || pin.isEmpty() ? null : pin;
    }

    private static JSONObject unverified(Call c) {
        JSONObject other = c.state.accountByEmail(CloudState.str(c.body(), "", "UserName"));
        boolean match = other != null && !other.optBoolean("emailVerified")
                && other.optString("password").equals(CloudState.str(c.body(), "", "Password"));
        return match ? other : null;
    }

    // ---- followers, settings, push -----------------------------------------------------------------

    private static JSONObject follower(JSONObject site, int id) {
        for (JSONObject f : objects(site.optJSONArray("followers"))) if (f.optInt("followerId") == id) return f;
        return null;
    }

    /** Adds (id 0) or replaces a follower; at most maxFollowers per site (result 76 beyond). */
    private static Reply saveFollower(Call c, int id) {
        JSONObject f = c.body().optJSONObject("follower");
        if (f == null) return require(new JSONObject(), "follower");
        Reply missing = require(f, "contact");
        if (missing != null) return missing;
        if (f.optString("email").isEmpty() && f.optString("phone").isEmpty()) return require(f, "email");
        JSONArray list = array(c.site, "followers");
        if (id == 0) {
            if (list.length() >= c.site.optInt("maxFollowers", 5)) return fail(422, 76, "The maximum number of followers has been reached", null);
            f = copy(f);
            put(f, "followerId", c.state.newId());
            list.put(f);
            return ok(f);
        }
        JSONObject old = follower(c.site, id);
        if (old == null) return fail(404, -1, "Follower not found", null);
        Iterator<String> keys = f.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (!k.equals("followerId")) put(old, k, f.opt(k));
        }
        return ok(old);
    }

    private static Reply deleteFollower(Call c) {
        JSONObject f = follower(c.site, c.req.intGroup(2));
        if (f == null) return fail(404, -1, "Follower not found", null);
        remove(c.site.optJSONArray("followers"), f);
        return ok(f);
    }

    /** Stores settings [{Key, Val}] by key, replacing ones of the same key. */
    private static Reply setSettings(Call c) {
        JSONArray list = array(c.site, "settings");
        for (JSONObject item : objects(c.body().optJSONArray("settings"))) {
            String key = CloudState.str(item, null, "Key");
            if (key == null) continue;
            for (JSONObject old : objects(list)) if (old.optString("Key").equalsIgnoreCase(key)) remove(list, old);
            JSONObject kv = new JSONObject();
            put(kv, "Key", key);
            put(kv, "Val", CloudState.str(item, "", "Val"));
            list.put(kv);
        }
        return ok(list);
    }

    /** Adds or removes a push registration (by device token) of an account or a site. */
    static Reply pushRegistration(Call c, JSONObject owner, boolean add) {
        Reply missing = require(c.body(), "deviceToken");
        if (missing != null) return missing;
        JSONArray list = array(owner, "pushRegistrations");
        String token = c.body().optString("deviceToken");
        String app = c.body().optString("applicationId");
        for (JSONObject r : objects(list)) if (r.optString("deviceToken").equals(token) && (add || r.optString("applicationId").equals(app))) remove(list, r);
        if (add) {
            JSONObject r = copy(c.body());
            r.remove("sessionToken");
            put(r, "userId", c.userId());
            list.put(r);
        }
        return ok(null);
    }

    // ---- cameras, NVRs, rule triggers ------------------------------------------------------------------

    /** A P2P session for a camera reached through the P2P cloud (type 22); its serial is the P2P uid. */
    private static Reply cameraSession(Call c) {
        for (JSONObject cam : objects(c.site.optJSONArray("ipCameras"))) {
            if (String.valueOf(cam.optInt("id")).equals(c.req.group(2))) {
                String uid = cam.optJSONObject("cameraParameters").optString("SN");
                if (cam.optInt("type") != 22 || uid.isEmpty()) break;
                return ok(p2p(uid));
            }
        }
        return fail(422, -1, "The specified camera is not registered under RC, or is not usable for this site.", null);
    }

    /** A P2P session for the NVR, or for one of its channels that has a camera. */
    private static Reply nvrSession(Call c, int channel) {
        JSONObject nvr = nvr(c.site, c.req.intGroup(2));
        if (nvr == null) return fail(404, -1, "There is no such NVR under this site.", null);
        JSONArray channels = new JSONArray();
        for (JSONObject cam : objects(c.site.optJSONArray("ipCameras"))) {
            if (cam.optInt("nvrId") == nvr.optInt("id")) channels.put(cam.optInt("nvrChannelNo"));
        }
        if (channel >= 0 && !CloudState.contains(channels, channel)) {
            return fail(422, -1, "The specified channel does not have a camera that's assigned to this site.", null);
        }
        JSONObject o = p2p(nvr.optString("p2pUid"));
        put(o, "channels", channels);
        put(o, "channelNo", nvr.optInt("channels"));
        return ok(o);
    }

    private static JSONObject p2p(String uid) {
        JSONObject o = new JSONObject();
        put(o, "p2pUid", uid);
        put(o, "authenticationToken", UUID.randomUUID().toString().replace("-", ""));
        put(o, "p2pSessionTimeOut", 300);
        return o;
    }

    private static JSONObject nvr(JSONObject site, int id) {
        for (JSONObject n : objects(site.optJSONArray("nvrs"))) if (n.optInt("id") == id) return n;
        return null;
    }

    private static JSONArray nvrs(JSONObject site) {
        JSONArray out = new JSONArray();
        for (JSONObject n : objects(site.optJSONArray("nvrs"))) out.put(nvrWire(n));
        return out;
    }

    private static JSONObject nvrWire(JSONObject nvr) {
        JSONObject w = copy(nvr);
        w.remove("channels");
        return w;
    }

    /** The stored triggers of the rules the app names in currentNGRuleIDs. */
    private static Reply getRuleTriggers(Call c) {
        JSONArray ids = c.body().optJSONArray("currentNGRuleIDs");
        JSONArray out = new JSONArray();
        for (JSONObject t : objects(array(c.site, "ruleTriggers"))) if (CloudState.contains(ids, t.optInt("ruleId"))) out.put(t);
        return ok(out);
    }

    /** Stores a rule's trigger (replacing the rule's earlier one) and answers the panel status. */
    private static Reply setRuleTrigger(Call c) {
        JSONObject t = c.body().optJSONObject("NGRuleTriggerEntry");
        if (t == null) return require(c.body(), "NGRuleTriggerEntry");
        JSONArray list = array(c.site, "ruleTriggers");
        for (JSONObject old : objects(list)) if (old.optInt("ruleId") == t.optInt("ruleId")) remove(list, old);
        list.put(copy(t));
        return ok(PanelApi.status(c.site));
    }

    // ---- small helpers ------------------------------------------------------------------------------

    /** The live array under the key, created empty when absent. */
    static JSONArray array(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(o, key, a);
        }
        return a;
    }

    /** Removes the element (by identity) from the array. */
    static void remove(JSONArray array, JSONObject element) {
        List<JSONObject> items = objects(array);
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i) == element) array.remove(i);
    }
}
