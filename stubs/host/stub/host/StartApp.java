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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command: runs the app under Robolectric (its main runs itself through JUnit), with the
 * cloud stand-in as its server. Prints the screen, then reads one action a line from standard
 * input and prints the screen after each, until the input ends:
 * <pre>
 *   tap ID|TEXT            tap a view (id name such as buttonLoginLogin, or its text), a link in
 *                          a text, a notification or its action (Allow / Deny a permission)
 *   tap ID N               tap the N-th (from 0) shown view with this id
 *   type ID|TEXT|HINT TEXT type into a field
 *   done ID|TEXT|HINT      the keyboard's Done (or the field's own action) key on a field
 *   touch ID|TEXT          touch a view without moving (its touch listener sees the press)
 *   hold ID|TEXT [MS]      hold a finger on a view (default 1000 ms), then lift it
 *   drag ID|TEXT DX DY     drag a finger from the view's centre by DX, DY pixels
 *   pinch ID|TEXT SCALE    two fingers on the view moved apart (SCALE above 1) or together, then lifted
 *   seek ID VALUE          move a seek bar to the value and let go
 *   row N [ID]             pick row N (from 0) of a list or spinner (the first one shown, or this one)
 *   menu TITLE             choose a drawer or options-menu item
 *   back                   the back key
 *   idle [MS]              let the clock run (default 1000 ms)
 *   push KEY=VALUE ...     deliver a push message to the app's messaging service (KEY="two words")
 *   ring UID               a visitor presses the doorbell with this uid
 *   wifi SSID              join a Wi-Fi network in the phone's settings (the app stopped meanwhile)
 *   token TOKEN            give the messaging service a new push token
 *   link URL               open a link of an e-mail (the stand-in prints the mails it sends)
 *   camera FILE            the image the scanner's camera sees
 *   print                  print the screen again
 * </pre>
 * While a dialog is shown, an action on a view reaches only the dialog's views, as on a phone.
 * An exception the app throws during an action goes to the main thread's uncaught-exception
 * handler, as on a phone; the driver's own refusals (no such view) are printed.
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
                    act(host, line).run();
                } catch (ActionError | AppHost.Refused e) {
                    System.out.println("(" + e.getMessage() + ")");
                    if (Boolean.getBoolean("host.trace")) {
                        e.printStackTrace(System.out);
                    }
                } catch (RuntimeException e) {
                    // the app crashed: on a phone its main thread's handler gets the exception
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    host.settle();
                }
                System.out.print(host.screen());
            }
        } finally {
            host.stop();
        }
    }

    /** An action line that can't be read. */
    private static final class ActionError extends RuntimeException {
        ActionError(String message) {
            super(message);
        }
    }

    /**
     * Reads one action line into the host's step it asks for; a line that can't be read throws
     * ActionError here, so that what the step throws is the app's.
     */
    private static Runnable act(AppHost host, String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] parts = rest.split("\\s+");
        int n = parts.length;
        // "tap ID N" and "hold KEY MS" end in a number, unless a view shows the whole text
        boolean counted = n > 1 && parts[n - 1].matches("\\d+") && host.find(rest) == null;
        String key = counted ? rest.substring(0, rest.lastIndexOf(' ')).trim() : rest;
        try {
            switch (words[0]) {
                case "tap": {
                    int index = counted && n == 2 ? Integer.parseInt(parts[1]) : -1;
                    return () -> {
                        if (index >= 0) {
                            host.tap(parts[0], index);
                        } else {
                            host.tap(rest);
                        }
                    };
                }
                case "type": {
                    String[] field = rest.split("\\s+", 2);
                    return () -> host.type(field[0], field.length > 1 ? field[1] : "");
                }
                case "done":
                    return () -> host.done(rest);
                case "touch":
                    return () -> host.touch(rest);
                case "hold": {
                    long millis = counted ? Long.parseLong(parts[n - 1]) : 1000;
                    return () -> host.hold(key, millis);
                }
                case "drag": {
                    String view = String.join(" ", Arrays.copyOf(parts, n - 2));
                    float dx = Float.parseFloat(parts[n - 2]);
                    float dy = Float.parseFloat(parts[n - 1]);
                    return () -> host.drag(view, dx, dy);
                }
                case "pinch": {
                    String view = String.join(" ", Arrays.copyOf(parts, n - 1));
                    float scale = Float.parseFloat(parts[n - 1]);
                    return () -> host.pinch(view, scale);
                }
                case "seek": {
                    int value = Integer.parseInt(parts[1]);
                    return () -> host.seek(parts[0], value);
                }
                case "row": {
                    int row = Integer.parseInt(parts[0]);
                    return () -> host.row(row, n > 1 ? parts[1] : null);
                }
                case "menu":
                    return () -> host.menu(rest);
                case "back":
                    return host::back;
                case "idle": {
                    long millis = rest.isEmpty() ? 1000 : Long.parseLong(rest);
                    return () -> host.idle(millis);
                }
                case "push": {
                    Map<String, String> data = new LinkedHashMap<>();
                    Matcher pair = Pattern.compile("(\\S+?)=(?:\"([^\"]*)\"|(\\S*))").matcher(rest);
                    while (pair.find()) {
                        data.put(pair.group(1), pair.group(2) != null ? pair.group(2) : pair.group(3));
                    }
                    return () -> host.push(data);
                }
                case "ring":
                    return () -> host.ring(rest);
                case "wifi":
                    return () -> host.wifi(rest);
                case "token":
                    return () -> host.newToken(rest);
                case "link":
                    return () -> host.openLink(rest);
                case "camera":
                    return () -> {
                        System.setProperty("camera.image", rest);
                        host.idle(1000);
                    };
                case "print":
                    return () -> { };
                default:
                    throw new ActionError("unknown action " + words[0]);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new ActionError("can't read \"" + line + "\": " + e.getMessage());
        }
    }
}
