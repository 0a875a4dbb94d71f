package stub.doorbell;

import com.bribevel.doorbell.message.DataConversion;
import com.bribevel.doorbell.message.MessageType;
import com.bribevel.doorbell.message.ReceivedMessageType;
import com.norvevia.ntilmpeg.mp4.extras.MP4AudioInfo;
import com.norvevia.ntilmpeg.mp4.extras.MP4Context;
import com.norvevia.ntilmpeg.mp4.extras.MP4VideoInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for one video doorbell (and the chime box waiting to be paired with it): it keeps its
 * settings, chime list and Wi-Fi credentials, answers the app's messages from that state, rings,
 * and sends a 320x240 H.264 picture stream and 8 kHz PCM sound on an open line while it counts
 * the talk sound it gets back.
 */
public final class DoorbellDevice {
    final String vdbUid;
    final String name;
    final String owner;
    private final byte[] mac;
    private final byte[] chimeBoxMac;
    private final String chimeBoxName;
    /** The settings the 0x0502 reply carries, in its order. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Paired chimes: mac (12 hex digits) to name. */
    public final Map<String, String> chimes = new LinkedHashMap<>();
    private final Map<String, Integer> chimeOnline = new HashMap<>();
    /** What the LAN set-up gave it: the home network and the app's local account. */
    public final Map<String, String> lanSetup = new HashMap<>();
    /** The Wi-Fi networks in reach ("phoneWifi" of the data file), with their passwords. */
    private final JSONArray networks;
    private volatile int ringSession = -1;
    /**
     * False while the doorbell is not on a network yet (a new one, "online": false in the data):
     * it answers only on its own Wi-Fi.
     */
    public volatile boolean online;
    /** Bytes of talk sound received from the app. */
    public volatile int talkBytes;

    DoorbellDevice(JSONObject data, String owner, JSONArray networks) throws JSONException {
        vdbUid = data.getString("vdbUid");
        name = data.getString("name");
        this.owner = owner;
        this.networks = networks;
        online = data.optBoolean("online", true);
        mac = macBytes(data.getString("mac"));
        JSONObject s = data.getJSONObject("settings");
        for (String key : s.keySet()) {
            settings.put(key, s.getString(key));
        }
        JSONArray list = data.getJSONArray("chimes");
        for (int i = 0; i < list.length(); i++) {
            chimes.put(list.getJSONObject(i).getString("mac"), list.getJSONObject(i).getString("name"));
            chimeOnline.put(list.getJSONObject(i).getString("mac"), list.getJSONObject(i).getInt("online"));
        }
        chimeBoxMac = macBytes(data.getJSONObject("chimeBox").getString("mac"));
        chimeBoxName = data.getJSONObject("chimeBox").getString("name");
    }

    private static byte[] macBytes(String text) {
        String hex = text.replace(":", "");
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The account that owns the doorbell, whose registered phones it calls. */
    public String owner() {
        return owner;
    }

    /**
     * Someone pressed the button: the doorbell rings for its ring time under a new session code and
     * calls its owner's phones. Returns the push message its cloud sends for the ring.
     */
    public Map<String, String> ring(String domain) {
        ringSession = 100 + (int) (System.nanoTime() % 900);
        ShadowC2CHandle.ring(this, vdbUid + "@" + domain, ringSession, Integer.parseInt(settings.get("Ring_time")));
        Map<String, String> push = new HashMap<>();
        push.put("camid", vdbUid + "@" + domain);
        push.put("alerttype", "8");
        push.put("msg", "Someone is at your door");
        push.put("msg_i", String.valueOf(ringSession));
        push.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        return push;
    }

    int ringSession() {
        return ringSession;
    }

    /** True while the doorbell rings (not answered, declined or timed out yet). */
    public boolean ringing() {
        return ringSession != -1;
    }

    void stopRinging() {
        ringSession = -1;
    }

    /** Answers one message sent over P2P; returns the reply frames. */
    synchronized List<byte[]> onP2P(byte[] frame) {
        ReceivedMessageType msg = new ReceivedMessageType(frame);
        Map<String, String> fields = fields(msg);
        List<byte[]> replies = new ArrayList<>();
        if (!online) {
            return replies;
        }
        switch (msg.getEventType()) {
            case 0x0501:
                replies.add(text(0x0502, settings));
                break;
            case 0x0503:
            case 0x0517:
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (settings.containsKey(field.getKey())) {
                        settings.put(field.getKey(), field.getValue());
                    }
                }
                replies.add(frame(msg.getEventType() + 1, new byte[]{1}, mac));
                break;
            case 0x0A10:
            case 0x0A1A:
                replies.add(frame(msg.getEventType() + 1, chimeList(), mac));
                break;
            case 0x0A12: {
                byte[] p = msg.getPayloadByteArray();
                String chime = DataConversion.binaryArrayToMac(Arrays.copyOf(p, 6));
                if (chimes.containsKey(chime)) {
                    chimes.put(chime, DataConversion.UTF8ByteToString(Arrays.copyOfRange(p, 7, 7 + (p[6] & 0xFF)), p[6] & 0xFF));
                }
                replies.add(frame(0x0A13, new byte[]{(byte) (chimes.containsKey(chime) ? 1 : 2)}, mac));
                break;
            }
            case 0x0A14: {
                boolean removed = chimes.remove(fields.getOrDefault("CHIMEBOX_MAC", "")) != null;
                byte[] list = chimeList();
                byte[] p = new byte[list.length + 1];
                p[0] = (byte) (removed ? 1 : 2);
                System.arraycopy(list, 0, p, 1, list.length);
                replies.add(frame(0x0A15, p, mac));
                break;
            }
            default:
                break;
        }
        return replies;
    }

