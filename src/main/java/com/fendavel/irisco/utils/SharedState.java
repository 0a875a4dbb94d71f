/*
 * Keeps one shared object that holds UI state between screens: a weak link to the main screen,
 * scroll positions for each index, the selected history tab title, one-shot runnables, and a snap
 * flag with its listener. Static fields add the exit delay state and the action bar title state.
 * The title string and the pre-menu title id are cached in memory and written through to the
 * default SharedPreferences. The preferences are read back lazily when the cache holds null or 0.
 * Setting a title id other than menu_title also clears the saved title string.
 */
package com.fendavel.irisco.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.iriscomodulelib.VideoEventManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SharedState {

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance returns
     * this same object every time.
     */
    private static final SharedState instance;
    static {
        instance = new SharedState();
    }

    /**
     * A weak reference, so keeping the screen here does not keep it alive once it is gone.
     */
    private WeakReference<MainScreen> mWeakMainScreen;
    /**
     * A get for an index that was never stored returns null, so callers must not unbox the result
     * without checking.
     */
    private HashMap<Integer, Integer> mSecurityGroupsFragmentScrollPositions = new HashMap<Integer, Integer>();

    public static final int EXITDELAYSTATE_NONE = 0;
    public static final int EXITDELAYSTATE_FULL_ARM = 1;
    public static final int EXITDELAYSTATE_PARTIAL_ARM = 2;
    /**
     * Static rather than per instance; the setter does not check that the value is one of the
     * three constants above.
     */
    private static int sExitDelayState = EXITDELAYSTATE_NONE;

    private String mHistoryFragmentSelectedTabTitle;

    /**
     * Created lazily by the first setMapRunnable call.
     */
    private HashMap<Integer, Runnable> mMapRunnables;
    private boolean mIsTestfSnapSet;
    private VideoEventManager.VideoEventListener mVideoEventListenerSnap;

    private SharedState ()
    {
    }

    public static SharedState getInstance()
    {
        return instance;
    }
    
    public MainScreen getMainScreen() 
    {
        // Returns null both before setMainScreen is called and after the screen has been
        // collected.
        return mWeakMainScreen != null ? mWeakMainScreen.get() : null;
    }

    public void setMainScreen(MainScreen mainScreen) {
        mWeakMainScreen = new WeakReference<MainScreen>(mainScreen);
    }

    public Integer getSecurityGroupsFragmentScrollPosition(int index) {
        return mSecurityGroupsFragmentScrollPositions.get(index);
    }

    public void setSecurityGroupsFragmentScrollPosition(int index, int position) {
        mSecurityGroupsFragmentScrollPositions.put(index, position);
    }

    public void removeSecurityGroupsFragmentScrollPosition(int index) {
        mSecurityGroupsFragmentScrollPositions.remove(index);
    }

    public void clearSecurityGroupsFragmentScrollPosition() {
        mSecurityGroupsFragmentScrollPositions.clear();
    }

    public void setHistoryFragmentSelectedTabTitle(String title) {
        mHistoryFragmentSelectedTabTitle = title;
    }

    public String getHistoryFragmentSelectedTabTitle() {
        return mHistoryFragmentSelectedTabTitle;
    }
    
    public void setMapRunnable(Integer index, Runnable runnable) {
        if (mMapRunnables == null)
            mMapRunnables = new HashMap<Integer, Runnable>();
        // Replaces any runnable already stored under the same index.
        mMapRunnables.put(index, runnable);
    }
    
    /**
     * Reading consumes the entry: after set(3, r), get(3) returns r, and a second get(3) returns
     * null.
     */
    public Runnable getMapRunnable(Integer index) {
        if (mMapRunnables == null)
            return null;
        else
            return mMapRunnables.remove(index);
    }

    public void setTestfSnapSet(boolean isTestfSnapSet) {
        this.mIsTestfSnapSet = isTestfSnapSet;
    }
    
    public boolean isTestfSnapSet() {
        return mIsTestfSnapSet;
    }
    
    public void setVideoEventListenerSnap(VideoEventManager.VideoEventListener videoEventListenerSnap) {
        mVideoEventListenerSnap = videoEventListenerSnap;
    }
    
    public VideoEventManager.VideoEventListener getVideoEventListenerSnap() {
        return mVideoEventListenerSnap;
    }
    
    /**
     * Cached by whichever accessor runs first; the getters use ConstantsRisco.getActivity() but
     * setActionBarTitleString uses the application instance.
     */
    private static SharedPreferences sPrefs;
    private static int sActionBarTitleStringResourceId;
    private static int sActionBarTitleStringResourceIdPrevious;
    private static String sActionBarTitleString;

    public static int getActionBarTitleStringResourceId() {
       return sActionBarTitleStringResourceId;
    }

    public static void setActionBarTitleStringResourceId(int resourceId) {
        sActionBarTitleStringResourceId = resourceId;

        // Any other id drops the custom title string, both in memory and in preferences.
        if (sActionBarTitleStringResourceId != R.string.menu_title) {
            SharedState.setActionBarTitleString(null);
        }
    }

    public static int getActionBarTitleStringResourceIdBeforeMenuOpen() {
        // 0 stands for "not loaded", so a saved value of 0 makes every call read preferences again
        // (default 0).
        if (sActionBarTitleStringResourceIdPrevious == 0) {
            if (sPrefs == null) {
                sPrefs = PreferenceManager.getDefaultSharedPreferences(ConstantsRisco.getActivity());
            }
            sActionBarTitleStringResourceIdPrevious = sPrefs.getInt("prefactionbartitlestringresourceprevious", 0);
        }
        return sActionBarTitleStringResourceIdPrevious;
    }

    public static void setActionBarTitleStringResourceIdBeforeMenuOpen(int actionBarTitleStringResourceIdPrevious) {
        sActionBarTitleStringResourceIdPrevious = actionBarTitleStringResourceIdPrevious;
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(ConstantsRisco.getActivity());
        }
        // apply writes in the background; the field was set first, so an immediate getter call
        // already sees the new id.
        sPrefs.edit().putInt("prefactionbartitlestringresourceprevious", sActionBarTitleStringResourceIdPrevious).apply();
    }

    public static String getActionBarTitleString() {
        // null means "not loaded"; after the title is cleared, each call reads preferences again
        // and gets null back.
        if (sActionBarTitleString == null) {
            if (sPrefs == null) {
                sPrefs = PreferenceManager.getDefaultSharedPreferences(ConstantsRisco.getActivity());
            }
            sActionBarTitleString = sPrefs.getString("prefactionbartitlestring", null);
        }
       return sActionBarTitleString;
    }

    public static void setActionBarTitleString(String actionBarTitleString) {
        // Errors are printed and swallowed; the field is assigned before preferences are touched,
        // so it holds the new value even if saving fails.
        try {
            sActionBarTitleString = actionBarTitleString;
            if (sPrefs == null) {
                sPrefs = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance());
            }
            sPrefs.edit().putString("prefactionbartitlestring", sActionBarTitleString).apply();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static int getExitDelayState() {
        return sExitDelayState;
    }

    public static void setExitDelayState(int exitDelayState) {
        sExitDelayState = exitDelayState;
    }
}
