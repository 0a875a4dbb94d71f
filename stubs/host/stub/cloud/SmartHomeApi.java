// Stand-in for the alarm cloud's smart-home channel (protobuf over HTTP, ICAPI.haRequest), for the host and tests.
package stub.cloud;

import com.fendavel.irisco.wuws.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Device;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Function;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Group;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.GroupArray;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Property;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.RuleArray;
import com.google.protobuf.MessageLite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stub.cloud.CloudServer.Reply;
import stub.cloud.CloudServer.Request;

/**
 * The smart-home gateway behind each site: devices, groups and rules (presets), answered and changed through
 * "/api/wuws/site/{id}/SmartHome/cmd/risco/&lt;uri&gt;" with protobuf bodies. A site has one when its data holds
 * "smartHome" (the site details carry it); its devices, groups and rules are seeded from "homeAutomation", under
 * "v1" or "v2" after the major of smartHome.version, since the two generations of gateway describe devices
 * differently. Setting a device, or running a rule, changes the device and its lastUpdated stamp.
 */
public final class SmartHomeApi {

    private static final Map<CloudState, SmartHomeApi> INSTANCES = new WeakHashMap<>();
    private static final String PROTOBUF = "application/x-protobuf";

    /** One site's gateway state. */
    public static final class Home {
        public final Map<Integer, Device> devices = new LinkedHashMap<>();
        public final List<Group> groups = new ArrayList<>();
        public final Map<Integer, Rule> rules = new LinkedHashMap<>();
        private int clock = 1;
    }

    private final CloudServer server;
    private final Map<Integer, Home> homes = new LinkedHashMap<>();

    private SmartHomeApi(CloudServer server) {
        this.server = server;
    }

    /** Adds the smart-home routes to the server. */
    static void register(CloudServer server) {
        SmartHomeApi api = new SmartHomeApi(server);
        synchronized (INSTANCES) {
            INSTANCES.put(server.state(), api);
        }
        server.route(null, "/api/wuws/site/(\\d+)/SmartHome/cmd/risco/+(.*)", api::handle);
    }

    /** The gateway state of a site served by this server, for tests; null when the site has no smart home. */
    public static Home home(CloudServer server, int siteId) throws Exception {
        SmartHomeApi api;
        synchronized (INSTANCES) {
            api = INSTANCES.get(server.state());
        }
        synchronized (server.state()) {
            return api.home(siteId);
        }
    }

    private Home home(int siteId) throws Exception {
        JSONObject site = server.state().site(siteId);
        JSONObject smartHome = site == null ? null : site.optJSONObject("smartHome");
        if (smartHome == null) return null;
        Home home = homes.get(siteId);
        if (home == null) {
            String version = smartHome.optString("version", "1.0");
            JSONObject all = site.optJSONObject("homeAutomation");
            JSONObject seed = all == null ? null : all.optJSONObject(version.startsWith("1.") ? "v1" : "v2");
            home = new Home();
            if (seed != null) {
                for (JSONObject d : CloudState.objects(seed.optJSONArray("devices"))) {
                    Device device = ((Device.Builder) builder(Device.class, d)).setLastUpdated(home.clock).build();
                    home.devices.put(device.getUid(), device);
                }
                for (JSONObject g : CloudState.objects(seed.optJSONArray("groups"))) home.groups.add((Group) message(Group.class, g));
                for (JSONObject r : CloudState.objects(seed.optJSONArray("rules"))) {
                    Rule rule = (Rule) message(Rule.class, r);
                    home.rules.put(rule.getUid(), rule);
                }
            }
            homes.put(siteId, home);
        }
        return home;
    }

    /** Answers one call of the channel: path group 1 is the site, group 2 the gateway's own uri. */
    private Reply handle(Request r) throws Exception {
        int siteId = r.intGroup(1);
        if (!server.hasSession(r, siteId)) return text(401, "Unauthorized");
        Home home = home(siteId);
        if (home == null) return text(404, "The site has no smart home");
        String[] uri = r.group(2).replaceAll("/+$", "").toLowerCase().split("/");
        String what = uri[0] + (uri.length > 1 ? "/" + uri[1] : "");
        switch (r.method + " " + what) {
            case "GET device/info":
                if (uri.length > 2) {
                    Device d = home.devices.get(Integer.parseInt(uri[2]));
                    return d == null ? text(404, "No such device") : proto(d);
                }
                return proto(DeviceArray.newBuilder().addAllDevice(home.devices.values()).build());
            case "GET device":
                return proto(DeviceArray.newBuilder().addAllDevice(home.devices.values()).build());
            case "GET device/lastupdate": {
                DeviceArray.Builder stamps = DeviceArray.newBuilder();
                for (Device d : home.devices.values()) stamps.addDevice(Device.newBuilder().setUid(d.getUid()).setLastUpdated(d.getLastUpdated()));
                return proto(stamps.build());
            }
            case "POST device":
            case "POST device/functions":
                return setDevices(home, DeviceArray.parseFrom(r.body).getDeviceList());
            case "POST device/function":
                return setDevices(home, java.util.Collections.singletonList(Device.parseFrom(r.body)));
            case "GET group":
                return proto(GroupArray.newBuilder().addAllGroup(home.groups).build());
            case "GET rule":
                return proto(RuleArray.newBuilder().addAllRule(home.rules.values()).build());
            case "PUT rule": {
                int uid = 1;
                for (int used : home.rules.keySet()) uid = Math.max(uid, used + 1);
                Rule rule = Rule.parseFrom(r.body).toBuilder().setUid(uid).build();
                home.rules.put(uid, rule);
                return proto(rule);
            }
            case "POST rule": {
                RuleArray.Builder saved = RuleArray.newBuilder();
                for (Rule rule : RuleArray.parseFrom(r.body).getRuleList()) {
                    if (!home.rules.containsKey(rule.getUid())) return text(404, "No such rule " + rule.getUid());
                    home.rules.put(rule.getUid(), rule);
                    saved.addRule(rule);
                }
                return proto(saved.build());
            }
            default:
                break;
        }
        if (uri.length == 2 && uri[0].equals("rule") && r.method.equals("DELETE")) {
            Rule rule = home.rules.remove(Integer.parseInt(uri[1]));
            return rule == null ? text(404, "No such rule") : proto(rule);
        }
        if (uri.length == 3 && (uri[0] + "/" + uri[1]).equals("rule/status") && r.method.equals("POST")) {
            int uid = r.body.length == 4 ? ByteBuffer.wrap(r.body).getInt() : Integer.parseInt(uri[2]);
            Rule rule = home.rules.get(uid);
            return rule == null ? text(404, "No such rule") : runRule(home, rule);
        }
        return text(404, "No such smart-home call: " + r.method + " " + r.group(2));
    }

