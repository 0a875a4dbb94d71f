/*
 * Shown after pairing succeeds. The connect button opens a rename dialog; a name entered there is
 * sent as request 0xA12 holding MAC bytes, a length byte and the UTF-8 name. A 0xA13 event,
 * whether P2P or N2N, or the 10000 ms rename timer calls onChangeNameComplete. That method
 * dismisses the loading dialog and pops the back stack through the "SetupChime" entry. The
 * event-bus and network listeners are active only between onStart and onStop. The network listener
 * dismisses the dialog 5 s after the network returns on the stored SSID or on an unknown network.
 */
package com.fendavel.irisco.chimesetup;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.TimeoutTimer;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.ReceivedN2NEvent;
import com.bribevel.doorbell.ReceivedP2PEvent;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.message.DataConversion;
import com.bribevel.doorbell.message.MessageQueueManager;
import com.bribevel.doorbell.message.MessageType;
import com.bribevel.doorbell.message.RequestMessageType;

import java.lang.ref.WeakReference;

public class SetupChimeConnectionResultFragment extends Fragment implements View.OnClickListener,
    RenameChimeFragment.RenameChimeFragmentListener, TecomEventBus.TecomEventBusListener {
  private static final String tag = "SetupChime";
  private Bundle bundle;
  private RiscoDoorbell riscoDoorbell;
  private TextView someThingWrong;
  private String wifiName = "";
  private boolean isSuccess;
  private String chimeName;
  private RiscoApplication.NetworkMomitorListener networkMonitorListener;
  private Handler mainHandler;
  private TimeoutTimer newNameTimer;
  private View buttonConnect;
  private MainScreen mainScreen;

  @Override
  public void onClick(View v) {
    // The views are wired to the onClickListener field below, not to this method.
    v.getId();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    bundle = getArguments();
    mainScreen = (MainScreen) getActivity();
    if (bundle != null) {
      wifiName = bundle.getString("WIFI_NAME");
      isSuccess = bundle.getBoolean("WIFI_STATUS");
      riscoDoorbell = (RiscoDoorbell) bundle.getSerializable("DOORBELL");
      // chimeName holds the CHIME_MAC string that the connecting screen put into the bundle.
      chimeName = bundle.getString("CHIME_MAC");
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_setup_connection_chime_result_new,
        container, false);
    buttonConnect = view.findViewById(R.id.btn_connect);
    someThingWrong = view.findViewById(R.id.something_not_wotking);
    buttonConnect.setOnClickListener(onClickListener);
    someThingWrong.setOnClickListener(onClickListener);
    someThingWrong.setPaintFlags(someThingWrong.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    mainHandler = new Handler(Looper.getMainLooper());

    // When the network comes back on the doorbell's Wi-Fi (or an unknown one), close the loading dialog.
    WeakReference<SetupChimeConnectionResultFragment> weakThis =
        new WeakReference<>(this);
    WeakReference<FragmentActivity> weakActivity =
        new WeakReference<>(getActivity());
    networkMonitorListener =
        new RiscoApplication.NetworkMomitorListener() {
          @Override
          public void didNetworkDown() {
          }

          @Override
          public void didNetworkUp() {
            SetupChimeConnectionResultFragment owner = weakThis.get();
            if (owner == null || !owner.isAdded()) {
              return;
            }
            FragmentActivity activity = weakActivity.get();
            if (activity == null) {
              return;
            }
            String wifiName = RiscoWifiUtils.getInstance().getConnectedWifiName();
            // A null Wi-Fi name counts as a match, so an unknown network also leads to the dialog
            // being dismissed.
            if (wifiName == null || wifiName.equals(RiscoChime.getVDBSSID())) {
              // Dismiss after 5s if the fragment is still attached.
              mainHandler.postDelayed(() -> {
                SetupChimeConnectionResultFragment owner1 = weakThis.get();
                if (owner1 == null || !owner1.isAdded()) {
                  return;
                }

                DialogManager.getInstance().dismissDialog();
              }, 5000);
            }
          }
        };

    return view;
  }

  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        // The rename dialog cannot be cancelled and reports back through onNewName on this
        // fragment.
        case R.id.btn_connect:
          RenameChimeFragment renameChimeFragment = RenameChimeFragment.newINSTANCE();
          renameChimeFragment.setRenameChimeFragmentListener(SetupChimeConnectionResultFragment.this);
          renameChimeFragment.setCancelable(false);
          renameChimeFragment.show(getChildFragmentManager(), null);
          break;
        case R.id.something_not_wotking:
          // A new connecting fragment with the same bundle is added on top of this one rather than
          // replacing it. The commit allows state loss.
          FragmentTransaction fragmentTransaction = mainScreen.getSupportFragmentManager()
                  .beginTransaction();
          SetupChimeConnectingFragment chimeConnectingFragment = new SetupChimeConnectingFragment();
          chimeConnectingFragment.setArguments(bundle);
          fragmentTransaction.add(R.id.frame_container, chimeConnectingFragment);
          fragmentTransaction.commitAllowingStateLoss();
          break;
        default:
          break;
      }
    }
  };

  /**
   * Combines two characters into one byte: the ascTobyte value of the first is shifted left by 4
   * and the value of the second is added. Null input gives 0.
   */
  private static byte twoByteToMac(byte[] charData, int index) {
    byte tempBytes;
    if (charData == null) {
      LogUtils.LOGD("DataConversion", "twoByteToMac ourceData is null!");
      tempBytes = 0;
    } else {
      tempBytes = (byte) (DataConversion.ascTobyte(charData[index]) << 4);
      tempBytes = (byte) (tempBytes + DataConversion.ascTobyte(charData[index + 1]));
    }
    return tempBytes;
  }

  /**
   * Reads characters at offsets 0, 2, 4, 6, 8 and 10, so it expects a 12-character MAC string with
   * no separators, the form binaryArray2mac produces. Null or empty input returns null.
   */
  public static byte[] toMacBytes(String newMac) {
    byte[] macBytes = null;
    if (newMac == null || "".equals(newMac)) {
      LogUtils.LOGD("DataConversion", "getNewMac error  :: mac address is null");
      return macBytes;
    }
    LogUtils.LOGD("DataConversion", "+++++++++++++++newMac++++++++++++++++++     " + newMac);
    macBytes = new byte[6];

    byte[] temBytes = com.bribevel.doorbell.network.DataConversion.StringToUTF8Byte(newMac);
    macBytes[0] = twoByteToMac(temBytes, 0);
    macBytes[1] = twoByteToMac(temBytes, 2);
    macBytes[2] = twoByteToMac(temBytes, 4);
    macBytes[3] = twoByteToMac(temBytes, 6);
    macBytes[4] = twoByteToMac(temBytes, 8);
    macBytes[5] = twoByteToMac(temBytes, 10);
    return macBytes;
  }

  /**
   * A null name does nothing. For example, "Hall" gives a 4-byte UTF-8 name, an 11-byte record and
   * a length byte of 4 at index 6.
   */
  @Override
  public void onNewName(String newName, RiscoChime chime) {
    // 重命名chime
    if (newName != null) {
      DialogManager.getInstance().showLoadingDialog(getActivity(),
          getString(R.string.loading));
      byte[] content = DataConversion.StringToUTF8Byte(newName);

      byte[] macBytes;
      // The MAC bytes come from the chime when one is given, and otherwise from the CHIME_MAC
      // string.
      if (chime != null) {
        macBytes = chime.getMacBytes();
      } else {
        macBytes = toMacBytes(chimeName);
      }

      byte[] macNameBytes = new byte[content.length + macBytes.length + 1];
      System.arraycopy(macBytes, 0, macNameBytes, 0, macBytes.length);
      macNameBytes[macBytes.length] = (byte) (content.length);
      System.arraycopy(content, 0, macNameBytes,
          macBytes.length + 1, content.length);

      String peerId = riscoDoorbell.getVdbUid() + "@" + riscoDoorbell.getDomain();

      MessageType.C2CAccountInfo mAccountInfo = new MessageType.C2CAccountInfo();
      mAccountInfo.peerId = peerId;
      // The request carries the doorbell peer id together with the local account and password from
      // SDKConfig.
      mAccountInfo.loginAccount = SDKConfig.getInstance().getDbcLocalAcc();
      mAccountInfo.loginPassword = SDKConfig.getInstance().getDbcLocalPwd();
      // 发送保存名字命令
      RequestMessageType mRequestMessageType = new RequestMessageType();
      mRequestMessageType.setType(3);
      mRequestMessageType.setPeerAccountInfo(mAccountInfo);
      mRequestMessageType.updateMessageDatasNoLength((short) 0xA12, macNameBytes);
      MessageQueueManager.getInstance().addMessage(mRequestMessageType);

      // 名字修改超时定时器
      if (newNameTimer != null) {
        newNameTimer.cancel();
        newNameTimer = null;
      }
      newNameTimer = new TimeoutTimer(10000, 10000,
          () -> onChangeNameComplete());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // This registration must stay paired with the unregistration in onStop.
    TecomEventBus.getDefault().register(this);
    RiscoApplication.getCurrentInstance().registerNetworkListener(networkMonitorListener);
  }

  @Override
  public void onStop() {
    super.onStop();
    TecomEventBus.getDefault().unregister(this);
    RiscoApplication.getCurrentInstance().unregisterNetworkListener(networkMonitorListener);
  }

  @Override
  public void onEventMainThread(ReceivedP2PEvent busEvent) {
    // Both the P2P and the N2N form of 0xA13 complete the rename in the same way.
    if(busEvent != null && busEvent.getMsg().getEventType() == 0xA13) {
      onChangeNameComplete();
    }
  }

  @Override
  public void onEventMainThread(ReceivedN2NEvent busEvent) {
    if(busEvent != null && busEvent.getMsg().getEventType() == 0xA13) {
      onChangeNameComplete();
    }
  }

  public void onChangeNameComplete() {
    DialogManager.getInstance().dismissDialog();
    try {
      if (getActivity() != null) {
        // The flag value 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named by tag
        // is popped as well. Any exception from the pop is caught and only printed.
        getActivity().getSupportFragmentManager().popBackStack(tag, 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
