/*
 * Shows one quick-action button, runs its action, and keeps a loading spinner and an exit-delay
 * countdown on top of it. A tap outside edit mode gives the bound QuickButtonItem a listener from
 * createIcapiListener and then calls executeAction. The panic type is driven by the touch listener
 * through PanicManager instead. In edit mode, touches go to the shared QuickButtonsEditListener
 * for dragging, and a held press turns on rearrange mode. The delete button removes the item
 * locally, then saves every camera's button list on a background thread and puts the item back if
 * the save fails. setQuickButtonItem must be called before any touch, click or displayExitDelay
 * call, because those handlers read mQuickButtonItem without a null check.
 */
package com.fendavel.irisco.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fendavel.irisco.PanicManager;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.QuickButtonsFragment;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.ICAPIListener;
import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.AppSettingsSet;
import com.fendavel.irisco.wuws.response.Arm;
import com.fendavel.irisco.wuws.response.PartArm;
import com.fendavel.irisco.wuws.response.QuickButtonResponse;
import com.fendavel.irisco.wuws.response.SetOutputStatus;
import com.fendavel.irisco.wuws.response.SetZoneBypassStatus;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Compound view that inflates quickbutton_layout into itself; the countdown fields below are
 * shared by displayExitDelay, the tick runnable and the show/hide helpers, all on the main looper.
 */
public class QuickButtonView extends LinearLayout {

    private final static String TAG = QuickButtonView.class.getSimpleName();

    /**
     * Fallback press-and-hold delay in milliseconds; it only holds until the first initView
     * overwrites the static field below.
     */
    private final static int LONG_CLICK_TIMEOUT_MS = 400;
    /**
     * Static, so it is shared by every instance; each initView writes the platform long-press
     * timeout into it.
     */
    private static int sLongClickTimeoutMs = LONG_CLICK_TIMEOUT_MS;
    ImageButton mImageButton;
    RelativeLayout mRelativeLayout;
    QuickButtonItem mQuickButtonItem;
    private int mCameraId;
    /**
     * Starts as an empty reference, so get() returns null until setQuickButtonsFragment is called;
     * the listener callbacks then skip the fragment refresh instead of failing.
     */
    WeakReference<QuickButtonsFragment> mWeakQuickButtonsFragment = new WeakReference<>(null);

    private boolean mIsEditMode;
    private int mButtonIdx;
    private Button mButtonDelete;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarExitDelay;
    private TextView mTextViewExitDelay;
    /**
     * Seconds left on the visible countdown; the tick runnable decrements it by one each second.
     */
    private int mExitDelayCountDown;
    /**
     * -1 means no countdown is running, so the next exitDelayCounterShow fixes the progress-bar
     * maximum; any value of 0 or more keeps the first total, so progress keeps growing across
     * later calls.
     */
    private int mExitDelayCountDownStart = -1;
    private Handler mHandlerMain;
    private Runnable mRunnableExitDelayCountDown;
    private Runnable mRunnableQuickButtonLongClick;
    private TextView mTextView;

    public QuickButtonView(Context context) {
        super(context);
        initView(context);
    }

    public QuickButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public QuickButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public QuickButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public RelativeLayout getQuickButtonRelativelayout() {
        return mRelativeLayout;
    }

    public ImageButton getQuickButton() {
        return mImageButton;
    }