    /** Applies the functions of each sent device to the stored one; a device that is not alive does not answer. */
    private Reply setDevices(Home home, List<Device> sent) {
        for (Device change : sent) {
            Device device = home.devices.get(change.getUid());
            if (device == null) return text(404, "No such device " + change.getUid());
            if (device.hasStatus() && device.getStatus() != 1) return text(504, "The device did not answer");
        }
        DeviceArray.Builder changed = DeviceArray.newBuilder();
        for (Device change : sent) {
            Device device = home.devices.get(change.getUid());
            for (Function f : change.getFunctionList()) device = apply(device, f.getName(), f.getPropertyList());
            device = device.toBuilder().setLastUpdated(++home.clock).build();
            home.devices.put(device.getUid(), device);
            changed.addDevice(device);
        }
        return proto(changed.build());
    }

    /** Runs a rule's actions on their devices (those not alive are skipped) and answers the changed devices. */
    private Reply runRule(Home home, Rule rule) {
        DeviceArray.Builder changed = DeviceArray.newBuilder();
        for (ActionAddress a : rule.getActionList()) {
            Device device = home.devices.get(a.getDeviceUid());
            if (device == null || (device.hasStatus() && device.getStatus() != 1)) continue;
            List<Property> values = a.getValuesCount() > 0 ? a.getValuesList()
                    : java.util.Collections.singletonList(Property.newBuilder().setUid(a.getPropertyUid()).setValueFloat(a.getFloatValue()).build());
            device = apply(device, a.getFunctionName(), values).toBuilder().setLastUpdated(++home.clock).build();
            home.devices.put(device.getUid(), device);
            changed.addDevice(device);
        }
        return proto(changed.build());
    }

    /**
     * Sets the properties (by uid) of the device's function of that name, where "X_SET" also reaches a function
     * the gateway reports as "X_GET"; properties the function lacks are added.
     */
    private static Device apply(Device device, String functionName, List<Property> properties) {
        String base = functionName.replaceAll("_(SET|GET)$", "");
        Device.Builder db = device.toBuilder();
        for (int i = 0; i < db.getFunctionCount(); i++) {
            Function f = db.getFunction(i);
            if (!f.getName().replaceAll("_(SET|GET)$", "").equals(base)) continue;
            Function.Builder fb = f.toBuilder();
            for (Property p : properties) {
                int k = 0;
                while (k < fb.getPropertyCount() && fb.getProperty(k).getUid() != p.getUid()) k++;
                if (k == fb.getPropertyCount()) {
                    fb.addProperty(p);
                    continue;
                }
                Property.Builder pb = fb.getProperty(k).toBuilder();
                if (p.hasValueFloat()) pb.setValueFloat(p.getValueFloat());
                if (p.hasValue()) pb.setValue(p.getValue());
                fb.setProperty(k, pb);
            }
            db.setFunction(i, fb);
        }
        return db.build();
    }

    private static Reply proto(MessageLite message) {
        return new Reply(200, PROTOBUF, message.toByteArray());
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    // ---- seed JSON to protobuf: keys are the fields' camel-case names, arrays are repeated fields -------------

    private static MessageLite message(Class<?> type, JSONObject json) throws Exception {
        Object builder = builder(type, json);
        return (MessageLite) builder.getClass().getMethod("build").invoke(builder);
    }

    private static Object builder(Class<?> type, JSONObject json) throws Exception {
        Object builder = type.getMethod("newBuilder").invoke(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String field = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray items = (JSONArray) value;
                for (int i = 0; i < items.length(); i++) set(builder, "add" + field, items.get(i));
            } else {
                set(builder, "set" + field, value);
            }
        }
        return builder;
    }

    private static void set(Object builder, String name, Object value) throws Exception {
        for (Method m : builder.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
            Class<?> p = m.getParameterTypes()[0];
            Object arg;
            if (value instanceof JSONObject) {
                if (!MessageLite.class.isAssignableFrom(p)) continue;
                arg = message(p, (JSONObject) value);
            } else if (p == int.class) {
                arg = ((Number) value).intValue();
            } else if (p == float.class) {
                arg = ((Number) value).floatValue();
            } else if (p == boolean.class || p == String.class) {
                arg = p == String.class ? value.toString() : value;
            } else {
                continue;
            }
            m.invoke(builder, arg);
            return;
        }
        throw new IllegalArgumentException("Smart-home seed: no field for " + name);
    }
}
