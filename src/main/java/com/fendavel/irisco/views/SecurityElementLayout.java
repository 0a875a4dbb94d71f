/*
 * Builds a slider control that moves one partition, one group, or the global element (partition id
 * -1) between armed, partially armed and disarmed, and mirrors the state held by RGSystem. A drag
 * or a tap on a state square ends in fixElementPositionForStatus, which validates the move with
 * checkIfCanPerformOperation and animates the knob; performOperationForPartitionIfReady then runs
 * the PIN, site and readiness checks before performOperationForPartition or
 * performOperationForGroupElement builds the request. setSystemStatus sends the request through
 * ICAPI on a background thread. Back on the UI thread, arrangeElementInPositionAfterOperation
 * re-reads RGSystem and places the knob through operationForElementDone, which may start the exit
 * delay countdown. mStatus, mStatusPrevious, the actionPerformed flag and the enabled state of the
 * knob button are shared by all these steps, and a disabled knob blocks further moves until it is
 * enabled again.
 */
package com.fendavel.irisco.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.OnFragmentInteractionListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.model.MoreInfoData;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ArmedState;
import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;
import com.fendavel.irisco.wuws.model.Group;
import com.fendavel.irisco.wuws.model.GroupState;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.ReadyState;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.SystemStatus;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.model.ZoneStatus;
import com.fendavel.irisco.wuws.response.Arm;
import com.fendavel.irisco.wuws.response.PartArm;
import com.fendavel.irisco.wuws.response.SetZoneBypassStatus;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a dynamic layout that contains security elements used
 * to control the state of the panel.
 */
public class SecurityElementLayout extends LinearLayout implements View.OnTouchListener {

    private static final String TAG = "SecurityElementLayout";

    /**
     * This object listens to the presence of changes in the security elements.
     */
    public interface SecurityElementListener {

        /**
         * A change has been made to one of the security elements.
         */
        void securityElementWasPressed(int partitionID);
        void needToOpenDetectorsScreen();
    }
    /**
     * Target states of the slider. PERIMETER has no square of its own: positioning falls back to
     * the disarmed square, performOperationForPartition maps it to code -1, and no
     * getSecurityElementStatus overload ever returns it.
     */
    public enum SecurityElementStatus {
        PARTIAL, DISARMED, ARMED, PERIMETER
    }

    /**
     * An exit delay countdown above this value is shown; at or below it counts as none.
     */
    public static final int EXIT_DELAY_THRESHOLD = 1;
    /**
     * Told about presses only by draggableButtonWasPressed; while it is null nobody is notified.
     */
    private SecurityElementListener securityElementListener = null;
    private OnFragmentInteractionListener frInListener = null;

    /** PRIVATE MEMBERS */

    private static final int kDurationSliderAnim = 250;
    /**
     * Panel id captured at construction. The bypass callback drops its follow-up operation when
     * RGUser reports a different, non-null panel id by then.
     */
    private String mPanelId;

    /**
     * Seconds at which the current countdown began, used as the progress bar maximum. -1 means no
     * countdown has started, so the next exitDelayCounterShow call sets a new maximum.
     */
    private int mExitDelayCountDownStart = -1;
    /**
     * Seconds left in the exit delay. A value above EXIT_DELAY_THRESHOLD keeps the arrows hidden,
     * lets a disarmed element disarm again, and makes the first layout start the countdown
     * display.
     */
    private int mExitDelayCountDown = 0;
    private TextView mTextViewCounterExitDelay;
    private ProgressBar mProgressBarExitDelay;
    private ImageView mImageViewStencilExitDelay;
    /**
     * Main-looper handler for the one-second countdown ticks, so each tick runs on the UI thread
     * where it may touch views.
     */
    private Handler mHandlerMain;
    private Runnable mRunnableExitDelayCountDown;
    /**
     * Set when a countdown is shown or runs out. exitDelayCounterHide re-enables the knob and
     * hides the spinner only when it is set, then clears it.
     */
    private boolean mWasInExitDelay;


    /**
     * mStatus is the state the knob shows or is being sent. mStatusPrevious is the state before
     * the last accepted change, and it is used to roll back when a PIN, bypass or not-ready dialog
     * is cancelled or a bypass fails.
     */
    private SecurityElementStatus mStatus, mStatusPrevious;
    /**
     * -1 marks the global element, which sends the whole-system request or arms a group across
     * every partition that has it; values of 0 and up address one partition.
     */
    private int partitionID;
    private int groupID;

    private ArrayList<Zone> openZones;

    /**
     * Raw screen X where the current touch began; on release it is compared with the lift point to
     * tell a tap from a drag.
     */
    private int firstX;
    /**
     * Raw X of the last handled move; each move shifts the knob by the difference from this value.
     */
    private int prevX; // for dragging from prev pos to current x
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ProgressBar progressBar;
    /**
     * Container moved by drags (through its left margin) and by the snap animation (through
     * translationX). partButton receives the touches and shows the status image.
     */
    private RelativeLayout draggableButton;
    private ImageButton partButton;
    private boolean isGroup;
    /**
     * True while a user change is in progress. It decides whether checkIfCanPerformOperation shows
     * restriction dialogs and whether fixElementPositionForStatus sends a request, and it is reset
     * once the request path starts or the element is only placed.
     */
    private boolean actionPerformed;
    /**
     * Host activity. Later code casts it to FragmentActivity for dialogs and to MainScreen for the
     * connectivity check in setSystemStatus.
     */
    private Activity activity;

    private SecurityElementStatus mOperationAfterBypass; // operation will be performed on callback for zone bypass

    /**END OF: PRIVATE MEMBERS */

    public SecurityElementLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void setFragmentInteractionListener(OnFragmentInteractionListener frInListener) {
        this.frInListener = frInListener;
    }

