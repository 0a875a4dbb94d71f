/*
 * Static helpers for the support FragmentManager: removing a fragment together with a back-stack
 * pop, finding fragments of a given type, and closing doorbell monitors through fragments kept in
 * static fields. notifyToCloseMonitor chains the closeMonitor calls of the held fragments before
 * running the given callback. The register and unregister methods set or clear some of those
 * fields, and removeChimeListFragmentFromStack removes the held chime list fragment and then
 * clears its field.
 */
package com.fendavel.irisco.fragments;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.chimesetup.SetupChimeListFragment;
import com.fendavel.irisco.chimesetup.SetupDoorBellChime;
import com.fendavel.irisco.subscriptionplan.BestSubscriptionFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.videodoorbell.CallLiveFragment;
import com.fendavel.irisco.videodoorbell.IncomingCallFragment;
import com.fendavel.irisco.videodoorbell.VideoDoorbellSettingFragment;
import com.fendavel.irisco.videodoorbell.notification.DoorbellPushNotificationManager;

import java.util.List;

public class FragmentUtils {
    private  static VideoDoorbellSettingFragment settings;
    private static SetupChimeListFragment chimeSettings;
    private static CallLiveFragment callLiveFragment;
    private static SetupDoorBellChime setupChime;

    /**
     * The fragment must still be attached, since getActivity() is dereferenced. Both the remove
     * commit and popBackStack are queued and run later on the main thread.
     */
    public static void removeFromStack(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            fm.popBackStack();
        }
    }

    /**
     * After removing the given fragment, the first BestSubscriptionFragment among the manager's
     * current fragments is removed too; break stops after one.
     */
    public static void removeFromStack(Fragment fragment, Class<BestSubscriptionFragment> bestSubscriptionFragmentClass) {
        removeFromStack(fragment);

        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
        List<Fragment> fragmentList =  fm.getFragments();
        for (Fragment f: fragmentList
             ) {
            if(f instanceof BestSubscriptionFragment){
                removeFromStack(f);
                break;
            }
        }
    }

    /**
     * True when any top-level fragment of the current activity's manager is a SitesFragment;
     * fragments nested as child fragments are not searched.
     */
    public static boolean isSitesListFragmentInStack(){
        FragmentActivity activity = (FragmentActivity) ConstantsRisco.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        List<Fragment> fragmentList =  fm.getFragments();
        if(fragmentList != null && !fragmentList.isEmpty()){
            for(Fragment f : fragmentList){
                if (f instanceof SitesFragment)
                    return true;
            }
        }
        return false;

    }
    /**
     * Same as removeFromStack, but popBackStackImmediate also runs the pending remove, so the
     * stack is already updated when this returns.
     */
    public static void removeFromStackNow(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            fm.popBackStackImmediate();

        }
    }

    public static void notifyToCloseMonitor(Runnable runnable) {
        // The two-argument form with forced false.
        notifyToCloseMonitor(runnable, false);
    }

    /**
     * Priority order: the settings fragment first, with the chime list closed before it when both
     * are held; otherwise the live call; otherwise the runnable is just posted to the main looper.
     * With chime and settings both held, chime closes, then settings, then the runnable runs.
     */
    public static void notifyToCloseMonitor(Runnable runnable, boolean forced) {
        if(settings != null) {
            if(chimeSettings != null){
                chimeSettings.closeMonitor(()-> settings.closeMonitor(runnable));
            } else {
                settings.closeMonitor(runnable);
            }
        } else if(callLiveFragment != null) {
            callLiveFragment.closeMonitor(runnable, forced);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void registerVideoDoorbellSettings(VideoDoorbellSettingFragment videoDoorbellSettingFragment) {
    }

    public static void unregisterVideoDoorbellSettings() {
        // Once cleared, notifyToCloseMonitor no longer routes through the settings fragment.
        settings = null;
    }

    public static void registerChimeListFragmennt(SetupChimeListFragment setupChimeListFragment) {
        // A new registration replaces any earlier chime list fragment.
        chimeSettings = setupChimeListFragment;
    }


    public static void removeChimeListFragmentFromStack() {
        // Removal errors are caught and printed; the reference is cleared only if removal did not
        // throw.
        try {
            if (chimeSettings != null) {
                removeFromStack(chimeSettings);
                chimeSettings = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void registerCallLiveFragment(final CallLiveFragment fragment) {
        callLiveFragment = fragment;
    }

    public static CallLiveFragment getCallLiveFragment() {
        return callLiveFragment;
    }

    public static void releaseVDB() {
        // Cancels the current doorbell push notification, then closes any open incoming-call
        // fragment.
        DoorbellPushNotificationManager.getInstance().cancelCurrentPushNotification();
        IncomingCallFragment.closeExistedFragment();
    }

    public static void register(SetupDoorBellChime setupDoorBellChime) {
        setupChime = setupDoorBellChime;

    }
}
