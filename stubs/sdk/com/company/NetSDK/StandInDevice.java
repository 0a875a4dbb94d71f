// Stand-in for the Dahua cameras and recorders themselves, as the NetSDK and P2P proxy stand-ins reach them.
package com.company.NetSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One stand-in device (a camera or a recorder), and the registry of them all. The devices are the ones the
 * cloud stand-in's data file describes (system property "cloud.data", default stubs/data/cloud.json): an IP
 * camera with a "dahuaTCPPort" parameter answers at its lookinUri host and that port, for its user and pass; a
 * P2P camera (type 22, no recorder) and each recorder answer behind the P2P proxy under their serial ("SN") or
 * "p2pUid". A camera's "device" object holds what only the device knows ("ptz"); a recorder's "recordings" lists,
 * per channel, the ranges "HH:mm:ss-HH:mm:ss" it has recorded each day. What the app changes on a device (presets,
 * picture options) is kept here while the process runs.
 */
public class StandInDevice {

    private static List<StandInDevice> devices;
    private static final Map<Integer, String> proxyPorts = new HashMap<>();
    private static int nextProxyPort = 20000;

    final String name;
    final boolean recorder;
    String host, user, pass, uid;
    int port = -1, disks;
    final Map<Integer, Channel> channels = new HashMap<>();

    /** One video input: its PTZ ability, picture size, presets, picture options and daily recordings. */
    static class Channel {
        boolean ptz;
        final int width = 1280, height = 720;
        final Set<Integer> presets = new TreeSet<>();
        String options = "{\"Rotate90\":0,\"Mirror\":false,\"NightOptions\":{\"Rotate90\":0,\"Mirror\":false},"
                + "\"NormalOptions\":{\"Rotate90\":0,\"Mirror\":false}}";
        final List<int[]> daily = new ArrayList<>();
    }

    private StandInDevice(String name, boolean recorder) {
        this.name = name;
        this.recorder = recorder;
    }

    /** The device a login to host:port reaches: through a proxy port on this machine, or directly. */
    static synchronized StandInDevice at(String host, int port) {
        String uid = ("127.0.0.1".equals(host) || "localhost".equals(host)) ? proxyPorts.get(port) : null;
        for (StandInDevice d : all()) {
            if (uid != null ? uid.equals(d.uid) : (d.port == port && d.host != null && d.host.equalsIgnoreCase(host))) return d;
        }
        return null;
    }

    /** True when a login to host:port goes through the P2P proxy. */
    static synchronized boolean throughProxy(String host, int port) {
        return proxyPorts.containsKey(port) && ("127.0.0.1".equals(host) || "localhost".equals(host));
    }

    /** Opens a proxy port on this machine for the device with the P2P id uid (found or not); returns it. */
    public static synchronized int mapPort(String uid) {
        int local = nextProxyPort++;
        proxyPorts.put(local, uid == null ? "" : uid);
        return local;
    }

    /** 1 when the proxy port reaches a device, 2 when its P2P id names none, -1 for an unknown port. */
    public static synchronized int portState(int localPort) {
        String uid = proxyPorts.get(localPort);
        if (uid == null) return -1;
        for (StandInDevice d : all()) if (uid.equals(d.uid)) return 1;
        return 2;
    }

    /** Closes a proxy port; false when it was not open. */
    public static synchronized boolean unmapPort(int localPort) {
        return proxyPorts.remove(localPort) != null;
    }

    /** The channel, or null when the device has no such input. */
    Channel channel(int ch) {
        return channels.get(ch);
    }

