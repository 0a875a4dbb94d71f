/*
 * Runs the full-screen alarm overlay. startAlarmScreen shows the sliding layout, takes the last
 * alarm event from the system singleton and sets up the view for the current orientation. It then
 * fills in the event text and either an embedded camera fragment or a red radial circle, and
 * dismisses other dialogs so the alarm sits on top. The police button either places a phone call,
 * requesting permissions first and parking a retry runnable in shared state, or opens a report
 * dialog whose positive press sends the event's MSD tag over the network on a background task. The
 * camera fragment calls back through the listener methods to switch the live-view and take-picture
 * buttons. removeAlarmScreen reverses the visible state and unlocks the drawer.
 */
package com.fendavel.irisco;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.SurfingAlarmLayout;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.response.MSDHandle;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the camera fragment's listener and as the button listener of its own report dialog, so
 * the callbacks below arrive from those objects rather than from the activity.
 */
public class AlarmManager implements OnFragmentInteractionListener, CameraFragment.CameraViewListener, RiscoAlertDialog.OnButtonPressedListener{
    private static final String TAG = AlarmManager.class.getSimpleName();
    private MainScreen activity;
    private SurfingAlarmLayout surfingAlarmLayout;
    private RelativeLayout mRelativeLayoutAlarmActivated;
    private View linearLayoutSlidingAlarmView;
    private TextView mTextViewEventDescription;
    private CameraFragment alarmCameraFragment;
    private Button takePictureButton;
    private LinearLayout mLinearLayoutBottom;
    private Button liveViewButton;
    private RelativeLayout mRelativeLayoutAlarmTitle;
    private TextView mTextViewAlarmActivated;
    private ImageButton mImageButtonAlarmArrow;
    private DesignController designController;
    private boolean shouldArmAfterDisarm;
    /**
     * Holds whichever dialog was created last, either the report confirmation or a plain alert
     * from showAlert, so dismissReportToMSDDialog can close either one.
     */
    private RiscoAlertDialog reportToMSDDialog;
    /**
     * Volatile because hasIpCameraInEvent writes it before posting to the UI thread, so the write
     * may come from another thread; setTakePictureButtonVisibility reads it to keep the picture
     * button hidden for IP cameras.
     */
    private volatile boolean mHasIpCamInEvent;

    private ControlPanelEvent alarmEvent;
    /**
     * True from startAlarmScreen until removeAlarmScreen; hide() does not clear it.
     */
    private boolean isAlarmActivated=false;

