// Stand-in for the alarm company's cloud web API: the control panel of a site (state, arming, zones, outputs, events), for the host and tests.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import stub.cloud.CloudServer.Reply;
import stub.cloud.SiteApi.Call;

import static stub.cloud.CloudServer.fail;
import static stub.cloud.CloudServer.ok;
import static stub.cloud.CloudServer.put;
import static stub.cloud.CloudServer.require;
import static stub.cloud.CloudState.local;
import static stub.cloud.CloudState.objects;
import static stub.cloud.SiteApi.onSite;

/**
 * The panel behind a site: partitions with groups A-D, zones (open, bypassed, presence mute), utility outputs,
 * and the event log. Arming, bypass, outputs, panic and reports change this state and add events; every "set"
 * call answers the panel status the app reads. A partition with an open, unbypassed zone refuses to arm and
 * says why in lastArmFailReasons.
 */
final class PanelApi {

    /** Event kinds: kind, name, event id (113 = snapshot, as the app knows it), event group (as followers subscribe to them), priority (0 alarm, 1 trouble, 2 action). */
    private static final Object[][] KINDS = {
            {"armed", "Armed", 1, 4, 2}, {"partial", "Partially armed", 2, 4, 2}, {"disarmed", "Disarmed", 3, 4, 2},
            {"group", "Group armed", 4, 4, 2}, {"bypass", "Zone bypassed", 10, 4, 2}, {"unbypass", "Zone bypass removed", 11, 4, 2},
            {"mute", "Presence detection muted", 12, 4, 2}, {"unmute", "Presence detection unmuted", 13, 4, 2},
            {"output", "Output operated", 20, 4, 2}, {"trouble", "Trouble", 30, 7, 1}, {"restore", "Trouble restored", 31, 7, 1},
            {"alarm", "Alarm", 40, 1, 0}, {"panic", "Panic alarm", 41, 3, 0}, {"panic-cancel", "Panic cancelled", 42, 3, 2},
            {"reported", "Reported to monitoring station", 50, 1, 2}, {"snapshot", "Snapshot taken", 113, 4, 2},
            {"perimeter", "Perimeter armed", 2, 4, 2}};
    private static final String[] GROUP_NAMES = {"", "Alarms", "Elderly care", "SOS", "Arm/Disarm", "", "", "Faults"};
    private static long lastStamp;

    static void register(CloudServer s) {
        CloudState st = s.state();
        String cp = "/api/wuws/site/(\\d+)/ControlPanel/";
        s.on("POST", cp + "GetState", onSite(st, true, c -> ok(state(c.site))));
        s.on("POST", cp + "QueryLastUpdate", onSite(st, true, c -> {
            JSONObject o = new JSONObject();
            put(o, "lastStatusUpdate", panel(c.site).optString("_statusStamp"));
            put(o, "lastEventUpdated", panel(c.site).optString("_eventStamp"));
            return ok(o);
        }));
        s.on("POST", cp + "Arm", onSite(st, true, PanelApi::arm));
        s.on("POST", cp + "PartArm", onSite(st, true, PanelApi::partArm));
        s.on("POST", cp + "SetZoneBypassStatus", onSite(st, true, PanelApi::bypass));
        s.on("POST", cp + "SetZonePresenceMute", onSite(st, true, PanelApi::mute));
        s.on("POST", cp + "SetOutputStatus", onSite(st, true, PanelApi::outputs));
        s.on("POST", cp + "GetEventLog", onSite(st, true, PanelApi::eventLog));
        s.on("POST", cp + "MSDHandle", onSite(st, true, PanelApi::msdHandle));
        s.on("POST", cp + "MSDSetup", onSite(st, true, PanelApi::msdSetup));
        s.on("POST", cp + "PanicReport", onSite(st, true, PanelApi::panic));
        s.on("POST", cp + "CancelPanicReport", onSite(st, true, PanelApi::cancelPanic));
        s.on("POST", cp + "TriggerZoneCamera", onSite(st, true, PanelApi::triggerCamera));
        s.on("POST", "/api/wuws/site/(\\d+)/GetVideoEventByUID/([^/]+)", onSite(st, true, c -> {
            for (JSONObject e : objects(events(c.site))) {
                if (e.optString("viUID").equals(c.req.group(2))) return ok(videoEvent(c.site, e));
            }
            return fail(404, -1, "Video event not found", null);
        }));
    }

