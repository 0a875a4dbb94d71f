package stub.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command: runs the app under Robolectric (its main runs itself through JUnit), with the
 * cloud stand-in as its server. Prints the screen, then reads one action a line from standard
 * input and prints the screen after each, until the input ends:
 * <pre>
 *   tap ID|TEXT            tap a view (id name such as buttonLoginLogin, or its text)
 *   type ID|TEXT|HINT TEXT type into a field
 *   row N [ID]             pick row N (from 0) of a list (the first one shown, or this one)
 *   menu TITLE             choose a drawer or options-menu item
 *   back                   the back key
 *   idle [MS]              let the clock run (default 1000 ms)
 *   push KEY=VALUE ...     deliver a push message to the app's messaging service
 *   token TOKEN            give the messaging service a new push token
 *   link URL               open a link of an e-mail (the stand-in prints the mails it sends)
 *   camera FILE            the image the scanner's camera sees
 *   print                  print the screen again
 * </pre>
 * -Dhost.trace=true prints the stack of an action that failed. The class name does not end in
 * Test, so the build's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    /** Runs the session below in Robolectric's sandbox. */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session: start the stand-in and the app, then follow the actions. */
    @Test
    public void session() throws Exception {
        AppHost host = AppHost.start();
        System.out.println("cloud stand-in at " + host.cloud.baseUrl());
        try {
            host.launch();
            System.out.print(host.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    act(host, line);
                } catch (RuntimeException e) {
                    System.out.println("(" + e + ")");
                    if (Boolean.getBoolean("host.trace")) {
                        e.printStackTrace(System.out);
                    }
                }
                System.out.print(host.screen());
            }
        } finally {
            host.stop();
        }
    }

    /** Does one action line. */
    private static void act(AppHost host, String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                host.tap(rest);
                break;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                host.type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "row": {
                String[] parts = rest.split("\\s+");
                host.row(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : null);
                break;
            }
            case "menu":
                host.menu(rest);
                break;
            case "back":
                host.back();
                break;
            case "idle":
                host.idle(rest.isEmpty() ? 1000 : Long.parseLong(rest));
                break;
            case "push": {
                Map<String, String> data = new LinkedHashMap<>();
                for (String pair : rest.split("\\s+")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        data.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                host.push(data);
                break;
            }
            case "token":
                host.newToken(rest);
                break;
            case "link":
                host.openLink(rest);
                break;
            case "camera":
                System.setProperty("camera.image", rest);
                host.idle(1000);
                break;
            case "print":
                break;
            default:
                System.out.println("(unknown action " + words[0] + ")");
        }
    }
}