    /** Answers one message sent over the LAN, as the doorbell or (device type 1) its chime box. */
    synchronized List<byte[]> onLan(byte[] frame) {
        ReceivedMessageType msg = new ReceivedMessageType(frame);
        Map<String, String> fields = fields(msg);
        List<byte[]> replies = new ArrayList<>();
        switch (msg.getEventType()) {
            case 0x0100: {
                Map<String, String> ack = new LinkedHashMap<>();
                ack.put("Unit_val", "1");
                ack.put("Wifi_mode", lanSetup.containsKey("SSID") ? "2" : "1");
                ack.put("ODP_system_password_mode", lanSetup.containsKey("ODP_NEW_system_password") ? "2" : "1");
                ack.put("ODP_login_account", owner);
                replies.add(text(0x0101, ack));
                break;
            }
            case 0x0305:
            case 0x0102:
            case 0x0104:
                if (!fields.containsKey("SSID")) {
                    lanSetup.putAll(fields);
                } else if (joins(fields.get("SSID"), fields.get("SSID_PSWD"))) {
                    // joins the home network it was given
                    lanSetup.putAll(fields);
                    settings.put("SSID", fields.get("SSID"));
                    settings.put("SSID_PSWD", fields.get("SSID_PSWD"));
                    online = true;
                    System.out.println("[doorbell stand-in] " + name + " joined " + fields.get("SSID") + ": light steady green");
                } else {
                    // a network out of reach or a wrong password: it stays in set-up mode
                    System.out.println("[doorbell stand-in] " + name + " could not join " + fields.get("SSID") + ": light flashing red");
                }
                replies.add(frame(msg.getEventType() + 1, new byte[]{1}, mac));
                break;
            case 0x0A01:
                if (fields.getOrDefault("ODP_MAC_ADDRES", "").replace(":", "").equalsIgnoreCase(
                        DataConversion.binaryArrayToMac(mac))) {
                    Map<String, String> ack = new LinkedHashMap<>();
                    ack.put("SEARCH_ACK", settings.get("SSID"));
                    replies.add(frame(0x0A02, textPayload(ack), chimeBoxMac));
                }
                break;
            case 0x0A05: {
                String chime = fields.getOrDefault("ChimeBOX_name", DataConversion.binaryArrayToMac(chimeBoxMac));
                if (fields.getOrDefault("SSID", "").equals(settings.get("SSID"))
                        && fields.getOrDefault("SSID_PSWD", "").equals(settings.get("SSID_PSWD"))) {
                    chimes.put(chime, chimeBoxName);
                    chimeOnline.put(chime, 1);
                    replies.add(frame(0x0A06, new byte[]{1}, chimeBoxMac));
                }
                break;
            }
            default:
                break;
        }
        return replies;
    }

    /** True when ssid is a network in reach and password is its password (empty for an open one). */
    private boolean joins(String ssid, String password) {
        for (int i = 0; i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            if (network.optString("ssid").equals(ssid)) {
                return network.optString("password").equals(password == null ? "" : password);
            }
        }
        return false;
    }

    private static Map<String, String> fields(ReceivedMessageType msg) {
        Map<String, String> map = new LinkedHashMap<>();
        String[] list = msg.getPayloadStr();
        if (list != null) {
            for (String f : list) {
                int at = f.indexOf('=');
                if (at > 0) {
                    map.put(f.substring(0, at), f.substring(at + 1));
                }
            }
        }
        return map;
    }

