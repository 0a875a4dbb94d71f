package stub.cloud;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read access to the cloud stand-in's accounts for the shell tests (the state keeps them
 * package-private): what the app's calls changed on the server side.
 */
public final class CloudAccounts {

    private CloudAccounts() {
    }

    /** The account with this e-mail, as the stand-in holds it now; null if none. */
    public static JSONObject account(CloudServer server, String email) {
        return server.state().accountByEmail(email);
    }

    /** The names of the sites the account with this e-mail is a user of. */
    public static List<String> siteNames(CloudServer server, String email) {
        List<String> names = new ArrayList<>();
        for (JSONObject site : server.state().sitesOf(account(server, email).optInt("userId"))) {
            names.add(site.optString("name"));
        }
        return names;
    }
}