    /**
     * Only toggles the delete button; the touch and click handlers read mIsEditMode when each
     * event arrives, so a change takes effect on the next event.
     */
    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        if (mIsEditMode) {
            mButtonDelete.setVisibility(VISIBLE);
        } else {
            mButtonDelete.setVisibility(GONE);
        }
    }

    public ProgressBar getProgressBarView() {
        return mProgressBar;
    }

    public TextView getTextViewLabel() {
        return mTextView;
    }

    public void setQuickButtonItem(QuickButtonItem quickButtonItem) {
        mQuickButtonItem = quickButtonItem;
    }

    public void setButtonIndex(int idx) {
        mButtonIdx = idx;
    }

    public void setCameraId(int cameraIdx) { mCameraId = cameraIdx; }

    /**
     * In the layout editor preview it returns before inflating, which leaves every view field
     * null; the methods below assume a real runtime context.
     */
    private void initView(Context context) {
        if (isInEditMode()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the parent attaches the layout to this LinearLayout, so root is
        // this view and the lookups below search its new children.
        View root = inflater.inflate(R.layout.quickbutton_layout, this);

        mRelativeLayout = root.findViewById(R.id.relativeLayoutRootQuickButtonLayout);
        mImageButton = root.findViewById(R.id.buttonQuickButtonLayout);
        mButtonDelete = root.findViewById(R.id.buttonDeleteQuickButtonLayout);
        mProgressBar = root.findViewById(R.id.progressBarQuickButtonLayout);
        mTextView = root.findViewById(R.id.textViewLabelQuickButtonLayout);

        mProgressBarExitDelay = root.findViewById(R.id.progressBarExitDelayQuickButtonLayout);
        mTextViewExitDelay = root.findViewById(R.id.textViewExitDelayQuickButtonLayout);
        // All countdown ticks and the long-click runnable are posted to this one handler, so
        // removeCallbacks on it is what cancels them.
        mHandlerMain = new Handler(Looper.getMainLooper());
        // Countdown tick: it decrements first, and while the count stays above zero
        // exitDelayCounterShow redraws and re-posts this runnable one second later. For example,
        // at 2 the count becomes 1, the counter is shown and the tick is posted again; at 1 the
        // count becomes 0, the counter is hidden and the chain stops. The loading spinner is then
        // shown without the two-second auto-hide that loadingShow adds.
        mRunnableExitDelayCountDown = () -> {
            mExitDelayCountDown--;
            if (mExitDelayCountDown > 0) {
                exitDelayCounterShow(mExitDelayCountDown);
            } else {
                exitDelayCounterHide();

                // Show progress bar
                mProgressBar.setVisibility(View.VISIBLE);
            }
        };

        // Replaces the static fallback with the system long-press delay, so the hold time for
        // rearrange mode matches other long presses on the device.
        sLongClickTimeoutMs = ViewConfiguration.getLongPressTimeout();
        // Edit mode swallows taps, and panic buttons are skipped here; every other action type
        // runs as soon as it is tapped.
        mImageButton.setOnClickListener(v -> {
            if (mIsEditMode) {
                return;
            }
            int buttonType = mQuickButtonItem.getActionType();
            // Panic (18) is handled by the touch listener
            if (buttonType != QuickButtonItem.ACTION_TYPE_PANIC) {
                executeQuickButton();
            }
        });
        // Runs only if no ACTION_UP removed it within sLongClickTimeoutMs. It checks mIsEditMode
        // again because edit mode can be switched off while the delay is pending.
        mRunnableQuickButtonLongClick = () -> {
            QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
            if(mIsEditMode &&  null != quickButtonsEditListener){
                quickButtonsEditListener.setQuickButtonsRearrangeMode(true, mQuickButtonItem, mButtonIdx);
            }

        };
        // The activity is captured weakly once, when the view is built; the panic listeners
        // created below report to this activity even if ConstantsRisco later returns another one.
        WeakReference<Activity> weakActivity = new WeakReference<>(ConstantsRisco.getActivity());
        // Every path returns false, so the touch is never consumed and the ImageButton still
        // produces its normal click after ACTION_UP.
        mImageButton.setOnTouchListener((v, event) -> {
            // Panic button (18) outside edit mode
            if (!mIsEditMode && mQuickButtonItem.getActionType() == QuickButtonItem.ACTION_TYPE_PANIC) {
                PanicManager panicManager = PanicManager.getInstance();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // On press, a panic that cannot yet be cancelled gets a fresh pending listener
                    // and its UI shown. A panic that can be cancelled does nothing on press; its
                    // cancel happens on release.
                    if (!panicManager.canCancel()) {
                        panicManager.setPendingICAPIListener(createIcapiListener(weakActivity, mQuickButtonItem.getActionType()));
                        panicManager.show();
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On release, a cancellable panic is cancelled with a fresh listener for the
                    // result. Otherwise the panic UI is hidden and PanicManager.pause is called
                    // with 5.
                    if (panicManager.canCancel()) {
                        panicManager.setPendingICAPIListener(createIcapiListener(weakActivity, mQuickButtonItem.getActionType()));
                        panicManager.panicCancel();
                    } else {
                        PanicManager.getInstance().hide();
                        PanicManager.getInstance().pause(5);
                    }
                }

                return false;
            }
            // Non-panic buttons outside edit mode leave the touch to the click listener above.
            if (!mIsEditMode) {
                return false;
            }
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // If we are in rearrange mode, track down location.
                    QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                    if(mIsEditMode &&  null != quickButtonsEditListener){
                        quickButtonsEditListener.onTouchQuickButtons(v, event, mButtonIdx);
                    }
                    // Arms the long press; ACTION_UP removes it, so only a hold longer than the
                    // timeout reaches rearrange mode. ACTION_CANCEL falls to the default case, and
                    // cancelLongClick lets outside code remove the pending runnable.
                    mHandlerMain.postDelayed(mRunnableQuickButtonLongClick, sLongClickTimeoutMs);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // If we are in rearrange mode, track move and update the view location.
                    quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                    if(mIsEditMode &&  null != quickButtonsEditListener){
                        quickButtonsEditListener.onTouchQuickButtons(v, event, mButtonIdx);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Cancel the pending long click and pass the up event on.
                    mHandlerMain.removeCallbacks(mRunnableQuickButtonLongClick);
                    quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                    if(mIsEditMode &&  null != quickButtonsEditListener){
                        quickButtonsEditListener.onTouchQuickButtons(v, event, mButtonIdx);
                    }
                    break;
                default:
                    break;
            }

            return false;
        });

        // Asks for confirmation before deleting; deleteQuickButton runs only on the positive
        // button and only if the activity is still reachable.
        mButtonDelete.setOnClickListener(v -> {
            Activity activity = ConstantsRisco.getActivity();
            if (activity == null) {
                return;
            }
            WeakReference<Activity> weakActivityDialog = new WeakReference<>(activity);
            // Delete quick button
            RiscoAlertDialog riscoAlertDialog = new RiscoAlertDialog(activity, activity.getString(R.string.name_of_app),
                    activity.getString(R.string.delete_contact_message, mQuickButtonItem.getLabel()),
                    activity.getString(R.string.yes), true);
            riscoAlertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {

                @Override
                public void onPositiveButtonPressed() {
                    // The dialog can outlive the activity, so the weak reference is checked before
                    // the delete starts.
                    Activity activityL = weakActivityDialog.get();
                    if (activityL == null) {
                        return;
                    }
                    deleteQuickButton();
                }

                @Override
                public void onNegativeButtonPressed() {
                }
            });
            riscoAlertDialog.show();
        });
    }

    /**
     * The spinner is shown and the listener attached before executeAction starts, so a fast
     * response still finds a listener that routes results back to this view.
     */
    private void executeQuickButton() {
        loadingShow();
        WeakReference<Activity> weakActivity = new WeakReference<>(ConstantsRisco.getActivity());
        int buttonType = mQuickButtonItem.getActionType();

        mQuickButtonItem.setICAPIListener(createIcapiListener(weakActivity, buttonType));

        mQuickButtonItem.executeAction();
    }

    /**
     * Quick-button refreshing is disabled first, so a system refresh cannot overwrite the edited
     * list while the save is pending. The background paths below turn it back on, either through
     * endQuickButtonDelete or at the end of the task.
     */
    final void deleteQuickButton() {
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);
        int cameraId = mQuickButtonItem.getCameraId();
        ArrayList<QuickButtonItem> quickButtonItems = RGUser.getInstance().getQuickButtonItems(cameraId);
        // With no list for this camera there is nothing to delete; a general error dialog is shown
        // and the view is left unchanged.
        if (quickButtonItems == null || quickButtonItems.size() == 0) {
            Activity activity = ConstantsRisco.getActivity();
            DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.general_error), activity.getString(R.string.name_of_app));
            return;
        }
        // The original index is kept so a failed save can reinsert the item in the same place;
        // indexOf gives -1 if the item is not in the list, and then nothing is reinserted.
        int orgIdx = quickButtonItems.indexOf(mQuickButtonItem);
        quickButtonItems.remove(mQuickButtonItem);
        // The adapter is told at once, so the button disappears before the server answers.
        QuickButtonsEditListener quickButtonsEditListener1 = ConstantsRisco.getQuickButtonsEditListener();
        if (null != quickButtonsEditListener1) {
            quickButtonsEditListener1.notifyDataSetChanged();
        }
        WeakReference<Activity> weakActivity = new WeakReference<>(ConstantsRisco.getActivity());
        QuickButtonView quickButtonView = this;
        // Runs off the UI thread: it authenticates, then sends the full map of quick buttons for
        // all cameras in one appSettingsSetQuickButtons call.
        ICAPI.executeAsync(() -> {
            // Quick buttons of all cameras, sent to the server after the deletion
            HashMap<Integer, ArrayList<QuickButtonItem>> copyOfQuickButtonItems;
            copyOfQuickButtonItems = RGUser.getInstance().getQuickButtonItems();
            ICAPI icapi = new ICAPI();
            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();
            // If responses can no longer reach the activity, the item is restored and refreshing
            // re-enabled without contacting the server.
            if (!ICAPI.canReturnResponseToActivity()) {
                endQuickButtonDelete(quickButtonItems, orgIdx, true);
                return;
            }
            // A failed login restores the item, because nothing was saved.
            if (!icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                endQuickButtonDelete(quickButtonItems, orgIdx, true);
                return;
            }
            AppSettingsSet appSettingsSetResponse = icapi.appSettingsSetQuickButtons(
                    rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()), copyOfQuickButtonItems);
            // After the request, if the activity is gone or responses cannot be delivered, the
            // item is restored only when the save failed; a successful save keeps the deletion.
            Activity activity = weakActivity.get();
            if (activity == null) {
                endQuickButtonDelete(quickButtonItems, orgIdx, appSettingsSetResponse.getResult() != Result.ASNoError);
                return;
            }
            if (!ICAPI.canReturnResponseToActivity()) {
                endQuickButtonDelete(quickButtonItems, orgIdx, appSettingsSetResponse.getResult() != Result.ASNoError);
                return;
            }
            // The save failed: an error dialog is shown, then the UI thread reinserts the item at
            // orgIdx. The reinsertion comes before the canReturnResponseToActivity and activity
            // checks, so the list is restored even when the adapter is not refreshed.
            if (appSettingsSetResponse.getResult() != Result.ASNoError) {
                // error, show the dialog
                DialogManager.getInstance().showErrorDialog(activity, "Error", activity.getString(R.string.connection_error));
                // If appSettingsSet failed we restore the deleted QuickButton item

                    activity.runOnUiThread(() -> {
                        // Add the QuickButton item we failed to delete so it will display again
                        if (orgIdx != -1) {
                            quickButtonItems.add(orgIdx, mQuickButtonItem);
                        }

                         if (!ICAPI.canReturnResponseToActivity()) {
                            return;
                        }

                        Activity activityL = weakActivity.get();
                        if (activityL == null) {
                            return;
                        }

                        QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                        if (null != quickButtonsEditListener) {
                            quickButtonsEditListener.notifyDataSetChanged();
                        }

                        // Hide loading
                        quickButtonView.loadingHide();
                    });

            } else {
                // success
                if (!ICAPI.canReturnResponseToActivity()) {
                    endQuickButtonDelete(quickButtonItems, orgIdx, false);
                    return;
                }
                // The list is already correct, so the UI thread only refreshes the adapter and
                // clears this view's spinner.
                activity.runOnUiThread(() -> {
                    Activity activityL = weakActivity.get();
                    if (activityL == null) {
                        return;
                    }

                    QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                    if (null != quickButtonsEditListener) {
                        quickButtonsEditListener.notifyDataSetChanged();
                    }

                    // Hide loading
                    quickButtonView.loadingHide();
                });
            }
            // Reached after both the failure and success branches; the early-return paths
            // re-enable refreshing through endQuickButtonDelete instead.
            RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
        });
    }

    /**
     * Ends a delete that returned early: puts the item back when asked and enables quick-button
     * refreshing again.
     */
    private void endQuickButtonDelete(ArrayList<QuickButtonItem> quickButtonItems, int orgIdx, boolean restore) {
        // The reinsertion is posted to the main handler so the list changes on the UI thread,
        // where the adapter reads it. Refreshing is re-enabled right away, possibly before the
        // post runs. For example, with orgIdx 2 and restore true, the item goes back to index 2
        // and the adapter is notified if responses can still reach the activity.
        if (restore && orgIdx != -1) {
            mHandlerMain.post(() -> {
                quickButtonItems.add(orgIdx, mQuickButtonItem);
                QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                if (ICAPI.canReturnResponseToActivity() && null != quickButtonsEditListener) {
                    quickButtonsEditListener.notifyDataSetChanged();
                }
            });
        }
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
    }

    /**
     * Marks the item as loading and disables both buttons, so no second tap or delete can start
     * while a request runs.
     */
    public void loadingShow() {
        mQuickButtonItem.setIsLoadingVisible(true);
        mImageButton.setEnabled(false);
        mButtonDelete.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        // Two seconds later the spinner is hidden if it is still visible, so a request with no
        // answer does not leave the button disabled. A later answer calls loadingHide again, which
        // gives the same state. Each call creates its own handler and earlier timers are not
        // cancelled, so quick repeated calls leave several timers pending.
        QuickButtonView quickButtonView = this;
        // Hide the loading again after 2 seconds if it is still shown
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                if (quickButtonView.mProgressBar.getVisibility() == View.VISIBLE) {
                    quickButtonView.loadingHide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, 2000);
    }

    /**
     * Reverses loadingShow; calling it twice leaves the same state, which lets the timeout and the
     * response callbacks both call it.
     */
    public void loadingHide() {
        mQuickButtonItem.setIsLoadingVisible(false);
        mImageButton.setEnabled(true);
        mButtonDelete.setEnabled(true);

        // Hide progress bar
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Picks the countdown source by action type. Whole-system arm and disarm use the panel's
     * exit-delay timeout, partition arm and disarm use the partition's own timeout, and panic uses
     * the time until the panic expires. Any other type hides the counter.
     */
    public void displayExitDelay() {
        int buttonType = mQuickButtonItem.getActionType();
        // If this is Arm command (1 full, 3 partial) use the system exit delay
        if (((buttonType == QuickButtonItem.ACTION_TYPE_FULL_ARM) || (buttonType == QuickButtonItem.ACTION_TYPE_PARTIAL_ARM))) {
            ControlPanelState cps = RGSystem.getInstance().getControlPanelState().getState();
            // With no cached panel state the delay counts as 0, which hides the counter.
            int exitDelay = (cps != null) ? cps.getStatus().getExitDelayTimeout() : 0;
            if (exitDelay != 0) {
                if (buttonType == QuickButtonItem.ACTION_TYPE_FULL_ARM) {
                    mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_full_arm_red));
                } else if (buttonType == QuickButtonItem.ACTION_TYPE_PARTIAL_ARM) {
                    mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_partial_arm_yellow));
                }
                exitDelayCounterShow(exitDelay);
            } else {
                exitDelayCounterHide();
            }
        }
        // If this is Arm per partition command (5 full, 16 partial) use the partition exit delay
        else if ((buttonType == QuickButtonItem.ACTION_TYPE_PARTITION_ARM) || (buttonType == QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM)) {
            int exitDelay = 0;
            // With a null or empty partition list this branch changes nothing: the counter is
            // neither shown nor hidden.
            if (RGSystem.getInstance().getArrayPartitions() != null && RGSystem.getInstance().getArrayPartitions().size() > 0) {
                int partitionsId = mQuickButtonItem.getPartitionId();
                Partition partition = RGSystem.getInstance().getPartition(partitionsId);
                exitDelay = (partition != null) ? partition.getExitDelayTO() : exitDelay;
                // The threshold is above 1, so a partition timeout of 1 is treated like no delay
                // and the counter is hidden.
                if (exitDelay > 1) {
                    // If case we display full arm show counter only we press full arm. If case we display partial arm show counter only we press partial arm
                    if ((buttonType == QuickButtonItem.ACTION_TYPE_PARTITION_ARM) && (SharedState.EXITDELAYSTATE_FULL_ARM != SharedState.getExitDelayState())) {
                        exitDelayCounterHide();
                        return;
                    } else if ((buttonType == QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM && (SharedState.EXITDELAYSTATE_PARTIAL_ARM != SharedState.getExitDelayState()))) {
                        exitDelayCounterHide();
                        return;
                    }
                    if (buttonType == QuickButtonItem.ACTION_TYPE_PARTITION_ARM) {
                        mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_full_arm_red));
                    } else if (buttonType == QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM) {
                        mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_partial_arm_yellow));
                    }
                    // The number shown comes from RGSystem.getExitDelay for the partition, not
                    // from the partition timeout tested above.
                    exitDelayCounterShow(RGSystem.getInstance().getExitDelay(mQuickButtonItem.getPartitionId()));
                } else {
                    exitDelayCounterHide();
                }
            }
        }
        // For Disarm (2) we need to show the count down only if we are in Disarm mode so do it only if SharedState.getExitDelayState() == 0 (meaning
        // we are not in a mode that require to display count down)
        else if ((buttonType == QuickButtonItem.ACTION_TYPE_FULL_DISARM) && (SharedState.getExitDelayState() == SharedState.EXITDELAYSTATE_NONE)) {
            ControlPanelState cps = RGSystem.getInstance().getControlPanelState().getState();
            int exitDelay = (cps != null) ? cps.getStatus().getExitDelayTimeout() : 0;
            if (exitDelay != 0) {
                mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_disarm_green));
                exitDelayCounterShow(exitDelay);
            } else {
                exitDelayCounterHide();
            }
        }
        // For partition Disarm (6) we need to show the count down only if we are in Disarm mode so do it only if SharedState.getExitDelayState() ==
        // 0 (meaning we are not in a mode that require to display count down)
        else if ((buttonType == QuickButtonItem.ACTION_TYPE_PARTITION_DISARM) && (SharedState.getExitDelayState() == SharedState.EXITDELAYSTATE_NONE)) {
            // As with partition arm, a null or empty partition list leaves the counter untouched.
            if (RGSystem.getInstance().getArrayPartitions() != null && RGSystem.getInstance().getArrayPartitions().size() > 0) {
                int partitionsId = mQuickButtonItem.getPartitionId();
                Partition partition = RGSystem.getInstance().getPartition(partitionsId);
                int exitDelay = (partition != null) ? partition.getExitDelayTO() : 0;
                if (exitDelay > 1) {
                    mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_disarm_green));
                    exitDelayCounterShow(RGSystem.getInstance().getExitDelay(mQuickButtonItem.getPartitionId()));
                } else {
                    exitDelayCounterHide();
                }
            }
        }
        // For panic (18) we are displaying the time left for panic
        else if (buttonType == QuickButtonItem.ACTION_TYPE_PANIC) {
            // Any value of zero or less means the panic has expired or is not running, so the
            // counter is hidden.
            int secondsToPanicExpires = PanicManager.getInstance().panicExpiresInSeconds(getContext());
            if (secondsToPanicExpires > 0) {
                exitDelayCounterShow(secondsToPanicExpires);
            } else {
                exitDelayCounterHide();
            }
        } else {
            exitDelayCounterHide();
        }
    }

    private void exitDelayCounterShow(int counterDelay) {
        // A pending tick is removed first, so repeated calls never stack several ticks that would
        // count down faster than once per second.
        mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);
        // The first call after a hide fixes the bar's maximum, and later calls only move the
        // progress. For example, show(60) gives max 60 and progress 0; after 15 ticks the count is
        // 45 and the progress is 60 − 45 = 15.
        if (mExitDelayCountDownStart < 0) {
            mExitDelayCountDownStart = counterDelay;
            mProgressBarExitDelay.setMax(counterDelay);
        }
        mExitDelayCountDown = counterDelay;
        mProgressBarExitDelay.setProgress(mExitDelayCountDownStart - mExitDelayCountDown);
        mProgressBarExitDelay.setVisibility(VISIBLE);
        // The seconds are turned into text by ConstantsRisco.formatMinutesSeconds before being
        // displayed.
        mTextViewExitDelay.setText(ConstantsRisco.formatMinutesSeconds(mExitDelayCountDown));
        mTextViewExitDelay.setVisibility(VISIBLE);
        // Start count down
        mHandlerMain.postDelayed(mRunnableExitDelayCountDown, 1000);
    }

    /**
     * Removes the pending tick and resets the start to -1, so the next show sets a fresh maximum.
     * It also hides the loading spinner but does not clear the item's loading flag or re-enable
     * the buttons.
     */
    private void exitDelayCounterHide() {
        mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);
        mProgressBarExitDelay.setVisibility(GONE);
        mTextViewExitDelay.setVisibility(GONE);
        mTextViewExitDelay.setText("");
        // Reset count down
        mExitDelayCountDown = 0;
        mExitDelayCountDownStart = -1;
        // Stop progress bar
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Lets outside code, such as a drag in progress, stop a pending long press from turning on
     * rearrange mode.
     */
    public void cancelLongClick() {
        mHandlerMain.removeCallbacks(mRunnableQuickButtonLongClick);
    }

    /**
     * Held weakly, so this view does not keep the fragment alive; the callbacks skip the refresh
     * once it is gone.
     */
    public void setQuickButtonsFragment(QuickButtonsFragment quickButtonsFragment) {
        mWeakQuickButtonsFragment = new WeakReference<>(quickButtonsFragment);
    }

    /**
     * Each callback returns early if the activity is gone, then posts its UI work and checks
     * again, because the activity can be destroyed between posting and running. buttonType is
     * captured when the listener is built and decides the exit-delay state recorded on success.
     */
    private ICAPIListener createIcapiListener(WeakReference<Activity> weakActivity, int buttonType) {
        QuickButtonView quickButtonView = this;
        return new ICAPIListener() {
            @Override
            public void onRequestDone(Object object) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                // result stays 0 for QuickButtonResponse or any unrecognised object, so those
                // answers take the success branch with a null panel status.
                ControlPanelStatus controlPanelStatus = null;
                int result = 0;
                String displayMessage = null;
                Animation animation = null;
                if (object instanceof SetZoneBypassStatus) {
                    SetZoneBypassStatus setZoneBypassStatus = (SetZoneBypassStatus) object;
                    result = setZoneBypassStatus.getResult();
                    ControlPanelState controlPanelState = setZoneBypassStatus.getControlPanelState();
                    controlPanelStatus = controlPanelState != null ? controlPanelState.getStatus() : null;
                } else if (object instanceof Arm) {
                    Arm arm = (Arm) object;
                    result = arm.getResult();
                    ControlPanelState controlPanelState = arm.getControlPanelState();
                    controlPanelStatus = (controlPanelState != null) ? controlPanelState.getStatus() : null;
                } else if (object instanceof PartArm) {
                    PartArm partArm = (PartArm) object;
                    result = partArm.getResult();
                    ControlPanelState controlPanelState = partArm.getControlPanelState();
                    controlPanelStatus = (controlPanelState != null) ? controlPanelState.getStatus() : null;
                } else if (object instanceof SetOutputStatus) {
                    SetOutputStatus setOutputStatus = (SetOutputStatus) object;
                    result = setOutputStatus.getResult();
                    ControlPanelState controlPanelState = setOutputStatus.getControlPanelState();
                    controlPanelStatus = controlPanelState != null ? controlPanelState.getStatus() : null;
                } else if (object instanceof QuickButtonResponse) {
                    QuickButtonResponse quickButtonResponse = (QuickButtonResponse) object;
                    // The vibrate animation is loaded only when the response asks for visual
                    // feedback; otherwise nothing animates.
                    animation = quickButtonResponse.isDisplayVisualFeedback() ?
                            AnimationUtils.loadAnimation(getContext(), R.anim.vibrate) : null;
                    displayMessage = quickButtonResponse.getDisplayMessage();
                }

                final ControlPanelStatus finalControlPanelStatus = controlPanelStatus;
                int finalResult = result;
                String finalDisplayMessage = displayMessage;
                Animation finalAnimation = animation;
                activity.runOnUiThread(() -> {
                    Activity activity1 = weakActivity.get();
                    if (activity1 == null) {
                        return;
                    }

                    QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                    if (null != finalDisplayMessage && null != quickButtonsEditListener) {
                        quickButtonsEditListener.displayMessage(finalDisplayMessage);
                    }
                    if (null != finalAnimation) {
                        mRelativeLayout.startAnimation(finalAnimation);
                    }
                    // Any non-zero result code hides the spinner, redraws the buttons with the
                    // status-broadcast key and shows an error dialog built from that code.
                    if (finalResult != 0) {
                        quickButtonView.loadingHide();
                        // Refresh quick buttons
                        QuickButtonsFragment quickButtonsFragment = mWeakQuickButtonsFragment.get();
                        if (null != quickButtonsFragment) {
                            quickButtonsFragment.displayButtons("risco.system.status.broadcast");
                        }
                        DialogManager.getInstance().showErrorDialog(activity1, finalResult, activity1.getString(R.string.connection_error));
                    } else {
                        // Set what we currently doing so we can display count down
                        switch (buttonType) {
                            case QuickButtonItem.ACTION_TYPE_FULL_ARM: // full arm
                                SharedState.setExitDelayState(SharedState.EXITDELAYSTATE_FULL_ARM);
                                break;
                            case QuickButtonItem.ACTION_TYPE_PARTIAL_ARM: // partial arm
                                SharedState.setExitDelayState(SharedState.EXITDELAYSTATE_PARTIAL_ARM);
                                break;
                            case QuickButtonItem.ACTION_TYPE_PARTITION_ARM: // partition full arm
                                SharedState.setExitDelayState(SharedState.EXITDELAYSTATE_FULL_ARM);
                                break;
                            case QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM: // partition partial arm
                                SharedState.setExitDelayState(SharedState.EXITDELAYSTATE_PARTIAL_ARM);
                                break;
                            default:
                                SharedState.setExitDelayState(SharedState.EXITDELAYSTATE_NONE);
                                break;
                        }

                        // Without a status in the response or a cached panel state there is
                        // nothing to merge, so the buttons are simply redrawn. For example, a
                        // QuickButtonResponse for a full-arm button records full arm and then
                        // takes this path.
                        if (finalControlPanelStatus == null || RGSystem.getInstance().getControlPanelState().getState() == null) {
                            quickButtonView.loadingHide();

                            // Refresh quick buttons
                            QuickButtonsFragment quickButtonsFragment = mWeakQuickButtonsFragment.get();
                            if (null != quickButtonsFragment) {
                                quickButtonsFragment.displayButtons("risco.system.status.broadcast");
                            }
                        } else {
                            // Set system state
                            ControlPanelState controlPanelState = RGSystem.getInstance().getControlPanelState().getState();
                            controlPanelState.setStatus(finalControlPanelStatus);
                            RGSystem.getInstance().setSystemStateAfterSetRequests(controlPanelState, new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity2 = weakActivity.get();
                                    if (activity2 == null) {
                                        return;
                                    }
                                    quickButtonView.loadingHide();

                                    // Refresh quick buttons
                                    QuickButtonsFragment quickButtonsFragment = mWeakQuickButtonsFragment.get();
                                    if (null != quickButtonsFragment) {
                                        quickButtonsFragment.displayButtons("risco.system.status.broadcast");
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(String message, Object object) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                // Handle server error
                String errorMessageLocal = null;
                // A missing message, or the exact HTTP 500 failure text, is replaced by the
                // generic error string; any other message is shown as it arrived.
                if (message == null || message.equalsIgnoreCase("HTTP request failed, HTTP status: " + HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                    errorMessageLocal = activity.getString(R.string.general_error);
                } else {
                    errorMessageLocal = message;
                }
                final String errorMessage = errorMessageLocal;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity1 = weakActivity.get();
                        if (activity1 == null) {
                            return;
                        }
                    quickButtonView.loadingHide();
                    DialogManager.getInstance().showErrorDialog(activity1, errorMessage, activity1.getString(R.string.connection_error));
                    }
                });
            }

            @Override
            public void onResponse(String response) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    Activity activity1 = weakActivity.get();
                    if (activity1 == null) {
                        return;
                    }

                    // On a plain response the spinner is cleared and the icon and background are
                    // read again from the item's display, so the button reflects any change of
                    // state.
                    quickButtonView.loadingHide();
                    mImageButton.setImageResource(mQuickButtonItem.getQuickButtonDisplay().getIconResourceId());
                    mImageButton.setBackground(mQuickButtonItem.getQuickButtonDisplay().getBackgroundDrawable());
                });
            }

            @Override
            public void onErrorResponse(String errorMessageLocal) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                // A null error message falls back to the generic error text; the icon and
                // background are redrawn before the dialog opens.
                final String errorMessage = errorMessageLocal == null ? activity.getString(R.string.general_error) : errorMessageLocal;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity1 = weakActivity.get();
                        if (activity1 == null) {
                            return;
                        }

                        quickButtonView.loadingHide();
                        mImageButton.setImageResource(mQuickButtonItem.getQuickButtonDisplay().getIconResourceId());
                        mImageButton.setBackground(mQuickButtonItem.getQuickButtonDisplay().getBackgroundDrawable());
                        DialogManager.getInstance().
                                showErrorDialog(activity1, errorMessage, activity1.getString(R.string.connection_error));
                    }
                });
            }
        };
    }
}
