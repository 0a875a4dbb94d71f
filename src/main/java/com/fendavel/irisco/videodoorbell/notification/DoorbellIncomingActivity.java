/*
 * Full-screen call screen for an incoming doorbell ring that can appear over the lock screen and
 * turn the display on. It builds its root FrameLayout in code, checks the RECORD_AUDIO permission,
 * then reads DoorbellNotificationData from the launch intent and adds a CallLiveFragment marked as
 * an unanswered incoming call. If the permission has to be requested, onRequestPermissionsResult
 * adds the fragment instead, or closes the screen on denial. When the screen finishes after a push
 * that said the app was not running, it starts AppLaunchActivity.
 */
package com.fendavel.irisco.videodoorbell.notification;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.videodoorbell.CallLiveFragment;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;

public class DoorbellIncomingActivity extends FragmentActivity {
    private DoorbellNotificationData doorbelPushData;
    /**
     * Id of the root container built in code; fragments are added under it, and onCreate also
     * passes it in the fragment's arguments.
     */
    public static final int CONTENT_VIEW_ID = 10101010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }

        final FrameLayout main = new FrameLayout(this);
        main.setId(CONTENT_VIEW_ID);

        // API 27 and later use the activity methods; older versions set window flags instead,
        // which also dismiss the keyguard and keep the screen on.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(main, new android.app.ActionBar.LayoutParams(
            android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT));

        // Without microphone permission, onCreate returns before building the UI, and
        // onRequestPermissionsResult repeats the fragment setup once the user answers.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, ConstantsRisco.PERMISSION_RECORD_AUDIO);
                return;
            }
        }

        // Skipped after a recreation, when the FragmentManager restores the existing fragment and
        // a second add would stack a duplicate; doorbelPushData then stays null, so finish() will
        // not relaunch the app.
        if(savedInstanceState == null) {
            final Intent intent = getIntent();
            doorbelPushData = (DoorbellNotificationData) intent.getSerializableExtra("VDB_CALL_DATA");

            RingEventProcess.getInstance().clearListeners();

            FragmentManager fm = getSupportFragmentManager();
            CallLiveFragment callLiveFragment = new CallLiveFragment();
            Bundle args = new Bundle();
            // The intent must carry VDB_CALL_DATA; without it doorbelPushData is null and this
            // line throws.
            args.putSerializable("DOOR_DATA", doorbelPushData.doorbell);
            args.putBoolean("APP_IS_NOT_RUNNING", doorbelPushData.appIsNotRunning);

            args.putBoolean("INCOMMING_CALL", true);
            args.putBoolean("INCOMMING_CALL_ANSWERED", false);
            args.putString("DOOR_DATA_CALL", "yes");
            args.putInt("CONTENT_VIEW_ID", CONTENT_VIEW_ID);

            callLiveFragment.setArguments(args);
            fm.beginTransaction()
                .add(CONTENT_VIEW_ID, callLiveFragment).commit();

            Log.d(RingEventProcess.TAG, "UI fragment is build!");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Same setup as in onCreate, reached only after the early return there; this bundle does
        // not include CONTENT_VIEW_ID.
        if(requestCode == ConstantsRisco.PERMISSION_RECORD_AUDIO) {
            // An empty result array, as from a cancelled request, counts as denied and closes the
            // screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final Intent intent = getIntent();
                doorbelPushData = (DoorbellNotificationData) intent.getSerializableExtra("VDB_CALL_DATA");


                RingEventProcess.getInstance().clearListeners();

                FragmentManager fm = getSupportFragmentManager();
                CallLiveFragment callLiveFragment = new CallLiveFragment();
                Bundle args = new Bundle();
                args.putSerializable("DOOR_DATA", doorbelPushData.doorbell);
                args.putBoolean("APP_IS_NOT_RUNNING", doorbelPushData.appIsNotRunning);

                args.putBoolean("INCOMMING_CALL", true);
                args.putBoolean("INCOMMING_CALL_ANSWERED", false);
                args.putString("DOOR_DATA_CALL", "yes");

                callLiveFragment.setArguments(args);
                fm.beginTransaction()
                    .add(CONTENT_VIEW_ID, callLiveFragment).commit();
                Log.d(RingEventProcess.TAG, "UI fragment is build! onRequestPermissionsResult");
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, it becomes the current activity in
        // ConstantsRisco and system dialogs are closed.
        ConstantsRisco.setActivity(this);
        RingEventProcess.getInstance().closeSystemDialogs(this);
        Log.d(RingEventProcess.TAG, "UI activity is onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(RingEventProcess.TAG, "UI activity is onPause");
    }

    /**
     * After super.finish(), a push that reported the app as not running starts AppLaunchActivity
     * from the application instance. NEW_TASK is required when starting from outside an activity
     * context, and CLEAR_TOP with SINGLE_TOP reuses an existing launch activity instead of adding
     * another.
     */
    @Override
    public void finish() {
        super.finish();
        if(doorbelPushData != null && doorbelPushData.appIsNotRunning) {

            final Intent myIntent = new Intent(RiscoApplication.getCurrentInstance(), AppLaunchActivity.class);
            myIntent.setAction(Intent.ACTION_MAIN);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            RiscoApplication.getCurrentInstance().startActivity(myIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
