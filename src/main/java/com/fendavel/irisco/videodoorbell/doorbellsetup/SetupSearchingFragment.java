/*
 * Shows an animated waiting screen while a Wi-Fi scan runs, then replaces itself with
 * SetupWifiListFragment, passing the networks it found. The scan callback records every SSID in
 * scanSSIDNameList and keeps the listable ones in wifiList. isSearchingFirst makes that hand-off
 * happen once per instance, and isPause holds it back while the fragment is paused. While resumed,
 * a WifiReceiver watches network state and shows a dialog that offers to go back if Wi-Fi drops or
 * the device joins a network other than the one recorded in onResume. The receiver is registered
 * on the application context and removed after the hand-off, after such a dialog, on the next
 * onResume, or in onDestroy.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.fendavel.irisco.videodoorbell.wifi.WifiData;
import com.fendavel.irisco.videodoorbell.wifi.WifiList;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SetupSearchingFragment extends Fragment implements View.OnClickListener {
    private static final String tag = "SetupSearchingFragment";
    private TextView textView;
    private ImageView iv_blue;

    private DesignController designController;

    WifiReceiver wifiReceiver;
    /**
     * Networks to show on the list screen. Entries from every scan callback of this instance are
     * appended here, and the shown code never clears it, so a later scan adds to what an earlier
     * one found.
     */
    private List<WifiList> wifiList = new ArrayList<>();
    /**
     * Every SSID handled so far, filtered or not. An SSID is listed at most once, and one that was
     * filtered out stays out.
     */
    private List<String> scanSSIDNameList = new ArrayList<>();

    private boolean isSearchingFirst = true;
    private ScanCallbackImpl scanCallback = new ScanCallbackImpl();
    /**
     * SSID read at the last onResume. WifiReceiver compares a newly joined network against it.
     */
    private String connectedWifiName = "";
    /**
     * Set in onPause and cleared in onResume, and read by the scan callback, so a result that
     * arrives in the background does not commit a fragment transaction.
     */
    AtomicBoolean isPause = new AtomicBoolean(false);

    /**
     * Pops the two most recent back stack transactions. Each popBackStack call is asynchronous, so
     * both pops are queued and run after the current work finishes.
     */
    public static void onBack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_searching, container, false);

        iv_blue = (ImageView) view.findViewById(R.id.iv_blue);
        // The layout must give iv_blue an AnimationDrawable background, or this cast throws.
        AnimationDrawable frameAnimation = (AnimationDrawable) iv_blue.getBackground();
        frameAnimation.start();

        textView = (TextView) view.findViewById(R.id.tv_doorbell_camera1);

        // style:
        designController = DesignController.getInstance(getActivity());

        // Custom colors apply only under a non-default design controller; otherwise the layout's
        // own colors stay.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
            ComplexColor mainButtonCC = RGColorMap.getInstance().getColor("mainButtonColor");
            int mainButtonColor = DesignController.getColor("mainButtonColor", -1);
            // When the configured main button color equals this fixed value, the text takes the
            // button font color instead of the button color.
            if (mainButtonCC != null && mainButtonCC.getHexColor() == -14272954) {
                mainButtonColor = DesignController.getColor("mainButtonFontColor", -1);
            }

            textView.setTextColor(mainButtonColor);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isSearchingFirst is cleared once a scan result has been handed on. Returning to this
        // screen after that goes straight back (in onResume) instead of scanning again.
        if (isSearchingFirst) {
            scanAndUpdate();
        }


    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause.set(false);

        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // state at once; the name is read first so that first delivery has something to compare
        // against.
        connectedWifiName = RiscoWifiUtils.getInstance().getConnectedWifiName();
        // Removes a receiver left from an earlier resume, so at most one is registered at a time.
        if (wifiReceiver != null) {
            RiscoApplication.getCurrentInstance().unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        wifiReceiver = new WifiReceiver();
        IntentFilter intentFilterWifi = new IntentFilter();
        intentFilterWifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        RiscoApplication.getCurrentInstance().registerReceiver(wifiReceiver, intentFilterWifi);

        if (isSearchingFirst) {
            scanAndUpdate();
        } else {
            // Queued: the pop that brought this screen back is still running.
            onBack(getParentFragmentManager());
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        isPause.set(true);
    }


    /**
     * Results come back through scanCallback, and the same callback instance handles every scan.
     */
    private void scanAndUpdate() {
        RiscoWifiUtils.getInstance().scanWifi(scanCallback);
    }

    /**
     * Turns scan results into WifiList entries. On the first result that arrives while the
     * fragment is resumed, it opens the list screen.
     */
    private class ScanCallbackImpl implements RiscoWifiUtils.ScanCallback {
        @Override
        public void onScanComplete(List<ScanResult> scanList) {


            // A null or empty result leaves isSearchingFirst set, so the screen keeps waiting for
            // a later scan, such as the one started by the next onResume.
            if (scanList == null || scanList.isEmpty()) {
                return;
            }

            for (ScanResult result : scanList) {
                String finalName = result.SSID;
                if (finalName == null) {
                    // A null SSID ends the whole callback, not just this entry, so this scan is
                    // not handed on.
                    return;
                }
                // Strips surrounding quotes, e.g. "Home" in quotes becomes Home. A single quote at
                // either end is removed on its own.
                if (finalName.startsWith("\"")) {
                    finalName = finalName.substring(1);
                }
                if (finalName.endsWith("\"")) {
                    finalName = finalName.substring(0, finalName.length() - 1);
                }

                WifiList wifiObj = new WifiList();
                wifiObj.setName(finalName);
                // setClock receives whether isOpen reports the network as open.
                if (RiscoWifiUtils.getInstance().isOpen(result)) {
                    wifiObj.setClock(true);
                } else {
                    wifiObj.setClock(false);
                }
                wifiObj.setStrength(RiscoWifiUtils.getInstance().getSignalStrength(result));
                // Only the first occurrence of an SSID counts. Names that contain doorbell in any
                // case, and empty names, are marked as seen but not listed, e.g. Doorbell_1A is
                // skipped while HomeNet is added.
                if (!scanSSIDNameList.contains(finalName)) {
                    scanSSIDNameList.add(finalName);
                    if (!(wifiObj.getName().toLowerCase().contains("Doorbell".toLowerCase())) && !(wifiObj.getName().equalsIgnoreCase(""))) {
                        wifiList.add(wifiObj);
                    }
                }
                if (!scanSSIDNameList.contains(wifiObj.getName())) {
                    scanSSIDNameList.add(wifiObj.getName());
                    if (!(wifiObj.getName().toLowerCase().contains("Doorbell".toLowerCase())) && !(wifiObj.getName().equalsIgnoreCase(""))) {
                        wifiList.add(wifiObj);
                    }
                }
            }
            System.out.println("PG:   WIFI SCAN: Before " + wifiList.size());
            String connectedWifiName = RiscoWifiUtils.getInstance().getConnectedWifiName();
            System.out.println("PG:   WIFI SCAN: NAme " + connectedWifiName);
            System.out.println("PG:   WIFI SCAN: After " + wifiList.size());
            System.out.println("PG:   WIFI SCAN: After " + wifiList.toString());


            // A result that arrives while paused stops here, before isSearchingFirst changes and
            // before the receiver is removed.
            if (isPause.get()) {
                return;
            }
            // Read and cleared together, so only the first result delivered while resumed
            // navigates. Later results still fill wifiList but open nothing.
            boolean shouldMove = isSearchingFirst;
            isSearchingFirst = false;
            if (shouldMove) {
                Bundle bundle1 = new Bundle();
                WifiData wifiData = new WifiData();
                wifiData.setList(wifiList);
                // The list goes to the next screen inside WifiData under the key WIFI_DATA.
                bundle1.putSerializable("WIFI_DATA", wifiData);

                Fragment URfrag = new SetupWifiListFragment();

                URfrag.setArguments(bundle1);
                // Added to the back stack, so going back from the list screen resumes this
                // fragment with isSearchingFirst false, and onResume then pops further back.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, URfrag, "SetupVideoFragment4")
                        .addToBackStack("SetupVideoFragment4")
                        .commit();
            }
            // Network watching stops once the results are handed on. onResume registers a new
            // receiver if this screen comes back.
            if (wifiReceiver != null) {
                RiscoApplication.getCurrentInstance().unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
        }
    }

    /**
     * Runs on each network state broadcast while registered, and warns when the connection drops
     * or moves to another SSID.
     */
    public class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A DISCONNECTED state warns right away; every other state goes to the SSID check
                // below.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    // OK on this dialog calls the activity's onBackPressed and leaves the setup
                    // step.
                    RiscoAlertDialog riscoAlertDialog = new RiscoAlertDialog(getActivity(), "", getActivity().getString(R.string.disconnect_vdb), getString(R.string.ok), false);
                    riscoAlertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                        @Override
                        public void onPositiveButtonPressed() {
                            getActivity().onBackPressed();
                        }

                        @Override
                        public void onNegativeButtonPressed() {

                        }
                    });
                    riscoAlertDialog.show();
                    // Unregistered after one warning, so repeated broadcasts do not open more
                    // dialogs.
                    if (wifiReceiver != null) {
                        RiscoApplication.getCurrentInstance().unregisterReceiver(wifiReceiver);
                        wifiReceiver = null;
                    }
                } else {
                    // Only a fully connected state is compared; in-between states such as
                    // connecting fall through without action.
                    if (networkInfo != null && networkInfo.isConnected()) {

                        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                        // getSSID returns a UTF-8 name wrapped in quotes, hence the same stripping
                        // as in the scan callback.
                        String connectedSSID = wifiManager.getConnectionInfo().getSSID();

                        if (connectedSSID == null) {
                            return;
                        }
                        if (connectedSSID.startsWith("\"")) {
                            connectedSSID = connectedSSID.substring(1);
                        }
                        if (connectedSSID.endsWith("\"")) {
                            connectedSSID = connectedSSID.substring(0, connectedSSID.length() - 1);
                        }
                        // The comparison ignores case, e.g. MyNet and mynet count as the same
                        // network.
                        if (!connectedSSID.equalsIgnoreCase(connectedWifiName)) {
                            RiscoAlertDialog riscoAlertDialog = new RiscoAlertDialog(getActivity(), "", getActivity().getString(R.string.disconnect_vdb), getString(R.string.ok), false);
                            riscoAlertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                                @Override
                                public void onPositiveButtonPressed() {
                                    getActivity().onBackPressed();
                                }

                                @Override
                                public void onNegativeButtonPressed() {

                                }
                            });
                            riscoAlertDialog.show();

                            if (wifiReceiver != null) {
                                RiscoApplication.getCurrentInstance().unregisterReceiver(wifiReceiver);
                                wifiReceiver = null;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Final unregister. The receiver is held by the application context, so it would otherwise
        // stay registered after the fragment is gone.
        if (wifiReceiver != null) {
            RiscoApplication.getCurrentInstance().unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }
}