    // ---- seed preparation and bookkeeping ---------------------------------------------------------

    /** Fills in the panel's runtime fields and builds the seeded event log (history spec plus listed events). */
    static void prepare(CloudState st, JSONObject site) {
        if (site.optString("siteUUID").isEmpty()) {
            put(site, "siteUUID", UUID.nameUUIDFromBytes(("site-" + site.optInt("id")).getBytes(StandardCharsets.UTF_8)).toString());
        }
        JSONObject panel = panel(site);
        for (JSONObject p : objects(panel.optJSONArray("partitions"))) {
            put(p, "armedState", p.optInt("armedState", 1));
            put(p, "alarmState", 0);
            put(p, "armedGroups", new JSONArray());
            put(p, "lastArmFailReasons", new JSONArray());
        }
        for (JSONObject z : objects(panel.optJSONArray("zones"))) put(z, "presenceMuted", z.optInt("presenceMuted", 2));
        for (JSONObject o : objects(panel.optJSONArray("outputs"))) put(o, "lastCommand", o.optInt("lastCommand", 0));
        put(panel, "lastConnectedMs", st.startedAt - panel.optInt("offlineMinutes") * CloudState.MINUTE);
        put(site, "events", new JSONArray());
        JSONObject history = site.optJSONObject("history");
        if (history != null) {
            JSONArray cycle = history.optJSONArray("cycle");
            int count = history.optInt("count");
            for (int i = 0; i < count && cycle != null && cycle.length() > 0; i++) {
                long t = st.startedAt - (count - i) * history.optInt("hoursApart", 1) * 60 * CloudState.MINUTE;
                addEvent(site, cycle.optString(i % cycle.length()), t, null, "");
            }
        }
        for (JSONObject e : objects(site.optJSONArray("seedEvents"))) {
            JSONObject added = addEvent(site, e.optString("kind"), st.startedAt - e.optInt("minutesAgo") * CloudState.MINUTE,
                    zone(site, e.optInt("zoneId")), "");
            if (e.has("viUID")) put(added, "viUID", e.optString("viUID"));
        }
        touch(st, site, true);
    }

    /** Marks the panel status (and with newEvent the event log) as changed, for QueryLastUpdate. */
    static void touch(CloudState st, JSONObject site, boolean newEvent) {
        long now = Math.max(System.currentTimeMillis(), lastStamp + 1);
        lastStamp = now;
        String stamp = CloudState.utc(now) + "." + String.format("%03d", now % 1000);
        put(panel(site), "_statusStamp", stamp);
        if (newEvent) put(panel(site), "_eventStamp", stamp);
    }

    /** Fires delayed panics whose delay has passed. */
    static void settlePanics(CloudState st, JSONObject site) {
        for (JSONObject p : objects(panel(site).optJSONArray("pendingPanics"))) {
            if (p.optLong("dueMs") <= System.currentTimeMillis()) {
                SiteApi.remove(panel(site).optJSONArray("pendingPanics"), p);
                firePanic(st, site, p.optString("by"));
            }
        }
    }