    /**
     * Builds a ready-to-use element. text is the label, and status is where the knob is placed
     * after the first layout without sending anything. isGroup selects the group layout and limits
     * the element to arming (see checkIfCanPerformOperation).
     */
    public SecurityElementLayout(Activity activity, String text, SecurityElementStatus status, int partitionID, boolean isGroup, int groupID) {
        super(activity);
        mStatus = status;
        mStatusPrevious = mStatus;
        this.partitionID = partitionID;
        this.groupID = groupID;
        actionPerformed = false;
        this.activity = activity;
        this.isGroup = isGroup;

        final View mainLayout;
        // The group layout may lack the partial square, which is why every lookup of
        // imageElementPartialSquere is null-checked.
        if (!isGroup) {
            mainLayout = ((Activity)getContext()).getLayoutInflater()
                    .inflate(R.layout.security_element_layout, this);
        } else {
            mainLayout = ((Activity)getContext()).getLayoutInflater()
                    .inflate(R.layout.security_element_group_layout, this);
        }

        // Countdown ticks update views, so they must run on the main thread.
        mHandlerMain = new Handler(Looper.getMainLooper());
        // One tick per second. It decrements the remaining seconds and reschedules itself while
        // time is left, then puts the element into a waiting state when the count reaches zero.
        mRunnableExitDelayCountDown = new Runnable() {
            @Override
            public void run() {
                // The first tick after exitDelayCounterShow(30) leaves 29.
                mExitDelayCountDown--;
                if (mExitDelayCountDown > 0) {
                    // A disabled knob hides the counter and bar, but the countdown keeps ticking
                    // underneath.
                    if (partButton.isEnabled()) {
                        mTextViewCounterExitDelay.setVisibility(VISIBLE);
                        mProgressBarExitDelay.setVisibility(VISIBLE);
                        mTextViewCounterExitDelay.setText(String.valueOf(mExitDelayCountDown));
                        // Progress counts elapsed seconds: with a start of 30 and 27 left, the bar
                        // shows 3 of its maximum 30.
                        mProgressBarExitDelay.setProgress(mExitDelayCountDownStart - mExitDelayCountDown);
                        progressBar.setVisibility(GONE);
                    } else {
                        mTextViewCounterExitDelay.setVisibility(GONE);
                        mProgressBarExitDelay.setVisibility(GONE);
                    }
                    // Removing any pending tick before posting keeps at most one tick scheduled,
                    // so the count drops by exactly one per second.
                    mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);
                    mHandlerMain.postDelayed(mRunnableExitDelayCountDown, 1000);
                } else {
                    // Count reached zero: the start is reset so the next countdown sets a fresh
                    // maximum, and the overlay is hidden.
                    mExitDelayCountDownStart = -1;
                    mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);
                    mTextViewCounterExitDelay.setText("");
                    mProgressBarExitDelay.setVisibility(GONE);
                    mImageViewStencilExitDelay.setVisibility(GONE);

                    // After the delay the element waits with its arrows hidden, the spinner
                    // showing and the knob disabled. exitDelayCounterHide re-enables the knob
                    // because mWasInExitDelay is set here.
                    leftArrow.setVisibility(INVISIBLE);
                    rightArrow.setVisibility(INVISIBLE);
                    progressBar.setVisibility(VISIBLE);
                    mWasInExitDelay = true;
                    partButton.setEnabled(false);
                }
            }
        };

        leftArrow = (ImageView)mainLayout.findViewById(R.id.leftArrow);
        rightArrow = (ImageView)mainLayout.findViewById(R.id.rightArrow);

        TextView textView = (TextView)mainLayout.findViewById(R.id.elementNameTextView);
        textView.setText("\u200E" + text); // \u200E forces left-to-right direction of the text.

        ((TextView)mainLayout.findViewById(R.id.elementNameTextView)).setGravity(Gravity.CENTER);
        progressBar = (ProgressBar)mainLayout.findViewById(R.id.partIndicator);
        // The spinner stays hidden until a request or the end of a countdown shows it.
        progressBar.setVisibility(GONE);
        partButton = (ImageButton)mainLayout.findViewById(R.id.partButton);

        draggableButton = (RelativeLayout)mainLayout.findViewById(R.id.draggableButton);

        mProgressBarExitDelay = (ProgressBar)mainLayout.findViewById(R.id.progressBarExitDelaySecurityElement);
        mImageViewStencilExitDelay = (ImageView)mainLayout.findViewById(R.id.imageViewExitDelayStencilSecurityElement);
        mTextViewCounterExitDelay = (TextView)mainLayout.findViewById(R.id.textViewCounterSecurityElement);

        // Only the knob reacts to drags; the state squares get click listeners instead.
        partButton.setOnTouchListener(this);

        // Partial arm button code.
        final Button partialButton = (Button)mainLayout.findViewById(R.id.imageElementPartialSquere);
        // A tap on a square jumps straight to that state. The check runs before actionPerformed is
        // raised, so a disallowed tap shows a restriction dialog only if the flag was still set
        // from an earlier move.
        if (partialButton != null) {
            partialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkIfCanPerformOperation(SecurityElementStatus.PARTIAL)) {
                        actionPerformed = true;
                        fixElementPositionForStatus(SecurityElementStatus.PARTIAL, false);
                    }
                }
            });
        }

        // Disarm button code.
        final Button disarmedButton = (Button)mainLayout.findViewById(R.id.imageElementDisarmedSquere);
        disarmedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disarm passes the check even when the element is already disarmed, so a tap here
                // can send a disarm again.
                if(checkIfCanPerformOperation(SecurityElementStatus.DISARMED)) {
                    actionPerformed = true;
                    fixElementPositionForStatus(SecurityElementStatus.DISARMED, false);
                }
            }
        });

        // Arm button code.
        final Button armedButton = (Button)mainLayout.findViewById(R.id.imageElementArmedSquere);
        armedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkIfCanPerformOperation(SecurityElementStatus.ARMED)) {
                    actionPerformed = true;
                    fixElementPositionForStatus(SecurityElementStatus.ARMED, false);
                }
            }
        });

        // Runs after every view is found because setDesign also tints the exit delay stencil.
        setDesign(mainLayout);

        // The squares' screen positions are only known after layout, so the first placement waits
        // for the first global layout and then unregisters itself so it runs once.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                fixElementPositionForStatus(mStatus, true);
                // A countdown stored through setExitDelay before layout is shown now, once the
                // overlay can be sized.
                if (mExitDelayCountDown > EXIT_DELAY_THRESHOLD) {
                    exitDelayCounterShow(mExitDelayCountDown);
                }
                // removeGlobalOnLayoutListener is replaced by removeOnGlobalLayoutListener from API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mPanelId = RGUser.getInstance().getPanelID();

    }

    /**
     * Tints each square and spacer view found in the inflated layout through DesignController.
     * Lookups that return null (ids missing from the chosen layout) are skipped, and nothing is
     * tinted when no controller instance exists.
     */
    private void setDesign(View mainLayout) {
        DesignController dc = DesignController.getInstance(getContext());
        if (dc == null) {
            return;
        }
        Button button = (Button)mainLayout.findViewById(R.id.imageElementPartialSquere);
        if (button != null) {
            dc.setSecuritySquareBackgroundColor(button);
        }
        View view = mainLayout.findViewById(R.id.viewElementPartialSquere);
        if (view != null) {
            dc.setSecuritySquareBackgroundColor(view);
        }
        view = mainLayout.findViewById(R.id.imageElementDisarmedSquere);
        if (view != null) {
            dc.setSecuritySquareBackgroundColor(view);
        }
        view = mainLayout.findViewById(R.id.imageElementArmedSquere);
        if (view != null) {
            dc.setSecuritySquareBackgroundColor(view);
        }
        view = mainLayout.findViewById(R.id.viewElementArmedSquere);
        if (view != null) {
            dc.setSecuritySquareBackgroundColor(view);
        }
        view = mainLayout.findViewById(R.id.viewElementDisarmedSquere2);
        if (view != null) {
            dc.setSecuritySquareBackgroundColor(view);
        }
        view = mainLayout.findViewById(R.id.viewElementDisarmedSquere1);
        if (view != null) {
            dc.setSecuritySquareBackgroundColor(view);
        }
        if (mImageViewStencilExitDelay != null) {
            // The stencil's background drawable is colored through DesignController.setColor with
            // the key screenBackgroundColor and the dark_27_34_41 resource color.
            DesignController.setColor(mImageViewStencilExitDelay.getBackground(), "screenBackgroundColor", ContextCompat.getColor(getContext(), R.color.dark_27_34_41));
        }
    }

    /**
     * State the knob currently shows. It may be a requested state that the panel has not confirmed
     * yet.
     */
    public SecurityElementStatus getStatus() {
        return mStatus;
    }

    /**
     * Decides whether the knob may move to operation. The checks run in order and the first match
     * wins. Restriction dialogs appear only when actionPerformed is already true, so placement and
     * pre-checks fail silently. Example: from PARTIAL, ARMED is refused, so the user has to disarm
     * first.
     */
    public boolean checkIfCanPerformOperation(SecurityElementStatus operation) {

        // Remote disarm blocked by the panel status is checked before anything else, so it wins
        // even during an exit delay.
        if(operation == SecurityElementStatus.DISARMED && RGSystem.getInstance() != null && RGSystem.getInstance().getControlPanelStatus() != null && RGSystem.getInstance().getControlPanelStatus().isDisarmNotAllowed()) {
            if(actionPerformed) {
                String title = activity.getString(R.string.restricted_operation);
                String message = activity.getString(R.string.remote_disarm_restricted_message);
                DialogManager.getInstance().showErrorDialog(activity, message, title);
            }
            return false;
        }

        // Group elements can only arm; disarm and partial are refused for them here.
        if(isGroup && operation == SecurityElementStatus.DISARMED) {
                return false;
            }

        if(isGroup && operation == SecurityElementStatus.PARTIAL) {
            return false;
        }

        if (mStatus == SecurityElementStatus.DISARMED && operation == SecurityElementStatus.DISARMED && mExitDelayCountDown > EXIT_DELAY_THRESHOLD) {
            // Disarming is allowed during the exit delay to stop it.
            return true;
        }
        // Any other disarm is accepted, even when the element is already disarmed, because this
        // return comes before the same-state and knob-enabled checks.
        if(operation == SecurityElementStatus.DISARMED) {
            return true;
        }

        // Moving to the current state is not a change.
        if (mStatus == operation) {
            return false;
        }

        // Switching directly between full and partial arm is refused in both directions, so a
        // change between them has to go through DISARMED.
        if (mStatus == SecurityElementStatus.ARMED && operation == SecurityElementStatus.PARTIAL) {
            return false;
        }

        if (mStatus == SecurityElementStatus.PARTIAL && operation == SecurityElementStatus.ARMED) {
            return false;
        }

        // While the knob is disabled, arming waits until it is re-enabled.
        if (!partButton.isEnabled()) {
            return false;
        }

        // The remote arm restriction covers both full and partial arm.
        if ((operation == SecurityElementStatus.ARMED || operation == SecurityElementStatus.PARTIAL) && RGSystem.getInstance() != null && RGSystem.getInstance().getControlPanelStatus() != null && RGSystem.getInstance().getControlPanelStatus().isArmNotAllowed()){
            if(actionPerformed) {
                String title = activity.getString(R.string.restricted_operation);
                String message = activity.getString(R.string.remote_arm_restricted_message);
                DialogManager.getInstance().showErrorDialog(activity, message, title);
            }
            return false;
        }

        return true;

    }
    /**
     * Overwrites the flag that gates restriction dialogs and requests; see actionPerformed.
     */
    public void setActionPerformed(boolean actionPerformed){
        this.actionPerformed = actionPerformed;
    }

    public int getPartitionID() {
        return partitionID;
    }

    public int getGroupID() {
        return groupID;
    }


    /**
     * Adds a listener to the security element.
     * @param listener the listener used to listen to changes.
     */
    public void setSecurityElementListener(SecurityElementListener listener) {
        securityElementListener = listener;
    }

    /**
     * Notifies the registered listener when the element of a partition
     * that has groups was pressed.
     */
    private void draggableButtonWasPressed() {
        // The global element (-1) never reports a press.
        if (partitionID == -1)
            return;

        Partition partition = RGSystem.getInstance().getPartition(partitionID);
        // Only a partition with at least one group notifies the listener; a plain partition
        // ignores presses.
        if (securityElementListener != null && partition != null && partition.getGroups() != null && partition.getGroups().size() > 0) {
            securityElementListener.securityElementWasPressed(partitionID);
        }

    }

    /**
     * Handles drag-and-drop of the knob. Down records the start, move shifts the knob within the
     * span of the squares, and up either treats the gesture as a tap or snaps to the nearest
     * square and passes the result to fixElementPositionForStatus.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        SecurityElementStatus flexElementStatus; // To check where the flex was left.

        // Raw X is in screen coordinates, matching the getLocationOnScreen values of the squares
        // it is compared with.
        int currentX = (int)event.getRawX();
        FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams)draggableButton.getLayoutParams();
        Button partialButton = (Button)findViewById(R.id.imageElementPartialSquere);
        Button armedButton = (Button)findViewById(R.id.imageElementArmedSquere);

        // Keeps the parent, such as a scrolling container, from taking over the gesture while the
        // knob is being touched.
        draggableButton.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Arrows hide while the finger is down; a tap shows the reachable ones again on
                // release.
                hideArrows();
                prevX = currentX;
                firstX = currentX;
                break;

            case MotionEvent.ACTION_MOVE:
                int[] xy = new int[2];
                // The knob follows the finger only between the left edge of the partial square
                // (when present) and the left edge of the armed square. A move outside that span
                // is ignored without updating prevX.
                if (partialButton != null) {
                    partialButton.getLocationOnScreen(xy);
                    if (currentX < xy[0]) {
                        break;
                    }
                }
                armedButton.getLocationOnScreen(xy);
                if (currentX > xy[0]) {
                    break;
                }
                int width = draggableButton.getWidth();
                // Each move shifts the margin by the distance since the last handled event; for
                // example prevX 200 and currentX 212 move it 12 px right. The width is set to its
                // current value so the new params keep the knob's size.
                lParam.leftMargin += (currentX - prevX);
                lParam.width = width;
                prevX = currentX;

                draggableButton.setLayoutParams(lParam);
                break;

            case MotionEvent.ACTION_UP:
                // No horizontal movement at all counts as a tap. The user flag is cleared, the
                // arrows for the reachable states are shown, the listener is told, and false is
                // returned without moving anything.
                if (firstX - currentX == 0) {
                    actionPerformed = false;
                    // The left arrow stays hidden at PARTIAL, and at DISARMED for groups because
                    // they cannot go partial; the right arrow stays hidden at ARMED.
                    if (mStatus != SecurityElementStatus.PARTIAL && (!isGroup || mStatus != SecurityElementStatus.DISARMED)) {
                        leftArrow.setVisibility(VISIBLE);
                    }
                    if (mStatus != SecurityElementStatus.ARMED) {
                        rightArrow.setVisibility(VISIBLE);
                    }
                    draggableButtonWasPressed();
                    return false;
                }
                // A drag of up to 5 px still notifies the listener, but unlike a tap it also snaps
                // below.
                if (Math.abs(firstX - currentX) <= 5) {
                    draggableButtonWasPressed();
                }
                // The last segment since the final move is applied before the distances are
                // measured.
                lParam.leftMargin += (currentX - prevX);
                draggableButton.setLayoutParams(lParam);
                // Picks the square whose center is nearest the lift point. partX starts at
                // Integer.MAX_VALUE, so a missing partial square is never chosen. Example: centers
                // at 100, 300 and 500 with a lift at 360 give distances 260, 60 and 140, so
                // DISARMED wins. On ties, partial loses to the others and disarmed loses to armed.
                int partX = Integer.MAX_VALUE, disarmedX, armedX;
                int[] buttons = new int[2];
                if (partialButton != null) {
                    partialButton.getLocationOnScreen(buttons);
                    int x = buttons[0] + partialButton.getWidth() / 2;
                    partX = Math.abs(x - currentX);
                }
                Button disarmedButton = (Button)findViewById(R.id.imageElementDisarmedSquere);
                disarmedButton.getLocationOnScreen(buttons);
                disarmedX = buttons[0] + disarmedButton.getWidth() / 2;

                armedButton.getLocationOnScreen(buttons);
                int x = buttons[0] + armedButton.getWidth() / 2;
                armedX = Math.abs(x - currentX);

                disarmedX = Math.abs(disarmedX - currentX);
                if (partX < disarmedX && partX < armedX) {
                    flexElementStatus = SecurityElementStatus.PARTIAL;
                    // The flag is raised only when the drop lands on a different state, so
                    // restriction dialogs appear only for real changes.
                    actionPerformed = mStatus != flexElementStatus;
                    fixElementPositionForStatus(flexElementStatus, false);
                } else if (disarmedX < armedX) {
                    flexElementStatus = SecurityElementStatus.DISARMED;
                    actionPerformed = mStatus != flexElementStatus;
                    fixElementPositionForStatus(flexElementStatus, false);
                } else {
                    flexElementStatus = SecurityElementStatus.ARMED;
                    actionPerformed = mStatus != flexElementStatus;
                    fixElementPositionForStatus(flexElementStatus, false);
                }
                break;

            default:
                break;
        }
        return true;
    }


    /**
     * Automatically arranges the elements into proper position on the layout
     * as the status is changed.
     */
    public void fixElementPositionForStatus(SecurityElementStatus fixedStatus, boolean isFirstTime) {

        // While the knob is disabled nothing moves and nothing is sent, not even an initial
        // placement; this is why operationForElementDone enables the knob before placing it.
        if (!partButton.isEnabled()) {
            return;
        }
        // An accepted change commits mStatus at once and keeps the old value for rollback. A
        // refused change leaves mStatus as it is, so the knob animates back to the current state
        // below.
        boolean canPerformOperation = checkIfCanPerformOperation(fixedStatus);
        if (canPerformOperation) {
            actionPerformed = true;
            mStatusPrevious = mStatus;
            mStatus = fixedStatus;
        } else {
            actionPerformed = false;
        }
        // Only place the element, no operation is sent to the panel.
        if (isFirstTime) {
            actionPerformed = false;
            // Placement overrides the check result: the given state is taken even if the check
            // refused it, and the rollback value is set to match.
            mStatus = fixedStatus;
            mStatusPrevious = fixedStatus;
        }

        hideArrows();
        Button centralButton; // The image of the status to which the button is linked.
        // The target square follows mStatus, not fixedStatus, so a refused change snaps back.
        // PERIMETER, or a layout without a partial square, falls back to the disarmed square.
        switch (mStatus) {
            case PARTIAL:
                centralButton = (Button)findViewById(R.id.imageElementPartialSquere);
                break;
            case DISARMED:
                centralButton = (Button)findViewById(R.id.imageElementDisarmedSquere);
                break;
            case ARMED:
                centralButton = (Button)findViewById(R.id.imageElementArmedSquere);
                break;
            default:
                centralButton = (Button)findViewById(R.id.imageElementDisarmedSquere);
        }
        if (centralButton == null) {
            centralButton = (Button)findViewById(R.id.imageElementDisarmedSquere);
        }
        int[] location = new int[2];
        centralButton.getLocationOnScreen(location);
        // Screen X of the target square's center.
        int centralButtonX = location[0] + centralButton.getWidth() / 2;

        // Show the arrows for selecting states next to status
        // point according to the 'mStatus' variable.
        int draggableHalfWidth = draggableButton.getWidth() / 2;
        // The arrows flank the knob's final spot: the left arrow ends where the knob's left half
        // begins and the right arrow starts at its right edge. Example: a center at 300, a knob 80
        // wide and an arrow 20 wide put the left arrow at 240 and the right arrow at 340.
        leftArrow.setX(centralButtonX - draggableHalfWidth - leftArrow.getWidth());
        rightArrow.setX(centralButtonX + draggableHalfWidth);

        // Move the draggable button to the same position as the selected status point.
        FrameLayout.LayoutParams buttonLayout = (FrameLayout.LayoutParams)draggableButton.getLayoutParams();
        int leftMargin = buttonLayout.leftMargin;
        // The animation target is the left arrow's new offset plus half an arrow and half the
        // knob, minus leftMargin. Drags move the knob through the margin while the snap moves it
        // through translationX, so subtracting the margin cancels the drag offset.
        float translationX = leftArrow.getTranslationX() + leftArrow.getWidth() / 2 + draggableHalfWidth - leftMargin;

        // The 250 ms animation runs for placements and refused moves too.
        ObjectAnimator anim = ObjectAnimator.ofFloat(draggableButton, "translationX", translationX);
        anim.setDuration(kDurationSliderAnim);
        anim.start();
        // If the drag'n'drop slider was actually moved to a new position,
        // lets make the change on the panel.
        if (actionPerformed) {
            //Check if we have connection to panel
            if(!RGSystem.getInstance().isPanelOnline()) {
                // Offline panel: when MainScreen reports no connection the error names the missing
                // network instead, and onRequestFailed then re-reads the real state and moves the
                // knob back.
                String panelStatusError = this.activity.getString(R.string.panel_offline_error);
                if(this.activity instanceof MainScreen && !((MainScreen)this.activity).isConnected()) {
                    panelStatusError = this.activity.getString(R.string.no_network_error);
                }
                onRequestFailed(panelStatusError);
                return;
            }
            // Cleared before the request path starts so that later placements are not counted as
            // user changes.
            actionPerformed = false;
            // Group and partition elements first pass the PIN, site and (for groups) readiness
            // checks.
            performOperationForPartitionIfReady(mStatus);
        } else {
            // The operation could have been cancelled, so have all images updated to their proper values.
            fixElementImages();
            // A refused move or a placement also hides the spinner.
            progressBar.setVisibility(GONE);
        }
    }

    private void fixElementImages() {
        // Arrows stay hidden during the exit delay
        if (mExitDelayCountDown > EXIT_DELAY_THRESHOLD) {
            // While a countdown above the threshold runs, both arrows stay hidden and the knob
            // image is left unchanged.
            rightArrow.setVisibility(INVISIBLE);
            leftArrow.setVisibility(INVISIBLE);
            return;
        }
        // A disabled knob keeps its current image and arrows.
        if (!partButton.isEnabled()) {
            return;
        }
        // Each state shows its knob image and arrows toward the states it can move to: PARTIAL
        // points right, DISARMED both ways (right only for groups), ARMED left. Arrows not set
        // here keep their current visibility, so callers hide them first where needed.
        if (mStatus == SecurityElementStatus.PARTIAL) {
            partButton.setImageResource(R.drawable.security_partial_armed);
            rightArrow.setImageResource(R.drawable.security_yellow_arrow_r);
            rightArrow.setVisibility(VISIBLE);
        } else if (mStatus == SecurityElementStatus.DISARMED) {
            partButton.setImageResource(R.drawable.security_disarmed);
            leftArrow.setImageResource(R.drawable.security_green_arrow_l);
            rightArrow.setImageResource(R.drawable.security_green_arrow_r);
            rightArrow.setVisibility(VISIBLE);
            if (!isGroup) {
                leftArrow.setVisibility(VISIBLE);
            }
        } else if (mStatus == SecurityElementStatus.ARMED) {
            partButton.setImageResource(R.drawable.security_armed);
            leftArrow.setImageResource(R.drawable.security_red_arrow_l);
            leftArrow.setVisibility(VISIBLE);
        }
    }
    /**
     * Ends an operation. It clears the user flag, re-enables the knob and hides the spinner. With
     * an exit delay of 0 or 1 it places the knob at status without sending anything; above that
     * (for example 30) it starts the countdown display without repositioning the knob.
     */
    public void operationForElementDone(SecurityElementStatus status, int exitDelay) {
        //Stop the ProgressBar
        actionPerformed = false;

        // Enabling comes first because fixElementPositionForStatus and exitDelayCounterShow both
        // do nothing while the knob is disabled.
        partButton.setEnabled(true);
        progressBar.setVisibility(GONE);

        mExitDelayCountDown = exitDelay;
        if (mExitDelayCountDown <= EXIT_DELAY_THRESHOLD) {
            fixElementPositionForStatus(status, true);
        } else if (mExitDelayCountDown > EXIT_DELAY_THRESHOLD) {
            exitDelayCounterShow(mExitDelayCountDown);
        }
    }
    private void hideArrows() {
        leftArrow.setVisibility(INVISIBLE);
        rightArrow.setVisibility(INVISIBLE);
    }
    /**
     * Sends a bypass request for one open zone and, on success, continues with the operation
     * stored in mOperationAfterBypass. A failed login or a failed result rolls the knob back to
     * mStatusPrevious.
     */
    private void bypassZone(Zone zone) {

        // The knob stays disabled until operationForElementDone or the follow-up request
        // re-enables it.
        partButton.setEnabled(false);
        String loadingMessage = activity.getString(R.string.bypassing);
        DialogManager.getInstance().showLoadingDialog(activity, loadingMessage);
        // Create the zone to be bypassed
        Zone zoneToBypass = new Zone();
        // Only the fields copied here go into the single-zone list sent to the panel.
        zoneToBypass.setZoneID(zone.getZoneID());
        zoneToBypass.setZoneType(zone.getZoneType());
        zoneToBypass.setTrouble(zone.isTrouble());
        zoneToBypass.setZoneName(zone.getZoneName());
        zoneToBypass.setPart(zone.getPart());
        zoneToBypass.setPartAssocMask(zone.getPartAssocMask());
        //Bypass the open zone
        if (zoneToBypass.getStatus() == ZoneStatus.ZoneBypass) {
            zoneToBypass.setStatus(ZoneStatus.ZoneUnBypass);
        } else {
            zoneToBypass.setStatus(ZoneStatus.ZoneBypass);
        }

        final ArrayList<Zone> array = new ArrayList<Zone>();
        array.add(zoneToBypass);

        // The background task holds the activity only weakly and gives up if it has been
        // collected.
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {

                final RGSystem system = RGSystem.getInstance();
                final RGUser user = RGUser.getInstance();

                final ICAPI icapi = new ICAPI();
                // Each request first authenticates with the stored user credentials. A failed
                // login dismisses the loading dialog and restores the previous state without
                // sending the bypass.
                if(!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())) {
                    Activity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.getInstance().dismissDialog();
                            operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                        }
                    });
                    return;
                }

                final SetZoneBypassStatus zoneBypass = icapi.setZoneBypassStatus(system.getElasURL(),
                        user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()),
                        user.getICAPISessionId(user.getUserName()),
                        user.getICAPISiteId(user.getUserName()),
                        array);

                Log.e(TAG, "bypassZone() SetZoneBypassStatus:: " + zoneBypass);

                Activity activity = weakActivity.get();
                if(activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = weakActivity.get();
                        if(activity == null) {
                            return;
                        }
                        DialogManager.getInstance().dismissDialog();
                        // A result of 0 is taken as success; any other value is shown in an error
                        // dialog and the knob rolls back.
                        int result = zoneBypass.getResult();
                        if (result != 0) {
                            DialogManager.getInstance().showErrorDialog(activity, result, activity.getString(R.string.connection_error));
                            operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                        } else {
                            Log.e(TAG, "run() XXXXX");
                            String panelID = RGUser.getInstance().getPanelID();
                            // If the user has switched to another panel since this element was
                            // built, the follow-up operation is dropped; the loading dialog is
                            // already gone by then.
                            if (panelID != null && !panelID.equals(mPanelId)) {
                                return;
                            }
                            // The panel state returned with the bypass is stored in RGSystem
                            // before the follow-up request reads the partition data from it.
                            RGSystem.getInstance().setSystemStateAfterSetRequests(zoneBypass.getControlPanelState(), null);
                            // The follow-up goes straight to the request builders, without another
                            // readiness check or PIN prompt.
                            if (isGroup) {
                                performOperationForGroupElement(mOperationAfterBypass, null);
                            } else {
                                performOperationForPartition(mOperationAfterBypass, null);
                            }
                        }
                    }
                });

            }
        });
    }
    /**
     * Runs the checks that come before a request for the committed state. Groups are checked for
     * readiness and then for a PIN; partitions only for a PIN and, when arming, a known site. A
     * cancelled PIN re-reads the real state through arrangeElementInPositionAfterOperation.
     */
    private void performOperationForPartitionIfReady(final SecurityElementStatus status) {
        if (isGroup ) {
                if (isGroupReady()) {
                    if (RGSystem.getInstance().shouldEnterPinCode()){
                        // The knob is disabled while the PIN dialog is open so that no further
                        // moves start.
                        partButton.setEnabled(false);
                        final DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                        dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                            @Override
                            public void onCorrectPINCodeEntered() {
                                performOperationForGroupElement(status, null);
                            }

                            @Override
                            public void onPINCodeCancel() {
                                arrangeElementInPositionAfterOperation();
                            }
                        });
                        FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                        // The PIN dialog is shown only when ICAPI.canReturnResponseToActivity()
                        // allows it.
                        if (!ICAPI.canReturnResponseToActivity()){
                            return;
                        }
                        dialogPinCode.show(fm, null);
                    } else {
                        performOperationForGroupElement(status, null);
                    }
                } else { // group is not ready
                    // Open zones are fetched for partitionID and listed in the not-ready dialog.
                    final ArrayList<Zone> openZones = RGSystem.getInstance().getAllOpenZonesForPartition(partitionID);
                    String systemStateString;
                    switch (status) {
                        case ARMED:
                            systemStateString = activity.getString(R.string.arm);
                            break;
                        case DISARMED:
                            systemStateString = activity.getString(R.string.disarm);
                            break;
                        case PERIMETER:
                            systemStateString = activity.getString(R.string.perimeter_arm);
                            break;
                        case PARTIAL:
                            systemStateString = activity.getString(R.string.partial_arm);
                            break;
                        default:
                            break;
                    }
                    String systemStrLowerCase = activity.getString(R.string.system).toLowerCase();
                    String capitalizeSystemStr = systemStrLowerCase.substring(0, 1).toUpperCase() +
                            systemStrLowerCase.substring(1, systemStrLowerCase.length());
                    RGSystem.getInstance().isGroupsReadyMessage(partitionID);
                    String message = activity.getString(R.string.system_is_not_ready);

                    // Weak references let the dialog callbacks skip their work if the activity or
                    // this element is gone by the time a button is pressed.
                    final WeakReference<FragmentActivity> weakActivity = new WeakReference<>((FragmentActivity)activity);
                    final WeakReference<SecurityElementLayout> weakThis = new WeakReference<>(this);
                    // The positive button continues only when exactly one zone is open: it
                    // bypasses that zone and then sends the stored operation. With zero or several
                    // open zones, or a cancelled PIN, nothing is sent and the element goes back to
                    // its previous state, as on the negative button. The normal button sends the
                    // operation anyway and shows the failure reasons afterwards.
                    DialogManager.getInstance().showSystemNotReadyDialog(activity, openZones, new RiscoAlertDialog.OnButtonClickListener() {
                        @Override
                        public void onPositiveButtonPressed() {
                            final FragmentActivity activity = weakActivity.get();
                            if(activity == null) {
                                return;
                            }
                            final SecurityElementLayout thisObject = weakThis.get();
                            if(thisObject == null) {
                                return;
                            }
                            if (openZones.size() <= 1) {
                                if (openZones.size() == 1) { // let bypass the zone and see what happens next
                                    if (RGSystem.getInstance().shouldEnterPinCode()){
                                        final DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                                        dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                                            @Override
                                            public void onCorrectPINCodeEntered() {
                                                SecurityElementLayout securityElementLayout = weakThis.get();
                                                if(securityElementLayout == null) {
                                                    return;
                                                }
                                                // The operation is stored before bypassing so the
                                                // bypass callback knows what to send.
                                                mOperationAfterBypass = status;
                                                securityElementLayout.bypassZone(openZones.get(0));
                                            }

                                            @Override
                                            public void onPINCodeCancel() {
                                                // A cancelled PIN rolls the knob back to the state
                                                // before the change.
                                                operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                                            }
                                        });
                                        dialogPinCode.show(activity.getSupportFragmentManager(), null);
                                    } else {
                                        mOperationAfterBypass = status;
                                        thisObject.bypassZone(openZones.get(0));
                                    }
                                } else {
                                    operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                                }
                            } else {
                                operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                            }
                        }

                        @Override
                        public void onNegativeButtonPressed() {
                            operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                        }

                        @Override
                        public void onNormalButtonPressed() {
                            showMoreInfoDialog(status);
                        }
                    });
                }
        } else { // partition
            // Disarm skips the site check that arming has, and it returns after its own PIN
            // handling so the arm path below does not run.
            if (status == SecurityElementStatus.DISARMED) {
                if (RGSystem.getInstance().shouldEnterPinCode()) {
                    partButton.setEnabled(false);
                    final DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                    dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                        @Override
                        public void onCorrectPINCodeEntered() {
                            performOperationForPartition(status, null);
                        }

                        @Override
                        public void onPINCodeCancel() {
                            arrangeElementInPositionAfterOperation();
                        }
                    });
                    FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                    if (!ICAPI.canReturnResponseToActivity()){
                        return;
                    }
                    dialogPinCode.show(fm, null);
                } else {
                    performOperationForPartition(status, null);
                }
                return;
            }

            // Arming with a PIN needs a site id. A missing site or an id of 0 puts the knob back
            // to the real state without prompting.
            if (RGSystem.getInstance().shouldEnterPinCode()) {
                Site site = RGSystem.getInstance().getSite();
                if (site == null || site.getId() == 0) {
                    arrangeElementInPositionAfterOperation();
                    return;
                }
                partButton.setEnabled(false);
                final DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                    @Override
                    public void onCorrectPINCodeEntered() {
                        performOperationForPartition(status, null);
                    }

                    @Override
                    public void onPINCodeCancel() {
                        arrangeElementInPositionAfterOperation();
                    }
                });
                FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                if (!ICAPI.canReturnResponseToActivity()){
                    return;
                }
                dialogPinCode.show(fm, null);
            } else {
                performOperationForPartition(status, null);
            }
        }

    }

    /**
     * Sends the operation anyway, with a callback that runs after the request completes and shows
     * DialogSystemReadyMoreInfo with the fail reasons. The callback is called with a null Message,
     * which it does not read.
     */
    private void showMoreInfoDialog(final SecurityElementStatus status) {
        if (isGroup) {
                    performOperationForGroupElement(status, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    DialogSystemReadyMoreInfo dialogFragment = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                    String eventName = status.name();
                    // The localized event name falls back to the enum name if the lookup throws,
                    // for example when the cast to FragmentActivity fails.
                    try {
                        if (status == SecurityElementStatus.PARTIAL) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.partial);
                        } else if (status == SecurityElementStatus.ARMED) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.arm);
                        } else if (status == SecurityElementStatus.DISARMED) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.disarm);
                        } else if (status == SecurityElementStatus.PERIMETER) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.perimeter);
                        }
                    } catch (Exception e) {
                        eventName = status.name();
                    }
                    dialogFragment.setEventName(eventName);
                    // Fail reasons come from RGSystem for this group within the partition.
                    List<MoreInfoData> data = RGSystem.getInstance().systemReadyMoreInfoMsgFoGroup(partitionID, groupID, status);
                    dialogFragment.setFailReasonData(data);
                    dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), null);
                    return true;
                }
            });
        } else {
            performOperationForPartition(status, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    DialogSystemReadyMoreInfo dialogFragment = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                    String eventName = status.name();
                    try {
                        if (status == SecurityElementStatus.PARTIAL) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.partial);
                        } else if (status == SecurityElementStatus.ARMED) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.arm);
                        } else if (status == SecurityElementStatus.DISARMED) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.disarm);
                        } else if (status == SecurityElementStatus.PERIMETER) {
                            eventName = ((FragmentActivity)activity).getResources().getString(R.string.perimeter);
                        }
                    } catch (Exception e) {
                        eventName = status.name();
                    }
                    dialogFragment.setEventName(eventName);
                    List<MoreInfoData> data;
                    // A partition element asks for its own reasons; the global element asks by
                    // group id.
                    if(partitionID != -1) {
                        data = RGSystem.getInstance().systemReadyMoreInfoMsg(partitionID, status);
                    } else {
                        data = RGSystem.getInstance().systemReadyMoreInfoMsgForGlobal(groupID, status);
                    }
                    dialogFragment.setFailReasonData(data);
                    dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), null);
                    return true;
                }
            });
        }
    }
    private boolean isPartitionElementReady(SecurityElementStatus status) {
        if (partitionID == -1) { // global
            return RGSystem.getInstance().isSystemReady();
        }
        
        boolean ready = true;
        Partition partition =  RGSystem.getInstance().getPartition(partitionID);
        if(partition != null) {
            int readyState = partition.getReadyState();
            if (status == SecurityElementStatus.PARTIAL) {
                if (readyState != -1) {
                    if (readyState == ReadyState.NotReady){
                        ready = false;
                    }
                }
            } else if (status == SecurityElementStatus.ARMED) {
                if (readyState != -1) {
                    if (readyState == ReadyState.NotReady || readyState == ReadyState.PartialReady){
                        ready = false;
                    }
                }
            }
            return ready;
        } else
            return ready;
    }
    /**
     * Maps the target state to the codes the two request kinds use, then sends it. Example: ARMED
     * becomes SystemStatusFullArm for the whole-system request and AwayArm for a partition
     * request. PERIMETER has no mapping and gets -1 for both.
     */
    private void performOperationForPartition(final SecurityElementStatus status, Handler.Callback callback) {
        final int statusCode;
        final int armedState;
        if (status == SecurityElementStatus.PARTIAL) {
            statusCode = SystemStatus.SystemStatusPartialArm;
            armedState = ArmedState.PartialArm;
        } else if (status == SecurityElementStatus.DISARMED) {
            statusCode = SystemStatus.SystemStatusDisarmed;
            armedState = ArmedState.Disarm;
        } else if (status == SecurityElementStatus.ARMED) {
            statusCode = SystemStatus.SystemStatusFullArm;
            armedState = ArmedState.AwayArm;
        } else {
            statusCode = -1;
            armedState = -1;
        }

        // A partition element sends a one-item list holding a new Partition with only the target
        // armed state plus the current alarm and ready state, which makes setSystemStatus use the
        // per-partition request.
        if (partitionID >= 0) {
            RGSystem system = RGSystem.getInstance();
            Partition partition = system.getPartition(partitionID);
            if(partition == null) {
                // A partition missing from RGSystem is reported as offline when no panel state is
                // known or the panel is offline, and as an unexpected error otherwise; nothing is
                // sent.
                if(system.getControlPanelState() == null || system.getControlPanelState().getState() == null || !system.isPanelOnline()) {
                    onRequestFailed(getContext().getString(R.string.panel_offline_error));
                }
                else {
                    onRequestFailed(getContext().getString(R.string.unexpexted_error));
                }
                return;
            }
            ArrayList<Partition> partitionArray = new ArrayList<>();
            Partition partitionNew = new Partition();
            partitionNew.setArmedState(armedState);
            partitionNew.setAlarmState(partition.getAlarmState());
            partitionNew.setReadyState(partition.getReadyState());
            partitionNew.setId(partitionID);
            partitionArray.add(partitionNew);
            setSystemStatus(statusCode, partitionArray, callback);
        } else if (partitionID == -1) {
            setSystemStatus(statusCode, null, callback);
        }
    }
    private boolean isZoneIn(ArrayList<Zone> openZones,Zone tempZone){
        for (Zone zone : openZones) {
            if(zone.getZoneID() == tempZone.getZoneID()){
                return true;
            }
        }
        return false;
    }
    /**
     * Builds a group arm request; any state other than ARMED returns at once.
     */
    private void performOperationForGroupElement(final SecurityElementStatus status, Handler.Callback callback) {
        if (status != SecurityElementStatus.ARMED) {
            return;
        }

        if (partitionID >= 0) {
            ArrayList<Partition> partitionArray = new ArrayList<>();
            Partition partition = RGSystem.getInstance().getPartition(partitionID);
            Partition partitionNew = new Partition();
            ArrayList<Group> groupArray = new ArrayList<>();
            Group group;
            Group groupNew = new Group();
            // Finds this group in the partition and marks its copy for arming. If no group
            // matches, the copy keeps the fields a new Group starts with.
            for (int i = 0; i < partition.getGroups().size(); i++) {
                group = partition.getGroups().get(i);
                if (groupID == group.getId()) {
                    groupNew.setState(GroupState.Arm);
                    groupNew.setId(group.getId());
                    break;
                }
            }
            groupArray.add(groupNew);
            // The partition itself is sent with ArmedState.NotSet, and the group list carries the
            // arm.
            partitionNew.setArmedState(ArmedState.NotSet);
            partitionNew.setAlarmState(partition.getAlarmState());
            partitionNew.setReadyState(partition.getReadyState());
            partitionNew.setId(partition.getId());
            partitionNew.setGroups(groupArray);
            partitionArray.add(partitionNew);
            // A status of -1 together with a list selects the per-partition request in
            // setSystemStatus.
            setSystemStatus(-1, partitionArray, callback);
        } else if (partitionID == -1) {
            // Should get all partitions that contain the combined group
            // and arm all of them.
            ArrayList<Partition> partitionArray = new ArrayList<>();
            // Global group: every partition that lists this group id gets its own entry, and
            // partitions without groups are skipped. If no partition holds the group, the empty
            // list is still sent.
            ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();
            for (Partition partition: partitions) {
                if (partition.getGroups() == null) {
                    continue;
                }
                boolean found = false;
                ArrayList<Group> groupArray = new ArrayList<>();
                Group groupNew = new Group();
                Group group;
                for (int i = 0; i < partition.getGroups().size(); i++) {
                    group = partition.getGroups().get(i);
                    if (groupID == group.getId()) {
                        found = true;
                        groupNew.setState(GroupState.Arm);
                        groupNew.setId(group.getId());
                        break;
                    }
                }
                if (found) {
                    groupArray.add(groupNew);
                    Partition partitionNew = new Partition();
                    partitionNew.setArmedState(ArmedState.NotSet);
                    partitionNew.setAlarmState(partition.getAlarmState());
                    partitionNew.setReadyState(partition.getReadyState());
                    partitionNew.setId(partition.getId());
                    partitionNew.setGroups(groupArray);
                    partitionArray.add(partitionNew);
                }
            }
            setSystemStatus(-1, partitionArray, callback);
        }
    }
    private void performOperationForGroup(final SecurityElementStatus status, Handler.Callback callback) {
        if (status != SecurityElementStatus.ARMED) {
            return;
        }
        if(!isGroupReady() && callback == null) {
            setBusy(true);
            ArrayList<Partition> partitions;
            if (partitionID == -1) { // is global
                partitions = RGSystem.getInstance().getPartitionForGroup(groupID);
            } else {
                partitions = new ArrayList<>();
                partitions.add(RGSystem.getInstance().getPartition(partitionID));
            }
            ArrayList<Zone> openZones = null;
            for (Partition partition : partitions) {
                int readyState = partition.getReadyState();
                if (readyState != ReadyState.NotReady) {
                    continue;
                }
                boolean ready = true;
                for (Group group : partition.getGroups()) {
                    if (group.getId() == groupID) {
                        if(group.getState() != GroupState.NotReady){
                            ready = false;
                        }
                    }
                }
                if (!ready) {
                    continue;
                }
                ArrayList<Zone> tempOpenZones = RGSystem.getInstance().getAllOpenZonesForPartition(partition.getId());
                if (openZones == null) {
                    openZones = new ArrayList<>();
                }
                for (Zone zone: tempOpenZones) {
                    if (!isZoneIn(openZones, zone)) {
                        openZones.add(zone);
                    }
                }
            }
            if (openZones == null) {
                openZones = new ArrayList<>();
            }
            String systemStateString;
            switch (status) {
                case DISARMED:
                    systemStateString = activity.getString(R.string.disarm);
                    break;
                case ARMED:
                    systemStateString = activity.getString(R.string.arm);
                    break;
                case PERIMETER:
                    systemStateString = activity.getString(R.string.perimeter_arm);
                    break;
                case PARTIAL:
                    systemStateString = activity.getString(R.string.partial_arm);
                    break;
                default:
                    break;
            }
            String systemStrLowerCase = activity.getString(R.string.system).toLowerCase();
            String capitalizeSystemStr = systemStrLowerCase.substring(0, 1).toUpperCase() +
                    systemStrLowerCase.substring(1, systemStrLowerCase.length());
            String message = null;
            if (RGSystem.getInstance().isGroupsReadyMessage(partitionID) == null) {
                message = activity.getString(R.string.system_is_not_ready);
            }
            final WeakReference<FragmentActivity> weakActivity = new WeakReference<>((FragmentActivity)activity);
            final WeakReference<SecurityElementLayout> weakThis = new WeakReference<>(this);
            final ArrayList<Zone> finalOpenZones = openZones;
            DialogManager.getInstance().showSystemNotReadyDialog(activity, openZones, new RiscoAlertDialog.OnButtonClickListener() {
                @Override
                public void onPositiveButtonPressed() {
                    FragmentActivity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }
                    final SecurityElementLayout securityElementLayout = weakThis.get();
                    if(securityElementLayout == null) {
                        return;
                    }
                    if (finalOpenZones.isEmpty()) {
                        operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                    } else if (finalOpenZones.size() > 1) {
                        operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                    } else if (finalOpenZones.size() == 1) { // let bypass the zone and see what happens next
                        if (RGSystem.getInstance().shouldEnterPinCode()){
                            final DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                            dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                                @Override
                                public void onCorrectPINCodeEntered() {
                                    SecurityElementLayout securityElementLayout = weakThis.get();
                                    if(securityElementLayout == null) {
                                        return;
                                    }
                                    mOperationAfterBypass = status;
                                    securityElementLayout.bypassZone(finalOpenZones.get(0));
                                }

                                @Override
                                public void onPINCodeCancel() {
                                    operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                                }
                            });
                            dialogPinCode.show(activity.getSupportFragmentManager(), null);
                        } else {
                            mOperationAfterBypass = status;
                            securityElementLayout.bypassZone(finalOpenZones.get(0));
                        }
                    }
                }

                @Override
                public void onNegativeButtonPressed() {
                    SecurityElementLayout securityElementLayout = weakThis.get();
                    if(securityElementLayout == null) {
                        return;
                    }
                    operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                }

                @Override
                public void onNormalButtonPressed() {
                    SecurityElementLayout securityElementLayout = weakThis.get();
                    if(securityElementLayout == null) {
                        return;
                    }
                    operationForElementDone(mStatusPrevious, mExitDelayCountDown);
                    securityElementLayout.showMoreInfoDialog(status);
                }
            });
            return;
        }

        if (partitionID >= 0) {
            ArrayList<Partition> partitionArray = new ArrayList<>();
            Partition partition = RGSystem.getInstance().getPartition(partitionID);
            Partition partitionNew = new Partition();
            ArrayList<Group> groupArray = new ArrayList<>();
            Group group;
            Group groupNew = new Group();
            for (int i = 0; i < partition.getGroups().size(); i++) {
                group = partition.getGroups().get(i);
                if (groupID == group.getId()) {
                    groupNew.setState(GroupState.Arm);
                    groupNew.setId(group.getId());
                    break;
                }
            }
            groupArray.add(groupNew);
            partitionNew.setArmedState(ArmedState.NotSet);
            partitionNew.setAlarmState(partition.getAlarmState());
            partitionNew.setReadyState(partition.getReadyState());
            partitionNew.setId(partition.getId());
            partitionNew.setGroups(groupArray);
            partitionArray.add(partitionNew);
            setSystemStatus(-1, partitionArray, callback);
        } else if (partitionID == -1) {
            // Should get all partitions that contain the combined group
            // and arm all of them.
            ArrayList<Partition> partitionArray = new ArrayList<>();
            ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();
            for (Partition partition: partitions) {
                if (partition.getGroups() == null) {
                    continue;
                }
                boolean found = false;
                ArrayList<Group> groupArray = new ArrayList<>();
                Group groupNew = new Group();
                Group group;
                for (int i = 0; i < partition.getGroups().size(); i++) {
                    group = partition.getGroups().get(i);
                    if (groupID == group.getId()) {
                        found = true;
                        groupNew.setState(GroupState.Arm);
                        groupNew.setId(group.getId());
                        break;
                    }
                }
                if (found) {
                    groupArray.add(groupNew);
                    Partition partitionNew = new Partition();
                    partitionNew.setArmedState(ArmedState.NotSet);
                    partitionNew.setAlarmState(partition.getAlarmState());
                    partitionNew.setReadyState(partition.getReadyState());
                    partitionNew.setId(partition.getId());
                    partitionNew.setGroups(groupArray);
                    partitionArray.add(partitionNew);
                }
            }
            setSystemStatus(-1, partitionArray, callback);
        }
    }

    /**
     * Returns true when RGSystem reports partitionID ready, when it reports this group's state
     * ready, or when no partition list is found for the group. In every other case the result is
     * false.
     */
    private boolean isGroupReady() {
        if(RGSystem.getInstance().isSystemReady(partitionID)) {
            return true;
        }
        boolean ready = RGSystem.getInstance().isGroupStateReady(partitionID, groupID);
        if(ready) {
            return ready;
        } else {
            ArrayList<Partition> partitions;
            // The global element looks at every partition containing the group; a partition
            // element looks only at its own partition.
            if (partitionID == -1) { // is global
                partitions = RGSystem.getInstance().getPartitionForGroup(groupID);
            } else {
                partitions = new ArrayList<>();
                partitions.add(RGSystem.getInstance().getPartition(partitionID));
            }
            if (partitions == null) {
                return true;
            }
            for (Partition partition : partitions) {
                int readyState = partition.getReadyState();
                if (readyState == ReadyState.NotReady) {
                    boolean groupReady = true;
                    for (Group group : partition.getGroups()) {
                        if (group.getId() == groupID) {
                            if(group.getState() != GroupState.NotReady){
                                groupReady = false;
                            }
                        }
                    }
                    if (groupReady && RGSystem.getInstance().getAllOpenZonesForPartition(partition.getId()).size() > 0) {
                        return false;
                    }
                }
            }
        }
        return ready;
    }
    /**
     * Sends the request on a background thread. partitionArray selects the per-partition arm;
     * otherwise a status other than -1 sends the whole-system arm. The loading dialog appears only
     * when a callback is given, and it is dismissed just before the callback runs or when
     * authentication fails. The activity must be a MainScreen for the connectivity check.
     */
    private void setSystemStatus(final int status, final ArrayList<Partition> partitionArray, final Handler.Callback callback) {
        if (callback!= null) {
            DialogManager.getInstance().showLoadingDialog(activity, "");
        }
        // The knob is disabled and the spinner shown for the whole request; the final placement
        // from RGSystem enables the knob again.
        partButton.setEnabled(false);
        progressBar.setVisibility(VISIBLE);

        //Check if we have connection
        boolean isAppConnected = ((MainScreen)this.activity).isConnected();
        // With no network the request is dropped: an error dialog is shown and the knob returns to
        // the real state.
        if(!isAppConnected) {
            DialogManager.getInstance().showErrorDialog(this.activity, this.activity.getString(R.string.no_network_error), this.activity.getString(R.string.no_network), null);
            partButton.setEnabled(true);
            arrangeElementInPositionAfterOperation();
            return;
        }

        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        final WeakReference<SecurityElementLayout> weakThis = new WeakReference<>(this);

        // Network work runs off the UI thread; every view change below is posted back with
        // runOnUiThread.
        ICAPI.executeAsync(new Runnable() {
            @Override
            public void run() {

                final RGSystem system = RGSystem.getInstance();
                final RGUser user = RGUser.getInstance();
                final ICAPI icapi = new ICAPI();

                if(!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())) {
                    Activity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SecurityElementLayout securityElementLayout = weakThis.get();
                            if(securityElementLayout == null) {
                                return;
                            }
                            if (callback != null) {
                                DialogManager.getInstance().dismissDialog();
                            }
                            securityElementLayout.arrangeElementInPositionAfterOperation();
                        }
                    });
                    return;
                }

                // Per-partition request, used by partition elements and by every group element.
                if(partitionArray != null) {
                    PartArm partArm = icapi.controlPanelPartArm(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                            user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), partitionArray);

                    Activity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            SecurityElementLayout securityElementLayout = weakThis.get();
                            if(securityElementLayout == null) {
                                return;
                            }

                            // The knob is re-enabled as soon as the response arrives, before the
                            // result is evaluated.
                            securityElementLayout.partButton.setEnabled(true);

                        }
                    });

                    // The stored state is updated only when ICAPI.isError reports no error and the
                    // response carries a panel state.
                    if(!ICAPI.isError(weakActivity.get(), partArm.getResponseState())) {

                        ControlPanelState controlPanelState = partArm.getControlPanelState();

                        if(controlPanelState != null) {

                            ArrayList<Partition> partitions = controlPanelState.getStatus().getPartitions();

                            // For a partition element, the returned partition with the sent id is
                            // compared with the requested armed state. A mismatch means the arm
                            // did not take effect, so besides storing the state,
                            // RGSystem.showAramFailedElement is called.
                            if(!isGroup) {

                                for(Partition partition : partitions) {
                                    if(partition.getId() == partitionArray.get(0).getId()) {
                                        if(partition.getArmedState() == partitionArray.get(0).getArmedState()) {
                                            RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
                                        } else {
                                            //Set Partitions
                                            RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);

                                            //Check if arming failed and if yes set error message
                                            RGSystem.getInstance().showAramFailedElement(activity, partitionArray, partitions, status);
                                        }
                                        break;
                                    }
                                }
                            } else {

                                // isGroupChange becomes true when a group's requested state
                                // differs from the state the panel returned for it, which is
                                // treated as the arm not taking effect.
                                boolean isGroupChange = false;
                                for(Partition partitionA : partitionArray) {
                                    for(Partition partitionB : partitions) {
                                        if(partitionB.getId() == partitionA.getId()) {
                                            if(partitionB.getGroups() != null) {
                                                for(Group groupB : partitionB.getGroups()) {
                                                    for(Group groupA : partitionA.getGroups()) {
                                                        if(groupA.getId() == groupB.getId()) {
                                                            if(groupA.getState() != groupB.getState()) {
                                                                isGroupChange = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // A single partition uses the partition-level failure call;
                                // several partitions (a global group) use the global group variant
                                // with groupID.
                                if(partitionArray.size() == 1) {
                                    if(isGroupChange) {

                                        //Set Partitions
                                        RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);

                                        //Check if arming failed and if yes set error message
                                        RGSystem.getInstance().showAramFailedPartitionGlobal(weakActivity.get(), partitionArray.get(0), partitions, SecurityElementStatus.ARMED);
                                    } else {
                                        RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
                                    }
                                } else {
                                    if(isGroupChange) {
                                        //Set Partitions
                                        RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);

                                        //Check if arming failed and if yes set error message
                                        RGSystem.getInstance().showAramFailedGlobalGroupElement(activity, partitionArray, partitions, groupID, SecurityElementStatus.ARMED);
                                    } else {
                                        RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
                                    }
                                }
                            }
                        }
                    }
                }else if(status != -1) {

                    // Whole-system request with the status code, used by the global partition
                    // element.
                    Arm arm = icapi.controlPanelArm(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                            user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), status);

                    Activity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SecurityElementLayout securityElementLayout = weakThis.get();
                            if(securityElementLayout == null) {
                                return;
                            }
                            securityElementLayout.partButton.setEnabled(true);
                        }
                    });

                    if(!ICAPI.isError(weakActivity.get(), arm.getResponseState())) {
                        RGSystem.getInstance().setSystemStateAfterSetRequests(arm.getControlPanelState(), null);
                    }
                }

                // After either request, the element is placed again from RGSystem, and only then
                // does the waiting callback run.
                Activity activity = weakActivity.get();
                if(activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        SecurityElementLayout securityElementLayout = weakThis.get();
                        if(securityElementLayout == null) {
                            return;
                        }

                        securityElementLayout.arrangeElementInPositionAfterOperation();

                        if (callback!= null) {
                            DialogManager.getInstance().dismissDialog();
                            callback.handleMessage(null);
                        }
                    }
                });
            }
        });
    }
    private void showZoneOpenList(final List<MoreInfoData> zoneNames, final SecurityElementStatus status) {

        DialogSystemReadyMoreInfo dialogFragment = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
        String eventName = status.name();
        try {
            if (status == SecurityElementStatus.PARTIAL) {
                eventName = ((FragmentActivity)activity).getResources().getString(R.string.partial);
            } else if (status == SecurityElementStatus.ARMED) {
                eventName = ((FragmentActivity)activity).getResources().getString(R.string.arm);
            } else if (status == SecurityElementStatus.DISARMED) {
                eventName = ((FragmentActivity)activity).getResources().getString(R.string.disarm);
            } else if (status == SecurityElementStatus.PERIMETER) {
                eventName = ((FragmentActivity)activity).getResources().getString(R.string.perimeter);
            }
        } catch (Exception e) {
            eventName = status.name();
        }
        dialogFragment.setEventName(eventName);
        dialogFragment.setFailReasonData(zoneNames);
        dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), null);
    }

    /**
     * Re-reads the live state from RGSystem and places the knob there through
     * operationForElementDone, which also restarts the countdown display when an exit delay is
     * running. It runs after cancellations and after finished or failed requests.
     */
    private void arrangeElementInPositionAfterOperation(){
        ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();
        if (isGroup) {
            ArrayList<Group> groups;
            // The global group element searches the global group list; a partition group element
            // searches only its partition's groups. With no list it returns without placing the
            // knob.
            if (partitionID == -1) { // global
                groups = RGSystem.getInstance().getGlobalGroups(); // get all groups and fix the position
            } else {
                groups = RGSystem.getInstance().getGroupsForPartition(partitionID); // get the selected group
            }

            if (groups == null) {
                return;
            }

            for (Group group: groups) {
                // A group maps to ARMED or DISARMED and keeps the countdown value already held.
                if (groupID == group.getId()) {
                    SecurityElementStatus status = getSecurityElementStatus(group);
                    operationForElementDone(status, mExitDelayCountDown);
                }
            }
        } else {
            if(partitions != null && partitions.size() > 0) {
                for(Partition partition : partitions) {
                    if(partition.getId() == partitionID) {
                        // Example: a partition with ArmedState.PartialArm and an exit delay
                        // timeout of 20 puts the knob at PARTIAL and shows a countdown from 20
                        // when the panel is online.
                        SecurityElementStatus status = getSecurityElementStatus(partition.getArmedState());
                        operationForElementDone(status, partition.getExitDelayTO());
                        break;
                    }
                }
            } else {
                // Without partition data, the whole-system status and the control panel's exit
                // delay timeout are used.
                ControlPanelStatus controlPanelStatus = RGSystem.getInstance().getControlPanelStatus();
                if(controlPanelStatus != null) {
                    mExitDelayCountDown = controlPanelStatus.getExitDelayTimeout();
                }
                SecurityElementStatus status = getSecurityElementStatus(RGSystem.getInstance().getSystemStatusCode());
                operationForElementDone(status, mExitDelayCountDown);
            }
        }
    }

    /**
     * Reports a failed request and then places the knob from the real state. The raw error is
     * logged, then mapped through ConstantsRisco.getPanelStatusError before it is shown.
     */
    public void onRequestFailed(String error) {
        Log.e(TAG, "onRequestFailed() called with: " + "error = [" + error + "]");

        //Map the error to a panel status message
        error = ConstantsRisco.getPanelStatusError(getContext(), error);

        //Error while communicating with panel
        DialogManager.getInstance().showErrorDialog(this.activity, error, this.activity.getString(R.string.connection_error));

        if (!ICAPI.canReturnResponseToActivity()){
            return;
        }

        //Stop progressBar and arrange element in position
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted through runOnUiThread so the view updates happen on the UI thread.
                arrangeElementInPositionAfterOperation();
                partButton.setEnabled(true);
            }
        });
    }

    /**
     * Maps a whole-system status to a knob state. During an alarm the status without the alarm is
     * used, so an alarm does not hide the armed state. Perimeter arm shares the PARTIAL square,
     * and anything unrecognized shows DISARMED.
     */
    public static SecurityElementStatus getSecurityElementStatus(RGSystem.SystemStatusCode systemStatusCode) {

        if(systemStatusCode == RGSystem.SystemStatusCode.ALARM) {
            systemStatusCode = RGSystem.getInstance().getSystemStatusWithoutAlarm();
        }

        if(systemStatusCode == RGSystem.SystemStatusCode.ARMED) {
            return SecurityElementStatus.ARMED;
        } else if (systemStatusCode == RGSystem.SystemStatusCode.PARTIAL_ARMED || systemStatusCode == RGSystem.SystemStatusCode.PERIMETER_ARM) {
            return SecurityElementStatus.PARTIAL;
        } else {
            return SecurityElementStatus.DISARMED;
        }
    }

    /**
     * Maps a partition armed state: AwayArm is ARMED, PartialArm is PARTIAL, and every other
     * value, including unknown ones, is DISARMED.
     */
    public static SecurityElementStatus getSecurityElementStatus(int state) {
        if (state == ArmedState.AwayArm) { //Partition Armed All
            return SecurityElementStatus.ARMED;
        } else if (state == ArmedState.PartialArm) { //Partition Partial Armed
            return SecurityElementStatus.PARTIAL;
        } else {
            return SecurityElementStatus.DISARMED;
        }
    }

    /**
     * A group is ARMED for GroupState.Arm and DISARMED for any other state.
     */
    public static SecurityElementStatus getSecurityElementStatus(Group group) {
        if (group.getState() == GroupState.Arm) {//Group Armed
            return SecurityElementStatus.ARMED;
        } else {
            return SecurityElementStatus.DISARMED;
        }
    }
    /**
     * Removes only the drag listener; the square click listeners stay active.
     */
    public void disableAllMovement() {
        partButton.setOnTouchListener(null);
    }
    /**
     * Starts or refreshes the countdown overlay, and does nothing while the panel is offline or
     * the knob is disabled. The first call after a reset fixes the progress maximum, so a refresh
     * from 30 to 20 seconds shows 10 of 30 elapsed rather than a new bar.
     */
    public void exitDelayCounterShow(int countDownSeconds) {
        if (!RGSystem.getInstance().isPanelOnline()) {
            return;
        }
        if (!partButton.isEnabled()) {
            return;
        }
        mWasInExitDelay = true;
        // Dropping any pending tick first keeps a single one-second tick running across repeated
        // calls.
        mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);
        if (mExitDelayCountDownStart < 0) {
            mExitDelayCountDownStart = countDownSeconds;
            mProgressBarExitDelay.setMax(countDownSeconds);
        }
        mExitDelayCountDown = countDownSeconds;
        mTextViewCounterExitDelay.setText(String.valueOf(mExitDelayCountDown));
        mTextViewCounterExitDelay.setVisibility(VISIBLE);
        mProgressBarExitDelay.setProgress(mExitDelayCountDownStart - mExitDelayCountDown);
        mProgressBarExitDelay.setVisibility(VISIBLE);
        mImageViewStencilExitDelay.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        mHandlerMain.postDelayed(mRunnableExitDelayCountDown, 1000);
        // With a count above EXIT_DELAY_THRESHOLD this hides both arrows.
        fixElementImages();

        // Sizing waits until the stencil has been laid out, then gives the progress bar the
        // stencil's width and height.
        mImageViewStencilExitDelay.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mProgressBarExitDelay.getLayoutParams();
                lp.width = mImageViewStencilExitDelay.getWidth();
                lp.height = mImageViewStencilExitDelay.getHeight();
                mProgressBarExitDelay.setLayoutParams(lp);
            }
        });
    }
    /**
     * Stops the countdown and hides its overlay. The knob is re-enabled only when a countdown was
     * shown or ran out (mWasInExitDelay), so hiding an overlay that never appeared leaves a
     * pending request's disabled knob alone.
     */
    public void exitDelayCounterHide() {
        mExitDelayCountDown = 0;
        mExitDelayCountDownStart = -1;
        mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);
        mTextViewCounterExitDelay.setText("");
        mTextViewCounterExitDelay.setVisibility(GONE);
        mProgressBarExitDelay.setVisibility(GONE);
        mImageViewStencilExitDelay.setVisibility(GONE);
        if (mWasInExitDelay) {
            mWasInExitDelay = false;
            progressBar.setVisibility(GONE);
            partButton.setEnabled(true);
        }
        // With the count reset to 0, the knob image and arrows are restored for mStatus unless the
        // knob is disabled.
        fixElementImages();
    }
    /**
     * Stores the remaining seconds only; nothing is shown until the first layout or a call to
     * exitDelayCounterShow.
     */
    public void setExitDelay(int exitDelayCountDown) {
        mExitDelayCountDown = exitDelayCountDown;
    }

    /**
     * Judged by the counter text view, which is hidden while the knob is disabled even though
     * ticks continue.
     */
    public boolean isExitDelayVisible() {
        return mTextViewCounterExitDelay.getVisibility() == View.VISIBLE;
    }

    /**
     * Busy disables the knob, shows the spinner and hides the arrows; not busy reverses that and
     * restores the status image and arrows.
     */
    public void setBusy(boolean busy) {
        if (busy) {
            partButton.setEnabled(false);
            progressBar.setVisibility(VISIBLE);
            hideArrows();
        } else {
            partButton.setEnabled(true);
            progressBar.setVisibility(GONE);
            fixElementImages();
        }
    }
    /**
     * Marking the countdown as seen makes the next exitDelayCounterHide re-enable the knob.
     */
    public void setWasInExitDelay(boolean wasInExitDelay) {
        this.mWasInExitDelay = wasInExitDelay;
    }
}