    /**
     * The recorded spans of a channel between from and to (local millis), each {start, end} in millis with the
     * end second included, in time order.
     */
    List<long[]> recorded(int ch, long from, long to) {
        List<long[]> out = new ArrayList<>();
        Channel c = channel(ch);
        if (c == null || from > to) return out;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.getTimeInMillis() <= to) {
            for (int[] r : c.daily) {
                long s = Math.max(from, day.getTimeInMillis() + r[0] * 1000L);
                long e = Math.min(to, day.getTimeInMillis() + r[1] * 1000L);
                if (s <= e) out.add(new long[]{s, e});
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return out;
    }

    private static List<StandInDevice> all() {
        if (devices == null) devices = load(new File(System.getProperty("cloud.data", "stubs/data/cloud.json")));
        return devices;
    }

    private static List<StandInDevice> load(File file) {
        List<StandInDevice> out = new ArrayList<>();
        try {
            JSONArray sites = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONArray("sites");
            for (int s = 0; sites != null && s < sites.length(); s++) {
                JSONObject site = sites.getJSONObject(s);
                JSONArray cams = site.optJSONArray("ipCameras");
                JSONArray nvrs = site.optJSONArray("nvrs");
                for (int i = 0; cams != null && i < cams.length(); i++) {
                    JSONObject cam = cams.getJSONObject(i);
                    Map<String, String> p = params(cam.opt("cameraParameters"));
                    boolean viaNvr = cam.optInt("nvrId", -1) > 0;
                    StandInDevice d = new StandInDevice(cam.optString("name"), false);
                    if (p.containsKey("dahuaTCPPort") && p.containsKey("lookinUri")) {
                        d.host = new URI(p.get("lookinUri")).getHost();
                        d.port = Integer.parseInt(p.get("dahuaTCPPort"));
                    }
                    if (cam.optInt("type") == 22 && !viaNvr) d.uid = p.get("SN");
                    if (d.port < 0 && d.uid == null) continue;
                    d.user = p.get("user");
                    d.pass = p.get("pass");
                    d.channels.put(0, channelOf(cam));
                    out.add(d);
                }
                for (int i = 0; nvrs != null && i < nvrs.length(); i++) {
                    JSONObject nvr = nvrs.getJSONObject(i);
                    StandInDevice d = new StandInDevice(nvr.optString("name"), true);
                    d.uid = nvr.optString("p2pUid");
                    d.disks = nvr.optInt("disks", 1);
                    for (int ch = 0; ch < nvr.optInt("channels"); ch++) d.channels.put(ch, new Channel());
                    for (int k = 0; cams != null && k < cams.length(); k++) {
                        JSONObject cam = cams.getJSONObject(k);
                        if (cam.optInt("nvrId") == nvr.optInt("id")) d.channels.put(cam.optInt("nvrChannelNo"), channelOf(cam));
                    }
                    JSONObject rec = nvr.optJSONObject("recordings");
                    for (Iterator<String> it = rec == null ? null : rec.keys(); it != null && it.hasNext(); ) {
                        String ch = it.next();
                        Channel c = d.channel(Integer.parseInt(ch));
                        JSONArray ranges = rec.getJSONArray(ch);
                        for (int r = 0; c != null && r < ranges.length(); r++) {
                            String[] ends = ranges.getString(r).split("-");
                            c.daily.add(new int[]{seconds(ends[0]), seconds(ends[1])});
                        }
                    }
                    out.add(d);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    private static Channel channelOf(JSONObject cam) {
        Channel c = new Channel();
        JSONObject device = cam.optJSONObject("device");
        c.ptz = device != null && device.optBoolean("ptz");
        return c;
    }

    /** Camera parameters as the data file writes them: an object, or a list of {key, val}. */
    private static Map<String, String> params(Object o) {
        Map<String, String> map = new HashMap<>();
        if (o instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, ((JSONObject) o).optString(k));
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                JSONObject kv = ((JSONArray) o).optJSONObject(i);
                if (kv != null) map.put(kv.optString("key"), kv.optString("val"));
            }
        }
        return map;
    }

    private static int seconds(String hms) {
        String[] f = hms.trim().split(":");
        return Integer.parseInt(f[0]) * 3600 + Integer.parseInt(f[1]) * 60 + Integer.parseInt(f[2]);
    }
}