    /**
     * Appends an event of a kind at a time; source is a zone (its name, id and partition) or null for the user
     * named in "by". Alarms carry an MS dispatch tag valid for ten hours.
     */
    static JSONObject addEvent(JSONObject site, String kind, long time, JSONObject zone, String by) {
        Object[] k = KINDS[0];
        for (Object[] candidate : KINDS) if (candidate[0].equals(kind)) k = candidate;
        JSONArray events = events(site);
        JSONObject panel = panel(site);
        int line = panel.optInt("nextLine", 1);
        put(panel, "nextLine", line + 1);
        JSONObject e = new JSONObject();
        put(e, "lineNumber", line);
        put(e, "logTime", local(time));
        put(e, "eventId", k[2]);
        put(e, "eventName", k[1]);
        put(e, "eventDescriptorHint", kind);
        put(e, "group", k[3]);
        put(e, "groupName", GROUP_NAMES[(Integer) k[3]]);
        put(e, "priority", k[4]);
        put(e, "reportStatus", 0);
        if (zone != null) {
            put(e, "sourceType", 2);
            put(e, "sourceID", zone.optInt("zoneID"));
            put(e, "sourceName", zone.optString("zoneName"));
            put(e, "partAssociationCSV", String.valueOf(zone.optInt("part")));
            put(e, "eventText", k[1] + ": " + zone.optString("zoneName"));
        } else {
            put(e, "sourceType", 1);
            put(e, "sourceID", 0);
            put(e, "sourceName", by == null || by.isEmpty() ? "System" : by);
            put(e, "partAssociationCSV", partitionsCsv(site));
            put(e, "eventText", k[1] + (by == null || by.isEmpty() ? "" : " by " + by));
        }
        if ((Integer) k[4] == 0) {
            JSONObject msd = new JSONObject();
            put(msd, "msdTag", (long) site.optInt("id") * 100000 + line);
            put(msd, "msdTTL", local(time + 600 * CloudState.MINUTE));
            put(e, "msd", msd);
        }
        put(e, "_t", time);
        int at = events.length();
        while (at > 0 && events.optJSONObject(at - 1).optLong("_t") > time) at--;
        List<JSONObject> all = objects(events);
        all.add(at, e);
        put(site, "events", new JSONArray(all));
        return e;
    }

    // ---- wire forms --------------------------------------------------------------------------------

    /** GetState: the panel, its connection and its status. */
    static JSONObject state(JSONObject site) {
        JSONObject panel = panel(site);
        boolean online = panel.optBoolean("online");
        JSONObject s = new JSONObject();
        put(s, "isOnline", online);
        put(s, "type", panel.optInt("type"));
        put(s, "media", 1);
        put(s, "lastConnectedTime", CloudState.utc(online ? System.currentTimeMillis() : panel.optLong("lastConnectedMs")));
        put(s, "lastStatusUpdate", panel.optString("_statusStamp"));
        put(s, "lastLogUpdate", panel.optString("_eventStamp"));
        put(s, "features", "");
        put(s, "status", status(site));
        JSONObject o = new JSONObject();
        put(o, "id", site.optInt("id"));
        put(o, "cpid", panel.optString("cpid"));
        put(o, "isAcomEnabled", false);
        put(o, "state", s);
        return o;
    }

