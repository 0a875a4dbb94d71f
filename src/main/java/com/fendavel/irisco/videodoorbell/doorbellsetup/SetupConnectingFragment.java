/*
 * Runs the doorbell pairing and Wi-Fi hand-off while showing a connecting animation. Each SDK
 * acknowledgement arriving through TecomEventBus triggers the next numbered command: 256 is
 * answered by 257, which sends 773; 774 sends 258; 259 sends 260 with the SSID and password. When
 * 261 arrives, pairing is marked done and the status screen opens. A two-minute timer, running
 * only between onResume and onPause, goes back if 261 never arrives.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.chimesetup.TecomEventBus;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.bribevel.doorbell.ReceivedN2NEvent;
import com.bribevel.doorbell.ReceivedP2PEvent;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcSendCommandHandle;
import com.bribevel.doorbell.cloud.TcInputDataSaver;
import com.bribevel.doorbell.message.PPDataParse;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SetupConnectingFragment extends Fragment implements View.OnClickListener, TecomEventBus.TecomEventBusListener {

    private static final String TAG = "SetupConnectingFragment";
    /**
     * Set only when event 261 arrives, and read by the timer so a timeout after success does not
     * leave the screen.
     */
    AtomicBoolean isPaired = new AtomicBoolean(false);
    ImageView ivBack;
    private ImageView iv_blue;
    private TextView tvWifi;
    /**
     * The defaults are replaced in onCreate by Bundle.getString, which gives null when a key is
     * absent.
     */
    private String wifiName = "";
    private String wifiPassword = "";
    private String wifiStrength = "";
    private DesignController designController;
    private Bundle bundle;
    private DoorCountDownTimer timer;
    private TcInputDataSaver tcData;
    private String ssId;
    private String password = "";
    private Runnable runnable;
    private Handler handler;

    /**
     * Each popBackStack call undoes one back-stack transaction asynchronously, so four setup steps
     * are removed. Calls beyond the stack's depth have nothing to pop.
     */
    public static void onBack(FragmentManager ft) {
        ft.popBackStack();
        ft.popBackStack();
        ft.popBackStack();
        ft.popBackStack();

    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be read in onCreate, before onCreateView uses wifiName and wifiPassword.
        bundle = getArguments();
        if (bundle != null) {
            wifiName = bundle.getString("WIFI_NAME");
            wifiPassword = bundle.getString("WIFI_PASSWORD");
            wifiStrength = bundle.getString("WIFI_STRENGTH");
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_connecting, container, false);
        iv_blue = view.findViewById(R.id.iv_blue);
        tvWifi = view.findViewById(R.id.tv_doorbell_camera1);
        tvWifi.setText(wifiName);

        AnimationDrawable animationDrawable = (AnimationDrawable) iv_blue.getBackground();
        animationDrawable.start();

        // 120000 ms in total with 1000 ms ticks; created here but started in onResume.
        timer = new DoorCountDownTimer(120000, 1000);
        // Requires the host activity to be MainScreen. tcData must be set before doPair, which
        // reads the user account from it.
        tcData = ((MainScreen) getActivity()).getTcData();

        // The first command is sent here, before onResume registers this fragment on
        // TecomEventBus.
        doPair(wifiName, wifiPassword);

        designController = DesignController.getInstance(getActivity());
        // Custom colours apply only when the controller is not the default one.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));

            ComplexColor mainTabColor = RGColorMap.getInstance().getColor("mainButtonColor");
            int mainButtonColor = DesignController.getColor("mainButtonColor", -1);
            int textColor = mainButtonColor;
            // When the main button colour equals this exact value, the text uses
            // "mainButtonFontColor"; otherwise it uses "mainButtonColor".
            if (mainTabColor != null && mainTabColor.getHexColor() == 0xFF263646) {
                textColor = DesignController.getColor("mainButtonFontColor", -1);
            }

            tvWifi.setTextColor(textColor);

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so acknowledgements are handled only while the
        // fragment is resumed.
        TecomEventBus.getDefault().register(this);
        if (timer != null) {
            // CountDownTimer.start counts from the full duration again, so each resume gets a
            // fresh 120 seconds.
            timer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        TecomEventBus.getDefault().unregister(this);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Stores the SSID and password here, because they are not sent until acknowledgement 259
     * arrives.
     */
    private void doPair(String wifiName, String wifiPassword) {
        this.ssId = wifiName;
        this.password = wifiPassword;

        String mAPPID = tcData.getUserAccount();
        String mLocalAcc = SDKConfig.getInstance().getAppLocalAcc();
        String[] info = new String[]{mAPPID, mLocalAcc};

        // Command 256 carries the user account and the app's local account and opens the chain
        // handled in the N2N event handler.
        TcSendCommandHandle.getInstance().sendCommand((short) 256, info);
    }

    @Override
    public void onEventMainThread(ReceivedP2PEvent incEvent) {
        // Events 522, 524 and 2050 are only logged; any other P2P event is ignored.
        if (incEvent != null) {
            switch (incEvent.getMsg().getEventType()) {
                case 522: {
                    //Get the device token info
                    Log.i("tst", "get the ODP_TO_SMP_REQUEST_TOKEN_INFO:" + incEvent.getPeerId());
                } break;
                case 524: {
                    Log.i("tst", "get the ODP_TO_SMP_REQUEST_DEVICEGROUPID_INFO" + incEvent.getPeerId());
                } break;
                case 2050: {
                    Log.i("tst", "get the SMP_ASK_ODP_REG_STATUS_ACK:" + incEvent.getPeerId());
                } break;
            }

        }
    }

    @Override
    public void onEventMainThread(ReceivedN2NEvent incEvent) {

        if (incEvent.getMsg().getEventType() == 257) {
            Log.i(TAG, "... get SMP_SEARCH_ODP_IP_ACK.");
            // The payload is a string array that PPDataParse turns into key/value pairs.
            String[] mAckData = incEvent.getMsg().getPayloadStr();
            HashMap<String, String> mDevInfo = PPDataParse.parsePPDataStrArray(mAckData);
            Log.i(TAG, "Search ACK:" + mDevInfo.toString());

            // Unit_val, Wifi_mode and ODP_system_password_mode must be present, because each is
            // compared with equals below and a missing key would throw.
            String UnitVal = mDevInfo.get("Unit_val");
            String mWifi_mode = mDevInfo.get("Wifi_mode");
            String mODP_system_password_mode = mDevInfo.get("ODP_system_password_mode");
            String mCheckOwnerID = mDevInfo.get("ODP_login_account");
            String mCheckDBCMac = incEvent.getMsg().getServerMac();

            System.out.println("PG: event mODP_system_password_mode:" + mODP_system_password_mode);
            System.out.println("PG: event mWifi_mode:" + mWifi_mode);
            System.out.println("PG: event mODPLoginAcc:" + mCheckOwnerID);
            System.out.println("PG: event dbcMac:" + mCheckDBCMac);

            if (UnitVal.equals("2")) {
                Log.d(TAG, "TcPP:SMP_SEARCH_ODP_IP_ACK the DBC is full.");
                return;
            }
            // Only Wifi_mode "1" continues the chain by sending 773; mode "2" only logs and any
            // other value does nothing.
            if (mWifi_mode.equals("2")) {
                Log.d(TAG, "TcPP:SMP_SEARCH_ODP_IP_ACK the odp Client mode...");
            } else if (mWifi_mode.equals("1")) {
                String odpPsw = "";
                // The current password is empty for mode "1" and the fixed string for mode "2";
                // any other mode leaves it empty.
                if (mODP_system_password_mode.equals("1")) {
                    odpPsw = "";

                } else if (mODP_system_password_mode.equals("2")) {
                    odpPsw = "12345678";
                }
                String mSetVal = "12345678";
                String[] value = new String[]{odpPsw, mSetVal};
                // Command 773 carries the current password and the new one, and its reply arrives
                // as event 774.
                TcSendCommandHandle.getInstance().sendCommand((short) 773, value);
            }
            if (mODP_system_password_mode.equals("1")) {
                Log.d(TAG, "TcPP:SMP_SEARCH_ODP_IP_ACK the odp password initial mode...");
            } else if (mODP_system_password_mode.equals("2")) {
                Log.d(TAG, "TcPP:SMP_SEARCH_ODP_IP_ACK the odp password not initial mode...");

            } else {
                Log.d(TAG, "TcPP:SMP_SEARCH_ODP_IP_ACK the odp password error mode...");
            }
        } else if (incEvent.getMsg().getEventType() == 774) {
            Log.d(TAG, "get SMP_SET_ODP_SYSTEM_PSWD_ACK.");
            // A result byte of 1 means success and moves on to 258; 2 is logged, and other values
            // are ignored.
            byte mResult = incEvent.getMsg().getPayloadByte();
            if (mResult == 1) {
                Log.d(TAG, "set dbc pwd ok");
                String cPwd = "12345678";
                String cUserID = SDKConfig.getInstance().getDbcLocalAcc();
                String value[] = new String[]{cUserID, SDKConfig.getInstance().getDbcLocalPwd(), cPwd};
                // Authenticates with the doorbell's local account, its local password and the same
                // fixed password just set through 773.
                TcSendCommandHandle.getInstance().sendCommand((short) 258, value);
            } else if (mResult == 2) {
                Log.d(TAG, "set dbc pwd failed");
            }
        } else if (incEvent.getMsg().getEventType() == 259) {
            Log.d(TAG, "get SMP_TO_ODP_AUTH_ACK.");
            byte mResult = incEvent.getMsg().getPayloadByte();
            // On 1, sends the Wi-Fi settings with the SSID and password stored by doPair, whose
            // reply is event 261.
            if (mResult == 1) {
                Log.d(TAG, "autho ok");
                // Invoke set ODP Wi-Fi Config
                String cSSID = ssId;
                String cPsw = password;

                String cUserID = SDKConfig.getInstance().getDbcLocalAcc();
                String[] value = new String[]{cUserID, SDKConfig.getInstance().getDbcLocalPwd(), "12345678", cSSID, cPsw};
                // Command 260 carries the account, the local password, the fixed password, the
                // SSID and the Wi-Fi password.
                TcSendCommandHandle.getInstance().sendCommand((short) 260, value);
            } else if (mResult == 2) {
                Log.d(TAG, "autho failed");
            }
        } else if (incEvent.getMsg().getEventType() == 261) {
            System.out.println("PG: event Auth success: " + incEvent);

            // The flag is set before cancelling, so the timer's onFinish cannot send the user back
            // after success.
            isPaired.set(true);
            timer.cancel();

            Bundle bundle = new Bundle();
            bundle.putString("WIFI_NAME", wifiName);
            bundle.putBoolean("WIFI_STATUS", true);
            bundle.putString("WIFI_STRENGTH", wifiStrength);
            // wifiName is cleared only after it has been copied into the new bundle.
            wifiName = "";
            Fragment selectedFragment = new SetupConnectingStatusFragment();
            selectedFragment.setArguments(bundle);

            // Requires the fragment to still be attached, since getActivity() returns null after
            // detachment.
            getActivity().getSupportFragmentManager().
                    beginTransaction().replace(R.id.frame_container, selectedFragment,
                    "SetupVideoFragment6").addToBackStack("SetupVideoFragment6").commit();


        } else if (incEvent.getMsg().getEventType() == 514) {
            // Results of 514 are only logged. The try block catches the exception thrown when
            // ADD_self_result is missing.
            HashMap<String, String> mStringHashMap = PPDataParse.parsePPDataStrArray(incEvent.getMsg().getPayloadStr(), (short) 514);
            try {
                String mADD_Self_Result = mStringHashMap.get("ADD_self_result");

                // Any value other than "1", compared without regard to case, is treated as a full
                // doorbell.
                if (!mADD_Self_Result.equalsIgnoreCase("1")) {
                    Log.d(TAG,"Pair failed, dbc is full.");
                    return;
                }
                Log.d(TAG, "Pair OK");
            }catch(Exception e) {
                e.printStackTrace();
            }
        }


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * An inner class so onFinish can read isPaired and the fragment's activity.
     */
    public class DoorCountDownTimer extends CountDownTimer {

        public DoorCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {


            // Going back only when pairing has not completed; onTick does nothing, so the 1000 ms
            // interval has no visible effect.
            if (!isPaired.get()) {
                getActivity().onBackPressed();
            }


        }

        @Override
        public void onTick(long millisUntilFinished) {


        }
    }
}
