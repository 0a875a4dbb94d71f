// Stand-in for the cameras' own web servers (HTTP snapshots) and for the cloud's event media and NVR admin password calls.
package stub.cloud;

import com.company.PlaySDK.StandInFrame;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stub.cloud.CloudServer.fail;
import static stub.cloud.CloudServer.put;
import static stub.cloud.CloudState.objects;

/**
 * The cameras' snapshot pages: one small HTTP server on 127.0.0.1 answers GET /camera/{id}/snapshot.jpg for every
 * IP camera of the data, and each camera's "snapshotUri" that names this machine is pointed at it. A camera whose
 * "device" says {"auth": "digest"} takes only HTTP Digest (MD5, qop auth); the others also take Basic. The picture
 * is a solid placeholder JPEG. On the cloud itself: the media of video events ("media/{viUID}/{n}.jpg" pictures
 * and "media/{viUID}/clip.dav" clips, for the account's own Basic credentials), and the NVR admin password change.
 */
final class CameraApi {

    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Map<String, Long> nonces = new HashMap<>();

    private CameraApi() {
    }

    /** Starts the cameras' web server, points the data's snapshot addresses at it, and adds the cloud routes. */
    static void register(CloudServer s) throws IOException {
        HttpServer cameras = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cameras.createContext("/camera/", exchange -> snapshot(s.state(), exchange));
        cameras.start();
        String origin = "http://127.0.0.1:" + cameras.getAddress().getPort();
        synchronized (s.state()) {
            for (JSONObject site : s.state().list("sites")) {
                for (JSONObject cam : objects(site.optJSONArray("ipCameras"))) {
                    JSONObject p = cam.optJSONObject("cameraParameters");
                    String uri = p == null ? null : p.optString("snapshotUri", null);
                    if (uri != null && "127.0.0.1".equals(URI.create(uri).getHost())) {
                        put(p, "snapshotUri", origin + "/camera/" + cam.optInt("id") + "/snapshot.jpg");
                    }
                }
            }
        }
        s.route("GET", "(?:/ICAPI)?/media/([^/]+)/(\\d+\\.jpg|clip\\.dav)", r -> media(s, r));
        s.route("POST", "/api/wuws/site/(\\d+)/nvr/(\\d+)/ChangeAdminPassword", r -> changeAdminPassword(s, r));
    }

    /** GET /camera/{id}/snapshot.jpg: the camera's picture, after its own authentication. */
    private static void snapshot(CloudState state, HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile("/camera/(\\d+)/snapshot\\.jpg").matcher(exchange.getRequestURI().getPath());
        JSONObject cam = null;
        synchronized (state) {
            for (JSONObject site : state.list("sites")) {
                for (JSONObject c : objects(site.optJSONArray("ipCameras"))) if (m.matches() && c.optInt("id") == Integer.parseInt(m.group(1))) cam = c;
            }
        }
        if (cam == null || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject p = cam.optJSONObject("cameraParameters");
        JSONObject device = cam.optJSONObject("device");
        boolean digestOnly = device != null && "digest".equals(device.optString("auth"));
        String realm = "camera-" + cam.optInt("id");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean ok = (!digestOnly && basicMatches(auth, p.optString("user"), p.optString("pass")))
                || digestMatches(auth, "GET", realm, p.optString("user"), p.optString("pass"));
        if (!ok) {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            synchronized (nonces) {
                nonces.put(nonce, System.currentTimeMillis());
            }
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every request for a camera gets the same 640x480 solid-colour JPEG chosen by the camera
        // id, whereas a real camera's snapshot shows its current view.
        send(exchange, 200, "image/jpeg", jpeg(cam.optInt("id")));
    }

    /** GET media/{viUID}/...: a picture or clip of a video event of one of the account's sites. */
    private static CloudServer.Reply media(CloudServer s, CloudServer.Request r) {
        String auth = r.headers.getFirst("Authorization");
        JSONObject account = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JSONObject a = up.length == 2 ? s.state().accountByEmail(up[0]) : null;
            if (a != null && a.optString("password").equals(up[1])) account = a;
        }
        if (account == null) return fail(401, -1, null, null);
        for (JSONObject site : s.state().sitesOf(account.optInt("userId"))) {
            for (JSONObject e : objects(PanelApi.events(site))) {
                if (!e.optString("viUID").equals(r.group(1))) continue;
                // The picture's colour comes only from the file name's hash, so a given name such
                // as "1.jpg" gives the same picture for every event, unlike real event pictures.
                if (r.group(2).endsWith(".jpg")) return new CloudServer.Reply(200, "image/jpeg", jpeg(r.group(2).hashCode()));
                ByteArrayOutputStream clip = new ByteArrayOutputStream();
                long start = CloudState.parseLocal(e.optString("logTime"), System.currentTimeMillis());
                // The clip is always ten StandInFrame frames, one second apart from the event's
                // logTime, rather than recorded video.
                for (int i = 0; i < 10; i++) clip.write(StandInFrame.encode(start + i * 1000L, i), 0, StandInFrame.SIZE);
                return new CloudServer.Reply(200, "application/octet-stream", clip.toByteArray());
            }
        }
        return fail(404, -1, "No such media", null);
    }

    /** Sets the NVR's admin password; answers the envelope with the NVR's login attempt counters on top. */
    private static CloudServer.Reply changeAdminPassword(CloudServer s, CloudServer.Request r) {
        int siteId = r.intGroup(1);
        if (!s.hasSession(r, siteId)) return fail(401, -1, null, null);
        JSONObject nvr = null;
        for (JSONObject n : objects(s.state().site(siteId).optJSONArray("nvrs"))) if (n.optInt("id") == r.intGroup(2)) nvr = n;
        if (nvr == null) return fail(404, -1, "There is no such NVR under this site.", null);
        CloudServer.Reply missing = CloudServer.require(r.json(), "newPassword");
        if (missing != null) return missing;
        String password = r.json().optString("newPassword");
        if (!CloudState.passwordOk(password)) return fail(422, 28, "The password does not meet the requirements.", null);
        put(nvr, "adminPassword", password);
        JSONObject env = CloudServer.envelope(200, 0, null, null, null);
        put(env, "currentLoginAttempt", 0);
        put(env, "maxLoginAttempts", 5);
        return CloudServer.json(200, env);
    }

    private static boolean basicMatches(String auth, String user, String pass) {
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String expected = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        return auth.substring(6).trim().equals(expected);
    }

    /** Checks an RFC 7616 Digest answer (MD5, with or without qop auth) against a nonce this camera gave. */
    private static boolean digestMatches(String auth, String method, String realm, String user, String pass) {
        if (auth == null || !auth.startsWith("Digest ")) return false;
        Map<String, String> f = new HashMap<>();
        Matcher m = DIGEST_PARAM.matcher(auth.substring(7));
        while (m.find()) f.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
        synchronized (nonces) {
            if (!nonces.containsKey(f.get("nonce"))) return false;
        }
        if (!user.equals(f.get("username")) || !realm.equals(f.get("realm"))) return false;
        String ha1 = md5(user + ":" + realm + ":" + pass), ha2 = md5(method + ":" + f.get("uri"));
        String expected = f.get("qop") == null ? md5(ha1 + ":" + f.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2);
        return expected.equals(f.get("response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid placeholder picture; the seed picks its colour. */
    private static byte[] jpeg(int seed) {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(60 + Math.floorMod(seed * 37, 150), 110, 60 + Math.floorMod(seed * 71, 150)).getRGB();
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
