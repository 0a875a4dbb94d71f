package stub.doorbell;

import com.bribevel.doorbell.message.DataQueueManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the doorbell maker's cloud (reached by the app through the native web-service
 * library): accounts and sign-in with tokens, each doorbell's event list and event videos, all
 * seeded from stubs/data/doorbell.json (or -Ddoorbell.data). Event times are kept as ages, so the
 * list is always recent. Thumbnails and videos are served over HTTP from 127.0.0.1; the devices of
 * the data file are the {@link DoorbellDevice} stand-ins.
 */
public final class DoorbellCloud {
    private static DoorbellCloud instance;
    private final JSONObject data;
    private final Map<String, DoorbellDevice> devices = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private String signedIn;
    private HttpServer media;
    private DatagramSocket lan;

    private DoorbellCloud(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray list = data.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            DoorbellDevice device = new DoorbellDevice(list.getJSONObject(i), ownerOf(list.getJSONObject(i).getString("vdbUid")), phoneWifi());
            devices.put(device.vdbUid, device);
        }
    }

    /** The stand-in of this run, loaded from its data file on first use. */
    public static synchronized DoorbellCloud get() {
        if (instance == null) {
            try {
                File file = new File(System.getProperty("doorbell.data", "stubs/data/doorbell.json"));
                instance = new DoorbellCloud(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("doorbell data file", e);
            }
        }
        return instance;
    }

    /** The Wi-Fi networks around the phone (see {@link DoorbellPhone}). */
    public JSONArray phoneWifi() throws JSONException {
        return data.getJSONArray("phoneWifi");
    }

    /**
     * Starts over from the data file (a new run of the doorbells and their cloud): the state the
     * last run changed is dropped, and the devices are back on the LAN.
     */
    public static synchronized void reset() {
        if (instance != null) {
            if (instance.lan != null) {
                instance.lan.close();
            }
            if (instance.media != null) {
                instance.media.stop(0);
            }
            instance = null;
        }
        ShadowC2CHandle.reset();
        get().startLan();
    }

    /** The device whose uid starts the peer id "uid@domain", or null. */
    public synchronized DoorbellDevice device(String peerId) {
        return peerId == null ? null : devices.get(peerId.split("@")[0]);
    }

    private String ownerOf(String vdbUid) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray cameras = accounts.getJSONObject(i).getJSONArray("cameras");
            for (int j = 0; j < cameras.length(); j++) {
                if (cameras.getString(j).equals(vdbUid)) {
                    return accounts.getJSONObject(i).getString("account");
                }
            }
        }
        return null;
    }

    /** True when account (plain, or in the P2P form "acc@domain") and password match an account. */
    public boolean checkPassword(String account, String password) {
        try {
            JSONArray accounts = data.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                if (a.getString("account").equals(plainAccount(account)) && a.getString("password").equals(password)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The web account of a P2P login account ("acc$x@domain" gives "acc@x"). */
    static String plainAccount(String account) {
        if (account == null) {
            return "";
        }
        String local = account.contains("@") ? account.substring(0, account.lastIndexOf('@')) : account;
        return local.replace('$', '@');
    }

    /** Sign-in: State 200 and a token, or 401. */
    public synchronized JSONObject login(JSONObject request) throws JSONException {
        String account = request.optString("Account");
        if (!checkPassword(account, request.optString("Password"))) {
            return new JSONObject().put("State", 401).put("Description", "Wrong account or password");
        }
        signedIn = account;
        tokens.put(account, UUID.randomUUID().toString());
        return new JSONObject().put("State", 200).put("Description", "OK").put("Account", account);
    }

    public synchronized JSONObject logout() throws JSONException {
        if (signedIn == null) {
            return new JSONObject().put("State", 401).put("Description", "Not signed in");
        }
        tokens.remove(signedIn);
        signedIn = null;
        return new JSONObject().put("State", 200).put("Description", "OK");
    }

    /** The token of a signed-in account ("message") and the server time ("timestamp"). */
    public synchronized JSONObject tokenInfo(String account) throws JSONException {
        String token = tokens.get(account);
        if (token == null) {
            return new JSONObject().put("code", 401).put("message", "");
        }
        return new JSONObject().put("code", 200).put("message", token)
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    }

    /** One page of a doorbell's events between start_time and end_time, newest first. */
    public synchronized JSONObject eventList(JSONObject request) throws JSONException {
        if (!tokens.containsKey(request.optString("viewer_account"))) {
            return new JSONObject().put("code", 401).put("event_cnt", 0).put("page_count", 0).put("list", new JSONArray());
        }
        long start = request.optLong("start_time"), end = request.optLong("end_time");
        int limit = Math.max(1, request.optInt("limit", 100)), page = Math.max(1, request.optInt("page", 1));
        JSONArray matching = new JSONArray();
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            long time = eventTime(e);
            if (e.getString("cam_account").equals(request.optString("cam_account")) && time >= start && time <= end) {
                matching.put(listEntry(e, time, request.optString("cam_domain")));
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(matching.length(), page * limit); i++) {
            list.put(matching.get(i));
        }
        return new JSONObject().put("code", 200).put("event_cnt", matching.length())
                .put("page_count", (matching.length() + limit - 1) / limit).put("list", list);
    }

    private static long eventTime(JSONObject e) throws JSONException {
        return System.currentTimeMillis() / 1000 - e.getLong("ageMinutes") * 60;
    }

    private JSONObject listEntry(JSONObject e, long time, String domain) throws JSONException {
        DoorbellDevice device = devices.get(e.getString("cam_account"));
        String session = e.getString("session_id");
        return new JSONObject().put("cam_account", e.getString("cam_account")).put("cam_domain", domain)
                .put("cam_name", device == null ? "" : device.name).put("event", e.getInt("event"))
                .put("event_time", time).put("message", e.getString("message")).put("session_id", session)
                .put("subevent", 0).put("thumb_url", new JSONArray().put(mediaUrl(session + ".png")))
                .put("trigger_account", "").put("trigger_branch", "").put("trigger_domain", "").put("trigger_name", "")
                .put("video_status", 1)
                .put("videoinfo", new JSONObject().put("duration", e.getInt("duration")).put("timestamp", time));
    }

    /** The videos of one event session. */
    public synchronized JSONObject eventVideoList(JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (e.getString("session_id").equals(request.optString("session_id"))) {
                list.put(new JSONObject().put("video_time", eventTime(e)).put("runtime", e.getInt("duration"))
                        .put("event", e.getInt("event")).put("video_url", mediaUrl(e.getString("session_id") + ".mp4")));
            }
        }
        return new JSONObject().put("code", 200).put("list", list);
    }

    /**
     * Puts the devices on this machine's LAN: a UDP port on 127.0.0.1 where they answer the app's
     * broadcasts and direct messages, and the app's LAN setting pointed at it.
     */
    public synchronized void startLan() {
        if (lan != null) {
            return;
        }
        try {
            lan = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DataQueueManager.broadcastHost = "127.0.0.1";
        DataQueueManager.devicePort = lan.getLocalPort();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    lan.receive(packet);
                    byte[] frame = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                    for (DoorbellDevice device : devices.values()) {
                        for (byte[] reply : device.onLan(frame)) {
                            lan.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "doorbell LAN");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address of a thumbnail or video of the media server, which starts on first use. */
    private String mediaUrl(String name) {
        try {
            if (media == null) {
                media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                media.setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "doorbell media");
                    t.setDaemon(true);
                    return t;
                }));
                media.createContext("/media/", exchange -> {
                    String file = exchange.getRequestURI().getPath().substring("/media/".length());
                    byte[] body = file.endsWith(".png") ? DoorbellDevice.thumbnail() : DoorbellDevice.clip();
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                });
                media.start();
            }
            return "http://127.0.0.1:" + media.getAddress().getPort() + "/media/" + name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