    private byte[] chimeList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(chimes.size());
        for (Map.Entry<String, String> c : chimes.entrySet()) {
            byte[] n = c.getValue().getBytes(StandardCharsets.UTF_8);
            out.write(macBytes(c.getKey()), 0, 6);
            out.write(n.length);
            out.write(n, 0, n.length);
            out.write(chimeOnline.getOrDefault(c.getKey(), 1));
            out.write(1);
        }
        return out.toByteArray();
    }

    private byte[] text(int id, Map<String, String> fields) {
        return frame(id, textPayload(fields), mac);
    }

    private static byte[] textPayload(Map<String, String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            byte[] b = (f.getKey() + "=" + f.getValue()).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write(MessageType.FIELD_END);
        }
        return out.toByteArray();
    }

    /** A frame from sender with the message id and payload (header as in {@link MessageType}). */
    static byte[] frame(int id, byte[] payload, byte[] sender) {
        byte[] f = new byte[MessageType.HEADER_LENGTH + payload.length];
        f[MessageType.ID_OFFSET] = (byte) (id >> 8);
        f[MessageType.ID_OFFSET + 1] = (byte) id;
        System.arraycopy(sender, 0, f, MessageType.SENDER_MAC_OFFSET, 6);
        System.arraycopy(DataConversion.intToBytes2(payload.length), 0, f, MessageType.PAYLOAD_LENGTH_OFFSET, 4);
        System.arraycopy(payload, 0, f, MessageType.HEADER_LENGTH, payload.length);
        return f;
    }

    /** Frames per second of the picture stream, from the V_FrameRate setting. */
    int fps() {
        switch (settings.getOrDefault("V_FrameRate", "3")) {
            case "0": return 1;
            case "2": return 5;
            case "5": return 15;
            case "7": return 30;
            default: return 10;
        }
    }

    // ---- media: a 320x240 baseline H.264 stream (parameter sets and key frame every second) ----

    /** Access unit number index: SPS, PPS and an IDR slice for key frames, a P slice otherwise. */
    static byte[] accessUnit(int index, boolean key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (key) {
            nal(out, 0x67, sps());
            nal(out, 0x68, new byte[]{(byte) 0xCE, 0x38, (byte) 0x80});
        }
        byte[] slice = new byte[64];
        Arrays.fill(slice, (byte) (0x40 + index % 64));
        nal(out, key ? 0x65 : 0x41, slice);
        return out.toByteArray();
    }

    private static void nal(ByteArrayOutputStream out, int header, byte[] body) {
        out.write(new byte[]{0, 0, 0, 1, (byte) header}, 0, 5);
        out.write(body, 0, body.length);
    }

    /** Baseline profile, level 3.0, 20x15 macroblocks (320x240). */
    private static byte[] sps() {
        StringBuilder bits = new StringBuilder();
        bits.append(bin(66, 8)).append(bin(0xC0, 8)).append(bin(30, 8));
        bits.append(ue(0)).append(ue(0)).append(ue(2)).append(ue(1)).append('0');
        bits.append(ue(19)).append(ue(14)).append("1").append("1").append("0").append("0").append('1');
        while (bits.length() % 8 != 0) {
            bits.append('0');
        }
        byte[] out = new byte[bits.length() / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
        }
        return out;
    }

    private static String bin(int v, int n) {
        StringBuilder s = new StringBuilder(Integer.toBinaryString(v));
        while (s.length() < n) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static String ue(int v) {
        String b = Integer.toBinaryString(v + 1);
        return "0".repeat(b.length() - 1) + b;
    }

    /** 100 ms of a 400 Hz tone, 8 kHz 16-bit little-endian mono. */
    static byte[] sound(int block) {
        byte[] out = new byte[1600];
        for (int i = 0; i < 800; i++) {
            short s = (short) (4000 * Math.sin(2 * Math.PI * 400 * (block * 800 + i) / 8000.0));
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    /** An event thumbnail: a small PNG. */
    static byte[] thumbnail() throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                image.setRGB(x, y, y < 80 ? new Color(90, 130, 170).getRGB() : new Color(60, 60, 60).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An event video: two seconds of the picture stream and its sound, as MP4. */
    static byte[] clip() throws IOException {
        File file = File.createTempFile("doorbell-clip", ".mp4");
        MP4Context mp4 = MP4Context.getInstance();
        mp4.createFile(file.getPath(), new MP4VideoInfo(1, 320, 240, 10), new MP4AudioInfo(MP4AudioInfo.CODEC_PCM, 8000, 2, 1));
        for (int i = 0; i < 20; i++) {
            byte[] unit = accessUnit(i, i % 10 == 0);
            mp4.writeH264(unit, unit.length, i * 100, i % 10 == 0);
            byte[] pcm = sound(i);
            mp4.writeAudio(pcm, pcm.length, i * 100);
        }
        mp4.writeDone();
        mp4.encoderRelease();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }
}
