/*
 * Abstract frame layout that camera views build on. It decides from a camera model string whether
 * the camera has a speaker, has pan-tilt-zoom, or is one of a fixed set of models. It also offers
 * empty default playback, recording and snapshot hooks for subclasses to override, and builds
 * timestamped file paths in a folder named after the app on external storage. The screen type set
 * through setInitScreenType affects only the speaker check.
 */
package com.fendavel.irisco.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.utils.RiscoDahuaP2PCamera;
import com.fendavel.iriscomodulelib.VideoEventManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class RiscoCamViewBase extends FrameLayout {
    private static final String TAG = "RiscoCamViewBase";

    /**
     * Defaults to the camera list screen until setInitScreenType is called.
     */
    protected CameraFragment.CameraScreenInitType screenInitType = CameraFragment.CameraScreenInitType.CAMERAS_LIST_TYPE;
    public RiscoCamViewBase(Context context) {
        super(context);
    }

    public RiscoCamViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitScreenType(CameraFragment.CameraScreenInitType type) {
        screenInitType = type;
    }

    /**
     * A null model or the NVR gallery screen always gives false. The indexOf checks are
     * case-sensitive prefix matches, while the last two checks upper-case the model and match
     * anywhere, so "ipc-k22x" gives true through the IPC-K22 check.
     */
    public boolean isCameraHasSpeaker(String model) {
        if (model == null) {
            return false;
        }
        if (screenInitType == CameraFragment.CameraScreenInitType.NVR_GALLERY_TYPE) {
            return false;
        }
        if (model.indexOf("IPC-K100") == 0
                || model.indexOf("IPC-KW100W") == 0
                || model.indexOf("IPC-K15") == 0
                || model.indexOf("IPC-K22P") == 0
                || model.indexOf("IPC-K22") == 0
                || model.indexOf("IPC-A15") == 0
                || model.toUpperCase().contains("IPC-K22")
                || model.toUpperCase().contains("IPC-A26H")
        ) {
            return true;
        }
        return false;
    }

    /**
     * Case-sensitive substring match against known pan-tilt-zoom model codes; null gives false.
     */
    public boolean isPtz(String model) {
        if (model == null) {
            return false;
        }
        if (model.contains("IPC-A15P") || model.contains("IPC-A15") || model.contains("IPC-A35")) {
            return true;
        }
        return false;
    }

    /**
     * True when a non-null model contains either listed code, matched case-sensitively.
     */
    public boolean isOnViv(String model) {
        if (model != null) {
            if (model.contains("SD49225T-HN")) {
                return true;
            }
            if (model.contains("RVCM82E0800A")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default hooks do nothing, and the start methods report success, so callers proceed
     * unless a subclass overrides them.
     */
    public void initialize(Activity activity, RiscoCamViewListener listener,
                               int channel, int streamType, int deviceIndex,
                               boolean autoPlay, VideoEventManager.VideoEventListener dlistener) {
    }
    public void initialize(Activity activity, RiscoCamViewListener listener,
                               String proCam, boolean autoPlay, int streamType) {}
    public void setNvrLoginHandle(long loginHandle) {}
    public void splitCameras(RiscoDahuaP2PCamera main) {}
    public void startFilePlay(String filePath, boolean isRemote) {}
    public void resumeRealPlay() {}
    public void pauseRealPlay() {}
    public boolean startRealPlay() {return true;}
    public void stopRealPlay() {}
    public void stopFilePlay() {}
    public void stopAllActions() {}
    public boolean startRecord() {
        return true;
    }
    public void stopRecord() {}
    public void takeImage(Activity activity, int index, int stream,
                          int channel, RiscoCamViewListener listener,
                          VideoEventManager.VideoEventListener dlistener) {}
    public void reportError(String errStr) {}

    /**
     * get new file named by the current date and time, keeping the extension of the given name
     * @param cxt app context of application
     * @param baseName initial name of file. If it has an extension, a date time generated file name is applied to it
     * @return new file in the app root directory
     */
    public static File getNewFileWithName(Context cxt, String baseName) {
        // Only the extension from the last dot is kept, so "clip.jpg" becomes "<timestamp>.jpg"; a
        // name without a dot is used unchanged. baseName must not be null.
        String name;
        if (baseName.lastIndexOf(".") != -1) {
            // The timestamp is month, day and year, then hours, minutes, seconds and milliseconds.
            // It is formatted in the default locale, so the month text follows the device
            // language.
            String datePrefix = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
            name = datePrefix + baseName.substring(baseName.lastIndexOf("."));
        } else {
            name = baseName;
        }
        File rootDir = getRootDir(cxt);
        File file = new File(rootDir, name);
        // remove file if already existed
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    /**
     * get full file name with postfix avi
     */
    public static String getNewFileName(Context cxt) {
        return getNewFileName(cxt, "avi");
    }

    /**
     * get new unique file name with specified extension
     * @param cxt app context of application
     * @param ext file extension
     * @return absolute new path to file
     */
    public static String getNewFileName(Context cxt, final String ext) {
        // Two calls in the same millisecond with the same extension yield the same path.
        String name = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
        File rootDir = getRootDir(cxt);
        File file = new File(rootDir, name + "." + ext);
        // remove file if already existed
        if (file.exists()) {
            file.delete();
        }
        return file.getAbsolutePath();
    }

    /**
     * Joins the external storage root, the app name string and a separator, creating missing
     * folders on every call; it matches the static version but uses this view's context.
     */
    protected File getRootDir() {
        File dir = new File(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator +
                getContext().getString(R.string.name_of_app) + File.separator);
        dir.mkdirs();
        return dir;
    }

    public static File getRootDir(Context context) {
        File dir = new File(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator +
                context.getString(R.string.name_of_app) + File.separator);
        dir.mkdirs();
        return dir;
    }
}
