/*
 * Calls ICAPI directly under Robolectric against the host's server, with the base address taken
 * from RGSystem. setUp starts the host and creates the DialogManager and RGUser singletons when
 * they are missing, so the tests share the objects the app uses. The first test walks the whole
 * flow and keeps tokens and session in RGUser between calls. The others check error envelopes, the
 * early expiry of tokens, the JSON round trip of an output with a schedule, and the sign-out a 401
 * with session removal causes. offMain runs the calls that must leave the main thread.
 */
package com.fendavel.irisco.wuws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.irisco.wuws.response.Arm;
import com.fendavel.irisco.wuws.response.AuthLogin;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.irisco.wuws.response.SiteGetDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stub.host.AppHost;

/**
 * The app's cloud client (ICAPI) against the cloud stand-in, reached through RGSystem's server
 * address as the app sets it: signing in, opening a site, arming and disarming, then the envelope,
 * expiry and 401 rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ICAPITest {

    private AppHost host;
    private Application app;
    private ICAPI icapi;
    /**
     * Server base address, read from RGSystem once per test and passed to every call.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // Guarded so that a singleton already made is kept rather than initialised again.
        if (DialogManager.getInstance() == null) DialogManager.initialize();
        if (RGUser.getInstance() == null) RGUser.initialize(app);
        icapi = new ICAPI();
        url = RGSystem.getInstance().getElasURL();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Signs in, lists the sites, opens Home with its PIN, reads its details, arms, disarms and reads the state
     * back, keeping the tokens and the session in RGUser and passing them on as the screens do.
     */
    @Test
    public void signsInOpensASiteArmsAndDisarms() throws Exception {
        // Confirms that the address the app set is the host's own server.
        assertEquals(host.cloud.baseUrl(), url);
        RGUser user = RGUser.getInstance();
        user.setPassword("Owner1234");
        user.setUserName("owner@example.com");
        String name = user.getUserName();
        // No activity is passed; on success the tokens are held in RGUser under the user name,
        // where the following calls read them.
        assertTrue(icapi.authenticateApi(null, name, user.getPassword()));

        SiteGetAll all = icapi.siteGetAll(url, user.getAuthorizationTokenType(name), user.getAuthorizationToken(name));
        RGSystem.getInstance().setArraySites(all.getSites());
        Site home = null;
        // If several sites share the name Home, the last one wins, because the loop keeps
        // overwriting.
        for (Site site : all.getSites()) if ("Home".equals(site.getName())) home = site;
        assertNotNull(home);
        String siteId = String.valueOf(home.getId());

        // A real FragmentActivity is built because authenticateSite takes a screen.
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SiteLogin siteLogin = offMain(() -> icapi.authenticateSite(screen, name, siteId, "1234", null));
        assertFalse(ICAPI.isError(siteLogin.getResponseState()));
        // Later calls read the site id back from RGUser, so it must be stored under the same user
        // name the tokens use.
        user.setICAPISiteId(siteId, name);
        RGSystem.getInstance().setPinCode("1234");

        SiteGetDetails details = icapi.siteGetDetails(url, user.getAuthorizationTokenType(name), user.getAuthorizationToken(name),
                user.getICAPISessionId(name), user.getICAPISiteId(name));
        assertEquals("Home", details.getName());
        assertEquals("London", details.getLocation().getTown());
        assertEquals("Porch camera", details.getIpCameras().get(0).getName());

        // House stays disarmed (its kitchen window is open, the reason names that zone); Garage arms.
        Arm arm = icapi.controlPanelArm(url, user.getAuthorizationTokenType(name), user.getAuthorizationToken(name),
                user.getICAPISessionId(name), user.getICAPISiteId(name), 1);
        // The arm is accepted even though one partition stays disarmed, so no error shows in its
        // response state.
        assertFalse(ICAPI.isError(arm.getResponseState()));
        ControlPanelGetState armed = icapi.controlPanelGetState(url, user.getAuthorizationTokenType(name), user.getAuthorizationToken(name),
                user.getICAPISessionId(name), user.getICAPISiteId(name), false);
        // Partitions are read by position: index 0 is House and index 1 is Garage.
        Partition house = armed.getState().getStatus().getPartitions().get(0);
        Partition garage = armed.getState().getStatus().getPartitions().get(1);
        assertEquals(1, house.getArmedState());
        assertEquals(3, (int) house.getLastArmFailReasons().get(0).getId());
        assertEquals(3, garage.getArmedState());

        Arm disarm = icapi.controlPanelArm(url, user.getAuthorizationTokenType(name), user.getAuthorizationToken(name),
                user.getICAPISessionId(name), user.getICAPISiteId(name), 0);
        assertFalse(ICAPI.isError(disarm.getResponseState()));
        ControlPanelGetState disarmed = icapi.controlPanelGetState(url, user.getAuthorizationTokenType(name), user.getAuthorizationToken(name),
                user.getICAPISessionId(name), user.getICAPISiteId(name), false);
        // After disarming, every partition, Garage included, must read armedState 1.
        for (Partition p : disarmed.getState().getStatus().getPartitions()) assertEquals(1, p.getArmedState());
    }

    /** Failures come in the envelope (HTTP status, result code) or, offline, as the made-up -1 envelope. */
    @Test
    public void errorsAreReadFromTheEnvelope() throws Exception {
        // A wrong password keeps HTTP status 401 in the response and counts as an error, and 401
        // maps to the wrong-credentials text.
        AuthLogin wrongPassword = icapi.authLogin(url, "owner@example.com", "Wrong1234");
        assertEquals(401, wrongPassword.getStatus());
        assertTrue(ICAPI.isError(wrongPassword.getResponseState()));
        assertEquals(app.getString(R.string.wrong_credentials_message), ICAPI.getStatusString(app, 401));

        AuthLogin login = icapi.authLogin(url, "owner@example.com", "Owner1234");
        // PIN 9999 on site 101 gets result code 51; isError reports it as well, and 51 maps to the
        // correct-PIN prompt.
        SiteLogin wrongPin = offMain(() -> icapi.siteLogin(url, login.getTokenType(), login.getAccessToken(), "101", "9999", "en", 0));
        assertEquals(51, wrongPin.getResult());
        assertTrue(ICAPI.isError(wrongPin.getResponseState()));
        assertEquals(app.getString(R.string.enter_correct_pincode), ICAPI.getResultString(app, 51));

        // A made-up session id is refused with HTTP 401.
        ControlPanelGetState noSession = icapi.controlPanelGetState(url, login.getTokenType(), login.getAccessToken(), "no-session", "101", false);
        assertEquals(401, noSession.getStatus());
        assertTrue(ICAPI.isError(noSession.getResponseState()));

        // With no active network, the next call returns status -1 and the no-network text instead
        // of a server answer.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AuthLogin offline = icapi.authLogin(url, "owner@example.com", "Owner1234");
        assertEquals(-1, offline.getStatus());
        assertEquals(app.getString(R.string.no_network_error), offline.getErrorText());
        assertTrue(ICAPI.isError(offline.getResponseState()));
    }

    /** A token or site session counts as expired once less than ten minutes of it are left; an unreadable account expiry too. */
    @Test
    public void tokensExpireTenMinutesEarly() {
        String format = "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat utc = new SimpleDateFormat(format, Locale.US);
        // Times are written in UTC without a zone suffix, in the format the checks are given.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String in11 = utc.format(new Date(System.currentTimeMillis() + 11 * 60000L));
        String in9 = utc.format(new Date(System.currentTimeMillis() + 9 * 60000L));
        // With the ten-minute margin, now plus 11 minutes still counts as valid and now plus 9 as
        // expired.
        assertFalse(ICAPI.isAuthApiExpired(in11, format));
        assertTrue(ICAPI.isAuthApiExpired(in9, format));
        // Text that does not parse counts as expired for the account token; the site check is not
        // given bad text here.
        assertTrue(ICAPI.isAuthApiExpired("tomorrow", format));
        assertFalse(ICAPI.isSiteApiExpired(in11, format));
        assertTrue(ICAPI.isSiteApiExpired(in9, format));
    }

    /** An output read with a schedule, as SetOutputStatus sends it, reads back whole. */
    @Test
    public void outputWithAScheduleIsSentAsJsonThatReadsBack() throws Exception {
        UtilityOutput output = new UtilityOutput();
        // The empty scheduling object and deviceType 3 are the parts that must survive the round
        // trip.
        output.fromJson(new JSONObject("{\"deviceID\":1,\"lastCommand\":1,\"scheduling\":{},\"deviceType\":3}"));
        ArrayList<UtilityOutput> devices = new ArrayList<>();
        devices.add(output);
        UtilityOutput sent = new UtilityOutput();
        // The array entry is turned into text and parsed again, so the check covers the JSON as
        // text, not the objects in memory.
        sent.fromJson(new JSONObject(UtilityOutput.toJsonArray(devices).getJSONObject(0).toString()));
        assertNotNull(sent.getScheduling());
        assertEquals(3, sent.getDeviceType());
    }

    /** A 401 that removes the session signs the user out (the stored token goes) and sends them to the login screen. */
    @Test
    public void unauthorizedWithSessionRemovalGoesBackToLogin() {
        RGUser user = RGUser.getInstance();
        user.setPassword("Owner1234");
        user.setUserName("owner@example.com");
        String name = user.getUserName();
        assertTrue(icapi.authenticateApi(null, name, user.getPassword()));
        assertTrue(user.isLoggedIn());
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A made-up session id draws a 401 from the server.
        ControlPanelGetState noSession = icapi.controlPanelGetState(url, user.getAuthorizationTokenType(name),
                user.getAuthorizationToken(name), "no-session", "101", false);

        // With the last argument true, isError reports the 401 and, as the checks below show,
        // signs the user out and leaves for login.
        assertTrue(ICAPI.isError(screen, noSession.getResponseState(), null, true));
        assertFalse(user.isLoggedIn());
        assertEquals(null, user.getAuthorizationToken(name));
        // Robolectric records a started intent instead of launching it, so the next activity is
        // read from the shadow.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Runs a call as the app does, off the main thread (site login reads the advertising id, refused there). */
    private static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        // The FutureTask runs on a new thread; get blocks until the call ends and rethrows its
        // failure wrapped in an ExecutionException.
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }
}
