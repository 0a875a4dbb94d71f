/*
 * Shows the chime units paired with one doorbell, lets the user add, rename or delete them, and
 * keeps the list in step with peer-to-peer messages. Each request builds a peer account from the
 * doorbell's uid and domain plus the SDK's local login, wraps a numbered command in a request
 * message and queues it. Replies arrive as events on the main thread in onEventMainThread, and a
 * reply carrying the chime list replaces chimeLists, rebuilds the adapter and reruns updateUI.
 * currentOperation and three timeout timers tie requests to replies; onResume registers on the
 * event bus and asks for the list, and onPause cancels the timers and unregisters.
 */
package com.fendavel.irisco.chimesetup;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.TimeoutTimer;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.bribevel.doorbell.ReceivedP2PEvent;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.message.DataConversion;
import com.bribevel.doorbell.message.MessageQueueManager;
import com.bribevel.doorbell.message.MessageType;
import com.bribevel.doorbell.message.RequestMessageType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click listener for the add icon, as the adapter's row listener, as event bus subscriber
 * and as the rename dialog's listener, so all chime actions flow back into this one fragment.
 */
public class SetupChimeListFragment extends Fragment implements View.OnClickListener, ChimeListAdapter.ChimeItemClickListener, TecomEventBus.TecomEventBusListener, RenameChimeFragment.RenameChimeFragmentListener {

    private static final String TAG = "SetupChime";

    //data related vars
    private List<RiscoChime> chimeLists = new ArrayList<>();
    private View thisView;
    private ChimeListAdapter adapter;
    private DesignController designController;
    private ListView chimeListView;
    private ImageView ivAdd;
    private RiscoDoorbell riscoDoorbell;
    private TimeoutTimer newNameTimer;
    private TimeoutTimer deleteTimer;
    private TimeoutTimer getChimesTimeOut;
    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_ADD = 1;
    private static final int OPERATION_DELETE = 2;
    private static final int OPERATION_GET_LIST = 3;
    /**
     * Holds one of the OPERATION_ constants; getChimeList sets OPERATION_GET_LIST, a delete or add
     * acknowledgement sets OPERATION_DELETE, and a list reply that is accepted resets it to
     * OPERATION_NONE.
     */
    private int currentOperation;
    private RelativeLayout rlEmpty;
    private LinearLayout llData;

    private ImageButton backButton;
    private TextView textViewTitleVideoDoorBell;
    private ImageView imageMenu;
    private RiscoApplication.NetworkMomitorListener networkMonitorListener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True from onCreate and onResume until onPause; closeMonitor uses it to choose between
     * closing the screen first and running its runnable at once.
     */
    private boolean isLiveOnScreen;
    /**
     * Set only by closeMonitor; onPause posts it once the screen has actually paused.
     */
    private Runnable closeOnCallRunnable = null;

    @Override
    public void onClick(View view) {
        // Only the add icon is wired to this listener, in onCreateView; it is also triggered from
        // the warning dialog through callOnClick.
        switch (view.getId()) {
            case R.id.iv_add_chimes:
                // The setup screen gets the doorbell's Wi-Fi name and password from the chime
                // model's static getters and the doorbell itself under the key DOORBELL.
                Bundle bd = new Bundle();
                bd.putString("WIFI_NAME", RiscoChime.getVDBSSID());
                bd.putString("WIFI_PASSWORD", RiscoChime.getVDBPWD());
                bd.putSerializable("DOORBELL", riscoDoorbell);

                SetupDoorBellChime to = new SetupDoorBellChime();
                to.setArguments(bd);
                // Replacing the frame container and adding to the back stack under "SetupChime"
                // means pressing back returns here, which resumes this fragment and requests the
                // list again.
                this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, to, "SetupChime")
                        .addToBackStack("SetupChime").commit();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLiveOnScreen = true;
        // loadChimes has an empty body, so the list only gets data from setChimes or from a list
        // reply.
        loadChimes();
    }