    /**
     * Resolves every view once from the alarm layout, so that layout must contain all these IDs or
     * the later calls on the fields fail. The take-picture button starts hidden until the camera
     * reports its type.
     */
    public AlarmManager(MainScreen activity , SurfingAlarmLayout surfingAlarmLayout) {
        this.activity = activity;
        this.surfingAlarmLayout = surfingAlarmLayout;
        this.mRelativeLayoutAlarmActivated = surfingAlarmLayout.findViewById(R.id.relativeLayoutAlarmActivated);
        this.linearLayoutSlidingAlarmView = surfingAlarmLayout.findViewById(R.id.linearLayoutSlidingAlarmView);
        this.mTextViewEventDescription = linearLayoutSlidingAlarmView.findViewById(R.id.textViewEventAndTimeMain);
        this.takePictureButton = linearLayoutSlidingAlarmView.findViewById(R.id.takePictureButtonAlarm);
        this.mLinearLayoutBottom = linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutBottom);
        this.liveViewButton = mLinearLayoutBottom.findViewById(R.id.liveViewButtonAlarm);
        this.mRelativeLayoutAlarmTitle = linearLayoutSlidingAlarmView.findViewById(R.id.relativeLayoutAlarmTitle);
        this.mTextViewAlarmActivated = surfingAlarmLayout.findViewById(R.id.textViewAlarmActivated);
        this.mImageButtonAlarmArrow = surfingAlarmLayout.findViewById(R.id.imageButtonAlarmArrow);
        takePictureButton.setVisibility(View.GONE);
        this.designController = DesignController.getInstance(activity);
        surfingAlarmLayout.setFragmentManager(activity.getSupportFragmentManager());
    }

    /**
     * start new alarm screen
     */
    protected void startAlarmScreen() {
        // The flags are raised before any view work, so code that checks them sees the alarm as
        // active even while the screen is still being built.
        setAlarmActivated(true);
        SurfingAlarmLayout.notifyChange(true);

        surfingAlarmLayout.setVisibility(View.VISIBLE);
        // Always replaces the stored event with the latest one, so loadEventOnScreen below never
        // needs its own fetch unless the system returns null.
        this.setAlarmEvent(RGSystem.getInstance().getLastAlarmEvent());

        // Only portrait and landscape are handled; any other orientation value leaves the title
        // and bottom bar visibility as it was.
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            showAlarmOnPortrait();
        }else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showAlarmOnLandscape();
        }

        // init alarm event info
        loadEventOnScreen();

        Animation blink = AnimationUtils.loadAnimation(this.activity, R.anim.animation_alarm_text_view);
        this.mTextViewAlarmActivated.startAnimation(blink);
        // A weak reference keeps the layout listener from holding the text view alive if the
        // overlay is torn down before layout happens.
        final WeakReference<TextView> weakTextViewAlarmActivated = new WeakReference<>(this.mTextViewAlarmActivated);
        ViewTreeObserver vto = mTextViewAlarmActivated.getViewTreeObserver();
        // The listener removes itself from this captured observer; the isAlive check skips removal
        // if the observer has since been replaced.
        final ViewTreeObserver observer = vto;
        if (vto != null) {
            // Runs once, after measurement, because the label height is only known then. The
            // bottom bar gets a bottom margin equal to that height so it sits just above the
            // blinking label; for a 60 px label the margins become (0, 3, 0, 60).
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    TextView hardRef = weakTextViewAlarmActivated.get();
                    if ( hardRef== null)
                        return;
                    int height = hardRef.getHeight();

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 3, 0, height);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    mLinearLayoutBottom.setLayoutParams(params);
                    mLinearLayoutBottom.requestLayout();
                    // removeOnGlobalLayoutListener exists from API 16; older devices use the
                    // deprecated name with the same effect.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        if (observer != null && observer.isAlive())
                            observer.removeOnGlobalLayoutListener(this);
                    } else {
                        if (observer != null && observer.isAlive())
                            observer.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // The action bar is hidden and drawer swipes are locked for as long as the alarm is up;
        // removeAlarmScreen unlocks the drawer again.
        this.activity.getActionBar().hide();
        activity.shouldLockDrawerSwipe(true);
        this.surfingAlarmLayout.maximize();
        // Done last, so dialogs opened while the alarm was being built are closed as well.
        bringAlarmToFront();
    }

    private void bringAlarmToFront() {
        DialogManager.getInstance().dismissDialogOnUiThread();
        dismissAllFragmentsDialogs(activity.getSupportFragmentManager());
        dismissAllRiscoAlertDualogs();
    }

    private void dismissAllRiscoAlertDualogs() {
        RiscoAlertDialog.dissmissAll();
    }

    /**
     * Walks the fragment tree depth first, dismissing every DialogFragment with state loss allowed
     * so it does not fail after the activity saved its state. Only added, attached fragments are
     * searched for children, and an exception from one fragment is printed without stopping the
     * loop.
     */
    public void dismissAllFragmentsDialogs(FragmentManager manager)
    {
        List<Fragment> fragments = manager.getFragments();
        if(fragments == null)
            return;
        for (Fragment fragment : fragments)
        {
            if (fragment instanceof DialogFragment)
                ((DialogFragment) fragment).dismissAllowingStateLoss();

            try
            {
                if(fragment != null && fragment.isAdded() && !fragment.isDetached())
                {
                    FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                    if(childFragmentManager != null)
                        dismissAllFragmentsDialogs(childFragmentManager);
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses between two modes. With no event, no MSD record or an expired one, the button places
     * a phone call; otherwise it reports the event. The same condition is checked again on click.
     */
    private void setPoliceButton() {

        Button policeIcon = (Button)this.linearLayoutSlidingAlarmView.findViewById(R.id.policeButtonAlarm);

        if (alarmEvent == null || alarmEvent.getMsd()  == null || RGUser.getInstance().isMSDExpiered(alarmEvent))
        {
            // Two specific package names get a fixed text label and keep the layout's icon; every
            // other build gets the emergency icon, tinted first and then possibly recolored by the
            // design controller.
            if (activity.getPackageName().equals("com.falckalarmdk")) {
                policeIcon.setText(R.string.arc_denmark);
            } else if (activity.getPackageName().equals("com.falckalarmno")) {
                policeIcon.setText(R.string.arc);
            } else {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.emergency_icon_2);
                DrawableCompat.setTint(drawable, Color.parseColor("#9CC2CF"));
                if (this.designController != null) {
                    this.designController.setIconColor(drawable);
                }

                policeIcon.setText(R.string.emergency_call);
                policeIcon.setCompoundDrawablesWithIntrinsicBounds(null,drawable,null,null);

            }
            // The number is resolved at click time. The design flag picks the ARC number or the
            // police number, and a non-empty "emergencynumber" in "app_settings" overrides both.
            // '#' is percent-encoded because it would otherwise start a URI fragment: "112#"
            // becomes "112%23".
            policeIcon.setOnClickListener(v -> {
                // Make the call ...
                String defaultNumber =RGSystem.getInstance().isFalckDesign() ?  RGSystem.getInstance().getArcNumber(): RGSystem.getInstance().getPoliceNumer();
                String emergencyNumberCustom = activity.getSharedPreferences("app_settings", 0).getString("emergencynumber", "");
                String emergencyNumber = (emergencyNumberCustom.equalsIgnoreCase("") ? defaultNumber : emergencyNumberCustom)
                        .replace("#", Uri.encode("#")).replace("*", Uri.encode("*"));
                String uri = "tel:" + emergencyNumber;

                int hasCallPermission = ContextCompat.checkSelfPermission(activity , Manifest.permission.CALL_PHONE);
                int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
                // Both permissions are required: CALL_PHONE for the call itself and
                // READ_PHONE_STATE for the SIM check in isSimAvailable.
                if( hasCallPermission == PackageManager.PERMISSION_GRANTED && hasReadPhoneStatePermission == PackageManager.PERMISSION_GRANTED ) {
                    // The SIM check comes before the empty-number check, so on a device without a
                    // SIM the user sees the cannot-call message even if no number is set.
                    if( !isSimAvailable(  activity.getApplicationContext() )) {
                        showAlert(activity.getString(R.string.cannot_perform_phone_call));
                        return;
                    }

                    if( emergencyNumber.equalsIgnoreCase("")){
                        showAlert(activity.getString(R.string.invalid_phone_no));
                        return;
                    }
                    Intent callIntent = new Intent( Intent.ACTION_CALL, Uri.parse(uri));
                    activity.startActivity(Intent.createChooser(callIntent, emergencyNumber));

                }else {
                    // Without permissions, a runnable is stored under the same request code used
                    // for the permission request. It holds only weak references so it keeps
                    // neither the manager nor the activity alive. When run, it rechecks both
                    // permissions and repeats the SIM and number checks, so it does nothing if
                    // permission is still missing.
                    WeakReference<AlarmManager> weakThis = new WeakReference<>(this);
                    WeakReference<MainScreen> weakActivity = new WeakReference<>(activity);
                    Runnable mapRunnable = () -> {
                        Activity indirectRefActivity = weakActivity.get();
                        if(indirectRefActivity == null )
                            return;
                        AlarmManager indirectRef = weakThis.get();
                        if( indirectRef == null )
                            return;

                        if( ActivityCompat.checkSelfPermission(indirectRefActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(indirectRefActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ) {
                            if( !indirectRef.isSimAvailable(  indirectRefActivity.getApplicationContext() )) {
                                indirectRef.showAlert(indirectRefActivity.getString(R.string.cannot_perform_phone_call));
                                return;
                            }

                            if( emergencyNumber.equalsIgnoreCase("")){
                                indirectRef.showAlert(indirectRefActivity.getString(R.string.invalid_phone_no));
                                return;
                            }
                            Intent call = new Intent( Intent.ACTION_CALL, Uri.parse(uri));
                            indirectRefActivity.startActivity(Intent.createChooser(call, emergencyNumber));
                        }
                    };
                    // request code 3: call phone permission
                    SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_CALL_PHONE , mapRunnable);
                    ActivityCompat.requestPermissions(activity , new String[]{Manifest.permission.CALL_PHONE , Manifest.permission.READ_PHONE_STATE}, ConstantsRisco.PERMISSION_CALL_PHONE);
                }
            });

        }
        else
        {
            // Report mode: the click goes to onReportToMSDClick, which checks expiry again because
            // the event may have expired since the button was built.
            Drawable drawable = activity.getResources().getDrawable(R.drawable.report_to_ms_drawable_icon);
            if(this.designController != null)
                this.designController.setIconColor(drawable);

            policeIcon.setText(R.string.report_to_ms);
            policeIcon.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            policeIcon.setOnClickListener(v -> onReportToMSDClick());
        }


    }

    /**
     * Shows a one-button alert whose positive press only dismisses it. It overwrites
     * reportToMSDDialog, so a later dismissReportToMSDDialog closes this alert instead of an
     * earlier report dialog.
     */
    private void showAlert(String string) {

        reportToMSDDialog = new RiscoAlertDialog(activity, "", string, activity.getString(R.string.ok), false);
        reportToMSDDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                reportToMSDDialog.dismiss();
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
        reportToMSDDialog.show();
    }



    /**
     * Returns false without READ_PHONE_STATE. On API 22 and above it looks for an active
     * subscription in slots 0 and 1 only; below that it treats a non-null SIM serial as present.
     * Any exception also yields false.
     */
    public boolean isSimAvailable(Context context) {
        try{

            int hasCallPermission = ContextCompat.checkSelfPermission(activity , Manifest.permission.READ_PHONE_STATE);
            if( hasCallPermission != PackageManager.PERMISSION_GRANTED   )
                return false;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo activeSubscriptionInfoForSimSlotIndex1 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                SubscriptionInfo activeSubscriptionInfoForSimSlotIndex2 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
                return  (activeSubscriptionInfoForSimSlotIndex1 != null || activeSubscriptionInfoForSimSlotIndex2 != null) ;
            }else{
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String simSerialNumber = telephonyManager.getSimSerialNumber();
                return (simSerialNumber != null);
            }
        }catch (Exception ex){
            return false;
        }


    }

    @Override
    public void onFragmentInteraction(String data) {

    }

    /**
     * Shows an error instead of the dialog when the event is missing, has no MSD record or has
     * expired. Otherwise this object becomes the dialog's listener, so a "yes" lands in
     * onPositiveButtonPressed.
     */
    protected void onReportToMSDClick() {
        if (alarmEvent == null || alarmEvent.getMsd()  == null || RGUser.getInstance().isMSDExpiered(alarmEvent))
        {
            DialogManager.getInstance().showErrorDialog(activity , activity.getString(R.string.ms_event_expired_error) , activity.getString(R.string.report_to_ms));
            return;
        }
        reportToMSDDialog = new RiscoAlertDialog(activity,
                activity.getString(R.string.report_to_ms),
                activity.getString(R.string.report_to_ms_alert_text, alarmEvent.getEventName()),
                activity.getString(R.string.yes),
                true);
        reportToMSDDialog.setButtonListener(this);
        reportToMSDDialog.show();
    }

    /**
     * Nulls the field even when the dialog was not showing, so the next dialog always starts from
     * a clean reference.
     */
    private void dismissReportToMSDDialog() {
        if (reportToMSDDialog != null && reportToMSDDialog.isShowing()){
            reportToMSDDialog.dismiss();
        }
        this.reportToMSDDialog = null;
    }

    /**
     * Sets up the police button first, then the camera or the no-camera circle depending on
     * whether the event has a non-empty VI UID. Last comes the description, such as
     * "Intrusion,\t\t14:05"; Locale.ENGLISH keeps the digits Latin. With no event at all the
     * description shows the loading text.
     */
    public void loadEventOnScreen() {
        if (this.alarmEvent == null)
            this.setAlarmEvent(RGSystem.getInstance().getLastAlarmEvent());
        this.setPoliceButton();

        if (alarmEvent != null && alarmEvent.getViUID() != null && !alarmEvent.getViUID().equals("")) {
            setCameraAlarm();
        } else {
            noCameraAlarm();
        }

        if (this.alarmEvent != null) {
            this.mTextViewEventDescription.setText(alarmEvent.getEventName() + ",\t\t" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(ICAPI.parseDate(alarmEvent.getLogTime(), null)));
        } else {
            this.mTextViewEventDescription.setText(R.string.loading);
        }
    }

    /**
     * Draws a square circle 98% of the screen width with a top margin of 8%. A 1080 px wide screen
     * gives 1058 px and 86 px, because integer division runs before the float conversion. Any
     * alarm camera fragment is then unhooked, its PIN dialog closed and the fragment removed
     * synchronously before the field is cleared.
     */
    private void noCameraAlarm() {
        GradientDrawable gradient = getAlarmGradient();

        this.linearLayoutSlidingAlarmView.findViewById(R.id.frameLayoutForFragmentCamera).setVisibility(View.GONE);
        ((ImageView)this.linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarm)).setVisibility(View.VISIBLE);
        RelativeLayout alarmCircle = (RelativeLayout)this.linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarmBase);
        alarmCircle.setVisibility(View.VISIBLE);
        alarmCircle.setBackground(gradient);
        // Get the screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // Scale the alarm circle
        float newWidth = (displayMetrics.widthPixels * 98) / 100;
        RelativeLayout.LayoutParams lP = (RelativeLayout.LayoutParams) alarmCircle.getLayoutParams();

        lP.height = lP.width = (int)newWidth;
        lP.topMargin = (displayMetrics.widthPixels * 8) / 100;
        alarmCircle.setLayoutParams(lP);

        alarmCircle.invalidate();
        this.setButtonsForNoCamera();

        FragmentManager fm = activity.getSupportFragmentManager();

        if(this.alarmCameraFragment != null) {
            this.alarmCameraFragment.setCameraViewListener(null);
            this.alarmCameraFragment.dismissPinCodeDialog();
            fm.beginTransaction().remove(this.alarmCameraFragment).commitNow();
            this.alarmCameraFragment = null;
        }
        // The event-log camera fragment, if present, has its file playback stopped so it does not
        // keep playing behind the alarm; setCameraAlarm does the same.
        Fragment fragment = fm.findFragmentByTag(CameraFragment.CameraScreenType.EVENT_LOG_TYPE.name());
        if( fragment != null && fragment instanceof CameraFragment){
            ((CameraFragment)fragment).playFileVideoStop();

        }
    }

    /**
     * create camera for alarm
     */
    private void setCameraAlarm() {
        // Any failure here drops a fragment that was never added and falls back to the no-camera
        // layout, so the alarm screen always shows one of the two.
        try{
            FragmentManager fm = activity.getSupportFragmentManager();
            // commitNow would throw on a destroyed manager, so the camera setup is skipped
            // entirely in that case.
            if (fm.isDestroyed()) {
                return;
            }
            this.linearLayoutSlidingAlarmView.findViewById(R.id.frameLayoutForFragmentCamera).setVisibility(View.VISIBLE);
            this.linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarmBase).setVisibility(View.GONE);
            this.linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarm).setVisibility(View.GONE);
            this.linearLayoutSlidingAlarmView.findViewById(R.id.camerasButtonAlarm).setVisibility(View.GONE);
            this.liveViewButton.setEnabled(true);
            // Resets the live-view button to its live-view label and icon in case an earlier
            // camera left it in record mode.
            changeIcon(R.drawable.live_view_button, R.string.live_view);
            this.takePictureButton.setEnabled(true);

            this.alarmCameraFragment = new CameraFragment(CameraFragment.CameraScreenType.ALARM_TYPE, alarmEvent.getViUID());
            this.alarmCameraFragment.setCameraViewListener(this);
            this.alarmCameraFragment.setLiveViewButtonAlarm(liveViewButton);
            // commitNow attaches the fragment synchronously under the ALARM_TYPE tag, replacing
            // any earlier alarm camera in the frame.
            fm.beginTransaction().replace(R.id.frameLayoutForFragmentCamera, this.alarmCameraFragment,CameraFragment.CameraScreenType.ALARM_TYPE.name()).commitNow(); // replace your FrameLayout with fragment object

            Fragment fragment = fm.findFragmentByTag(CameraFragment.CameraScreenType.EVENT_LOG_TYPE.name());
            if( fragment != null && fragment instanceof CameraFragment){
                ((CameraFragment)fragment).playFileVideoStop();
            }


            // Both camera buttons stay hidden, though enabled, until the fragment calls
            // hasIpCameraInEvent to say which one applies.
            this.takePictureButton.setVisibility(View.GONE);
            this.liveViewButton.setVisibility(View.GONE);

            this.takePictureButton.setOnClickListener(e -> alarmCameraFragment.takeImageWasPressed());
            this.liveViewButton.setOnClickListener(e -> this.liveWasPressed());



        }catch (Exception ex){
            ex.printStackTrace();
            if (this.alarmCameraFragment != null && !this.alarmCameraFragment.isAdded()) {
                this.alarmCameraFragment = null;
            }
            noCameraAlarm();
        }
    }


    /**
     * Get the alarm gradient
     *
     * @return the radial gradient drawable
     */
    private GradientDrawable getAlarmGradient() {
        // Get the screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The gradient radius is 45% of the screen width, for example 486 px on a 1080 px screen,
        // and fades from alarm red at the center to the menu background color.
        float rad = (displayMetrics.widthPixels * 45) / 100;

        int[] colors = { activity.getResources().getColor(R.color.alarm_red), activity.getResources().getColor(R.color.menu_background) };
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradient.setGradientRadius(rad);
        gradient.setGradientCenter(0.5f, 0.5f);

        return gradient;
    }

    /**
     * Set the buttons for the situation where we have no camera view
     */
    private void setButtonsForNoCamera() {
        ((Button)this.linearLayoutSlidingAlarmView.findViewById(R.id.camerasButtonAlarm)).setVisibility(View.GONE);

        // Null checks guard the camera buttons, although the constructor resolves both.
        if(this.takePictureButton != null) {
            this.takePictureButton.setVisibility(View.GONE);
        }
        if(this.liveViewButton != null) {
            this.liveViewButton.setVisibility(View.GONE);
        }

        this.linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutImageButtons).invalidate();
    }

    /**
     * Used when the event's camera is not an IP camera: only the take-picture button is shown.
     */
    private void setButtonsForPirCam() {
        if(this.takePictureButton != null) {
            this.takePictureButton.setVisibility(View.VISIBLE);
        }
        if(this.liveViewButton != null) {
            this.liveViewButton.setVisibility(View.GONE);
        }

        this.linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutImageButtons).invalidate();
    }
    /**
     * Set the buttons for the situation where we have an ip camera  view
     *
     */
    private void setButtonsForIpCam() {

        // IP camera mode shows live view only; setTakePictureButtonVisibility also refuses to show
        // the picture button while this mode is flagged.
        if(this.liveViewButton != null) {
            this.liveViewButton.setVisibility(View.VISIBLE);
        }
        if(this.takePictureButton != null) {
            this.takePictureButton.setVisibility(View.GONE);
        }

        this.linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutImageButtons).invalidate();
    }



    /**
     * remove alarm screen from main view
     */
    public void removeAlarmScreen() {
        // Clears the flag and closes any open dialogs before hiding the layout. The action bar is
        // shown again only in the branch without a camera fragment.
        isAlarmActivated=false;
        DialogManager.getInstance().dismissDialog();
        dismissReportToMSDDialog();
        surfingAlarmLayout.setVisibility(View.GONE);
        if (this.alarmCameraFragment != null) {
            this.alarmCameraFragment.setCameraViewListener(null);
            this.alarmCameraFragment.dismissPinCodeDialog();
            // The camera fragment is unhooked and its PIN dialog closed before synchronous
            // removal, so no callbacks arrive during removal.
            activity.getSupportFragmentManager().beginTransaction().remove(this.alarmCameraFragment).commitNow();
        }else{
            activity.actionBarShow();
        }
        activity.shouldLockDrawerSwipe(false);
        SurfingAlarmLayout.notifyChange(false);
    }

    /**
     * Icon padding is 8 dp for labels other than live view and 5 dp for live view; at density 2.75
     * that gives 22 px and 13 px after truncation. Unified, colored and Falck designs always
     * recolor the icon; other designs recolor every label except record, which keeps its
     * drawable's own colors.
     */
    private void changeIcon(int drawable , int string){

        String txt = activity.getString(string);
        this.liveViewButton.setText(txt);
        liveViewButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawable, 0, 0);
        float px = activity.getResources().getDisplayMetrics().density;
        if( string != R.string.live_view)
            liveViewButton.setCompoundDrawablePadding((int) (8*px));
        else
            liveViewButton.setCompoundDrawablePadding((int) (5*px));
        RGSystem system = RGSystem.getInstance();

        if( system.isUnifiedDesign() || system.isColoredDesign() || system.isFalckDesign()) {
            if (this.designController != null) {
                this.designController.setButtonImageColor(liveViewButton);
            }
            return;
        }
        if( string != R.string.record ) {
            if (this.designController != null) {
                this.designController.setButtonImageColor(liveViewButton);
            }
        }

    }

    /**
     * Set the button status
     *
     * @param shouldEnable true if the buttons should be enabled
     */
    @Override
    public void buttonsStatusHasChanged(Boolean shouldEnable , Boolean shouldEnablePicture , Boolean shouldChangeIconToRecord) {
        // A null Boolean means leave that setting unchanged. The icon swap is applied only when
        // shouldEnable is also non-null, because it sits inside that branch.
        if(this.liveViewButton != null && shouldEnable != null) {
            this.liveViewButton.setEnabled(shouldEnable);

            if (shouldChangeIconToRecord != null)
            {
                if( shouldChangeIconToRecord )
                    changeIcon(R.drawable.camera_record_button, R.string.record);
                else
                    changeIcon(R.drawable.live_view_button, R.string.live_view);
            }


        }
        if(this.takePictureButton != null && shouldEnablePicture != null) {
            this.takePictureButton.setEnabled(shouldEnablePicture);
        }
    }

    @Override
    public void hasIpCameraInEvent(boolean hasIpCameraInEvent) {
        // The flag is stored at once and the button changes are posted to the UI thread, so this
        // may be called from any thread.
        mHasIpCamInEvent = hasIpCameraInEvent;
        this.activity.runOnUiThread(() -> {
            if(hasIpCameraInEvent) {
                setButtonsForIpCam();
            } else {
                setButtonsForPirCam();
            }
        });
    }

    /**
     * Live was pressed
     */
    private void liveWasPressed() {
        // Wired only in setCameraAlarm, after the fragment has been created.
        this.alarmCameraFragment.liveWasPressed();

    }

    public void setAlarmEvent(ControlPanelEvent event) {
        alarmEvent = event;
    }

    public ControlPanelEvent getAlarmEvent(){
        return this.alarmEvent;
    }

    public CameraFragment getAlarmFragment() {
        return this.alarmCameraFragment;
    }

    /**
     * Only hides the layout; unlike removeAlarmScreen it keeps the activation flag, the camera
     * fragment and the drawer lock.
     */
    public void hide() {
        surfingAlarmLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPositiveButtonPressed() {
        // Checks expiry again, then shows a loading dialog and does the work on ICAPI.execute:
        // authenticate, send the event's MSD tag, then post the result to the UI thread. If
        // authentication fails the task returns before reaching the UI step.
        if (alarmEvent.getMsd()  == null || RGUser.getInstance().isMSDExpiered(alarmEvent))
        {
            DialogManager.getInstance().showErrorDialog(activity , activity.getString(R.string.ms_event_expired_error) , activity.getString(R.string.report_to_ms));
            return;
        }

        DialogManager.getInstance().showLoadingDialog(activity, null);

        // Only a weak reference to the activity goes to the background task, and each stage checks
        // it, so a finished activity is not kept alive or updated.
        WeakReference<MainScreen> weakActivity = new WeakReference<>(activity);
        ICAPI.execute(()->{
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI api = new ICAPI();
            String username = user.getUserName();

            if (!api.authenticate(weakActivity.get(), username, user.getPassword())) {
                return;
            }
            MSDHandle msdHandle = api.msdHandle(system.getElasURL(), user.getAuthorizationTokenType(username), user.getAuthorizationToken(username), user.getICAPISessionId(username), user.getICAPISiteId(username), alarmEvent.getMsd().getMsdTag());
            MainScreen handle = weakActivity.get();
            if( handle == null )
                return;

            // The error state is read on the background thread, and only the resulting boolean
            // crosses to the UI thread.
            boolean isError = ICAPI.isError(handle, msdHandle.getResponseState());
            handle.runOnUiThread(()->{
                MainScreen physicalActivity = weakActivity.get();
                if( physicalActivity == null )
                    return;
                DialogManager.getInstance().dismissDialog();
                if (!isError) {
                    RiscoAlertDialog alert = new RiscoAlertDialog(physicalActivity, physicalActivity.getString(R.string.alerts), physicalActivity.getString(R.string.event_reported, alarmEvent.getEventName()), physicalActivity.getString(R.string.ok), false);
                    alert.show();
                    // Clearing the MSD record means the next setPoliceButton call treats the event
                    // as non-reportable and shows the call button.
                    alarmEvent.setMsd(null);
                } else {
                    DialogManager.getInstance().showErrorDialog(activity , activity.getString(R.string.ms_event_expired_error) , activity.getString(R.string.report_to_ms));
                }
            });
        });

    }

    @Override
    public void onNegativeButtonPressed() {

    }

    public boolean isAlarmActivated() {
        return this.isAlarmActivated;
    }

    public void setAlarmActivated(boolean alarmActivated) {
        this.isAlarmActivated = alarmActivated;
    }

    /**
     * Delegates to the layout, which tracks whether it is collapsed.
     */
    public boolean isAlarmMinimized() {
        return this.surfingAlarmLayout.isMinimized();
    }

    public SurfingAlarmLayout getSurfingAlarmLayout() {
        return surfingAlarmLayout;
    }

    /**
     * Landscape keeps only the sliding content by hiding the title, arrow, blinking label and
     * bottom bar.
     */
    public void showAlarmOnLandscape() {
        surfingAlarmLayout.setVisibility(View.VISIBLE);
        this.surfingAlarmLayout.maximize();
        mImageButtonAlarmArrow.setVisibility(View.GONE);
        mTextViewAlarmActivated.setVisibility(View.GONE);
        mRelativeLayoutAlarmTitle.setVisibility(View.GONE);
        mLinearLayoutBottom.setVisibility(View.GONE);
    }

    public void showAlarmOnPortrait() {
        surfingAlarmLayout.setVisibility(View.VISIBLE);
        this.surfingAlarmLayout.maximize();
        mRelativeLayoutAlarmTitle.setVisibility(View.VISIBLE);
        mLinearLayoutBottom.setVisibility(View.VISIBLE);
        mTextViewAlarmActivated.setVisibility(View.VISIBLE);
        mImageButtonAlarmArrow.setVisibility(View.VISIBLE);

        // A zero-duration rotation with fillAfter flips the arrow 180 degrees instantly and keeps
        // it flipped.
        RotateAnimation animation = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        mImageButtonAlarmArrow.startAnimation(animation);
    }

    /**
     * VISIBLE is ignored while an IP camera is flagged. GONE and INVISIBLE always apply, and any
     * other value leaves the button unchanged.
     */
    public void setTakePictureButtonVisibility(int visibility) {
        if(takePictureButton == null) {
            return;
        }

        if (visibility == View.VISIBLE && !mHasIpCamInEvent) {
            takePictureButton.setVisibility(View.VISIBLE);
        } else if (visibility == View.GONE) {
            takePictureButton.setVisibility(View.GONE);
        } else if (visibility == View.INVISIBLE) {
            takePictureButton.setVisibility(View.INVISIBLE);
        }
    }


}