    /** The panel status every "set" call answers: partitions, zones, outputs, names and system flags. */
    static JSONObject status(JSONObject site) {
        JSONObject panel = panel(site);
        JSONArray partitions = new JSONArray();
        JSONArray names = new JSONArray();
        boolean allReady = true, anyAlarm = false, trouble = false;
        int armed = 0, partial = 0, count = 0;
        for (JSONObject p : objects(panel.optJSONArray("partitions"))) {
            boolean ready = openZones(site, p.optInt("id")).isEmpty();
            allReady &= ready;
            anyAlarm |= p.optInt("alarmState") != 0;
            count++;
            if (p.optInt("armedState") == 3) armed++;
            if (p.optInt("armedState") == 2) partial++;
            JSONArray groups = new JSONArray();
            JSONArray seeded = p.optJSONArray("groups");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject g = new JSONObject();
                put(g, "id", seeded.optInt(i));
                put(g, "state", CloudState.contains(p.optJSONArray("armedGroups"), seeded.optInt(i)) ? 3 : ready ? 2 : 1);
                groups.put(g);
            }
            JSONObject w = new JSONObject();
            put(w, "id", p.optInt("id"));
            put(w, "armedState", p.optInt("armedState"));
            put(w, "readyState", ready ? 2 : 0);
            put(w, "alarmState", p.optInt("alarmState"));
            put(w, "groups", groups);
            put(w, "exitDelayTO", 0);
            put(w, "lastArmFailReasons", p.optJSONArray("lastArmFailReasons"));
            partitions.put(w);
            JSONObject dev = new JSONObject();
            put(dev, "num", p.optInt("id"));
            put(dev, "desc", p.optString("name"));
            names.put(dev);
        }
        JSONArray zones = new JSONArray();
        for (JSONObject z : objects(panel.optJSONArray("zones"))) {
            trouble |= z.optBoolean("trouble");
            JSONObject w = new JSONObject();
            for (String key : new String[]{"zoneID", "zoneName", "zoneType", "part", "presenceMuted"}) put(w, key, z.opt(key));
            put(w, "status", z.optBoolean("bypassed") ? 2 : z.optBoolean("open") ? 1 : 0);
            put(w, "trouble", z.optBoolean("trouble"));
            put(w, "regDevSN", z.optString("regDevSN"));
            int part = z.optInt("part");
            byte[] mask = new byte[part / 8 + 1];
            mask[part / 8] = (byte) (1 << (part % 8));
            put(w, "partAssocMask", Base64.getEncoder().encodeToString(mask));
            if (z.optJSONObject("pirCam") != null) put(w, "pirCam", z.optJSONObject("pirCam"));
            zones.put(w);
        }
        JSONArray outputs = new JSONArray();
        for (JSONObject o : objects(panel.optJSONArray("outputs"))) {
            JSONObject w = new JSONObject();
            for (String key : new String[]{"deviceID", "deviceName", "lastCommand", "deviceType"}) put(w, key, o.opt(key));
            outputs.put(w);
        }
        JSONObject collection = new JSONObject();
        put(collection, "devType", 21);
        put(collection, "devList", names);
        JSONObject s = new JSONObject();
        put(s, "partitions", partitions);
        put(s, "systemStatus", count == 0 ? panel.optInt("systemStatus") : anyAlarm || armed + partial == 0 ? 0 : armed == count ? 1 : 2);
        put(s, "systemReady", allReady);
        put(s, "trouble", trouble);
        put(s, "alarmPending", anyAlarm);
        put(s, "bellStatus", anyAlarm ? 1 : 0);
        put(s, "bellOn", anyAlarm);
        put(s, "batteryLow", false);
        put(s, "acLost", false);
        put(s, "haEnabled", site.optJSONObject("smartHome") != null);
        put(s, "zones", zones);
        put(s, "haDevices", outputs);
        put(s, "users", new JSONArray());
        put(s, "devCollection", new JSONArray().put(collection));
        put(s, "exitDelayTimeout", 0);
        put(s, "armNotAllowed", false);
        put(s, "disarmNotAllowed", false);
        put(s, "cpTime", local(System.currentTimeMillis()));
        put(s, "partReadySupported", true);
        put(s, "partFullReady", allReady);
        put(s, "part1Ready", allReady);
        put(s, "part2Ready", allReady);
        put(s, "type", panel.optInt("type"));
        return s;
    }

    // ---- arming ----------------------------------------------------------------------------------

    /** Arms (1), partially arms (2, and 4 as perimeter), or disarms (0) every partition. */
    private static Reply arm(Call c) {
        if (!panel(c.site).optBoolean("online")) return fail(422, 26, null, null);
        int target;
        switch (c.body().optInt("newSystemStatus", -1)) {
            case 0: target = 1; break;
            case 1: target = 3; break;
            case 2: case 4: target = 2; break;
            default: return require(new JSONObject(), "newSystemStatus");
        }
        for (JSONObject p : objects(panel(c.site).optJSONArray("partitions"))) setPartition(c, p, target);
        if (objects(panel(c.site).optJSONArray("partitions")).isEmpty()) setSystem(c, c.body().optInt("newSystemStatus"));
        touch(c.state, c.site, true);
        return ok(status(c.site));
    }

    /** A panel without partitions (EL): takes the system status asked for; arming is refused while a zone is open. */
    private static void setSystem(Call c, int newStatus) {
        boolean open = false;
        for (JSONObject z : objects(panel(c.site).optJSONArray("zones"))) open |= z.optBoolean("open") && !z.optBoolean("bypassed");
        if (newStatus != 0 && open) return;
        put(panel(c.site), "systemStatus", newStatus);
        addEvent(c.site, new String[]{"disarmed", "armed", "partial", "", "perimeter"}[newStatus], System.currentTimeMillis(), null, c.account.optString("name"));
    }

    /** Sets each listed partition to its armedState, or with armedState 0 arms the listed groups (state 3). */
    private static Reply partArm(Call c) {
        if (!panel(c.site).optBoolean("online")) return fail(422, 26, null, null);
        JSONArray wanted = c.body().optJSONArray("partitions");
        if (wanted == null) return require(c.body(), "partitions");
        for (JSONObject w : objects(wanted)) {
            JSONObject p = partition(c.site, CloudState.num(w, -1, "id"));
            if (p == null) return fail(422, 28, "No such partition: " + CloudState.str(w, "", "id"), null);
            int target = CloudState.num(w, 0, "armedState");
            List<JSONObject> groups = objects(w.optJSONArray("groups"));
            if (target == 0 && !groups.isEmpty()) {
                armGroups(c, p, groups);
            } else {
                setPartition(c, p, target == 0 ? 2 : target);
            }
        }
        touch(c.state, c.site, true);
        return ok(status(c.site));
    }

    /** Moves one partition to armed state 1, 2 or 3; arming is refused while a zone of it is open. */
    private static void setPartition(Call c, JSONObject p, int target) {
        String by = c.account.optString("name");
        if (target == 1) {
            put(p, "armedState", 1);
            put(p, "alarmState", 0);
            put(p, "armedGroups", new JSONArray());
            put(p, "lastArmFailReasons", new JSONArray());
            about(addEvent(c.site, "disarmed", System.currentTimeMillis(), null, by), p);
            return;
        }
        if (!mayArm(c, p)) return;
        put(p, "armedState", target);
        JSONArray groups = new JSONArray();
        JSONArray seeded = p.optJSONArray("groups");
        for (int i = 0; target == 3 && seeded != null && i < seeded.length(); i++) groups.put(seeded.optInt(i));
        put(p, "armedGroups", groups);
        about(addEvent(c.site, target == 3 ? "armed" : "partial", System.currentTimeMillis(), null, by), p);
    }

    /** Arms the requested groups of a partition; the partition is armed when all its groups are, else partial. */
    private static void armGroups(Call c, JSONObject p, List<JSONObject> groups) {
        if (!mayArm(c, p)) return;
        JSONArray armed = p.optJSONArray("armedGroups");
        for (JSONObject g : groups) {
            int id = CloudState.num(g, -1, "id");
            if (CloudState.num(g, 0, "state") == 3 && CloudState.contains(p.optJSONArray("groups"), id) && !CloudState.contains(armed, id)) armed.put(id);
        }
        if (armed.length() == 0) return;
        put(p, "armedState", armed.length() == p.optJSONArray("groups").length() ? 3 : 2);
        about(addEvent(c.site, "group", System.currentTimeMillis(), null, c.account.optString("name")), p);
    }

    /** Narrows an event to one partition and names it in the text. */
    private static void about(JSONObject event, JSONObject partition) {
        put(event, "partAssociationCSV", String.valueOf(partition.optInt("id")));
        put(event, "eventText", partition.optString("name") + ": " + event.optString("eventText"));
    }

    /** True when the partition has no open zone; otherwise records those zones as its arm-fail reasons (Zone, Open). */
    private static boolean mayArm(Call c, JSONObject p) {
        JSONArray reasons = new JSONArray();
        for (JSONObject z : openZones(c.site, p.optInt("id"))) {
            JSONObject r = new JSONObject();
            put(r, "id", z.optInt("zoneID"));
            put(r, "source", 2);
            put(r, "reasonCodes", new JSONArray().put(15));
            reasons.put(r);
        }
        put(p, "lastArmFailReasons", reasons);
        return reasons.length() == 0;
    }

    // ---- zones and outputs -------------------------------------------------------------------------

    /** Bypasses zones sent with status 2 and removes the bypass of those sent with 3; not on an armed partition. */
    private static Reply bypass(Call c) {
        if (!panel(c.site).optBoolean("online")) return fail(422, 26, null, null);
        List<JSONObject> wanted = objects(c.body().optJSONArray("zones"));
        if (wanted.isEmpty()) return require(c.body(), "zones");
        for (JSONObject w : wanted) {
            JSONObject z = zone(c.site, CloudState.num(w, -1, "zoneID"));
            if (z == null) return fail(422, 28, "No such zone: " + CloudState.str(w, "", "zoneID"), null);
            JSONObject p = partition(c.site, z.optInt("part"));
            if (p != null && p.optInt("armedState") > 1) return fail(422, 28, null, null);
        }
        for (JSONObject w : wanted) {
            JSONObject z = zone(c.site, CloudState.num(w, -1, "zoneID"));
            boolean on = CloudState.num(w, 0, "status") == 2;
            if (on != z.optBoolean("bypassed")) {
                put(z, "bypassed", on);
                addEvent(c.site, on ? "bypass" : "unbypass", System.currentTimeMillis(), z, "");
            }
        }
        touch(c.state, c.site, true);
        return ok(status(c.site));
    }

    /** Mutes or unmutes presence detection of zones that support it (presenceMuted 0/1; 2 = unsupported, result 77). */
    private static Reply mute(Call c) {
        JSONArray ids = c.body().optJSONArray("zoneIds");
        if (ids == null || ids.length() == 0) return require(c.body(), "zoneIds");
        boolean mute = c.body().optBoolean("mute");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject z = zone(c.site, ids.optInt(i));
            if (z == null || z.optInt("presenceMuted") == 2) return fail(422, 77, null, null);
        }
        for (int i = 0; i < ids.length(); i++) {
            JSONObject z = zone(c.site, ids.optInt(i));
            put(z, "presenceMuted", mute ? 1 : 0);
            addEvent(c.site, mute ? "mute" : "unmute", System.currentTimeMillis(), z, "");
        }
        touch(c.state, c.site, true);
        return ok(status(c.site));
    }

    /** Sets outputs to the sent command; a momentary output (type 2) pulses and ends off. */
    private static Reply outputs(Call c) {
        if (!panel(c.site).optBoolean("online")) return fail(422, 26, null, null);
        List<JSONObject> wanted = objects(c.body().optJSONArray("devices"));
        if (wanted.isEmpty()) return require(c.body(), "devices");
        for (JSONObject w : wanted) {
            JSONObject o = null;
            for (JSONObject candidate : objects(panel(c.site).optJSONArray("outputs"))) {
                if (candidate.optInt("deviceID") == CloudState.num(w, -1, "deviceID")) o = candidate;
            }
            if (o == null) return fail(422, 28, "No such output: " + CloudState.str(w, "", "deviceID"), null);
            put(o, "lastCommand", o.optInt("deviceType") == 2 ? 0 : CloudState.num(w, 0, "lastCommand"));
            JSONObject e = addEvent(c.site, "output", System.currentTimeMillis(), null, c.account.optString("name"));
            put(e, "eventText", "Output operated: " + o.optString("deviceName") + " by " + c.account.optString("name"));
        }
        touch(c.state, c.site, true);
        return ok(status(c.site));
    }

    // ---- event log, MS reports, panic, snapshots ----------------------------------------------------

    /**
     * Events newer than newerThan, newest first, from offset, at most count; totalCount counts all newer ones.
     * The same page's video events ride along for the video-event reading of this call.
     */
    private static Reply eventLog(Call c) {
        String newerThan = c.body().optString("newerThan", "");
        int offset = Math.max(0, c.body().optInt("offset")), count = Math.max(0, c.body().optInt("count", 100));
        List<JSONObject> newer = new ArrayList<>();
        List<JSONObject> all = objects(events(c.site));
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).optString("logTime").compareTo(newerThan) > 0) newer.add(all.get(i));
        JSONArray page = new JSONArray(), videos = new JSONArray();
        for (int i = offset; i < Math.min(newer.size(), offset + count); i++) {
            JSONObject e = CloudState.copy(newer.get(i));
            e.remove("_t");
            page.put(e);
            if (e.has("viUID")) videos.put(videoEvent(c.site, newer.get(i)));
        }
        JSONObject o = new JSONObject();
        put(o, "totalCount", newer.size());
        put(o, "controlPanelEventsList", page);
        put(o, "videoEvents", videos);
        return ok(o);
    }

    /** Reports an alarm event to the monitoring station: 79 when its tag is unknown or expired, 80 when done before. */
    private static Reply msdHandle(Call c) {
        long tag = c.body().optLong("msdTag", -1);
        for (JSONObject e : objects(events(c.site))) {
            JSONObject msd = e.optJSONObject("msd");
            if (msd == null || msd.optLong("msdTag") != tag) continue;
            if (CloudState.parseLocal(msd.optString("msdTTL"), 0) < System.currentTimeMillis()) return fail(422, 79, null, null);
            if (e.optInt("reportStatus") == 1) return fail(422, 80, null, null);
            put(e, "reportStatus", 1);
            addEvent(c.site, "reported", System.currentTimeMillis(), null, c.account.optString("name"));
            touch(c.state, c.site, true);
            return ok(null);
        }
        return fail(422, 79, null, null);
    }

    /** Sets the on-demand MS reporting mode (0 never, 1 always, 2 between schedStart and schedEnd). */
    private static Reply msdSetup(Call c) {
        JSONObject b = c.body();
        int type = b.optInt("type", -1);
        if (type < 0 || type > 2) return require(new JSONObject(), "type");
        if (type == 2 && CloudState.parseLocal(b.optString("schedEnd"), 0) <= CloudState.parseLocal(b.optString("schedStart"), 0)) {
            return fail(422, -1, "The schedule must end after it starts", null);
        }
        List<JSONObject> ms = objects(c.site.optJSONArray("assignedMS"));
        if (ms.isEmpty()) return fail(422, 77, null, null);
        JSONObject onDemand = new JSONObject();
        put(onDemand, "type", type);
        put(onDemand, "schedStart", b.optString("schedStart"));
        put(onDemand, "schedEnd", b.optString("schedEnd"));
        for (JSONObject m : ms) put(m, "onDemand", onDemand);
        return ok(onDemand);
    }

    /** Raises a panic now, or after delaySeconds unless cancelled with the answered cancellationToken. */
    private static Reply panic(Call c) {
        if (!c.site.optBoolean("panicButtonUserPermission")) return fail(403, 77, null, null);
        int delay = Math.max(0, c.body().optInt("delaySeconds"));
        String token = UUID.randomUUID().toString();
        if (delay == 0) {
            firePanic(c.state, c.site, c.account.optString("name"));
        } else {
            JSONObject pending = new JSONObject();
            put(pending, "token", token);
            put(pending, "dueMs", System.currentTimeMillis() + delay * 1000L);
            put(pending, "by", c.account.optString("name"));
            SiteApi.array(panel(c.site), "pendingPanics").put(pending);
        }
        JSONObject o = status(c.site);
        put(o, "cancellationToken", token);
        return ok(o);
    }

    private static void firePanic(CloudState st, JSONObject site, String by) {
        for (JSONObject p : objects(panel(site).optJSONArray("partitions"))) put(p, "alarmState", 1);
        addEvent(site, "panic", System.currentTimeMillis(), null, by);
        touch(st, site, true);
    }

    /** Cancels a delayed panic that has not fired yet. */
    private static Reply cancelPanic(Call c) {
        String token = c.body().optString("cancellationToken");
        for (JSONObject p : objects(panel(c.site).optJSONArray("pendingPanics"))) {
            if (p.optString("token").equals(token)) {
                SiteApi.remove(panel(c.site).optJSONArray("pendingPanics"), p);
                addEvent(c.site, "panic-cancel", System.currentTimeMillis(), null, c.account.optString("name"));
                touch(c.state, c.site, true);
                return ok(status(c.site));
            }
        }
        return fail(422, 28, "The panic report can no longer be cancelled", null);
    }

    /** Asks a camera detector (zone with pirCam) for a snapshot: a "Snapshot taken" event (id 113) with a new video uid. */
    private static Reply triggerCamera(Call c) {
        JSONObject z = zone(c.site, c.body().optInt("zoneId", -1));
        if (z == null || z.optJSONObject("pirCam") == null) return fail(422, 28, "The zone has no camera", null);
        if (!panel(c.site).optBoolean("online")) return fail(422, 26, null, null);
        JSONObject e = addEvent(c.site, "snapshot", System.currentTimeMillis(), z, "");
        put(e, "viUID", UUID.randomUUID().toString());
        touch(c.state, c.site, true);
        return ok(status(c.site));
    }

    /** The video event of an event with a viUID: two pictures and a clip, served by CameraApi under media/{viUID}/. */
    private static JSONObject videoEvent(JSONObject site, JSONObject event) {
        String media = "media/" + event.optString("viUID") + "/";
        JSONObject stream = new JSONObject();
        put(stream, "cameraId", event.optInt("sourceID"));
        put(stream, "fileType", 0);
        put(stream, "itemsPath", new JSONArray().put(media + "1.jpg").put(media + "2.jpg"));
        put(stream, "imgCnt", 2);
        put(stream, "imgPreCnt", 0);
        put(stream, "clipDur", 0);
        put(stream, "clipPreDur", 0);
        JSONObject v = new JSONObject();
        put(v, "uid", event.optString("viUID"));
        put(v, "eventCPDateTime", event.optString("logTime"));
        put(v, "eventElasDateTime", event.optString("logTime"));
        put(v, "rawEvent", event.optString("eventName"));
        put(v, "eventDescription", event.optString("eventText"));
        put(v, "rawDescriptors", new JSONArray());
        JSONObject clip = CloudState.copy(stream);
        put(clip, "fileType", 1);
        put(clip, "itemsPath", new JSONArray().put(media + "clip.dav"));
        put(v, "streams", new JSONArray().put(stream).put(clip));
        put(v, "bSkip1stFrame", false);
        put(v, "partMask", event.optString("partAssociationCSV"));
        return v;
    }

    // ---- lookups -------------------------------------------------------------------------------------

    static JSONObject panel(JSONObject site) {
        return site.optJSONObject("panel");
    }

    static JSONArray events(JSONObject site) {
        return site.optJSONArray("events");
    }

    static JSONObject partition(JSONObject site, int id) {
        for (JSONObject p : objects(panel(site).optJSONArray("partitions"))) if (p.optInt("id") == id) return p;
        return null;
    }

    static JSONObject zone(JSONObject site, int id) {
        for (JSONObject z : objects(panel(site).optJSONArray("zones"))) if (z.optInt("zoneID") == id) return z;
        return null;
    }

    /** The zones of a partition that are open and not bypassed. */
    private static List<JSONObject> openZones(JSONObject site, int partition) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject z : objects(panel(site).optJSONArray("zones"))) {
            if (z.optInt("part") == partition && z.optBoolean("open") && !z.optBoolean("bypassed") && z.optInt("zoneType") != 0) out.add(z);
        }
        return out;
    }

    private static String partitionsCsv(JSONObject site) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject p : objects(panel(site).optJSONArray("partitions"))) sb.append(sb.length() == 0 ? "" : ",").append(p.optInt("id"));
        return sb.toString();
    }
}
