/*
 * Fetches camera pictures and videos for a security system and hands them to a listener. Cameras
 * with ids of 1000 and up are IP cameras, and their live snapshots are downloaded straight over
 * HTTP(S). For a zone camera, the panel is triggered and its event log is polled for a new
 * snapshot event. Items attached to a video event are found by the event's UID. Polling is a loop
 * across methods: waitForEventImageToLoad fetches the event, then getImagesForVideoEvent downloads
 * its items on a single-thread executor and, while mShouldRefresh holds, sleeps and calls
 * waitForEventImageToLoad again. The public entry points set the operation fields (cameraId,
 * isSnapshot, eventViUID, actionStartTime, eventImages), and every later step reads them, so a new
 * call overwrites them for any operation still running. A static registry tracks live instances,
 * and static helpers build media paths, save files after a storage permission check and delete
 * temporary files.
 */
package com.fendavel.iriscomodulelib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.albroco.barebonesdigest.DigestAuthentication;
import com.homeguard.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.CameraType;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.model.FileType;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.Stream;
import com.fendavel.irisco.wuws.model.VideoEvent;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.response.ControlPanelGetEventLog;
import com.fendavel.irisco.wuws.response.GetVideoEventByUID;
import com.fendavel.irisco.wuws.response.TriggerZoneCamera;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;
import com.bribevel.doorbell.LibUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class VideoEventManager {
    /**
     * Single worker thread created in the constructor. getImagesForVideoEvent and deleteVideoFiles
     * queue their work here, so download passes and video-file deletions run one after another in
     * submission order rather than in parallel.
     */
    private ExecutorService mExecutorService;

    /**
     * Held weakly so a pending download does not keep the screen's context alive; downloadVideos
     * and the instance deleteVideoFiles stop early once it has been collected.
     */
    private WeakReference<Context> mWeakContext;
    final private int NUM_OF_PICTURES_TO_TAKE = 1;
    /**
     * Event id that findSnapshotEvent looks for in the panel event log; only events with this id
     * logged after mDateTakeImageFromPIRCamera count as the result of a zone-camera trigger.
     */
    private final int ELAS_SNAPSHOT_EVENT_ID = 113;
    private final int SNAPSHOT_TIMEOUT = 80000; //80 seconds
    private final int ALARM_IMAGE_LOADING_TIMEOUT = 120000; //120 seconds
    private final int ALARM_IMAGE_LOADING_FRQUANCY_EXTAND = 20000;  // after 20 seconds the polling extends to 15 sec intervals
    private final int SNAPSHOT_POLLING_INTERVAL = 5000; //5 second polling for all snapshot from alarms event

    private static final String TAG = "VideoEventManager";


    /**
     * Log time of the newest cached panel event, captured right after the trigger request;
     * findSnapshotEvent accepts only snapshot events strictly after it.
     */
    private Date mDateTakeImageFromPIRCamera;
    /**
     * Epoch milliseconds when the current operation started; both timeouts and the switch from
     * short to long polling intervals measure elapsed time from here.
     */
    private long actionStartTime;
    /**
     * Keeps the image polling loop going. Worker threads and releaseResources both write it, hence
     * volatile. It is cleared when a snapshot is done, a timeout passes or resources are released.
     */
    private volatile boolean mShouldRefresh;
    /**
     * True for a live snapshot: only the first image per stream is fetched, no videos are loaded,
     * and results go to didFinishSnapshot instead of didReceiveNewImages.
     */
    private boolean isSnapshot;
    private CameraFragment.CameraScreenType mCameraScreenType;
    /**
     * UID of the video event this operation is about; getImagesForVideoEvent drops passes for any
     * other UID, and the zone-camera path fills it from the matching snapshot event.
     */
    private String eventViUID;
    private boolean isGetVideoEvent;
    private int cameraId;
    /**
     * Pairs of camera id and local image path, with a null path when an item could not be fetched;
     * the whole list goes to didReceiveNewImages after each addition, and downloadImages rebuilds
     * it on every pass.
     */
    private ArrayList<Pair<Integer, String>> eventImages;
    /**
     * Every instance created and not yet released; all access synchronizes on the list itself.
     */
    private static ArrayList<VideoEventManager> allInstances = new ArrayList<VideoEventManager>();
    /**
     * The newest registered instance; getAppMediaDirectory reads its screen type to pick a
     * subfolder.
     */
    private static VideoEventManager lastInstance = null;

    /**
     * Adds an instance once. When it replaces a different newest instance, the previous one is
     * marked inactive first, so creating a manager deactivates the one created before it.
     */
    private static void registerInstance(VideoEventManager videoEventManagerObject) {
        synchronized (allInstances) {
            if (!allInstances.contains(videoEventManagerObject)) {
                if (lastInstance != null && !lastInstance.equals(videoEventManagerObject)) {
                    lastInstance.setActive(false);
                }

                lastInstance = videoEventManagerObject;

                allInstances.add(videoEventManagerObject);
            }
        }
    }

    /**
     * Removes a released instance and clears lastInstance if it was that one. The instance
     * registered before it is not restored as lastInstance, so getAppMediaDirectory falls back to
     * the base folder until another manager is created.
     */
    private static void unregisterInstance(VideoEventManager videoEventManagerObject) {
        synchronized (allInstances) {
            if (allInstances.contains(videoEventManagerObject)) {
                allInstances.remove(videoEventManagerObject);
                if (lastInstance != null && videoEventManagerObject.equals(lastInstance)) {
                    lastInstance = null;
                }
            }
        }
    }

    /**
     * Reports whether the instance is still registered, that is, created and not yet released.
     */
    private static boolean isInstanceLive(VideoEventManager videoEventManagerObject) {
        synchronized (allInstances) {
            return allInstances.contains(videoEventManagerObject);
        }
    }

    /**
     * No-op implementation of every callback, so a caller can subclass it and override only the
     * events it needs.
     */
    public static class VideoEventAdapter implements VideoEventListener {
        @Override
        public void didFindCameraInfo(int cameraId) {

        }

        @Override
        public void didReceiveNewImages(ArrayList<Pair<Integer, String>> imagesPaths) {

        }

        @Override
        public void didFailOperation(int cameraId, String errorText, int error) {

        }

        @Override
        public void didFinishOperation() {

        }

        @Override
        public void didFinishSnapshot(int cameraId, String imagePath) {

        }

        @Override
        public void didFinishSnapshotImage(int cameraId, Bitmap bitmap) {

        }

        @Override
        public void didGetVideoEvent(VideoEvent videoEvent) {

        }

        @Override
        public void didReceiveNewVideos(int index, Pair<Integer, String> video) {

        }
    }

    /**
     * Most callbacks are invoked from worker threads (the executor, an ICAPI.execute task or a
     * plain thread), so a listener that touches views has to move to the UI thread itself.
     */
    public interface VideoEventListener {
        void didFindCameraInfo(int cameraId);

        /**
         * Receives the whole accumulated list, not only the new item, each time an image or
         * placeholder is added.
         */
        void didReceiveNewImages(ArrayList<Pair<Integer, String>> imagesPaths);

        /**
         * cameraId is the current operation's field, except on the zone-camera path, which passes
         * the zone id. error is a numeric code: 50 for missing zone or camera info, 11 for an
         * empty event log, or the server's result code.
         */
        void didFailOperation(int cameraId, String errorText, int error);

        void didFinishOperation();

        /**
         * imagePath is a gallery file path, or null when the download saved no file.
         */
        void didFinishSnapshot(int cameraId, String imagePath);


        void didFinishSnapshotImage(int cameraId, Bitmap bitmap);

        void didGetVideoEvent(VideoEvent videoEvent);

        /**
         * index counts videos across all streams of the event, restarting at 0 on each
         * downloadVideos pass; the pair's path is a file name inside getVideoFilesDir, or empty if
         * that download failed.
         */
        void didReceiveNewVideos(int index, Pair<Integer, String> video);
    }

    /**
     * Subfolder of the app's private files dir where downloaded videos are cached.
     */
    public static final String DIRECTORY_VIDEOS = "videos";
    /**
     * Keys looked up in the map built from an IpCamera's parameter array.
     */
    public static final String IP_CAM_SNAPSHOT_URI_KEY = "snapshotUri";
    public static final String IP_CAM_USERNAME_KEY = "user";
    public static final String IP_CAM_PASSWORD_KEY = "pass";
    public static final String IP_CAM_FIRMWARE_KEY = "firmware";
    public static final String IP_CAM_MODEL_KEY = "model";
    public static final String IP_CAM_LOOKIN_URI_KEY = "lookinUri";
    public static final String IP_CAM_LOOKIN_MOBILE_URI_KEY = "lookinUriMobile";
    public static final String IP_CAM_LOOKIN_MJPEG_URI_KEY = "lookinUriMJPEG";
    public static final String IP_CAM_ONVIF_URI_KEY = "onvifDeviceUri";
    public static final String IP_CAM_AUTH_TYPE_KEY = "authType";
    public static final String IP_CAM_HARDWARE_ID_KEY = "hardwareId";
    public static final String IP_CAM_SERIAL_NUMBER_KEY = "SN";
    public static final String IP_CAM_MANUFACTURE_KEY = "manufacturer";
    public static final String IP_CAM_UDP_PORT = "dahuaUDPPort";
    public static final String IP_CAM_TCP_PORT = "dahuaTCPPort";

    ArrayList<Pair<Integer, String>> eventVideos = null;
    /**
     * Read and written under the instance lock; registerInstance sets it false when a newer
     * manager appears, and so does releaseResources.
     */
    private boolean isActive = true;
    private VideoEventListener listener;

    /**
     * Registers first, so the new instance becomes lastInstance and the previous one is
     * deactivated before any work starts.
     */
    public VideoEventManager(Context context, VideoEventListener listener, CameraFragment.CameraScreenType screenType) {
        registerInstance(this);
        this.listener = listener;
        isSnapshot = false;
        mExecutorService = Executors.newSingleThreadExecutor();
        mWeakContext = new WeakReference<>(context);
        mCameraScreenType = screenType;
    }

    /**
     * Starts a live snapshot: resets the operation state and picks the path by id, so 1003 goes to
     * the IP camera download and 4 to the zone-camera trigger. actionStartTime is set only on the
     * zone path, because the IP download is a single request with no polling.
     */
    public void takeImageWithCamera(int cameraId) {

        this.cameraId = cameraId;
        isSnapshot = true;
        isGetVideoEvent = false;
        mShouldRefresh = true;
        eventViUID = null;
        if (isCameraIP(cameraId)) {
            takeImageFromIPCam();
        } else {

            takeImageFromPIRCam();
        }
    }

    public boolean isActive() {
        synchronized (this) {
            return isActive;
        }
    }

    public void setActive(boolean active) {
        synchronized (this) {
            isActive = active;
        }
    }

    /**
     * Loads the items of an event the caller already holds. It stores the event's UID so later
     * passes can be matched, resets the image list and start time, and queues the first download
     * pass without refetching the event.
     */
    public void getImagesForEvent(VideoEvent videoEvent) {
        isSnapshot = false;
        isGetVideoEvent = false;
        this.eventImages = new ArrayList<Pair<Integer, String>>();
        mShouldRefresh = true;
        actionStartTime = new Date().getTime();
        eventViUID = videoEvent.getUid();
        getImagesForVideoEvent(videoEvent);
    }

    /**
     * Looks up an event by UID on an ICAPI background task, then polls it like getImagesForEvent.
     * For the event-log screen type, waitForEventImageToLoad returns at once when the stored UID
     * equals the one passed, as it does here.
     */
    public void getVideoEventForAlarm(final String eventViUID) {
        isSnapshot = false;
        isGetVideoEvent = false;
        actionStartTime = new Date().getTime();
        this.eventImages = new ArrayList<Pair<Integer, String>>();
        this.eventViUID = eventViUID;
        mShouldRefresh = true;
        ICAPI.execute(() -> {
            waitForEventImageToLoad(eventViUID);
        });
    }

    /**
     * Writes the bitmap as a JPEG to imageFile, registers the file with the media scanner and
     * shows a result dialog; a null bitmap shows the failure dialog straight away.
     */
    public static void saveImage(final Activity activity, final Bitmap dBitmap, final File imageFile) {
        if (dBitmap == null) {
            String title = activity.getString(R.string.save_image_failed);
            String message = activity.getString(R.string.general_error);
            DialogManager.getInstance().showErrorDialog(activity, title, message);
            return;
        }

        boolean hasPermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // Without permission, a runnable that calls saveImage again is stored under key 2, and the
        // same number is the permission request code, so the two can be matched. If the activity
        // is gone when the runnable runs, the bitmap is recycled instead.
        if (hasPermission) {
            //Application-specific write permission granted
            DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                // Quality 100 is the highest JPEG setting. finally closes the stream even when
                // compress or the scan broadcast throws.
                dBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                galleryAddPic(activity, imageFile);
            } catch (Exception e) {
                e.printStackTrace();
                String title = activity.getString(R.string.save_image_failed);
                String message = activity.getString(R.string.general_error);
                DialogManager.getInstance().showErrorDialog(activity, title, message);
                return;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            String title = activity.getString(R.string.save_image_success);
            String message = activity.getString(R.string.save_image);
            DialogManager.getInstance().showErrorDialog(activity, title, message);
        } else {
            //Application-specific write permission not granted
            final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
            Runnable permissionsGranted = new Runnable() {
                @Override
                public void run() {
                    Activity activity = weakActivity.get();
                    if (activity == null) {
                        dBitmap.recycle();
                        return;
                    }

                    saveImage(activity, dBitmap, imageFile);
                }
            };
            SharedState.getInstance().setMapRunnable(2, permissionsGranted);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * Copies a cached video byte for byte into destinatedVideoFile in 8 KB chunks and registers
     * the copy with the media scanner. Permission handling mirrors saveImage, with the retry
     * runnable under the same key and request code 2.
     */
    public static void saveVideo(final Activity activity, final File videoFile, final File destinatedVideoFile) {
        if (videoFile == null) {
            String title = activity.getString(R.string.save_video_failed);
            String message = activity.getString(R.string.general_error);
            DialogManager.getInstance().showErrorDialog(activity, title, message);
            return;
        }

        boolean hasPermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (hasPermission) {
            //Application-specific write permission granted
            DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
            FileOutputStream fos = null;
            InputStream in = null;
            try {
                byte[] buffer = new byte[8192];
                int read;
                in = new FileInputStream(videoFile);
                fos = new FileOutputStream(destinatedVideoFile);

                // read returns -1 only at end of file, so every chunk, including a short last one,
                // is written with its exact length.
                while ((read = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }

                fos.flush();

                galleryAddPic(activity, destinatedVideoFile);
            } catch (Exception e) {
                e.printStackTrace();
                String title = activity.getString(R.string.save_image_failed);
                String message = activity.getString(R.string.general_error);
                DialogManager.getInstance().showErrorDialog(activity, title, message);
                return;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            String title = activity.getString(R.string.video_saved_in_Clips);
            String message = activity.getString(R.string.saved_video);
            DialogManager.getInstance().showErrorDialog(activity, title, message);

        } else {
            //Application-specific write permission not granted
            final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
            Runnable permissionsGranted = new Runnable() {
                @Override
                public void run() {
                    Activity activity = weakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    saveVideo(activity, videoFile, destinatedVideoFile);
                }
            };
            SharedState.getInstance().setMapRunnable(2, permissionsGranted);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * Builds the live stream URL. ONVIF cameras whose manufacturer parameter matches one of two
     * names get an MJPEG URL derived from the snapshot URL. Otherwise, or if that derivation
     * fails, the lookin URI is used with credentials embedded. An unknown camera id gives null.
     */
    public static String getLiveViewUrl(int cameraId) {
        IpCamera ipCamera = RGSystem.getInstance().getCamera(cameraId);
        if (ipCamera == null) {
            return null;
        }

        HashMap<String, String> parameters = GeneralMethods.getMapFromArrayOfKVPair(ipCamera.getCameraParameters());
        String originUrl = null;

        if (ipCamera.getType() == CameraType.IP_ONVIF) {
            //try mjpeg
            String manufacturer = parameters.get(IP_CAM_MANUFACTURE_KEY);
            // Matching is case-insensitive and by substring, so any manufacturer string containing
            // the name selects the MJPEG URL.
            if (manufacturer != null && manufacturer.toLowerCase().contains("axis")) {
                originUrl = getUrlForAxisCamera(parameters);
            } else if (manufacturer != null && manufacturer.toLowerCase().contains("vivotek")) {
                originUrl = getUrlForVivotekCamera(parameters);
            }
        }

        // Reached for non-ONVIF cameras, other manufacturers and a malformed snapshot URL, all of
        // which leave originUrl null.
        if (originUrl == null) {
            originUrl = VideoEventManager.makeUrlWithCredentials(parameters.get(IP_CAM_LOOKIN_URI_KEY), parameters.get(IP_CAM_USERNAME_KEY), parameters.get(IP_CAM_PASSWORD_KEY));
        }

        return originUrl;
    }

    /**
     * Keeps only the scheme, host and port of the snapshot URL and appends a fixed MJPEG path at
     * 640x480. For example, a snapshot URI with host cam and port 8080 becomes the same scheme,
     * cam and 8080 followed by that path. A malformed URI gives null.
     */
    private static String getUrlForAxisCamera(HashMap<String, String> parameters) {
        URL url = null;
        try {
            url = new URL(parameters.get(IP_CAM_SNAPSHOT_URI_KEY));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url != null ? (url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/axis-cgi/mjpg/video.cgi?ftp=0&resolution=640x480") : null;
    }

    /**
     * Same reduction to scheme, host and port as the other manufacturer, with a different fixed
     * MJPEG path.
     */
    private static String getUrlForVivotekCamera(HashMap<String, String> parameters) {
        URL url = null;
        try {
            url = new URL(parameters.get(IP_CAM_SNAPSHOT_URI_KEY));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url != null ? (url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/video2.mjpg") : null;
    }

    /**
     * Restarts the automatic status refresh that the zone-camera path stopped, then reports to the
     * listener with the current operation's cameraId field.
     */
    private void errorOccured(String errorText, int error) {
        //handle error
        RGSystem.getInstance().startAutoStatusRefresh();
        if (listener != null) {
            listener.didFailOperation(cameraId, errorText, error);
        }
    }


    /**
     * Reads the snapshot URL and credentials from the camera parameters and downloads on a new
     * thread. Index 0, camera id -1 and emptyImageAllowed false are passed. Because isSnapshot is
     * true, the result reaches didFinishSnapshot with the cameraId field, not the -1, and a failed
     * save becomes an error rather than a placeholder.
     */
    private void takeImageFromIPCam() {
        IpCamera ipCamera = RGSystem.getInstance().getCamera(cameraId);
        if (ipCamera == null) {
            return;
        }
        if (ipCamera.getCameraParameters() == null) {
            if (listener != null) {
                listener.didFailOperation(cameraId, "", 0);
            }
            return;
        }

        HashMap<String, String> parameters = GeneralMethods.getMapFromArrayOfKVPair(ipCamera.getCameraParameters());
        final String imageURL = parameters.get(IP_CAM_SNAPSHOT_URI_KEY);
        final String userName = parameters.get(IP_CAM_USERNAME_KEY);
        final String password = parameters.get(IP_CAM_PASSWORD_KEY);

        new Thread(() -> {
            getImageFromUrl(imageURL, userName, password, 0, -1, false);
        }).start();

    }

    /**
     * Triggers a zone camera through the panel and waits for the resulting snapshot event. The
     * steps: stop status refresh, authenticate, send the trigger, apply the returned panel state,
     * note the newest cached log time, then poll the log. Polling repeats every 5 s until a newer
     * snapshot event appears or 80 s pass. The event's UID then goes to waitForEventImageToLoad,
     * which downloads the picture.
     */
    private void takeImageFromPIRCam() {
        final Zone zone = RGSystem.getInstance().getZone(cameraId);

        if (zone == null) {
            errorOccured("Zone information not available", 50);
            return;
        }

        if (zone.getPirCam() != null) {
            RGSystem.getInstance().stopAutoStatusRefresh();
            actionStartTime = new Date().getTime();
            final WeakReference<VideoEventManager> weakManager = new WeakReference<VideoEventManager>(this);
            ICAPI.execute(() -> {
                ICAPI api = new ICAPI();
                RGSystem system = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();
                // Stops quietly when responses can no longer be delivered; the same check runs
                // again after the trigger request.
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                boolean authenticateResult = api.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
                if (!authenticateResult) {
                    VideoEventManager.this.errorOccured("Authentication failed", 0);
                    return;
                }

                TriggerZoneCamera triggerZoneCamera = api.triggerZoneCamera(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), zone);
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                if (ICAPI.isError(ConstantsRisco.getActivity(), triggerZoneCamera.getResponseState())) {
                    VideoEventManager.this.errorOccured(triggerZoneCamera.getErrorText(), triggerZoneCamera.getResult());
                    return;
                }
                // Applies the panel state returned by the trigger before the cached event list is
                // read for the baseline date.
                system.setSystemStateAfterSetRequests(triggerZoneCamera.getControlPanelState(), null);
                VideoEventManager videoEventManager = weakManager.get();
                videoEventManager.mDateTakeImageFromPIRCamera = VideoEventManager.this.getEventLogLastDate();
                ArrayList<ControlPanelEvent> eventRes = VideoEventManager.this.getCPEventLogExWithPagingRequest(videoEventManager.mDateTakeImageFromPIRCamera);

                if (eventRes == null) {
                    if (videoEventManager.listener != null) {
                        RGSystem.getInstance().startAutoStatusRefresh();
                        videoEventManager.listener.didFailOperation(zone.getZoneID(), "", 11);
                        return;
                    }
                }
                // Cleared so that a timeout, which also ends the loop below, can be told apart
                // from a found event.
                videoEventManager.eventViUID = null;
                // findSnapshotEvent sleeps 5 s on each miss and returns true once 80 s have
                // passed, so this loop ends after about 80 s plus request time. A null page only
                // counts toward that timeout.
                while (!VideoEventManager.this.findSnapshotEvent(eventRes)) {
                    eventRes = VideoEventManager.this.getCPEventLogExWithPagingRequest(videoEventManager.mDateTakeImageFromPIRCamera);
                }
                if (videoEventManager.eventViUID == null) {
                    return;
                }
                //need to wait for image request callback
                VideoEventManager.this.waitForEventImageToLoad(videoEventManager.eventViUID);
            });

        } else {
            errorOccured("Camera information not available", 50);
        }
    }

    /**
     * Authenticates and fetches one page of the panel event log for the given date, passing 0 and
     * 100 as the paging arguments plus the panel's online flag. Returns null when authentication
     * fails, which findSnapshotEvent treats like an empty page.
     */
    private ArrayList<ControlPanelEvent> getCPEventLogExWithPagingRequest(Date dateLastTake) {
        ArrayList<ControlPanelEvent> eventsRes = null;
        RGSystem system = RGSystem.getInstance();
        RGUser user = RGUser.getInstance();
        ICAPI api = new ICAPI();
        boolean authenticateResult = api.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
        if (!authenticateResult) {
            return eventsRes;
        }
        ControlPanelGetEventLog eventLogRes = api.controlPanelGetEventLog(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), ICAPI.formatDate(dateLastTake), 0, 100, system.isPanelOnline());
        eventLogRes.getStatus();
        eventsRes = eventLogRes.getControlPanelEventsList();
        return eventsRes;
    }


    /**
     * Scans for the first event with the snapshot id logged after the baseline and stores its UID.
     * On a miss it checks elapsed time: past 80000 ms it reports a timeout and returns true to end
     * the caller's loop; otherwise it sleeps 5000 ms and returns false. Started at 0 and checked
     * at 83000 ms, the timeout fires.
     */
    private boolean findSnapshotEvent(ArrayList<ControlPanelEvent> eventsList) {
        boolean isEventRes = false;
        if (eventsList != null) {
            for (int i = 0; i < eventsList.size(); i++) {
                ControlPanelEvent panelEvent = eventsList.get(i);
                if (panelEvent.getEventId() == ELAS_SNAPSHOT_EVENT_ID) {
                    Date eventDate = ICAPI.parseDate(panelEvent.getLogTime());
                    if (eventDate.after(mDateTakeImageFromPIRCamera)) {
                        isEventRes = true;
                        eventViUID = panelEvent.getViUID();
                        break;
                    }
                }
            }
        }
        if (isEventRes) {
            return true;
        } else {
            Date actionEndTime = new Date();
            long operationTime = actionEndTime.getTime() - actionStartTime;
            if (operationTime > SNAPSHOT_TIMEOUT) {
                errorOccured("Snapshot timeout", 0);
                return true;
            }

            try {
                Thread.sleep(SNAPSHOT_POLLING_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Broadcasts a media-scanner request for the file so gallery apps index it; used for both
     * images and videos.
     */
    public static void galleryAddPic(Context context, File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * Treats element 0 of the cached event list as the newest entry and uses its log time. With no
     * cached events it falls back to the epoch, so any snapshot event in the log then counts as
     * new.
     */
    private Date getEventLogLastDate() {
        ArrayList<ControlPanelEvent> eventsList = RGSystem.getInstance().getArrayEvents();
        Date lastDate = null;
        if (eventsList != null && eventsList.size() != 0) {
            ControlPanelEvent eventLast = eventsList.get(0);
            lastDate = ICAPI.parseDate(eventLast.getLogTime(), null);
        } else {
            lastDate = new Date();
            lastDate.setTime(new Date(0).getTime()); //1970 year
        }
        return lastDate;
    }

    /**
     * Fetches the video event by UID from the server. On result 0 it hands the event to
     * getImagesForVideoEvent; on any other result it reports that code as the error. A failed
     * authentication ends the loop with no callback.
     */
    private void waitForEventImageToLoad(String viUIDCurrent) {
        // For the event-log screen type, the fetch runs only when a UID is stored and differs from
        // the one passed; otherwise the call returns with no callback.
        if (mCameraScreenType == CameraFragment.CameraScreenType.EVENT_LOG_TYPE) {
            if (eventViUID == null || eventViUID.equalsIgnoreCase(viUIDCurrent)) {
                return;
            }
        }
        RGSystem system = RGSystem.getInstance();
        RGUser user = RGUser.getInstance();
        ICAPI api = new ICAPI();
        boolean authenticateResult = api.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
        if (!authenticateResult) {
            return;
        }

        GetVideoEventByUID videoGetRes = api.siteGetVideoEventByUID(system.getElasURL(),
                user.getAuthorizationTokenType(user.getUserName()),
                user.getAuthorizationToken(user.getUserName()),
                user.getICAPISessionId(user.getUserName()),
                user.getICAPISiteId(user.getUserName()),
                viUIDCurrent);

        int result = videoGetRes.getResult();
        if (result == 0) {//OK
            VideoEvent ve = videoGetRes.getVideoEvent();
            if (ve != null) {
                if (ve.getStreams() != null) {
                    int numOfStreams = ve.getStreams().size();
                    for (int i = 0; i < numOfStreams; i++) {
                        Stream stream = ve.getStreams().get(i);
                        // Zone-camera ids in the streams are shifted down by one, so 5 becomes 4,
                        // while ids of 1000 and up stay. This happens before the event is passed
                        // on, so downloads and callbacks see the shifted ids.
                        if (!VideoEventManager.isCameraIP(stream.getCameraId())) {
                            stream.setCameraId(stream.getCameraId() - 1);
                        }
                    }
                }
            }

            if (isGetVideoEvent) {
                if (listener != null) {
                    listener.didGetVideoEvent(videoGetRes.getVideoEvent());
                }
            } else {
                getImagesForVideoEvent(videoGetRes.getVideoEvent());
            }
        } else {
            errorOccured(null, result);
        }
    }

    /**
     * One pass of the polling loop, queued on the single-thread executor. It downloads whatever
     * items the event has so far and decides whether to stop; if not, it sleeps and fetches the
     * event again, which queues the next pass.
     */
    private void getImagesForVideoEvent(final VideoEvent videoEvent) {
        mExecutorService.execute(() -> {
            if (videoEvent != null) {
                // Drops a pass for an event other than the one currently requested, so a late pass
                // from an earlier request cannot overwrite the lists.
                if (eventViUID != null && !eventViUID.equals(videoEvent.getUid())) {
                    return;
                }
            }

            if ((videoEvent != null) && (videoEvent.getStreams() != null)) {
                int numberOfImagesInEvent = numberOfImagesInEvent(videoEvent);

                // Images are fetched whenever present. Outside snapshot mode videos are fetched
                // too, also when the event has videos but no images yet.
                if (numberOfImagesInEvent > 0) {
                    downloadImages(videoEvent.getStreams());
                    if (!isSnapshot) {
                        downloadVideos(videoEvent);
                    }
                } else {
                    if (numberOfVideosInEvent(videoEvent) > 0 && !isSnapshot) {
                        downloadVideos(videoEvent);
                    }
                }

                Date operationEndTime = new Date();
                long operationTime = operationEndTime.getTime() - actionStartTime;

                // Stop rules: a snapshot stops after 80 s and reports a timeout only if no image
                // arrived. Any other operation stops after 120 s, or at once on an event-log
                // screen when the event has neither images nor videos. On that stop, a single
                // stream with no items still yields one (camera id, null) pair for an empty slot.
                if (isSnapshot && operationTime > SNAPSHOT_TIMEOUT) {
                    mShouldRefresh = false;
                    if (numberOfImagesInEvent == 0) {
                        errorOccured("Snapshot timeout", 0);
                    }
                } else if (operationTime > ALARM_IMAGE_LOADING_TIMEOUT ||
                        (mCameraScreenType == CameraFragment.CameraScreenType.EVENT_LOG_TYPE
                                && numberOfImagesInEvent == 0 && numberOfVideosInEvent(videoEvent) == 0)) {
                    mShouldRefresh = false;
                    if (videoEvent.getStreams().size() == 1) {
                        Stream stream = videoEvent.getStreams().get(0);
                        if (stream.getItemsPath() == null || stream.getItemsPath().size() == 0) {
                            if (eventImages == null) {
                                eventImages = new ArrayList<Pair<Integer, String>>();
                            }
                            if (listener != null) {
                                int cameraId = stream.getCameraId();
                                Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, null);
                                eventImages.add(pair);
                                listener.didReceiveNewImages(eventImages);
                            }
                        }
                    }
                }
            }

            // Finishing a snapshot only restarts the status refresh, because its image callback
            // came from the download itself; finishing an event load reports didFinishOperation.
            if (!mShouldRefresh) {
                if (isSnapshot) {
                    RGSystem.getInstance().startAutoStatusRefresh();
                } else {
                    if (listener != null) {
                        listener.didFinishOperation();
                    }
                }
            } else {
                // Polling interval: 5000 ms during the first 20000 ms, then 20000 - 5000 = 15000
                // ms. At 7 s elapsed the next fetch is 5 s away; at 30 s it is 15 s away.
                long operationTime = new Date().getTime() - actionStartTime;
                int loadingInterval = SNAPSHOT_POLLING_INTERVAL;
                if (operationTime > ALARM_IMAGE_LOADING_FRQUANCY_EXTAND) {
                    loadingInterval = ALARM_IMAGE_LOADING_FRQUANCY_EXTAND - 5000;
                }

                try {
                    Thread.sleep(loadingInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Refetches the same event; when the event is null it falls back to the stored
                // UID.
                if (videoEvent != null) {
                    waitForEventImageToLoad(videoEvent.getUid());
                } else {
                    waitForEventImageToLoad(eventViUID);
                }
            }
        });
    }

    /**
     * Counts non-null item paths in JPEG streams only. Streams with a null path list are skipped,
     * and a null event or stream list gives 0.
     */
    public static int numberOfImagesInEvent(VideoEvent videoEvent) {
        int numberOfImages = 0;
        if (videoEvent != null && videoEvent.getStreams() != null) {
            for (int i = 0; i < videoEvent.getStreams().size(); i++) {
                Stream stream = videoEvent.getStreams().get(i);
                if (stream.getItemsPath() != null) {
                    if (stream.getFileType() == FileType.JPEG) {
                        for (int j = 0; j < stream.getItemsPath().size(); j++) {
                            String itemPath = stream.getItemsPath().get(j);
                            if (itemPath != null) {
                                numberOfImages++;
                            }
                        }
                    }
                }
            }
        }

        return numberOfImages;
    }

    /**
     * Same count as numberOfImagesInEvent, taken over VIDEO streams.
     */
    public static int numberOfVideosInEvent(VideoEvent videoEvent) {
        int numberOfVideos = 0;
        if (videoEvent != null && videoEvent.getStreams() != null) {

            for (int i = 0; i < videoEvent.getStreams().size(); i++) {
                Stream stream = videoEvent.getStreams().get(i);
                if (stream.getItemsPath() != null) {

                    if (stream.getFileType() == FileType.VIDEO) {
                        for (int j = 0; j < stream.getItemsPath().size(); j++) {
                            String itemPath = stream.getItemsPath().get(j);
                            if (itemPath != null) {
                                numberOfVideos++;
                            }
                        }
                    }
                }
            }
        }

        return numberOfVideos;
    }

    /**
     * Rebuilds eventImages from scratch and downloads each JPEG item in stream order, announcing
     * each camera through didFindCameraInfo first. imageIndex runs across all streams, so images
     * keep the server's order. Any exception ends the pass silently, keeping what was collected.
     */
    private void downloadImages(ArrayList<Stream> streams) {
        try {
            eventImages = new ArrayList<Pair<Integer, String>>();
            int imageIndex = 0;
            for (int i = 0; i < streams.size(); i++) {
                Stream stream = streams.get(i);
                if ((stream.getItemsPath() != null) && stream.getFileType() == FileType.JPEG) {
                    if (listener != null) {
                        listener.didFindCameraInfo(stream.getCameraId());
                    }

                    for (int j = 0; j < stream.getItemsPath().size(); j++) {
                        String imageURL = null;
                        boolean isRelative = false;
                        // Relative item paths are resolved against the server URL cut after its
                        // last slash. A server path of /api/ws with item img/1.jpg gives the same
                        // host with path /api/img/1.jpg. Only these relative URLs are sent with
                        // the user's credentials; absolute ones are fetched without.
                        String relHost = RGSystem.getInstance().getElasURL();
                        relHost = relHost.substring(0, relHost.lastIndexOf('/') + 1);
                        imageURL = stream.getItemsPath().get(j);
                        if (imageURL.startsWith("http")) {
                            isRelative = false;
                        } else {
                            isRelative = true;
                            imageURL = relHost + imageURL;
                        }
                        if (isRelative) {
                            getImageFromUrl(imageURL, RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword(), imageIndex, stream.getCameraId(), true);
                        } else {
                            getImageFromUrl(imageURL, null, null, imageIndex, stream.getCameraId(), true);
                        }

                        // In snapshot mode only the first item of each stream is fetched and
                        // polling stops after it; otherwise the index advances for the next image.
                        if (isSnapshot) {
                            mShouldRefresh = false;
                            break;
                        } else {
                            imageIndex++;
                        }
                    }
                } else if (streams.size() == 1 && (stream.getItemsPath() == null || stream.getItemsPath().size() == 0)) {
                    if (eventImages == null) {
                        eventImages = new ArrayList<Pair<Integer, String>>();
                    }
                    if (listener != null) {
                        int cameraId = stream.getCameraId();
                        Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, null);

                        if (eventImages != null && imageIndex >= 0 && imageIndex <= eventImages.size()) {
                            eventImages.add(imageIndex, pair);
                        } else if (eventImages != null) {
                            eventImages.add(pair);
                        }

                        listener.didReceiveNewImages(eventImages);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Downloads every VIDEO item into the private video cache and reports each one as it finishes,
     * with a running index. Alarm screens skip videos entirely. The list is cleared rather than
     * replaced, so each polling pass reports the full set again from index 0. Files already cached
     * are not downloaded again.
     */
    public void downloadVideos(VideoEvent videoEvent) {
        if (mCameraScreenType == CameraFragment.CameraScreenType.ALARM_TYPE) {
            return;
        }

        if (videoEvent == null || videoEvent.getStreams() == null) {
            return;
        }
        ArrayList<Stream> streams = videoEvent.getStreams();

        if (eventVideos == null) {
            eventVideos = new ArrayList<Pair<Integer, String>>();
        } else {
            eventVideos.clear();
        }

        String videoURL = null;
        String videoPath = null;
        int videoIndex = 0;
        int numberOfStreams = streams.size();

        for (int i = 0; i < numberOfStreams; i++) {
            Stream stream = streams.get(i);
            if ((stream.getItemsPath() != null)) {
                if (stream.getFileType() == FileType.VIDEO) {
                    if (listener != null) {
                        listener.didFindCameraInfo(stream.getCameraId());
                    }
                    boolean isRelative = false;
                    int streamsPath = stream.getItemsPath().size();
                    for (int j = 0; j < streamsPath; j++) {
                        videoPath = stream.getItemsPath().get(j);
                        LogDebug.i(TAG, "downloadVideos, path=" + videoPath);

                        if (videoPath.startsWith("http")) {
                            isRelative = false;
                            videoURL = videoPath;
                        } else {
                            isRelative = true;
                            String relHost = RGSystem.getInstance().getElasURL();
                            relHost = relHost.substring(0, relHost.lastIndexOf('/') + 1);
                            videoURL = relHost + videoPath;
                        }

                        String localPath = null;
                        // Ends the whole pass once the context has been collected, since the video
                        // cache directory cannot be resolved without it.
                        Context context = mWeakContext.get();
                        if (context == null) {
                            return;
                        }
                        if (isRelative) {
                            localPath = getVideoFromUrl(context, videoURL, RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword());
                        } else {
                            localPath = getVideoFromUrl(context, videoURL, null, null);
                        }

                        Pair<Integer, String> pair = new Pair<Integer, String>(stream.getCameraId(), localPath);

                        // releaseResources can clear and null eventVideos from another thread
                        // between iterations; the add then throws and the catch ends the pass.
                        try {
                            eventVideos.add(pair);
                            if (listener != null) {
                                listener.didReceiveNewVideos(videoIndex, pair);
                            }
                            videoIndex++;
                        } catch (Exception e) {
                            //the resources were released meanwhile
                            if (eventVideos == null) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    // writes the stream into a new gallery file and returns its path
    private String getBitmap(InputStream inputStream, long requiredSpace, int reqWidth, int reqHeight) {
        // Names the file by millisecond timestamp in the gallery folder and removes any existing
        // file with that name first. Free space is checked against the content length before
        // writing; an unknown length, reported as -1, always passes. An IOException while copying
        // makes the method return null.
        File imageFile = getNewFileInGallery(mWeakContext.get().getString(R.string.name_of_app), "jpg");
        if (imageFile.exists()) {
            imageFile.delete();
        }

        OutputStream outputStream = null;
        try {
            if (mWeakContext.get().getCacheDir().getFreeSpace() < requiredSpace) {
                return null;
            }

            byte[] buffer = new byte[8192];
            int read;

            outputStream = new BufferedOutputStream(new FileOutputStream(imageFile), 8 * 1024);
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (IOException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
            imageFile = null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return imageFile != null ? imageFile.getAbsolutePath() : null;
    }

    /**
     * Returns the smaller of the rounded height and width ratios, or 1 when the image already
     * fits. For 1920x1080 into 640x480, the height ratio is round(2.25) = 2 and the width ratio
     * round(3.0) = 3, so the result is 2. The options must already hold the decoded bounds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = 1;
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            int halfHeight = Math.round((float) imageHeight / (float) reqHeight);
            int halfWidth = Math.round((float) imageWidth / (float) reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    /**
     * HTTPS form of getImageFromUrl, with the same basic-then-digest authentication and result
     * handling. The process-wide default SSL socket factory read on entry is put back in the outer
     * finally, whatever path is taken.
     */
    private void getImageFromUrlHttps(String url, String user, String password, int imageIndex, int cameraId, boolean emptyImageAllowed) {
        SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            if (url != null && listener != null) {
                InputStream inputStream = null;
                HttpsURLConnection urlConnection = null;
                try {
                    URL imageURL = new URL(url);
                    urlConnection = (HttpsURLConnection) imageURL.openConnection();
                    int timeOut = 60 * 1000;
                    urlConnection.setConnectTimeout(timeOut);
                    urlConnection.setRequestMethod("GET");
                    if (user != null && password != null) {
                        String authorizationHeader = ConstantsRisco.getAuthorizationHeader(user, password);
                        urlConnection.addRequestProperty("Authorization", authorizationHeader);
                    }

                    // A 401 triggers one digest retry: the challenge is parsed from this response,
                    // and a new connection carries the computed Authorization header for the URL
                    // path. No status check follows, so a failure on the retry surfaces as an
                    // IOException from getInputStream.
                    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {//401 authorization required
                        DigestAuthentication auth = DigestAuthentication.fromResponse(urlConnection);
                        auth.username(user).password(password);
                        if (!auth.canRespond()) {
                            getImageFromUrlError(urlConnection);
                            return;
                        }
                        urlConnection.disconnect();
                        urlConnection = (HttpsURLConnection) imageURL.openConnection();
                        urlConnection.setRequestProperty("Authorization", auth.getAuthorizationForRequest("GET", urlConnection.getURL().getPath()));
                    } else if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        getImageFromUrlError(urlConnection);
                        return;
                    }

                    inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);

                    String imagePathTemp = getBitmap(inputStream, urlConnection.getContentLength(), 640, 480);
                    // emptyImageAllowed lets a failed save still count as a result. Event loads
                    // pass true and get a (camera id, null) pair; the IP snapshot passes false and
                    // gets an error.
                    if (emptyImageAllowed || imagePathTemp != null) {
                        if (isSnapshot) {

                            RGSystem.getInstance().startAutoStatusRefresh();
                            if (listener != null) {
                                listener.didFinishSnapshot(this.cameraId, imagePathTemp);
                            }
                        } else {

                            Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, imagePathTemp);
                            // Inserts at imageIndex when it lies within 0..size, else appends;
                            // with two entries, index 1 goes between them and index 5 goes last.
                            if (eventImages != null && imageIndex >= 0 && imageIndex <= eventImages.size()) {
                                eventImages.add(imageIndex, pair);
                            } else if (eventImages != null) {
                                eventImages.add(pair);
                            }

                            if (listener != null && eventImages != null) {
                                listener.didReceiveNewImages(eventImages);
                            }
                        }
                    } else {
                        errorOccured("image is null", 0);
                    }

                } catch (IOException e) {
                    // A network failure is handled like a missing image: a placeholder pair for
                    // event loads, and a camera error for the IP snapshot.
                    if (emptyImageAllowed) {
                        Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, null);
                        if (eventImages != null && imageIndex >= 0 && imageIndex <= eventImages.size()) {
                            eventImages.add(imageIndex, pair);
                        } else if (eventImages != null) {
                            eventImages.add(pair);
                        }

                        if (listener != null && eventImages != null) {
                            listener.didReceiveNewImages(eventImages);
                        }
                    } else {
                        errorOccured("Camera error", 0);
                    }
                    if (LogDebug.isDebug()) {
                        e.printStackTrace();
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } else if (url == null) {

                // A null URL still produces a placeholder pair when a listener is set, so that
                // slot is shown; without a listener nothing happens.
                if (eventImages == null) {
                    eventImages = new ArrayList<Pair<Integer, String>>();
                }

                if (listener != null) {
                    Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, null);
                    if (eventImages != null && imageIndex >= 0 && imageIndex <= eventImages.size()) {
                        eventImages.add(imageIndex, pair);
                    } else if (eventImages != null) {
                        eventImages.add(pair);
                    }

                    listener.didReceiveNewImages(eventImages);
                }
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory); //before exiting
        }
    }

    /**
     * Downloads one image over HTTP into a new gallery file and routes the result. Snapshot mode
     * restarts status refresh and calls didFinishSnapshot. Event mode inserts (cameraId, path)
     * into eventImages and reports the whole list. HTTPS URLs are passed to the HTTPS method. The
     * first request carries a basic header from the constants helper; a 401 gets one digest retry.
     */
    private void getImageFromUrl(String url, String user, String password, int imageIndex, int cameraId, boolean emptyImageAllowed) {
        if (url != null && listener != null) {

            if (url.startsWith("https")) {
                // https addresses are handled by the https call
                getImageFromUrlHttps(url, user, password, imageIndex, cameraId, emptyImageAllowed);
                return;
            }

            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL imageURL = new URL(url);

                urlConnection = (HttpURLConnection) imageURL.openConnection();
                int timeOut = 60 * 1000;
                urlConnection.setConnectTimeout(timeOut);
                urlConnection.setRequestMethod("GET");
                if (user != null && password != null) {
                    String authorizationHeader = ConstantsRisco.getAuthorizationHeader(user, password);
                    urlConnection.addRequestProperty("Authorization", authorizationHeader);
                }

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401 authorization required
                    DigestAuthentication auth = DigestAuthentication.fromResponse(urlConnection);
                    auth.username(user).password(password);
                    if (!auth.canRespond()) {
                        getImageFromUrlError(urlConnection);
                        return;
                    }
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) imageURL.openConnection();
                    // The retried request is only sent when getInputStream runs below, which is
                    // where the digest header takes effect.
                    urlConnection.setRequestProperty("Authorization", auth.getAuthorizationForRequest("GET", urlConnection.getURL().getPath()));
                } else if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    getImageFromUrlError(urlConnection);
                    return;
                }

                inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);

                String imagePathTemp = getBitmap(inputStream, urlConnection.getContentLength(), 640, 480);
                if (emptyImageAllowed || imagePathTemp != null) {
                    if (isSnapshot) {
                        RGSystem.getInstance().startAutoStatusRefresh();
                        if (listener != null) {
                            listener.didFinishSnapshot(this.cameraId, imagePathTemp);
                        }
                    } else {
                        Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, imagePathTemp);
                        if (eventImages != null && imageIndex >= 0 && imageIndex <= eventImages.size()) {
                            eventImages.add(imageIndex, pair);
                        } else if (eventImages != null) {
                            eventImages.add(pair);
                        }

                        if (listener != null && eventImages != null) {
                            listener.didReceiveNewImages(eventImages);
                        }
                    }
                } else {
                    errorOccured("image is null", 0);
                }
            } catch (IOException e) {
                if (emptyImageAllowed) {
                    Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, null);
                    if (eventImages != null && imageIndex >= 0 && imageIndex <= eventImages.size()) {
                        eventImages.add(imageIndex, pair);
                    } else if (eventImages != null) {
                        eventImages.add(pair);
                    }

                    if (listener != null && eventImages != null) {
                        listener.didReceiveNewImages(eventImages);
                    }
                } else {
                    errorOccured("Camera error", 0);
                }
                if (LogDebug.isDebug()) {
                    e.printStackTrace();
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } else if (url == null) {
            if (eventImages == null) {
                eventImages = new ArrayList<Pair<Integer, String>>();
            }
            if (listener != null) {
                Pair<Integer, String> pair = new Pair<Integer, String>(cameraId, null);
                if (eventImages != null && imageIndex >= 0 && imageIndex <= eventImages.size()) {
                    eventImages.add(imageIndex, pair);
                } else if (eventImages != null) {
                    eventImages.add(pair);
                }

                listener.didReceiveNewImages(eventImages);
            }
        }
    }

    /**
     * Drains the error body if the server sent one, disconnects and reports the failure. An
     * IOException while reading propagates to the caller's catch, which then adds a placeholder or
     * reports a camera error.
     */
    private void getImageFromUrlError(HttpURLConnection urlConnection) throws IOException {
        String inputLine;
        // Get the response; an empty error body has no stream
        InputStream errorStream = urlConnection.getErrorStream();
        if (errorStream != null) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(errorStream));
            StringBuilder response = new StringBuilder();
            while ((inputLine = rd.readLine()) != null) {
                response.append(inputLine);
            }
            rd.close();
        }
        urlConnection.disconnect();
        errorOccured("image is null", 0);
    }

    /**
     * Downloads a video into the private video cache and returns its file name, not a full path.
     * An empty string means no listener, a non-200 status, too little space or an IOException. A
     * file already present under the same name is returned with no request, so the name acts as
     * the cache key.
     */
    private String getVideoFromUrl(Context context, String videoURL, String user, String password) {
        String path = "";
        if (videoURL != null && listener != null) {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            OutputStream outputStream = null;
            File cacheFile = null;
            try {
                String fileName = null;
                try {
                    // The name is the URL path with every slash removed, so /a/b/clip.mp4 gives
                    // abclip.mp4 and the query is ignored; the substring fallback below runs only
                    // when the URL cannot be parsed.
                    URL vibUrl = new URL(videoURL);
                    String vibPath = vibUrl.getPath();
                    vibPath = vibPath.replaceAll("/", "");
                    fileName = vibPath;
                } catch (MalformedURLException e) {
                    if (LogDebug.isDebug()) {
                        e.printStackTrace();
                    }
                }

                // Takes the text between the last slash and the last question mark; splitting off
                // the suffix and adding it back leaves the name unchanged, so clip.mp4 stays
                // clip.mp4.
                if (fileName == null) {
                    int startIndex = videoURL.lastIndexOf("/");
                    int endIndex = videoURL.lastIndexOf("?");
                    if (endIndex < 0) {
                        endIndex = videoURL.length();
                    }
                    fileName = videoURL.substring(startIndex + 1, endIndex);
                    String suffix = "";

                    int dotIndex = fileName.lastIndexOf(".");
                    if (dotIndex != -1) {
                        suffix = fileName.substring(dotIndex, fileName.length());
                        fileName = fileName.substring(0, dotIndex);
                    }

                    fileName += suffix;
                }
                // create a File object for the output file
                File cacheDir = getVideoFilesDir(context);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                cacheFile = new File(cacheDir, fileName);
                if (cacheFile.exists()) {
                    path = fileName;
                    return path;
                }

                URL imageURL = new URL(videoURL);
                urlConnection = (HttpURLConnection) imageURL.openConnection();
                int timeOut = 60 * 1000;
                urlConnection.setConnectTimeout(timeOut);
                urlConnection.setRequestMethod("GET");
                if (user != null && password != null) {
                    String authorizationHeader = ConstantsRisco.getAuthorizationHeader(user, password);
                    urlConnection.addRequestProperty("Authorization", authorizationHeader);
                }

                // No digest retry here: any status other than 200 ends the download with an empty
                // name after the error body is logged.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String inputLine;
                    // Get the response; an empty error body has no stream
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream != null) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(errorStream));
                        StringBuilder response = new StringBuilder();
                        while ((inputLine = rd.readLine()) != null) {
                            response.append(inputLine);
                        }
                        LogDebug.i(TAG, "getVideoFromUrl, getErrorStream=" + response.toString());
                        rd.close();
                    }
                    urlConnection.disconnect();
                    return path;
                }

                inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);

                // An unknown length of -1 always passes the free-space check.
                long requiredSpace = urlConnection.getContentLength();
                if (cacheDir.getFreeSpace() < requiredSpace) {
                    return path;
                }

                byte[] buffer = new byte[8192];
                int read;

                outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile), 8 * 1024);
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();

                path = fileName;
            } catch (IOException e) {
                // A partial file is deleted only once writing had begun; the early return for an
                // already cached file happens before this, so a complete entry is not removed
                // here.
                if (cacheFile != null && outputStream != null) {
                    cacheFile.delete();
                }
                if (LogDebug.isDebug()) {
                    e.printStackTrace();
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return path;
    }

    /**
     * Deletes the entries directly inside the video cache directory on the calling thread; delete
     * is not recursive, so non-empty subdirectories survive.
     */
    public static void deleteVideoFiles(Context context) {
        if (context == null) {
            return;
        }
        File videoFilesDir = getVideoFilesDir(context);
        if (!videoFilesDir.exists()) {
            return;
        }

        File[] files = videoFilesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Same cleanup queued on the executor, so it runs after any download pass already queued
     * instead of alongside it.
     */
    public void deleteVideoFiles() {
        mExecutorService.execute(() -> {
            Context context = mWeakContext.get();
            if (context == null) {
                return;
            }
            File videoFilesDir = getVideoFilesDir(context);
            if (!videoFilesDir.exists()) {
                return;
            }

            File[] files = videoFilesDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        });
    }

    private static String makeUrlWithCredentials(String sourceUrl, String userName, String password) {
        if (sourceUrl == null || sourceUrl.equals("")) {
            return null;
        }

        if (userName == null || userName.equals("") || password == null || password.equals("")) {
            return sourceUrl;
        }

        String modifiedUrl = null;
        String prefix = null;
        int scope = sourceUrl.indexOf("://");
        if (scope != -1) {
            scope += 3;
        } else {
            scope = sourceUrl.indexOf(":/");
            if (scope != -1) {
                scope += 2;
            }
        }

        String postfix = null;
        if (scope != -1) {
            prefix = sourceUrl.substring(0, scope);
            postfix = sourceUrl.substring(scope);
            String escapedUserName = percentEscapeString(userName);
            String escapedPassword = percentEscapeString(password);
            modifiedUrl = prefix + escapedUserName + ":" + escapedPassword + "@" + postfix;
        }

        return modifiedUrl;
    }


    /**
     * Form-encodes with UTF-8, so a space becomes + and @ becomes %40; UTF-8 support is required
     * of every Java platform, so the null fallback is not reached in practice.
     */
    private static String percentEscapeString(String str) {
        String encodedString = null;
        try {
            encodedString = URLEncoder.encode(str, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedString;
    }

    /**
     * Ends this manager's part in the shared state: marks it inactive, unregisters it and empties
     * its lists.
     */
    public void releaseResources() {
        setActive(false);
        unregisterInstance(this);

        if (eventImages != null) {
            eventImages.clear();
        }

        if (eventVideos != null) {
            eventVideos.clear();
        }

        System.gc();

        // Nulling the lists and listener makes the null checks in running workers skip further
        // callbacks, and clearing mShouldRefresh stops the polling loop after its current pass.
        eventVideos = null;
        listener = null;
        eventImages = null;
        mShouldRefresh = false;
    }

    /**
     * Resolves, and creates if missing, the videos folder inside the app's private files
     * directory; getVideoFromUrl, both deleteVideoFiles methods and cached playback all use this
     * one location.
     */
    public static File getVideoFilesDir(Context context) {
        File cacheDir = new File(context.getFilesDir() + File.separator + DIRECTORY_VIDEOS + File.separator);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Timestamp to the millisecond in month-day-year order using the default locale; a null
     * extension yields a name ending in a dot.
     */
    public static String createFileName(String fileExtension) {
        String timeStamp = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());

        if (fileExtension == null) {
            fileExtension = "";
        }
        String fileName = timeStamp + "." + fileExtension;

        return fileName;
    }

    /**
     * Builds the path only, without creating the file; the one-argument form always uses jpg.
     */
    public static File getNewFileInGallery(String folderName) {
        String timeStamp = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
        File fileDir = getAppMediaDirectory(folderName);
        File imageFile = new File(fileDir, timeStamp + ".jpg");
        return imageFile;
    }

    public static File getNewFileInGallery(String folderName, String fileExtension) {
        String timeStamp = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
        File fileDir = getAppMediaDirectory(folderName);
        File imageFile = new File(fileDir, timeStamp + "." + fileExtension);
        LogDebug.i(TAG, "getNewFileInGallery, imageFile.absolutePath=" + imageFile.getAbsolutePath());
        return imageFile;
    }

    /**
     * The base is folderName under the app's external storage root. With a live lastInstance,
     * event-log screens add alarmVideoEvent/videoEvent and alarm screens
     * alarmVideoEvent/alarmEvent; other screen types keep the base. The directory is created if
     * missing, and a failed mkdirs is only logged.
     */
    public static File getAppMediaDirectory(String folderName) {
        StringBuilder path = new StringBuilder(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator + folderName + File.separator);
        File fileDir = new File(path.toString());

        if (lastInstance != null) {
            if (lastInstance.mCameraScreenType == CameraFragment.CameraScreenType.EVENT_LOG_TYPE) {
                path.append("alarmVideoEvent");
                path.append(File.separator);
                path.append("videoEvent");
                path.append(File.separator);
                fileDir = new File(path.toString());
            } else if (lastInstance.mCameraScreenType == CameraFragment.CameraScreenType.ALARM_TYPE) {
                path.append("alarmVideoEvent");
                path.append(File.separator);
                path.append("alarmEvent");
                path.append(File.separator);
                fileDir = new File(path.toString());
            }

            if (!fileDir.exists()) {
                boolean dirMakeRet = fileDir.mkdirs();
                if (dirMakeRet) {
                    Log.i(TAG, String.format("getAppMediaDirectory NEW CREATED PATH IS", fileDir.getAbsoluteFile()));
                } else {
                    Log.e(TAG, String.format("getAppMediaDirectory PATH IS NOT CREATED ", fileDir.getAbsoluteFile()));
                }
            }

        } else {
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }

        return fileDir;
    }

    /**
     * Returns a DoorBell folder under the media directory, with a further subfolder named by dbUid
     * when one is given, creating both as needed; returns null when the media directory does not
     * exist.
     */
    public static File getDoorbellSnapshotsDir(String folderName, String dbUid) {
        File fileDir = getAppMediaDirectory(folderName);

        File imageFileDBFolder = null;
        if (fileDir.exists()) {
            imageFileDBFolder = new File(fileDir, "DoorBell");
            if (!TextUtils.isEmpty(dbUid)) {
                imageFileDBFolder = new File(imageFileDBFolder, dbUid);
            }

            if (!imageFileDBFolder.exists()) {
                imageFileDBFolder.mkdirs();
            }
        }
        return imageFileDBFolder;
    }

    /**
     * Replaces spaces and dots with underscores, then restores the dot before the extension. With
     * address "Front Door", extension jpg and timestamp T1: vdb_Front Door_T1.jpg becomes
     * vdb_Front_Door_T1_jpg, then vdb_Front_Door_T1.jpg.
     */
    public static String getDoorbellSnapshotFileName(String dbAddress, String fileExtension) {
        String timeStamp = LibUtils.createFileTimestamp();
        String fileName = "vdb" + "_" + dbAddress + "_" + timeStamp + "." + fileExtension;
        fileName = fileName.replace(" ", "_").replace(".", "_");
        fileName = fileName.replace("_" + fileExtension, "." + fileExtension);
        return fileName;
    }

    /**
     * Flattens a directory tree into its plain files, depth first; directories themselves are not
     * included, and an unreadable or missing directory contributes nothing.
     */
    public static ArrayList<File> listRecursive(File dir) {
        ArrayList<File> all = new ArrayList<>();
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {

                if (child.isDirectory()) {
                    all.addAll(listRecursive(child));
                } else {
                    all.add(child);
                }
            }
        }

        return all;
    }

    /**
     * Builds a path in the app cache directory without creating the file; a null name is replaced
     * by a millisecond timestamp.
     */
    public static File getFileInCacheDir(Context context, String fileName, String fileExtension) {
        if (fileName == null) {
            String timeStamp = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
            fileName = timeStamp;
        }

        File imageFile = new File(context.getCacheDir(), fileName + "." + fileExtension);
        return imageFile;
    }

    public static boolean isExternalStorageAvailable() {
        final String state = Environment.getExternalStorageState();

        // Read only isn't good enough, we need write too
        return
                Environment.MEDIA_MOUNTED.equals(state) &&
                        !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);//"mounted_ro"
    }

    /**
     * Requires free space of at least 5% of the external volume's total; on a 64 GB volume the
     * limit is 3.2 GB, and an unmounted or read-only volume gives false.
     */
    public static boolean hasFreeSpace() {
        if (!isExternalStorageAvailable()) return false;
        File rootPath = RiscoAppEnvironment.getExternalStorageDirectory();
        long freeLimit = (long) (rootPath.getTotalSpace() * 0.05f);
        return (rootPath.getFreeSpace() >= freeLimit);
    }

    /**
     * Swaps the receiver, even mid-operation; each callback reads the field when it fires.
     */
    public void setVideoEventListener(VideoEventListener listener) {
        this.listener = listener;
    }

    /**
     * Deletes a directory tree depth first and returns whether the top directory itself was
     * removed. A null or missing path, or one that cannot be listed, gives false and deletes
     * nothing.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory != null) {
            if (directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    if (files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isDirectory()) {
                                deleteDirectory(files[i]);
                            } else {
                                files[i].delete();
                            }
                        }
                    }
                    return (directory.delete());
                } else {
                    return false;
                }
            } else {
                Log.e(TAG, "deleteDirectory: Requested Path does not exist");
                return false;
            }
        } else {
            Log.e(TAG, "deleteDirectory: Requested Path is null");
            return false;
        }
    }

    /**
     * Removes, on a new background thread, the alarmVideoEvent tree under the app's external
     * folder, which holds both subfolders that getAppMediaDirectory creates for event-log and
     * alarm screens.
     */
    public static void deleteAllTempFiles(final Context context) {
        Thread deleteTempsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                String folderName = context.getString(R.string.name_of_app);

                StringBuilder path = new StringBuilder(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator + folderName + File.separator);

                {
                    path.append("alarmVideoEvent");
                    path.append(File.separator);
                    File fileDir = new File(path.toString());

                    deleteDirectory(fileDir);
                }
            }
        });

        deleteTempsThread.start();
    }

    /**
     * Ids of 1000 and above belong to IP cameras, while lower ids are zone cameras handled through
     * the panel; so 999 is a zone camera and 1000 an IP one.
     */
    public static boolean isCameraIP(int cameraID) {
        return cameraID >= 1000;
    }
}
