/*
 * Groups app-wide helpers behind one lazily built singleton. They cover a background check of
 * whether a server address resolves to one of several fixed cloud hosts, and a lookup that turns
 * known server error texts into localized user messages. They also cover RAM, root and version
 * queries, per-user site icon storage, and moving a legacy external-storage folder into a new
 * location. The error table is built once in the private constructor and only read afterwards. The
 * RAM queries and the folder move read the context field, so setContext has to be called before
 * them. The cloud check and the folder move each run on a new thread, and the cloud check reports
 * back on the main thread through CloudCheckCallback.
 */
package com.fendavel.irisco.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.wuws.model.SiteIcon;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class CommonUtils {

    /**
     * Colour groups that processServerErrorMsg branches on. The table stores each group's name()
     * string rather than the constant, so the branches compare strings.
     */
    enum ServerErrorType {RED_MARKED, GREEN_MARKED, BLUE_MARKED, YELLOW_MARKED, NO_COLOUR}

    /**
     * Log tag, taken from the class's simple name.
     */
    private String TAG = CommonUtils.class.getSimpleName();

    /**
     * Singleton slot, filled on the first getInstance call.
     */
    private static CommonUtils instance;
    /**
     * Maps a lowercased server error text to a ServerErrorType name. It is wrapped as a
     * synchronized map because the shared instance can be reached from any thread.
     */
    private Map<String, String> serverErrors = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Assigned only through setContext and null until then. With it null, the RAM queries return
     * their failure values and moveFileIfNeeded throws.
     */
    private Context context = null;

    /**
     * Private, so instances come only from getInstance. The error table is filled here once,
     * before any lookup can run.
     */
    private CommonUtils() {
        initErrorMessages();
    }

    /**
     * Returns the shared instance and creates it on first use. The second null check, inside the
     * class lock, keeps a thread that waited on the lock from building another instance.
     */
    public static CommonUtils getInstance() {
        if (instance == null) {
            synchronized (CommonUtils.class) {
                if (instance == null) {
                    instance = new CommonUtils();
                }
            }
        }
        return instance;
    }


    /**
     * Static and independent of the singleton's state. It swaps the two children of one of two
     * known rows when the default language is Hebrew. Views that are not LinearLayouts, or that
     * have any other id, are left as they are.
     */
    public static  void supportRTL(View view) {
        // The decision comes from the device's default locale, not from the view's layout
        // direction.
        String lang = Locale.getDefault().getLanguage();
        View leftView = null, rightView = null;
        if (view instanceof LinearLayout) {
            LinearLayout alertView = null;
            // Alert row: the clock is the left child and the text is the right child in the normal
            // order.
            if (view.getId() == R.id.alert_view) {
                alertView = (LinearLayout) view;
                leftView = view.findViewById(R.id.alert_clock);
                rightView = view.findViewById(R.id.alert_text);
            }
            else if (view.getId() == R.id.site_ll) {
                alertView = (LinearLayout) view;
                leftView = view.findViewById(R.id.site);
                rightView = view.findViewById(R.id.title);
            }
            // Java reports Hebrew as the old code "iw" on many runtimes, so both codes are
            // checked. Removing all children and adding right then left reverses the pair. Any
            // other child of the row is dropped, and both found children must exist because they
            // are added back directly.
            if (alertView != null && (lang.equals("he") || lang.equals("iw"))) {
                alertView.removeAllViews();
                alertView.addView(rightView);
                alertView.addView(leftView);
                // Aligns the reversed content to the right edge.
                alertView.setGravity(Gravity.RIGHT);
            }
        }
    }

    /**
     * Returns at once. On a new thread it resolves url and a fixed reference host to IP addresses,
     * then reports through callback on the main thread whether the server matches the reference
     * host or any of the helper hosts below. url may be a bare host name or a full URL.
     */
    public  void isPublicCloud(final String url, CloudCheckCallback callback) {
        new Thread(new Runnable() {

            // Starts true and is cleared only when no host matches, or when a lookup fails and the
            // text fallback rejects url. It is a field of the runnable, so the try, catch and
            // finally blocks all see one value.
            private boolean res = true;
            @Override
            public void run() {
                try {
                    String rcUrl = "www.alarmhub.example";
                    // If the reference host cannot be resolved, control jumps to the outer catch,
                    // which then judges by the url text alone.
                    String realRCIP = InetAddress.getByName(rcUrl).getHostAddress();
                    String elasServerIP = null;
                    try {
                        // First tries url as a plain host name, which works when it has no scheme
                        // or path.
                        elasServerIP = InetAddress.getByName(url).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        // A full address with a scheme fails the plain lookup, so it is parsed as
                        // a URL and only its host is kept. Text without a scheme makes new URL
                        // throw, which reaches the outer catch.
                        URL serverUrl = new URL(url);
                        String actualHost = serverUrl.getHost();
                        // Cuts any ":port" suffix off the host before the second lookup.
                        int indexPort = actualHost.indexOf(":");
                        if (indexPort != -1) {
                            actualHost = actualHost.substring(0, indexPort);
                        }
                        // A failure here also falls to the outer catch.
                        elasServerIP = InetAddress.getByName(actualHost).getHostAddress();
                    }
                    // Matching any one host keeps res true, and res is cleared only when the IP
                    // equals none of them. Each helper does its own DNS lookup, so this condition
                    // can block through several lookups in a row.
                    if (!realRCIP.equals(elasServerIP) && !isQACloud(url, elasServerIP) && !isBeta5Cloud(url, elasServerIP)
                            && !isRcT28Net(url, elasServerIP) && !isTelstraCloud(url, elasServerIP) && !isDevCloud(url, elasServerIP))
                        res = false;
                } catch (Exception e) {
                    // Every failure lands here, whether DNS, a malformed URL or a null url.
                    e.printStackTrace();
                    // Text fallback: res stays true only when url contains one of three fixed
                    // fragments. A null url always clears it.
                    if (res && url != null && !url.contains("alarmhub.example") && !url.contains("203.0.113.10") && !url.contains("203.0.113.11"))
                        res = false;
                }finally {
                    // Runs after both success and failure. When the server is accepted and its
                    // address ends with ".asmx" in any letter case, RGSystem's ELAS URL is
                    // replaced by the one held in the application's string resources.
                    if (res && url != null && url.toLowerCase().endsWith(".asmx")) {
                        RGSystem.getInstance().setElasURL(RiscoApplication.getCurrentInstance().getString(R.string.elas_url));
                    }
                    // Posting to the main looper lets the callback touch views.
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Freezes the current value of res in a final local for the posted lambda.
                    final boolean result = res;
                    // A null callback is allowed, and the check still runs for its ELAS URL side
                    // effect.
                    handler.post(() ->{ if(callback!=null) {callback.onComplete(result);}
                    });
                }

            }
        }).start();
       }


    /**
     * Resolves one fixed host and compares its IP with the server IP. If the lookup throws, it
     * falls back to whether url contains that host name as text. A null elasServerIP makes the
     * comparison false.
     */
    private boolean isQACloud(String url, String elasServerIP){
        boolean res = false;
        try {
            String qaServUrl = "qa5.alarmhub.example";
            String realRCIP = InetAddress.getByName(qaServUrl).getHostAddress();
            res = realRCIP.equals(elasServerIP);

        } catch (Exception e) {
            e.printStackTrace();
            // With no DNS available, a url that names this host in its text still counts as a
            // match.
            if (url != null && url.contains("qa5.alarmhub.example")) res = true;
        }
        return res;
    }

    /**
     * Same resolve-then-compare scheme as isQACloud, with its own fixed host and its own text
     * fallback.
     */
    private boolean isBeta5Cloud(String url, String elasServerIP){
        boolean res = false;
        try {
            String beta5CloudUrl = "beta5.alarmhub.example";
            String realRCIP = InetAddress.getByName(beta5CloudUrl).getHostAddress();
            res = realRCIP.equals(elasServerIP);

        } catch (Exception e) {
            e.printStackTrace();
            if (url != null && url.contains("beta5.alarmhub.example")) res = true;
        }
        return res;
    }

    /**
     * Same scheme again: match by resolved IP first, or by host text in url when resolution fails.
     */
    private boolean isRcT28Net(String url, String elasServerIP){
        boolean res = false;
        try {
            String RC_T28_NET_URL = "rc.partner-net.example";
            String realRCIP = InetAddress.getByName(RC_T28_NET_URL).getHostAddress();
            res = realRCIP.equals(elasServerIP);

        } catch (Exception e) {
            e.printStackTrace();
            if (url != null && url.contains("rc.partner-net.example")) res = true;
        }
        return res;
    }

    /**
     * Same scheme for another fixed host. It returns false only when the lookup succeeds with a
     * different IP, or when it fails and url lacks the host text.
     */
    private boolean isTelstraCloud(String url, String elasServerIP){
        boolean res = false;
        try {
            String RC_TELSTRA_CLOUD_URL = "regional.alarmhub.example";
            String realRCIP = InetAddress.getByName(RC_TELSTRA_CLOUD_URL).getHostAddress();
            res = realRCIP.equals(elasServerIP);

        } catch (Exception e) {
            e.printStackTrace();
            if (url != null && url.contains("regional.alarmhub.example")) res = true;
        }
        return res;
    }

    /**
     * Last of the five host checks, built exactly like the others.
     */
    private boolean isDevCloud(String url, String elasServerIP){
        boolean res = false;
        try {
            String RC_DEV_CLOUD = "devhub.example";
            String realRCIP = InetAddress.getByName(RC_DEV_CLOUD).getHostAddress();
            res = realRCIP.equals(elasServerIP);

        } catch (Exception e) {
            e.printStackTrace();
            if (url != null && url.contains("devhub.example")) res = true;
        }
        return res;
   }

    /**
     * Asks PackageManager about packageName. Only NameNotFoundException is turned into false, and
     * any other exception reaches the caller.
     */
    public boolean isPackageInstalled(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();
        try {
            // The GET_ACTIVITIES flag also loads activity entries, but only whether the call
            // throws is used.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Logs under the literal tag "Tag", not the class's TAG.
            Log.e("Tag", packageName + " not installed");
            return false;
        }

    }



    /**
     * Builds the table in a temporary map with the original casing, then copies every entry under
     * a lowercased key into serverErrors. A text put twice keeps one entry, and the later value
     * wins.
     */
    private void initErrorMessages(){
        Map<String, String> serverErrorsTmp = new HashMap<String, String>();
        //no color
        serverErrorsTmp.put("Invalid PIN code", ServerErrorType.NO_COLOUR.name());
        serverErrorsTmp.put("invalid custom credential", ServerErrorType.NO_COLOUR.name());
        //red
        serverErrorsTmp.put("Company not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Site not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("MS company not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Role not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Employee not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Owner not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Master not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Smart home gateway not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Control Panel not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("IP camera not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Time zone not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Country not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("File not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("MS company account not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invitation not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Permission not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("3rd party cloud not registered at the main Risco Cloud!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid column!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid operand!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Unsupported column type!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid search value!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid MAC address!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Smartphone not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Branding not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Branding file not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Skin not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Trigger not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Configuration parameter not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("APN certificate not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("WNS application not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Functional profile not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Deployment server not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Application Identifier not supplied!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The selected country is not part of your regions!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("You are not allowed to edit this user!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("You are not allowed to create users of this role!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Only users with email under the @fendavel.com domain are allowed!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("You cannot delete your own user account!", ServerErrorType.RED_MARKED.name());
        //other info
        serverErrorsTmp.put("You are not authorized to operate the specified site", ServerErrorType.GREEN_MARKED.name());
        //red
        serverErrorsTmp.put("You are not allowed to change your own account's role!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("NVR not found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The main RC instance cannot be contacted. Please, try again later or contact the support.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Employee UserId does not exist on RC!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Too many requests per minute. Please, wait 60 seconds and try again.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Internal server error! Please contact the system administrator!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Employee assigned to other company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Employee already assigned to the company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Can't delete company's main installer admin!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Can't edit company's main installer admin!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send employee invitation email!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Product already reserved!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Product reserved from another company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Product cannot be reserved, because it is added to a site!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Product cannot be released, because it is added to a site!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Unsupported product type!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Employee email does not exist!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send employee message!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified skin cannot be found!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified custom file type is not allowed. Only 'NavigationBarLogo' and 'SplashScreenBarLogo' can be customized!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Missing branding file's data!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("A tag with the same name already exists under the company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Branding is not allowed for this company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Only a single branding is allowed for this company and one is already defined!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The skin belongs to another company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The skin is used by at least one branding. Deletion is not possible!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Missing skin ZIP file!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Only a single skin is allowed for this company and one is already defined!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The site cannot be added, because it contains at least one product that's owned by another company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The role can't be deleted, there are employees assigned to it!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Subject should not be null or empty!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Product cannot be deleted, because it is not under a site!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("There is already a product on record with the same number, but different type!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid tag!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Employee not related to site company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("MS account for this service provider already exists!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send master invitation email!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send owner invitation email!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send site message!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("You don't have permission to modify site's branding!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified branding does not exist or is not available for this company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send copy email message to installer!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The user can't be set as Owner/Master!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Unsupported site proprietor type!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("This action can only be used from within a context of verified user!", ServerErrorType.RED_MARKED.name());
        // Filed with the green texts, so it gets a dedicated resource instead of the generic red
        // error.
        serverErrorsTmp.put("This is not an email of an unverified user!", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("Failed to send 'change web username' verification email!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("This user had not yet verified his/her email. The grace period of allowing unverified user accounts had expired!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The maximum number of files under the site has been reached!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The file's size cannot exceed 10MB!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The total size of all site's files must not exceed 20MB!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The file's type is not one of the allowed!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("There is more than one source company!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The site's and/or company location forbids the modification of event notification settings!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("You are not allowed to customize the site's event notification settings!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The user is deleted.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send 'username change' verification email!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("User profile photo should be either PNG or JPEG image!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("User profile photo dimensions must not exceed 300x300 pixels!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("User profile photo file size must not exceed 250KB!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Username change for RA is not allowed.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send 'Verify account' email!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The PIN code is already used by another User.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("All of the available CP user slots are already assigned.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Unable to get CP users.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to complete CP task.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Only oem cameras allowed!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The camera is already assigned to a different customer.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The camera is already assigned to another RC instance.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("This camera has never been connected to the RISCO Cloud. Please, connect it to the Internet network and try again.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("OEM Camera settings are not yet available. Please, retry after a few minutes or reset the camera device.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("OEM Camera is not yet ready to be used. Please, check the user's router has UPnP enabled. Reset the camera and try again.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("OEM Camera was not properly connected to this server - it does not have the password to control it. Please, perform a factory reset and try again.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The service is not properly configured to communicate with the camera. Please, contact the support.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to get OEM Camera WIFI APs. Please, retry after a few minutes or reset the camera device.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to get OEM Camera WIFI settings. Please, retry after a few minutes or reset the camera device.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The OEM camera is already connected over WiFi. To change the WiFi, you must first connected it to a wired LAN port.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to connect to WiFi AP!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Only OEM Risco cameras supported!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to connect the camera!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to setup camera's date/time settings!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Label changed on database, but failed to update the camera. Please, perform factory reset so the change takes place, or rerty later.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to setup camera's overlay settings. Please, reset the camera to factory defaults and try again!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to setup camera's users database!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Only generic cameras allowed!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid camera IP or FQDN address!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Both snapshot and look-in URIs must be filled!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Snapshot Uri is invalid!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Lookin Uri is invalid!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Cannot obtain camera device information. Please, verify host port and credentials - a minumum of camera operator level is required!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to setup camera parameters!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Can't communicate with the camera. Please, check camera's host, port, protocol and credentials!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Cannot retrieve camera device information. Please, check host, port and your credentials - operator level is the minimum required!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid camera identifier!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The camera is already added to the site!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The camera is of different type!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("You have no license for cameras. Please, purchase one and retry the operation.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The maximum number of licensed cameras has been reached. To add more cameras you need to purchase a new license.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The site doesn't have control panel. Please enter 'Host'.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The control panel has never connected to the cloud, therefore it doesn't have 'IP address' to be used as camera's 'Host'.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The camera is part of at least one trigger. Please, remove it from all triggers first before deleting.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The camera did not respond within the timeout, or returned an abnormal response.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("There is no newer FW update available.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("A partial list has been obtained. If the profile of interest is missing from the list, try to refresh it.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR is already added to the site!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR is already assigned to a different customer.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Invalid NVR identifier!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR is already assigned to another RC instance.", ServerErrorType.RED_MARKED.name());
        // Same text as an entry a few lines above, so it only stores the same value again.
        serverErrorsTmp.put("The NVR is already assigned to a different customer.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("This NVR has never been connected to the RISCO Cloud. Please, connect it to the Internet network and try again.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("NVR settings are not yet available. Please, retry after a few minutes or reset the NVR device.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("There is already one NVR under the site. It is not allowed to add more than one NVR to a site.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("There is no such NVR under this site.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR has at least one camera assigned to it. Please, unassing those first before deleting the NVR from the site.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR channel specified is already used.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified camera is not currently seen by the NVR.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified camera is already assigned to one of NVR's channels.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified camera is not registered under RC, or is not usable for this site.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified camera is already assinged to another NVR.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified camera is not one of the supported types for NVR use.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to setup P2P camera for NVR use.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to setup NVR channel.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified NVR channel is empty.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to clear NVR channel configuration.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("All NVR channels are already used.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified channel number is outside of those supported by this NVR model.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("RC does not have the credentials for this camera. Please, provide them and retry.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The ONVIF camera rejected the request. Most likely, credentials are wrong.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("NVR failed to communicate with the ONVIF camera.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to setup Risco UPnP camera for NVR communication.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to update NVR channel configuration.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The camera under the specified NVR channel does not support WiFi.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to scan NVR channel for WiFi APs.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR Camera is currently connected over WiFi. Please, connect to LAN first and retry.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to connect the NVR Camera to the specified WiFi. Password may be wrong.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Camera is assigned to NVR channel. Please, release it first from the NVR and then retry.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified camera is already known to RC. Please, use the appropriate mechanism to add it.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified camera is of type already natively supported by RC. Please, use the appropriate mechanism to add it to RC first, and then to the NVR.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("This camera can only be updated via NVR.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to get NVR's local access settings.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to set NVR's local access settings.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR did not respond within the timeout, or returned an abnormal response.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The specified channel does not have a camera that's assigned to this site.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR did not acknowledge the reset command. All though it has been removed from the site, it may still contain sensitive video data. ", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The NVR did not acknowledge the delete channel command. All though camera is detached from the NVR at RC, the NVR still has configuration about it. ", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Deployment server already exists.", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("The email can't be used for above company user!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send end user message!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Failed to send copy email message to RA!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("You are not allowed to act upon target user!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Target user does not have the RCSP and RCSupervisor role!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("Target user is not an active user!", ServerErrorType.RED_MARKED.name());
        serverErrorsTmp.put("User not found. The expected type is one of free floating or has above company roles!", ServerErrorType.RED_MARKED.name());
        //other messages info
        serverErrorsTmp.put("Invalid email!", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("To login to a site, you must first verify your account!", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("Your account has been locked out. Please, try again later.", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("Failed password complexity policy!", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("User with this email is already registered.", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("Failed to send user registration verification email!", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("User already verified.", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("Incorrect current password!", ServerErrorType.GREEN_MARKED.name());
        serverErrorsTmp.put("The user account is already verified!", ServerErrorType.GREEN_MARKED.name());
        //yellow
        serverErrorsTmp.put("Invalid validation key!", ServerErrorType.YELLOW_MARKED.name());
        serverErrorsTmp.put("Invalid password reset key!", ServerErrorType.YELLOW_MARKED.name());
        serverErrorsTmp.put("Password reset key has expired!", ServerErrorType.YELLOW_MARKED.name());

        // Two messages joined with no space form a single key. A server text matches it only if
        // the whole joined string matches after trimming and lowercasing.
        serverErrorsTmp.put("Invalid validation key!Username validation key has expired!",  ServerErrorType.YELLOW_MARKED.name());
        serverErrorsTmp.put("Username validation key has expired!", ServerErrorType.YELLOW_MARKED.name());
        //blue
        serverErrorsTmp.put("User with the specified UserName already exists.", ServerErrorType.BLUE_MARKED.name());
        serverErrorsTmp.put("User with this email already exists!",ServerErrorType.BLUE_MARKED.name());

        // Lowercasing here and again in processServerErrorMsg makes lookups ignore case. For
        // example, "SITE NOT FOUND!" and "Site not found!" hit the same entry.
        for (String key : serverErrorsTmp.keySet()) {
            serverErrors.put(key.toLowerCase(), serverErrorsTmp.get(key));
        }
    }

    /**
     * Turns a raw server message into the text to show. Null or empty input is returned as is. An
     * unknown text is returned unchanged in its original case and spacing, while a known text goes
     * to its colour branch. notificaionId matters only for red texts.
     */
    public String processServerErrorMsg(String message, String notificaionId){
        if(message == null || message.isEmpty()) return message;
        // Surrounding whitespace and case are removed before the lookup, so " Invalid email! "
        // finds the "invalid email!" entry.
        String messageKey = message.trim().toLowerCase();
        String messageType = serverErrors.get(messageKey);
        if(messageType == null) return message;
        //possible types
        if(ServerErrorType.NO_COLOUR.name().equals(messageType)){
            // equalsIgnoreCase lets the mixed-case literal match the lowercased key.
            if("Invalid PIN code".equalsIgnoreCase(messageKey)) {
                return RiscoApplication.getCurrentInstance().getString(R.string.invalid_pincode);
            }else if("invalid custom credential".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.wrong_credentials_message);
            }else {
                // The fallback returns the lowercased key, not the original message.
                return messageKey;
            }
        }else if(ServerErrorType.RED_MARKED.name().equals(messageType)){
            // Every red text gets the same generic resource with the id filled in. For example, id
            // "1234" yields that resource with 1234 substituted.
            String errorMessage = RiscoApplication.getCurrentInstance().getString(R.string.general_server_error);
            // A missing id is shown as "0".
            if(notificaionId == null){
                notificaionId = "0";
            }
            try {
                return String.format(errorMessage,notificaionId);
            }catch (Exception ex){
                ex.printStackTrace();
                return message;
            }
        }else if(ServerErrorType.GREEN_MARKED.name().equals(messageType)){
            if("You are not authorized to operate the specified site".equalsIgnoreCase(messageKey)) {
                return RiscoApplication.getCurrentInstance().getString(R.string.authorized_operate_specified_site);
            }else if("Invalid email!".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.invalid_email);
            }else if("To login to a site, you must first verify your account!".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.to_login_to_a_site);
            }else if("Your account has been locked out. Please, try again later.".equalsIgnoreCase(messageKey)){
                // The resource is filled with the fixed number 5.
                return RiscoApplication.getCurrentInstance().getString(R.string.your_account_has_been_locked_out, 5);
            }else if("Failed password complexity policy!".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.failed_password_complexity_policy);
            }else if("User with this email is already registered.".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.invalid_entry_try_again);
            }else if("Failed to send user registration verification email!".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.failed_to_send_email);
            }else if("User already verified.".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.user_already_verified);
            }else if("Incorrect current password!".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.incorrect_current_password);
            }else if("The user account is already verified!".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.user_account_already_verified);
            }else if("This is not an email of an unverified user!".equalsIgnoreCase(messageKey)){
                return RiscoApplication.getCurrentInstance().getString(R.string.username_pwd_incorrect);
            }
            // A green text without its own branch falls back to the lowercased key.
            return messageKey;
        }else if(ServerErrorType.YELLOW_MARKED.name().equals(messageType)){

            // Each yellow resource below is formatted with this shared phrase as its argument.
            String pleaseRepeatProcess = RiscoApplication.getCurrentInstance().getString(R.string.please_repeat_process);

            if("Invalid validation key!".equalsIgnoreCase(messageKey)) {
                // Formats with the device default locale, so locale-specific digits or separators
                // in the resource follow the device.
                return String.format(Locale.getDefault(),RiscoApplication.getCurrentInstance().getString(R.string.invalid_validation_key), pleaseRepeatProcess);
            }else if("Invalid password reset key!".equalsIgnoreCase(messageKey)){
                return String.format(Locale.getDefault(), RiscoApplication.getCurrentInstance().getString(R.string.invalid_password_reset_key),pleaseRepeatProcess);
            }else if("Password reset key has expired!".equalsIgnoreCase(messageKey)){
                return String.format(Locale.getDefault(), RiscoApplication.getCurrentInstance().getString(R.string.password_reset_key_expired),pleaseRepeatProcess);
            }else if("Invalid validation key!Username validation key has expired!".equalsIgnoreCase(messageKey)){
                return String.format(Locale.getDefault(), RiscoApplication.getCurrentInstance().getString(R.string.invalid_validation_key_expired),pleaseRepeatProcess);
            }else if("Username validation key has expired!".equalsIgnoreCase(messageKey)){
                return String.format(Locale.getDefault(), RiscoApplication.getCurrentInstance().getString(R.string.username_validation_key_expired),pleaseRepeatProcess);
            }
            // A yellow text without its own branch falls back to the lowercased key.
            return messageKey;

        }else if(ServerErrorType.BLUE_MARKED.name().equals(messageType)){
            // Both blue texts map to the same resource.
            return RiscoApplication.getCurrentInstance().getString(R.string.email_already_exist);
        }else{
            // Reached only for a stored type name outside the five branches, and returns the
            // message untouched.
            return message;
        }


    }


    /**
     * Reads available RAM in bytes through ActivityManager on the context field. Any exception,
     * including one from a null context, is swallowed and the method returns -11.
     */
    public long freeRamMemorySize(){
        long result = -11;
        try{
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // availMem is in bytes.
            result = mi.availMem;
        }catch (Exception e){}
        return result;
    }

    /**
     * Same query as freeRamMemorySize, but for total RAM, and it returns -1 on any failure.
     */
    public long totalRamMemorySize(){
        long result = -1;
        try{
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            result = mi.totalMem;
        }catch (Exception e){}
        return result;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * True only when free RAM is strictly greater than file_size. For example, 500,000,000 free
     * bytes against a 600,000,000-byte file gives false. After a failed RAM query, -11 is
     * compared, so any non-negative size gives false.
     */
    public boolean isCouldAllocateInMemmory(long file_size) {
        long freeRample = freeRamMemorySize();
        if(freeRample > file_size){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Looks in each PATH directory for an entry named "su" and returns true on the first one
     * found. If PATH is unset, getenv returns null and split throws, and that error is reported as
     * true too.
     */
    public boolean isDeviceRooted() {
        try {
            // For example, "/sbin:/system/bin" gives two directories to check.
            String[] pathDirs = System.getenv("PATH").split(":");
            for (String dir : pathDirs) {
                File dirFile = new File(dir, "su");
                if (dirFile.exists()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any error during the scan is reported as rooted.
            return true;
        }
        return false;
    }

    //stores the site icon for the given user and site
    public void saveSiteIcon(int site_id, SiteIcon icon, String user_name){
        // Keys are user_name, an underscore, then site_id. User "demo" and site 7 give "demo_7",
        // so each user keeps a separate icon per site in the SITE_ICON preferences file.
        SharedPreferences prefs = RiscoApplication.getCurrentInstance().getSharedPreferences("SITE_ICON", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(user_name+"_"+site_id, icon.getIconName());
        // commit writes synchronously on the calling thread, so the value is stored when this
        // returns.
        editor.commit();
    }

    //returns site icon with index site_id
    public SiteIcon getSiteIcon(int site_id){
        // Reads under the user name currently held by RGUser. An icon saved under a different
        // user_name is not found here.
        String userName = RGUser.getInstance().getUserName();
        SharedPreferences prefs = RiscoApplication.getCurrentInstance().getSharedPreferences("SITE_ICON", Context.MODE_PRIVATE);
        String iconName = prefs.getString(userName+"_"+site_id, null);
        if (iconName != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // SiteIcon constant.
            return SiteIcon.valueOf(iconName);
        } else {
            // With no stored entry the icon is HOME.
            return SiteIcon.HOME;
        }

    }


    /**
     * Stores the installed app's version code and version name joined by "_" under a key of the
     * same name in its own preferences file. For example, code 42 and name "3.1" give "42_3.1".
     * Any failure is printed and nothing is stored.
     */
    public void saveVersionCodeAndName(){
        try{
            Context context = RiscoApplication.getCurrentInstance().getApplicationContext();
            String versionName;
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
            // PackageInfo is fetched a second time just to read versionCode. Both calls ask for
            // this app's own package with no flags.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String savedValue =packageInfo.versionCode+"_"+versionName;
            SharedPreferences prefs = context.getSharedPreferences("app_version_name_and_code", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_version_name_and_code", savedValue);
            editor.commit();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Returns the string last written by saveVersionCodeAndName. It returns null if nothing was
     * ever saved or the read failed. Comparing it with getVersionCodeAndName shows whether the
     * stored value matches the running build.
     */
    public String getSavedVersionCodeAndName(){
        String result = null;
        try{
            Context context = RiscoApplication.getCurrentInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("app_version_name_and_code", Context.MODE_PRIVATE);
            result  = prefs.getString("app_version_name_and_code", null);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the same code-underscore-name string without storing it. On failure it returns "",
     * which never equals a stored value because a stored one always contains "_".
     */
    public String getVersionCodeAndName(){
        String result = "";
        try{
            Context context = RiscoApplication.getCurrentInstance().getApplicationContext();
            String versionName;
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionCode+"_"+versionName;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Makes sure the target folder, the app name under the app environment's storage root, exists.
     * If a folder with the app name exists at the public external storage root, its files are
     * moved into the target on a new thread. Requires context to be set and returns before the
     * move finishes.
     */
    public void moveFileIfNeeded(){
        final File newLocation = new File(RiscoAppEnvironment.getExternalStorageDirectory()+File.separator+context.getString(R.string.name_of_app)+File.separator);

        if (!newLocation.isDirectory()) {
            // The mkdirs result is not checked. doFolderCopy still creates each file's parent
            // folder as it goes.
            newLocation.mkdirs();
        }

        // Old location: the app-named folder at the root of Environment's external storage.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.name_of_app));
        if(file.exists()){
            final File oldLocation = file;
            Log.i(TAG,String.format("moveFileIfNeeded: DIRECTIRY  EXIST source File %s and desrination file %s",oldLocation,newLocation));
            // The move runs off the calling thread, so nothing here waits for it or reports its
            // outcome.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doFolderCopy(oldLocation,newLocation);
                }
            }).start();
        }else{
            Log.i(TAG,"moveFileIfNeeded: DIRECTORY DOES NOT EXIST");
        }
    }

    /**
     * Deletes the tree rooted at dir rather than copying it. Every file is deleted and each
     * subdirectory is handled by a recursive call, then dir itself is deleted. The return value
     * says whether that last delete succeeded. A missing dir is logged and its delete returns
     * false.
     */
    public boolean copyAllFiles(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // The recursive call empties and removes the subdirectory first, because
                    // File.delete removes only empty directories.
                    copyAllFiles(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }else{
            Log.e(TAG, "deleteDirectory: Path does not exist");
        }
        return (dir.delete());
    }


    /**
     * Moves one file: it copies sourceFile over destinationFile, then deletes the source once both
     * have the same length. Nothing happens when the destination already has the source's length.
     * A missing destination counts as length 0, so an empty source with no destination is skipped
     * and nothing is created.
     */
    public void doFileCopy(File sourceFile,File destinationFile){
        if(sourceFile != null && destinationFile != null){
            if(sourceFile.exists()){
                boolean isCopyNeeded = true;
                long destinationLength = destinationFile.exists() ? destinationFile.length() : 0L;
                // Equal length is the only test, so a different file of the same size is kept as
                // it is and the source is not deleted.
                if(sourceFile.length() == destinationLength){
                    isCopyNeeded = false;
                }
                if(isCopyNeeded){
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new FileInputStream(sourceFile);
                        os = new FileOutputStream(destinationFile);
                        // 100 KiB buffer. A 250,000-byte file is read in chunks of 102,400,
                        // 102,400 and 45,200 bytes.
                        byte[] buf = new byte[1024 * 100];
                        int len;
                        // read returns -1 at end of stream, and the "> 0" test ends the loop
                        // there.
                        while ((len = is.read(buf)) > 0) {
                            os.write(buf, 0, len);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Runs after both streams are closed, so the length counts every written
                        // byte. A copy that failed partway leaves the lengths unequal and the
                        // source in place.
                        try {
                            if (new File(sourceFile.getAbsolutePath()).length() == new File(destinationFile.getAbsolutePath()).length()) {
                                sourceFile.delete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }else{
                    // The source is kept in this case.
                    LogDebug.i(TAG,"destinationFile already exist and has same size");
                }
            }else{
                LogDebug.i(TAG,"sourceFile does not exist");
            }
        }else{
            LogDebug.i(TAG,"sourceFile or destinationFile can't be null");
        }
    }

    /**
     * Walks sourceFolder depth-first with an explicit stack and moves each regular file to the
     * same relative path under destinationFolder through doFileCopy. Directories appear only as
     * parents of moved files, so empty folders are not recreated, and no source directory is
     * removed.
     */
    public void doFolderCopy(File sourceFolder,File destinationFolder){
        if(sourceFolder != null && destinationFolder != null){
            if(sourceFolder.exists()){
                if(sourceFolder.isDirectory()){
                    Stack<File> stack = new Stack<>();
                    stack.push(sourceFolder);
                    while (!stack.isEmpty()) {
                        File parent = stack.pop();
                        File[] files = parent.listFiles();
                        // listFiles gives null on an I/O error, and such folders are skipped like
                        // empty ones.
                        if (files != null && files.length > 0) {
                            for (final File file : files) {
                                if (file.isDirectory()) {
                                    stack.push(file);
                                } else {
                                    //process files
                                    String path = file.getAbsolutePath().replace(sourceFolder.getAbsolutePath(),"");
                                    // Relative path example: source "/old/App" and file
                                    // "/old/App/logs/a.txt" give "/logs/a.txt". Joining with "/"
                                    // gives "/new/App//logs/a.txt", and File collapses the double
                                    // slash.
                                    File subFil = new File(destinationFolder.getAbsoluteFile()+"/"+path);
                                    // Creates the missing intermediate folders so FileOutputStream
                                    // can open the target.
                                    if(!subFil.getParentFile().exists()){
                                        subFil.getParentFile().mkdirs();
                                    }
                                    final File oldLocation = file;
                                    // Built the same way as subFil, so it names the same path.
                                    final File newLocation = new File(destinationFolder.getAbsoluteFile()+"/"+path);
                                    Log.i(TAG,"sourceFile.getAbsolutePath: "+file.getAbsolutePath());
                                    Log.i(TAG,"destinationFile.getAbsolutePath: "+newLocation.getAbsolutePath());
                                    LogDebug.i(TAG,"sourceFile.getAbsolutePath: "+file.getAbsolutePath());
                                    LogDebug.i(TAG,"destinationFile.getAbsolutePath: "+newLocation.getAbsolutePath());
                                    // Each file is moved as soon as it is found, so a failure
                                    // midway leaves part of the tree moved and the rest in place.
                                    doFileCopy(oldLocation,newLocation);
                                }
                            }
                        }
                    }
                }else{
                    LogDebug.i(TAG,"sourceFolder is not a directory");
                }
            }else{
                LogDebug.i(TAG,"sourceFolder does not exist");
            }
        }else{
            LogDebug.i(TAG,"sourceFolder or destinationFolder can't be null");
        }
    }


    /**
     * Rewrites input_date from one pattern into another, both in the default locale. On a parse or
     * format error, the input text is returned unchanged. An invalid pattern throws
     * IllegalArgumentException from the constructor, which is outside the try.
     */
    public String changeDateFormat(String input_date,String input_date_format,String output_date_format){
        String result = input_date;
        SimpleDateFormat sdf_intput_date_format = new SimpleDateFormat(input_date_format);
        SimpleDateFormat sdf_output_date_format = new SimpleDateFormat(output_date_format);
        try {

           // SimpleDateFormat is lenient by default, and parse(String) may stop after a matching
           // prefix, so trailing text is ignored rather than rejected.
           Date date = sdf_intput_date_format.parse(input_date);
            result = sdf_output_date_format.format(date);
        } catch (Exception e) {
            LogDebug.e(TAG, "Exception changeDateFormat " + e);
        }
        return result;
    }

    /**
     * Formats date with the given pattern. A formatting error inside the try is logged and gives
     * "".
     */
    public String changeDateFormat(Date date,String output_date_format){
        String result = "";
        SimpleDateFormat sdf_output_date_format = new SimpleDateFormat(output_date_format);
        try {
            result = sdf_output_date_format.format(date);
        } catch (Exception e) {
            LogDebug.e(TAG, "Exception changeDateFormat " + e);
        }
        return result;
    }


    /**
     * Parses the text in date with the given pattern, whatever the parameter name says. It returns
     * null when the text does not parse.
     */
    public Date getDateByFormatFormat(String date,String output_date_format){
        Date result = null;
        SimpleDateFormat sdf_output_date_format = new SimpleDateFormat(output_date_format);
        try {
            // Only ParseException is caught here.
            result = sdf_output_date_format.parse(date);
        } catch (ParseException e) {
            LogDebug.e(TAG, "Exception changeDateFormat " + e);
        }
        return result;
    }

    /**
     * Receives the result once per isPublicCloud call, and always on the main thread.
     */
    public interface CloudCheckCallback {
        void onComplete(boolean successed);
    }




}