    public void onResume() {
        super.onResume();
        isLiveOnScreen = true;
        // Registers for event bus delivery before asking for the list, so the reply to the request
        // below can reach onEventMainThread.
        FragmentUtils.registerChimeListFragmennt(this);
        TecomEventBus.getDefault().register(this);

        // setDoorbell must have been called before the fragment resumes, because getChimeList
        // reads riscoDoorbell's uid and domain; passing true shows the loading dialog and starts
        // the list timeout.
        getChimeList(true);

        MainScreen activity = (MainScreen) this.getActivity();
        if (activity != null) {
            // The action bar is unlocked, hidden and locked again; onPause later only unlocks it.
            activity.actionBarLock(false);
            activity.actionBarHide();
            activity.actionBarLock(true);
        }
    }

    /**
     * Runs closeRunnable only after this screen is gone: if it is showing, the runnable is stored
     * and back is pressed, and onPause posts it; otherwise it is posted to the main looper
     * straight away.
     */
    public void closeMonitor(Runnable closeRunnable) {
        if (isLiveOnScreen) {
            closeOnCallRunnable = closeRunnable;
            getActivity().onBackPressed();
        } else {
            new Handler(Looper.getMainLooper()).post(closeRunnable);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentUtils.registerChimeListFragmennt(null);
        // All three timers are cancelled and cleared, so none of their callbacks dismiss a dialog
        // or re-arm the list timeout after the screen has left.
        if (deleteTimer != null) {
            deleteTimer.cancel();
            deleteTimer = null;
        }
        if (newNameTimer != null) {
            newNameTimer.cancel();
            newNameTimer = null;
        }
        if (getChimesTimeOut != null) {
            getChimesTimeOut.cancel();
            getChimesTimeOut = null;
        }

        // Dismissed before unregistering so a loading dialog opened by a pending request does not
        // stay on top of the next screen.
        DialogManager.getInstance().dismissDialog();
        TecomEventBus.getDefault().unregister(this);

        // Posted rather than run inline, so it runs after the pause callback returns.
        if (closeOnCallRunnable != null) {
            new Handler(Looper.getMainLooper()).post(closeOnCallRunnable);
        }

        isLiveOnScreen = false;

        MainScreen activity = (MainScreen) this.getActivity();
        if (activity != null) {
            activity.actionBarLock(false);
        }
    }

    /**
     * Called on the main thread by the event bus for each received peer-to-peer event; the
     * message's event type picks the branch, and any other type only reaches updateUI.
     */
    @Override
    public void onEventMainThread(ReceivedP2PEvent event) {
        if (event == null)
            return;
        short type = event.getMsg().getEventType();
        switch (type) {
            // Only refreshes while getChimesTimeOut is set, that is while a list request made with
            // the loading dialog is still waiting for a list reply; the refresh shows the dialog
            // and restarts the timeout.
            case 2051:
                if (getChimesTimeOut != null) {
                    getChimeList(true);
                }
                break;
            // Both acknowledgement types are treated alike: pending rename and delete timers are
            // cancelled so their callbacks cannot dismiss the loading dialog the refresh is about
            // to show.
            case 2579:
            case 2581:
                currentOperation = OPERATION_DELETE;
                if (deleteTimer != null) {
                    deleteTimer.cancel();
                    deleteTimer = null;
                }
                if (newNameTimer != null) {
                    newNameTimer.cancel();
                    newNameTimer = null;
                }
                //do refresh, unless the list has left the screen meanwhile (onResume requests it again)
                mainHandler.postDelayed(() -> {
                    if (isResumed()) {
                        getChimeList();
                    }
                }, 1000);
                break;
            // The reply whose payload is parsed into the chime list; it ends the list timeout
            // cycle and closes the loading dialog.
            case 2587:
                if (getChimesTimeOut != null) {
                    getChimesTimeOut.cancel();
                    getChimesTimeOut = null;
                }
                DialogManager.getInstance().dismissDialog();
                Log.d(TAG, "SMP_SET_CHIMEBOX_NAME_ACK");
                byte[] payload = event.getMsg().getPayloadByteArray();
                // A missing payload is taken as an empty list: the rows are cleared, a new adapter
                // is set and the state returns to OPERATION_NONE.
                if (payload == null) {
                    chimeLists.clear();
                    adapter = new ChimeListAdapter(getActivity(), chimeLists, this);
                    chimeListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    currentOperation = OPERATION_NONE;
                    break;
                }
                ArrayList<RiscoChime> chimes = RiscoChime.parse(payload);
                // A list of the same size right after a delete or add is treated as stale and
                // requested again. Example: three chimes shown, a delete is acknowledged, the
                // reply still lists three, so another request goes out; a reply listing two
                // replaces the list. Because getChimeList sets OPERATION_GET_LIST, this check only
                // affects replies received before that request is made.
                if ((currentOperation == OPERATION_DELETE || currentOperation == OPERATION_ADD)
                        && (chimes.size() == chimeLists.size())) {
                    //got an old chime list when requesting new one, refresh
                    getChimeList();
                } else {
                    Log.d(TAG, "chimes = " + chimes);
                    chimeLists.clear();
                    for (RiscoChime chime : chimes) {
                        chimeLists.add(chime);
                    }
                    // A fresh adapter is built over the same shared list each time rather than
                    // only notifying the old one.
                    adapter = new ChimeListAdapter(getActivity(), chimeLists, this);
                    chimeListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    currentOperation = OPERATION_NONE;
                }
                break;
        }
        // Runs for every event, including types with no branch above.
        updateUI();
    }

    /**
     * Sets the empty view, the data layout, the add icon and the info text from the current list
     * size. Example: zero chimes shows the empty layout and the add icon; three shows the data
     * with the add icon; four or more shows the info text and makes the add icon INVISIBLE, which
     * keeps its place in the layout. Any exception, such as a call before onCreateView has set
     * thisView, is caught and printed.
     */
    private void updateUI() {
        try {
            TextView info = thisView.findViewById(R.id.chime_list_info);
            info.setVisibility(View.GONE);
            if (chimeLists == null || chimeLists.size() == 0) {
                rlEmpty.setVisibility(View.VISIBLE);
                llData.setVisibility(View.GONE);
                ivAdd.setVisibility(View.VISIBLE);
            } else {
                rlEmpty.setVisibility(View.GONE);
                llData.setVisibility(View.VISIBLE);
                if (chimeLists.size() < 4) {
                    info.setVisibility(View.GONE);
                    ivAdd.setVisibility(View.VISIBLE);
                } else {
                    info.setVisibility(View.VISIBLE);
                    ivAdd.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout, wires the back and add controls, fills the list from whatever
     * chimeLists already holds, applies the custom design when one is active, and builds a network
     * listener that refreshes the list after the network returns.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        thisView = inflater.inflate(R.layout.fragment_setup_chime_list, container, false);

        backButton = (ImageButton) thisView.findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(v -> {
            SetupChimeListFragment.this.getActivity().onBackPressed();
        });

        designController = DesignController.getInstance(getActivity());

        //init views
        chimeListView = (ListView) thisView.findViewById(R.id.st_db_wifi_list_view);
        ivAdd = (ImageView) thisView.findViewById(R.id.iv_add_chimes);
        ivAdd.setOnClickListener(this);

        textViewTitleVideoDoorBell = (TextView) thisView.findViewById(R.id.textViewTitleVideoDoorBell);
        rlEmpty = (RelativeLayout) thisView.findViewById(R.id.rl_empty);
        llData = (LinearLayout) thisView.findViewById(R.id.ll_data);
        TextView info = thisView.findViewById(R.id.chime_list_info);
        info.setVisibility(View.GONE);
        // Mirrors the size rules of updateUI for the first draw, so data passed through setChimes
        // before the view exists is shown at once.
        if (chimeLists != null && chimeLists.size() > 0) {
            rlEmpty.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
            if (chimeLists.size() >= 4) {
                ivAdd.setVisibility(View.INVISIBLE);
                info.setVisibility(View.VISIBLE);
            } else {
                ivAdd.setVisibility(View.VISIBLE);
            }

            adapter = new ChimeListAdapter(getActivity(), chimeLists, this);
            chimeListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            rlEmpty.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
            ivAdd.setVisibility(View.VISIBLE);
        }

        imageMenu = (ImageView) thisView.findViewById(R.id.image_menu);

        MainScreen mainScreen = (MainScreen) this.getActivity();
        Log.i(TAG, "Found fragment count: " + mainScreen.getVisibleFragmentList());

        // The custom design branch runs only for a controller other than DefaultDesignController;
        // otherwise setAppLogo applies the built-in logo.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            TextView emptyListViewMessage = thisView.findViewById(R.id.emptyListViewMessage);
            DesignController.setColor(emptyListViewMessage.getBackground(), "menuScreenBackgroundColor", Color.WHITE);

            designController.setScreenBackground(thisView.findViewById(R.id.relativeLayoutRootPlayerFragment));
            DesignController.setColor(backButton.getDrawable(), "navigationBarIconColor", Color.WHITE);
            DesignController.setColor(ivAdd.getDrawable(), "navigationBarIconColor", Color.WHITE);

            //Add App Logo
            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());

            Size imageSize = storedImageFetcher.getImageSize("navigation_bar_logo");

            // No logo is set in this branch when the stored image has no size.
            if (imageSize != null) {
                // A logo within 260 by 100 is used as stored; a larger one is fetched at 181 by
                // 61. Example: a 300 by 80 logo is wider than 260, so it takes the scaled branch.
                if (imageSize.getWidth() <= 260 && imageSize.getHeight() <= 100) {
                    Drawable drawable = storedImageFetcher.getImage("navigation_bar_logo");
                    // When the stored image cannot be loaded, the design controller's fallback
                    // method is asked for a logo instead.
                    if (drawable == null) {
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    }

                    imageMenu.setBackground(drawable);
                } else {
                    Drawable drawable = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    if (drawable == null) {
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    }

                    imageMenu.setBackground(drawable);

                }
            }

            View v = thisView.findViewById(R.id.relativeLayoutHeader);

            designController.setCustomHeaderBackgroundDrawable(v);

            TextView textView = (TextView) thisView.findViewById(R.id.textViewTitleVideoDoorBell);
            designController.setGeneralTextColor(textView);

            // A navigationBarTitleFontColor entry in the color map overrides the general text
            // color just applied to the title.
            ComplexColor deviceActionBarTextColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (deviceActionBarTextColor != null) {
                textView.setTextColor(deviceActionBarTextColor.getHexColor());
            }

            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
        } else {
            setAppLogo();
        }


        // Weak references keep the listener from holding the fragment or activity alive; each
        // callback checks that both still exist and that the fragment is added before using them.
        final WeakReference<SetupChimeListFragment> chimeListFragmentWeakReference = new WeakReference<>(this);
        final WeakReference<FragmentActivity> fragmentActivityWeakReference = new WeakReference<>(this.getActivity());

        networkMonitorListener = new RiscoApplication.NetworkMomitorListener() {
            @Override
            public void didNetworkUp() {
                SetupChimeListFragment chimeUpFragment = chimeListFragmentWeakReference.get();
                if (chimeUpFragment == null || !chimeUpFragment.isAdded()) {
                    return;
                }

                FragmentActivity activity = fragmentActivityWeakReference.get();
                if (activity == null) {
                    return;
                }

                //Wait 5 seconds before refreshing the list
                mainHandler.postDelayed(() -> {
                    SetupChimeListFragment chimeUpFragment1 = chimeListFragmentWeakReference.get();
                    if (chimeUpFragment1 == null || !chimeUpFragment1.isAdded()) {
                        return;
                    }
                    //Make get List call - Opt out of loading dialog
                    chimeUpFragment1.getChimeList(false);
                }, 5000);
            }

            @Override
            public void didNetworkDown() {
            }
        };

        return thisView;
    }

    /**
     * Resizes the menu image to wrap its content and sets the built-in small logo as its
     * background.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(params);

        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    private void loadChimes() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Sends the rename command for the chime: the payload is the chime's MAC bytes, then one
     * length byte, then the UTF-8 bytes of the new name.
     */
    @Override
    public void onNewName(String newName, RiscoChime chime) {
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        byte[] newNameBytes = DataConversion.StringToUTF8Byte(newName);
        byte[] macBytes = chime.getMacBytes();
        // Example: a 6-byte MAC and the name "Hall" (4 UTF-8 bytes) give an 11-byte array, with
        // bytes 0 to 5 the MAC, byte 6 set to 4, and bytes 7 to 10 the name.
        byte[] dataToSend = new byte[newNameBytes.length + macBytes.length + 1];
        System.arraycopy(macBytes, 0, dataToSend, 0, macBytes.length);
        // The cast keeps only the low eight bits of the name length.
        dataToSend[macBytes.length] = (byte) newNameBytes.length;
        System.arraycopy(newNameBytes, 0, dataToSend, macBytes.length + 1, newNameBytes.length);
        String peerId = riscoDoorbell.getVdbUid() + "@" + riscoDoorbell.getDomain();
        MessageType.C2CAccountInfo peerAccount = new MessageType.C2CAccountInfo();
        peerAccount.peerId = peerId;
        peerAccount.loginAccount = SDKConfig.getInstance().getDbcLocalAcc();
        peerAccount.loginPassword = SDKConfig.getInstance().getDbcLocalPwd();

        RequestMessageType message = new RequestMessageType();
        message.setType(3);
        message.setPeerAccountInfo(peerAccount);
        // Message type 3 with command 2578; the NoLength variant is used for this raw byte
        // payload, while the other requests use updateMessage.
        message.updateMessageDatasNoLength((short) 2578, dataToSend);

        MessageQueueManager.getInstance().addMessage(message);
        // Any earlier rename timer is cancelled first so only the newest one can dismiss the
        // loading dialog.
        if (newNameTimer != null) {
            newNameTimer.cancel();
            newNameTimer = null;
        }

        newNameTimer = new TimeoutTimer(10000L, 10000, () -> DialogManager.getInstance().dismissDialog());
    }

    /**
     * Closes the confirmation dialog, shows the loading dialog and sends command 2580 with the
     * chime's MAC as text; the list is refreshed later, when the acknowledgement event arrives.
     */
    public void deleteChime(RiscoChime chime, Dialog alertDialog) {
        alertDialog.dismiss();
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        String macStr = DataConversion.binaryArrayToMac(chime.getMacBytes());
        Log.i(TAG, "sendDelChime...macStr: " + macStr);

        String peerId = riscoDoorbell.getVdbUid() + "@" + riscoDoorbell.getDomain();
        MessageType.C2CAccountInfo peerAccount = new MessageType.C2CAccountInfo();
        peerAccount.peerId = peerId;
        peerAccount.loginAccount = SDKConfig.getInstance().getDbcLocalAcc();
        peerAccount.loginPassword = SDKConfig.getInstance().getDbcLocalPwd();

        RequestMessageType message = new RequestMessageType();
        message.setType(3);
        message.setPeerAccountInfo(peerAccount);
        // Each pair is joined as key=value, for example CHIMEBOX_MAC followed by the formatted
        // MAC, and both strings go in the message's argument array.
        String key1 = "CHIMEBOX_MAC", value1 = macStr;
        String key2 = "ODP_system_password", value2 = "";

        StringBuilder sb1 = new StringBuilder();
        sb1.append(key1);
        sb1.append("=");
        sb1.append(value1);

        StringBuilder sb2 = new StringBuilder();
        sb2.append(key2);
        sb2.append("=");
        sb2.append(value2);

        if (deleteTimer != null) {
            deleteTimer.cancel();
            deleteTimer = null;
        }

        // The timer is armed before the message is queued; the acknowledgement event cancels it,
        // and its callback dismisses the loading dialog.
        deleteTimer = new TimeoutTimer(10000L, 10000, () -> {
            DialogManager.getInstance().dismissDialog();
        });

        message.updateMessage((short) 2580, new String[]{sb1.toString(), sb2.toString()});
        MessageQueueManager.getInstance().addMessage(message);

    }

    /**
     * Shorthand used by the event handler; always shows the loading dialog and starts the timeout.
     */
    public void getChimeList() {
        getChimeList(true);
    }

    /**
     * Requests the current chime list with command 2586 and no arguments. setDoorbell must have
     * been called first, because the peer id is built from riscoDoorbell.
     */
    public void getChimeList(boolean showLoadingBar) {
        if (showLoadingBar) {
            DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        }
        // Set before queuing, so a late delete or add state no longer makes the reply look stale.
        currentOperation = OPERATION_GET_LIST;

        String peerId = riscoDoorbell.getVdbUid() + "@" + riscoDoorbell.getDomain();
        MessageType.C2CAccountInfo peerAccount = new MessageType.C2CAccountInfo();
        peerAccount.peerId = peerId;
        peerAccount.loginAccount = SDKConfig.getInstance().getDbcLocalAcc();
        peerAccount.loginPassword = SDKConfig.getInstance().getDbcLocalPwd();

        RequestMessageType message = new RequestMessageType();
        message.setType(3);
        message.setPeerAccountInfo(peerAccount);

        message.updateMessage((short) 2586, (Object[]) null);
        MessageQueueManager.getInstance().addMessage(message);

        // The timeout is only started together with the dialog; quiet refreshes leave
        // getChimesTimeOut unchanged.
        if (showLoadingBar) {
            chimesListTimeout();
        }
    }

    /**
     * Arms a timer whose callback dismisses the loading dialog. If the fragment is still added and
     * the state is still OPERATION_GET_LIST, it arms a second timer that calls this method again,
     * so while no list reply has arrived getChimesTimeOut stays set and event 2051 can trigger a
     * new request. The list reply and onPause cancel and clear the current timer.
     */
    private void chimesListTimeout() {
        final WeakReference<SetupChimeListFragment> chimeListFragmentWeakReference = new WeakReference<>(this);
        if (getChimesTimeOut != null) {
            getChimesTimeOut.cancel();
        }
        getChimesTimeOut = null;
        getChimesTimeOut = new TimeoutTimer(10000L, 10000, () -> {
            DialogManager.getInstance().dismissDialog();
            SetupChimeListFragment chimeUpFragment = chimeListFragmentWeakReference.get();
            if (chimeUpFragment == null || !chimeUpFragment.isAdded()) {
                return;
            }
            if (chimeUpFragment.currentOperation == OPERATION_GET_LIST) {
                getChimesTimeOut = new TimeoutTimer(10000L, 10000, () -> {
                    SetupChimeListFragment chimeUpFragment12 = chimeListFragmentWeakReference.get();
                    if (chimeUpFragment12 == null || !chimeUpFragment12.isAdded()) {
                        return;
                    }
                    chimeUpFragment12.chimesListTimeout();
                });
            }
        });
    }

    @Override
    public void onDeleteButtonPressed(RiscoChime data) {
        // A custom dialog with no title and a transparent window background, so only the inflated
        // layout's own background shows.
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.setCancelable(true);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        alertDialog.setContentView(inflater.inflate(R.layout.dialog_chime_delete, null));
        TextView nameTextView = (TextView) alertDialog.findViewById(R.id.tv_name);
        Button keepButton = (Button) alertDialog.findViewById(R.id.btn_keep);
        Button deleteButton = (Button) alertDialog.findViewById(R.id.btn_delete);
        ImageView ivDelete = (ImageView) alertDialog.findViewById(R.id.iv_delete);
        // The prompt reads the localized word for delete, a space, the chime name and a question
        // mark.
        nameTextView.setText(getActivity().getString(R.string.delete) + " " + data.getName() + "?");
        keepButton.setOnClickListener(v -> alertDialog.dismiss());
        // Only this button starts the deletion; deleteChime dismisses the dialog itself.
        deleteButton.setOnClickListener(v -> {
            deleteChime(data, alertDialog);
        });

        Typeface typeFace = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
        nameTextView.setTypeface(typeFace);

        DesignController designController = DesignController.getInstance(getActivity());
        // Custom design styling is applied only when a non-default controller is active.
        if (!(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground((ViewGroup) alertDialog.findViewById(R.id.parent_layout));
            designController.setIconColor(ivDelete.getDrawable());
            designController.setGeneralTextColor(nameTextView);
            designController.styleMainButton(keepButton);
            designController.styleMainButton(deleteButton);
        }

        alertDialog.show();
    }

    @Override
    public void  onEditButtonPressed(RiscoChime data) {
        onEdit(data);
    }

    /**
     * Shows a connection warning whose text has the sound icon placed where the string resource
     * holds the @$@ marker, and offers the chime setup action.
     */
    @Override
    public void onWarningButtonPressed(RiscoChime data) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String messageWithTags = getString(R.string.chime_connection_message);
        //the "@$@" marker shows where the sound icon goes
        int separator = messageWithTags.indexOf("@$@");
        // Splits around the first marker; the marker is then removed from the second part.
        // Example: "Press @$@ to retry" gives "Press " and " to retry".
        String beforeImage = messageWithTags.substring(0,separator);
        String afterImage = messageWithTags.substring(separator);

        afterImage = afterImage.replace("@$@","");

        Drawable soundIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.btn_sound, activity.getTheme());
        // The icon is drawn at three times its intrinsic width and height.
        soundIcon.setBounds(0, 0, 3 * soundIcon.getIntrinsicWidth(), 3 * soundIcon.getIntrinsicHeight());

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(beforeImage);
        stringBuilder.append("    ");
        // The ImageSpan replaces a single space, and the four spaces on each side keep the
        // enlarged icon apart from the text.
        stringBuilder.append(" ", new ImageSpan(soundIcon, ImageSpan.ALIGN_BOTTOM), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append("    ");
        stringBuilder.append(afterImage);



        // Weak reference so the dialog callback cannot keep a closed fragment alive; it does
        // nothing if the fragment is gone or no longer added.
        final WeakReference<SetupChimeListFragment> chimeFragmentWeak = new WeakReference<>(this);
        DialogManager.getInstance().showErrorDialogWithCancel(
                activity,
                stringBuilder,
                getString(R.string.chime_connection_error),
                getString(R.string.setup_chime_buttontitle),
                null,
                (dialogInterface, i) -> {

                    SetupChimeListFragment uiFragment = chimeFragmentWeak.get();
                    if (uiFragment == null || !uiFragment.isAdded()) {
                        return;
                    }

                    // Only index 0 continues, by clicking the add icon, which opens the chime
                    // setup screen.
                    if (i == 0) {
                        uiFragment.ivAdd.callOnClick();
                    }
                });

    }

    /**
     * An online chime opens the rename dialog as a child fragment that cannot be cancelled; its
     * result comes back through onNewName. An offline chime opens the same setup screen as the add
     * icon.
     */
    private void onEdit(RiscoChime data) {
        if (data.online()) {
            RenameChimeFragment renameChimeFragment = RenameChimeFragment.newINSTANCE();
            renameChimeFragment.setRenameChimeFragmentListener(this, data);
            renameChimeFragment.setCancelable(false);
            renameChimeFragment.show(getChildFragmentManager(), null);
        } else {
            Bundle bd = new Bundle();
            bd.putString("WIFI_NAME", RiscoChime.getVDBSSID());
            bd.putString("WIFI_PASSWORD", RiscoChime.getVDBPWD());
            bd.putSerializable("DOORBELL", riscoDoorbell);

            SetupDoorBellChime to = new SetupDoorBellChime();
            to.setArguments(bd);
            this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, to, "SetupChime")
                    .addToBackStack("SetupChime").commit();
        }
    }

    /**
     * Copies the given chimes into the shared list without rebuilding the adapter, so a later
     * onCreateView or updateUI shows them; the argument must not be null when the list exists.
     */
    public void setChimes(ArrayList<RiscoChime> chimesArrayList) {
        if (chimeLists != null) {
            chimeLists.clear();
            for (RiscoChime chime: chimesArrayList) {
                chimeLists.add(chime);
            }
        }
    }

    /**
     * Must be called before the fragment resumes, since every request builds its peer id from this
     * doorbell.
     */
    public void setDoorbell(RiscoDoorbell db) {
        riscoDoorbell = db;
    }
}
