package stub.cloud;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The cloud's design files (branding): GET {base}/design/{siteId}/{file} answers the file a site's
 * details list under "unifiedDesign" (its "relativeUrl"), from the site's "designFiles" in the data
 * file. No sign-in, as the app downloads them without one.
 */
final class DesignApi {

    private DesignApi() {
    }

    static void register(CloudServer server) {
        server.route("GET", "(?:/ICAPI)?/design/(\\d+)/([^/]+)", r -> {
            JSONObject site = server.state().site(r.intGroup(1));
            JSONObject files = site == null ? null : site.optJSONObject("designFiles");
            Object file = files == null ? null : files.opt(r.group(2));
            if (file == null) {
                return new CloudServer.Reply(404, "text/plain", "No such design file".getBytes(StandardCharsets.UTF_8));
            }
            return new CloudServer.Reply(200, "application/json", file.toString().getBytes(StandardCharsets.UTF_8));
        });
    }
}
