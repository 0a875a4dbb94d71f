/*
 * Runs chime pairing for a doorbell. On each resume it sends command 0xA01 with the doorbell MAC
 * and starts a 40 s timer that shows the failure screen when it runs out. A 0x0A02 event with a
 * SEARCH_ACK entry makes it send 0xA05 with the doorbell MAC, the Wi-Fi credentials, a peer id and
 * the chime MAC; without that entry the failure screen is shown instead. A 0x0A06 event stops the
 * 40 s timer, checks the password and starts an 80 s timer that opens the result screen. The two
 * timer fields are shared by the lifecycle methods and event handlers and are cleared together on
 * failure and on destroy.
 */
package com.fendavel.irisco.chimesetup;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.utils.TecomUtils;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.bribevel.doorbell.ReceivedN2NEvent;
import com.bribevel.doorbell.TcSendCommandHandle;
import com.bribevel.doorbell.cloud.TcInputDataSaver;
import com.bribevel.doorbell.message.MessageDataDefine;
import com.bribevel.doorbell.message.PPDataParse;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SetupChimeConnectingFragment extends Fragment implements TecomEventBus.TecomEventBusListener {
  private RiscoDoorbell riscoDoorbell;
  private static final String TAG = "SetupChime";
  private Bundle bundle;
  private String password = "";
  private CountDownTimer timer;
  private Handler handler;
  private Runnable runnable;
  private String ssId;
  private TcInputDataSaver tcData;
  ImageView ivBack;
  private TextView tvWifi;
  private String wifiName = "", wifiPassword = "";
  AtomicBoolean isPaired = new AtomicBoolean(false);
  private int messageType = -1;
  private ImageView iv_blue;
  private CountDownTimer paringTimer;
  private DesignController designController;

  /**
   * The arguments carry WIFI_NAME, WIFI_PASSWORD and DOORBELL. The same bundle object is later
   * passed on to the failure and result screens.
   */
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bundle = getArguments();
    if (bundle != null) {
      wifiName = bundle.getString("WIFI_NAME");
      wifiPassword = bundle.getString("WIFI_PASSWORD");
      riscoDoorbell = (RiscoDoorbell) bundle.getSerializable("DOORBELL");
    }
  }

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_setup_connecting_chime, container, false);
    iv_blue = view.findViewById(R.id.iv_blue);
    tvWifi = view.findViewById(R.id.tv_doorbell_camera1);
    tvWifi.setText(wifiName);
    AnimationDrawable animationDrawable = (AnimationDrawable) iv_blue.getBackground();
    animationDrawable.start();

    designController = DesignController.getInstance(getActivity());
    // The themed colors are applied only for a non-default design controller. The text uses
    // mainButtonFontColor only when the button color is exactly 0xFF263646, and mainButtonColor
    // otherwise.
    if (designController != null && !(designController instanceof DefaultDesignController)) {
      designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
      ComplexColor btnColor = RGColorMap.getInstance().getColor("mainButtonColor");
      int btnDefColor = DesignController.getColor("mainButtonColor", Color.WHITE);
      int btnTextColor = (btnColor != null && btnColor.getHexColor() == 0xFF263646) ?
          DesignController.getColor("mainButtonFontColor", Color.WHITE) : btnDefColor;
      tvWifi.setTextColor(btnTextColor);
    }
    return view;
  }

  /**
   * Every resume sends 0xA01 again. A paring timer that has not yet finished is restarted, and
   * CountDownTimer.start runs it again from the full 80 s.
   */
  @Override public void onResume() {
    super.onResume();
    TecomEventBus.getDefault().register(this);
    doPair(wifiName, wifiPassword);
    if (paringTimer instanceof DoorCountDownTimer && ((DoorCountDownTimer) paringTimer).inProcess) {
      paringTimer.start();
    }
  }

  /**
   * timer is nulled here so that the next doPair creates a fresh 40 s countdown. paringTimer is
   * only cancelled, which keeps it available for onResume to restart.
   */
  @Override public void onPause() {
    super.onPause();
    TecomEventBus.getDefault().unregister(this);
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (paringTimer != null) {
      paringTimer.cancel();
    }
  }

  @Override public void onStop() {
    super.onStop();
    if (timer != null) {
      timer.cancel();
    }
  }

  private void doPair(String ssId, String wifiPassword) {
    Log.d(TAG, "doPair on  " + ssId);
    this.password = wifiPassword;
    this.ssId = ssId;
    // MessageDataDefine.deviceType is a global value that is set before the command is sent.
    MessageDataDefine.deviceType = 1;
    String mac = riscoDoorbell.getMac().toLowerCase();
    // The single command argument is the lowercase doorbell MAC passed through
    // TecomUtils.Stringinsert with ':'.
    String[] strings = { TecomUtils.Stringinsert(mac, ':') };
    TcSendCommandHandle.getInstance().sendCommand((short) 0xA01, strings);
    // 启动接口超时定时器
    if (timer == null) {
      // The timer has no tick callback, so only its finish matters, and it shows failure after 40
      // s.
      timer = new DoorCountDownTimer(40 * 1000L,
          40 * 1000, () -> showPairingFailure());
      // The host activity must be a MainScreen, or this cast fails.
      tcData = ((MainScreen) getActivity()).getTcData();
      timer.start();
    }
  }

  /**
   * Both timers are cancelled and nulled before the screen changes, so neither one can fire
   * afterwards. This fragment is then taken off the stack and replaced by the failure fragment,
   * which gets the same bundle.
   */
  private void showPairingFailure() {
    if (paringTimer != null || timer != null) {
      if (paringTimer != null) {
        paringTimer.cancel();
      }
      paringTimer = null;
      if (timer != null) {
        timer.cancel();
      }
      timer = null;
    }
    RiscoWifiUtils.getInstance().invalidate();
    // remove this fragment from the stack.
    FragmentUtils.removeFromStack(this);
    SetupChimeFailureFragment failureFragment = new SetupChimeFailureFragment();
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager = getActivity().getSupportFragmentManager();
    failureFragment.setArguments(bundle);
    fragmentManager.beginTransaction().replace(R.id.frame_container, failureFragment,
        SetupChimeFailureFragment.class.getSimpleName())
        .addToBackStack(SetupChimeFailureFragment.class.getSimpleName())
        .commit();
  }

  @Override public void onEventMainThread(ReceivedN2NEvent event) {
    Log.d(TAG, "onEventMainThread => ReceivedN2NEvent " + event.getMsg().getEventType());
    switch (event.getMsg().getEventType()) {
      case (short) 0x0A02:
        // The payload string is split into a key/value map, and onChimeBoxAck looks for its
        // SEARCH_ACK key.
        HashMap<String, String> map = PPDataParse.parsePPDataStrArray(event.getMsg().getPayloadStr());
        onChimeBoxAck(event.getMsg().getServerMac(), map);
        break;
      case (short) 0x0A06:
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
        // The check runs only when a non-blank password has been stored through
        // RiscoChime.setVDBPWD. The comparison ignores case, so an entered "Home1" matches a
        // stored "home1".
        if (password != null && RiscoChime.getVDBPWD() != null &&
            RiscoChime.getVDBPWD().trim().length() > 0) {
          if (!password.equalsIgnoreCase(RiscoChime.getVDBPWD())) {
            showPairingFailure();
            return;
          }
        }
        // 启动配网成功超时定时器
        if (paringTimer != null || timer != null) {
          if (paringTimer != null) {
            paringTimer.cancel();
          }
          paringTimer = null;
          if (timer != null) {
            timer.cancel();
          }
          timer = null;
        }
        // Success is shown only when this 80 s timer finishes. showPairingFailure and onDestroy
        // cancel it; onPause cancels it and onResume restarts it.
        paringTimer = new DoorCountDownTimer(80 * 1000,
            80 * 1000, () -> showParingSuccess());
        paringTimer.start();
        break;
      default:
        break;
    }
  }

  private void onChimeBoxAck(String mac, HashMap<String, String> map) {
    // A pending messageType replaces the global deviceType once and is then reset to -1.
    if (messageType != -1) {
      MessageDataDefine.deviceType = messageType;
      messageType = -1;
    }
    String ssid = map.get("SEARCH_ACK");
    if (ssid != null) {
      // The peer id has the form vdbUid@domain, the same form the result screen uses when it
      // renames the chime.
      String peerId = riscoDoorbell.getVdbUid() + "@" +
                      riscoDoorbell.getDomain();
      // The chime MAC is stored under CHIME_MAC. The result screen turns this string into MAC
      // bytes when a rename comes without a chime object.
      bundle.putString("CHIME_MAC", mac);
      // The 0xA05 arguments are, in order, the uppercase doorbell MAC after Stringinsert, the
      // SSID, the password, the peer id and the chime MAC.
      String[] strings =
          { TecomUtils.Stringinsert(riscoDoorbell.getMac().toUpperCase(), ':'),
            ssId, password,
            peerId, mac };
      TcSendCommandHandle.getInstance().sendCommand((short) 0xA05,
          strings);
      Log.d(TAG, "onChimeBoxAck mac = " + mac + ", ssId = " + ssId + ", peerId = " + peerId);
    }
    else {
      // An ack without SEARCH_ACK goes straight to the failure screen. Unlike showPairingFailure,
      // this path does not cancel the 40 s timer or invalidate RiscoWifiUtils.
      FragmentUtils.removeFromStack(this);
      SetupChimeFailureFragment failureFragment =
          new SetupChimeFailureFragment();
      FragmentManager fragmentManager = getFragmentManager();
      fragmentManager = getActivity().getSupportFragmentManager();
      failureFragment.setArguments(bundle);
      fragmentManager.beginTransaction().replace(R.id.frame_container, failureFragment,
          SetupChimeFailureFragment.class.getSimpleName())
          .addToBackStack(SetupChimeFailureFragment.class.getSimpleName())
          .commit();
    }
  }

  /**
   * Marks the pairing as done and replaces the container with the result fragment, which receives
   * the bundle that now holds CHIME_MAC.
   */
  private void showParingSuccess() {
    isPaired.set(true);
    SetupChimeConnectionResultFragment resultFragment =
        new SetupChimeConnectionResultFragment();
    FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
    resultFragment.setArguments(bundle);
    fragmentManager.beginTransaction().replace(R.id.frame_container, resultFragment,
        SetupChimeConnectionResultFragment.class.getSimpleName())
        .addToBackStack(SetupChimeConnectionResultFragment.class.getSimpleName())
        .commit();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // RiscoWifiUtils is invalidated only if a timer was still set, meaning pairing had not already
    // reached failure.
    if (paringTimer != null || timer != null) {
      if (paringTimer != null) {
        paringTimer.cancel();
      }
      paringTimer = null;
      if (timer != null) {
        timer.cancel();
      }
      timer = null;
      RiscoWifiUtils.getInstance().invalidate();
    }
  }

  /**
   * Runs its callbacks through a main-looper Handler so that the fragment transactions happen on
   * the main thread. inProcess turns false when the countdown finishes, which stops onResume from
   * restarting a finished timer.
   */
  public class DoorCountDownTimer extends CountDownTimer {
    public Runnable runnable;
    public Runnable runnableOnTick;
    public boolean inProcess = true;

    // 主线程Handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public DoorCountDownTimer(long millisInFuture, long countDownInterval, Runnable runnable) {
      super(millisInFuture, countDownInterval);
      this.runnable = runnable;
    }

    public DoorCountDownTimer(long millisInFuture, long countDownInterval, Runnable runnableOnTick, Runnable runnable) {
      super(millisInFuture, countDownInterval);
      this.runnable = runnable;
      this.runnableOnTick = runnableOnTick;
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // The tick callback is optional and is posted only when it was given.
      if (runnableOnTick != null) {
        mainHandler.post(runnableOnTick);
      }
    }

    @Override
    public void onFinish() {
      inProcess = false;
      if (runnable != null) {
        mainHandler.post(runnable);
      }
    }

  }

}
