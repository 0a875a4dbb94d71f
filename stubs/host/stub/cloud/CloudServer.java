// Stand-in for the alarm company's cloud web API (the JSON part that ICAPI calls), for the host and tests.
package stub.cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 that answers the app's cloud calls from the state in {@link CloudState}.
 * Paths are matched from "/api/" on and case-insensitively, because ICAPI lower-cases the base URL and spells
 * its paths inconsistently. Other helpers add routes (e.g. the smart-home protobuf channel) with {@link #route}.
 */
public class CloudServer {

    /** Answers one request; returns null to let the next matching route try. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** One incoming call: verb, path from "/api/" on, regex groups, query, headers and raw body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final byte[] body;
        public final Map<String, String> query;
        public String[] groups = new String[0];
        private JSONObject json;

        Request(String method, String path, Headers headers, byte[] body, Map<String, String> query) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.query = query;
        }

        /** The body as a JSON object; an empty or non-JSON body gives an empty object. */
        public JSONObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                } catch (Exception e) {
                    json = new JSONObject();
                }
            }
            return json;
        }

        /** Regex group i of the matched route (1-based), as the path spelled it. */
        public String group(int i) {
            return groups[i - 1];
        }

        /** Regex group i as an int, or -1 when it is not a number. */
        public int intGroup(int i) {
            try {
                return Integer.parseInt(groups[i - 1]);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** The access token from "Authorization: &lt;type&gt; &lt;token&gt;", or null. */
        public String accessToken() {
            String h = headers.getFirst("Authorization");
            if (h == null || h.trim().isEmpty()) return null;
            String[] parts = h.trim().split("\\s+");
            return parts[parts.length - 1];
        }

        /** The site session: "sessionToken" from the JSON body, else from the header of that name. */
        public String sessionToken() {
            String s = json().optString("sessionToken", null);
            return s != null ? s : headers.getFirst("sessionToken");
        }
    }

    /** An HTTP answer: status, content type and body bytes. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final CloudState state;
    private HttpServer http;
    private String baseUrl;

    private CloudServer(CloudState state) {
        this.state = state;
    }

    /**
     * Loads the data file and serves it on 127.0.0.1 at a free port. The base URL ends in "/ICAPI", the prefix
     * the app's e-mail links carry; the app is pointed at it through its own server-address setting.
     */
    public static CloudServer start(File dataFile) throws IOException {
        CloudServer server = new CloudServer(new CloudState(dataFile));
        AccountApi.register(server);
        SiteApi.register(server);
        PanelApi.register(server);
        SmartHomeApi.register(server);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.http.createContext("/", server::serve);
        server.http.start();
        server.baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/ICAPI";
        server.state.setBaseUrl(server.baseUrl);
        CameraApi.register(server);
        DesignApi.register(server);
        server.state.sendStartupMail();
        return server;
    }

    /** Stops serving; the state is dropped with the object. */
    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdown();
    }

    /** The base URL to give the app as its server address, e.g. "http://127.0.0.1:41234/ICAPI". */
    public String baseUrl() {
        return baseUrl;
    }

    /** The in-memory state, for tests that need to look at or change it. */
    public CloudState state() {
        return state;
    }

    /** The link of the last stand-in e-mail sent to this address (verification, reset, invitation), or null. */
    public String lastMail(String email) {
        return state.lastMail(email);
    }

    /** True when the request carries a valid access token and that user's session for the site (for added routes). */
    public boolean hasSession(Request request, int siteId) {
        synchronized (state) {
            JSONObject account = state.accountOfToken(request.accessToken());
            return account != null && state.sessionValid(request.sessionToken(), account.optInt("userId"), siteId);
        }
    }

    /**
     * Adds a route ahead of the built-in ones. method null matches any verb; pathRegex is matched,
     * case-insensitively, against the path from "/api/" on, e.g. "/api/wuws/site/(\\d+)/SmartHome/cmd/risco/(.*)".
     */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(0, new Route(method, Pattern.compile(pathRegex, Pattern.CASE_INSENSITIVE), handler));
    }

    /** Built-in routes keep registration order, after the ones added through {@link #route}. */
    void on(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex, Pattern.CASE_INSENSITIVE), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            int api = rawPath.toLowerCase(Locale.ROOT).indexOf("/api/");
            String path = URLDecoder.decode(api >= 0 ? rawPath.substring(api) : rawPath, "UTF-8");
            byte[] body = exchange.getRequestBody().readAllBytes();
            Request request = new Request(exchange.getRequestMethod().toUpperCase(Locale.ROOT), path,
                    exchange.getRequestHeaders(), body, parseQuery(exchange.getRequestURI().getRawQuery()));
            reply = dispatch(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, 2, "Internal error: " + e, null);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Request request) throws Exception {
        for (Route route : routes) {
            if (route.method != null && !route.method.equals(request.method)) continue;
            Matcher m = route.pattern.matcher(request.path);
            if (!m.matches()) continue;
            String[] groups = new String[m.groupCount()];
            for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
            request.groups = groups;
            Reply reply;
            synchronized (state) {
                reply = route.handler.handle(request);
            }
            if (reply != null) return reply;
        }
        return fail(404, -1, "No such API call: " + request.method + " " + request.path, null);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        // ICAPI puts values into the query unescaped, so a '+' stands for itself, not for a space.
        for (String pair : raw.replace("+", "%2B").split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").toLowerCase(Locale.ROOT);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    // ---- envelope helpers used by the handlers ---------------------------------------------------

    /** Success: status 200, result 0, no error text, and the given response (object, array or string). */
    public static Reply ok(Object response) {
        JSONObject env = envelope(200, 0, null, null, null);
        put(env, "response", response == null ? JSONObject.NULL : response);
        return json(200, env);
    }

    /** Failure with the HTTP status also written as the envelope's status; text/code may be null. */
    public static Reply fail(int status, int result, String errorText, String errorTextCodeID) {
        return json(status, envelope(status, result, errorText, errorTextCodeID, null));
    }

    /** A 422 listing the missing body fields as validation errors, or null when all are present. */
    public static Reply require(JSONObject body, String... fields) {
        JSONArray errors = new JSONArray();
        for (String f : fields) {
            Object v = CloudState.get(body, f);
            if (v == null || v == JSONObject.NULL || v.toString().trim().isEmpty()) {
                JSONObject e = new JSONObject();
                put(e, "field", f);
                put(e, "validationFailed", 1);
                put(e, "errorText", "The " + f + " field is required.");
                errors.put(e);
            }
        }
        return errors.length() == 0 ? null : json(422, envelope(422, -1, null, null, errors));
    }

    /** The common envelope; absent parts are written as JSON null so "isNull" sees them as absent. */
    static JSONObject envelope(int status, int result, String errorText, String code, JSONArray validationErrors) {
        JSONObject env = new JSONObject();
        put(env, "status", status);
        put(env, "result", result);
        put(env, "errorText", errorText == null ? JSONObject.NULL : errorText);
        put(env, "errorTextCodeID", code == null ? JSONObject.NULL : code);
        put(env, "validationErrors", validationErrors == null ? JSONObject.NULL : validationErrors);
        put(env, "response", JSONObject.NULL);
        return env;
    }

    /** A JSON reply with the given HTTP status. */
    static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** JSONObject.put without the checked exception of Android's org.json. */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Runs the stand-in alone: java stub.cloud.CloudServer [data file]; prints the base URL and e-mail links. */
    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : System.getProperty("cloud.data", "stubs/data/cloud.json");
        CloudServer server = start(new File(data));
        System.out.println("Cloud stand-in at " + server.baseUrl() + " (data " + data + ")");
        Thread.currentThread().join();
    }
}
