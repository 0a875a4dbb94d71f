/*
 * Runs a four-step form for adding or editing a notification contact (a Follower) and sends the
 * result to a remote service. Steps 1 and 3 collect name, phone and email for a new or existing
 * contact, then push step 2 or 4 onto the back stack with the same Follower. Steps 2 and 4 pick
 * event types and partitions, which onItemsSelected writes into the Follower. saveContact then
 * creates the contact (step 2) or updates it (step 4) on a background thread and mirrors the
 * result into the RGSystem follower list. The screen also lets the user attach a camera or gallery
 * photo, and from steps 3 and 4 delete the contact, with the camera and storage permission
 * requests handled along the way.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralMultiselectionSpinner;
import com.fendavel.irisco.views.GeneralMultiselectionSpinnerPartitions;
import com.fendavel.irisco.views.MultiSelectionSpinner;
import com.fendavel.irisco.views.MultiSelectionSpinner.MultiSelectionType;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Follower;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.response.FollowerResponse;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One fragment class serves all four steps, chosen by mStep. It listens to its own spinners and to
 * the delete buttons.
 */
public class NotificationStepFragment extends Fragment implements MultiSelectionSpinner.MultiSpinnerListener, OnClickListener {

    /**
     * Bundle keys that onSaveInstanceState and onCreate use to save and rebuild mStep, mAlert and
     * the photo URI.
     */
    private static final String ALERT_PANEL_USER_ID_KEY = "alertPanelUserIdKey";
    private static final String ALERT_ID_KEY = "alertIdKey";
    private static final String ALERT_CONTACT_KEY = "alertContactKey";
    private static final String ALERT_EMAIL_KEY = "alertEmailKey";
    private static final String ALERT_PHONE_KEY = "alertPhoneKey";
    private static final String ALERT_LANG_ID_KEY = "alertLangIdKey";
    private static final String ALERT_PARTS_KEY = "alertPartsKey";
    private static final String ALERT_ALERTS_KEY = "alertAlertsKey";
    private static final String ALERT_ENABLED = "alertEnabledKey";
    private static final String STEP_KEY = "stepKey";
    private static final String URI_KEY = "outputUriKey";

    /**
     * Step number 1 to 4: 1 = new contact details, 2 = new contact events and partitions, 3 = edit
     * contact details, 4 = edit contact events and partitions.
     */
    private int mStep;

    /**
     * Follower being built or edited; the contact-details step and the events/partitions step that
     * follows it use the same instance.
     */
    private Follower mAlert;

    private Button mButtonAddImage;

    /**
     * Photo chosen for the contact, either a gallery URI or the camera file. It is passed forward
     * to the next step and stored with the follower on save.
     */
    private Uri outputFileUri;

    /**
     * True when outputFileUri is a file the camera wrote for this screen. Leaving without saving
     * deletes that file, and a successful save clears the flag.
     */
    private boolean isImageFromCamera;

    private RiscoAlertDialog alertDialog;

    /**
     * Request code for the chooser started in openImageIntent; onActivityResult handles only
     * results that carry this code.
     */
    public static final int CAMERA_REQUEST = 1432;

    /**
     * Camera target file made for the current chooser launch. It is used as the result when the
     * camera returns no data, then set back to null.
     */
    private Uri tmpOutputFileUri;

    /**
     * When false, the next backButtonWasPressed call is swallowed and the flag is set to true
     * again. It is cleared when steps 1 and 3 push their next step; the toolbar home item sets it
     * true before going back.
     */
    private boolean shouldGoBack = true;

    /**
     * Constructor used when moving between steps. For step 3 it copies the contact fields and both
     * group lists into a new Follower, so edits change the copy and not the passed instance until
     * saveContact puts it into the follower list by id. Other steps keep the passed instance
     * itself.
     */
    public NotificationStepFragment(int step, Follower alert, Uri outputFileUri) {
        mStep = step;
        this.outputFileUri = outputFileUri;
        if (step == 3) {
            mAlert = new Follower();

            mAlert.setContact(alert.getContact());

            mAlert.setEmail(alert.getEmail());
            mAlert.setPhone(alert.getPhone());
            mAlert.setFollowerId(alert.getFollowerId());
            mAlert.setLangId(alert.getLangId());

            mAlert.setPartAssociationCSV(alert.getPartAssociationCSV());

            // Copies the lists element by element; a null source becomes an empty list.
            ArrayList<Integer> activeGroupsPerEmail = new ArrayList<Integer>();
            if (alert.getActiveGroupsPerEmail() != null) {
                for (int i = 0; i < alert.getActiveGroupsPerEmail().size(); i++) {
                    activeGroupsPerEmail.add(alert.getActiveGroupsPerEmail().get(i));
                }
            }
            mAlert.setActiveGroupsPerEmail(activeGroupsPerEmail);

            ArrayList<Integer> activeGroupsPerSMS = new ArrayList<Integer>();
            if (alert.getActiveGroupsPerSMS() != null) {
                for (int i = 0; i < alert.getActiveGroupsPerSMS().size(); i++) {
                    activeGroupsPerSMS.add(alert.getActiveGroupsPerSMS().get(i));
                }
            }

            // SMS groups are copied only when the contact has a non-empty phone; with no phone the
            // copy keeps whatever default the new Follower has.
            if (alert.getPhone() != null && !alert.getPhone().equals("")) {
                mAlert.setActiveGroupsPerSMS(activeGroupsPerSMS);
            }

            mAlert.setEnabled(alert.isEnabled());
        } else {
            mAlert = alert;
        }
        // A new contact (step 1) starts with the signed-in user's language code.
        if (step == 1) {
            mAlert.setLangId(RGUser.getInstance().getLanguageCode());
        }
    }

    /**
     * No-argument constructor, so the framework can recreate the fragment; onCreate then rebuilds
     * mStep and mAlert from the saved Bundle.
     */
    public NotificationStepFragment() {

    }

    public static NotificationStepFragment newInstance() {
        return new NotificationStepFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the step, photo URI and Follower fields come back from the keys written by
        // onSaveInstanceState. Strings that were never saved come back null.
        if (savedInstanceState != null) {
            mStep = savedInstanceState.getInt(STEP_KEY);

            String outputUriPath = savedInstanceState.getString(URI_KEY);
            if (outputUriPath != null) {
                outputFileUri = Uri.parse(outputUriPath);
            }

            mAlert = new Follower();
            mAlert.setFollowerId(savedInstanceState.getInt(ALERT_ID_KEY));

            String contact = savedInstanceState.getString(ALERT_CONTACT_KEY);
            mAlert.setContact(contact);
            String email = savedInstanceState.getString(ALERT_EMAIL_KEY);
            mAlert.setEmail(email);
            String phone = savedInstanceState.getString(ALERT_PHONE_KEY);
            mAlert.setPhone(phone);
            String langId = savedInstanceState.getString(ALERT_LANG_ID_KEY);
            mAlert.setLangId(langId);
            String partsCSV = savedInstanceState.getString(ALERT_PARTS_KEY);
            mAlert.setPartAssociationCSV(partsCSV);
            mAlert.setEnabled(savedInstanceState.getBoolean(ALERT_ENABLED));

            // Event choices were saved as seven comma-separated 0/1 flags, in spinner order. For
            // example "1,0,0,1,0,0,0" turns into selected flags for items 0 and 3. onItemsSelected
            // then rebuilds the group lists from those flags.
            String alertsString = savedInstanceState.getString(ALERT_ALERTS_KEY);
            if (alertsString != null) {
                System.out.println("alertsString-----------" + alertsString);
                String[] actveAlertsSplit = alertsString.split(",");
                boolean[] selected = new boolean[actveAlertsSplit.length];
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = Integer.parseInt(actveAlertsSplit[i]) == 1 ? true : false;
                }
                onItemsSelected(selected, MultiSelectionType.EVENTS);
            }
        }
    }

    /**
     * Builds one layout for all steps and shows or hides parts by mStep. Steps 1 and 3 show the
     * text fields; steps 2 and 4 show the event and partition spinners and turn the next button
     * into a save button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_notification_step, container, false);

        mButtonAddImage = (Button) rootView.findViewById(R.id.AddImageButton);
        Button deleteContactButton = (Button) rootView.findViewById(R.id.DeleteContactTextButton);
        ImageButton deleteContactImageButton = (ImageButton) rootView.findViewById(R.id.DeleteContactButton);
        EditText contactTextView = (EditText) rootView.findViewById(R.id.notification_step_username);
        EditText phoneTextView = (EditText) rootView.findViewById(R.id.notification_step_phone);
        EditText emailTextView = (EditText) rootView.findViewById(R.id.notification_step_email);
        MultiSelectionSpinner eventSpinner = (MultiSelectionSpinner) rootView.findViewById(R.id.notification_step_events);
        GeneralMultiselectionSpinner partitionSpinner = (GeneralMultiselectionSpinnerPartitions) rootView.findViewById(R.id.notification_step_partitions);
        Button nextButton = (Button) rootView.findViewById(R.id.notification_step_next_btn);

        // Each of the three text fields hides the soft keyboard when it loses focus.
        contactTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        phoneTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        emailTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // The phone field is hidden when the system does not allow SMS. nextButtonWasPressed
        // checks this visibility before it validates the phone.
        if (!RGSystem.getInstance().IsSMSSendingAllowed()) {
            phoneTextView.setVisibility(View.INVISIBLE);
        }

        TextView stepDescriptionTextView = (TextView) rootView.findViewById(R.id.StepDescriptionText);
        String stepDescription = "";
        if (mStep == 1) {
            stepDescription = getString(R.string.notification_step1_description);
        } else if (mStep == 2) {
            stepDescription = getString(R.string.notification_step2_description, mAlert.getContact());
        }
        stepDescriptionTextView.setText(stepDescription);

        // The delete buttons only work in steps 3 and 4, where the contact already exists; in
        // steps 1 and 2 they are hidden.
        if (mStep != 1 && mStep != 2) {
            deleteContactImageButton.setOnClickListener(this);
            deleteContactButton.setOnClickListener(this);
        } else {
            deleteContactImageButton.setVisibility(View.INVISIBLE);
            deleteContactButton.setVisibility(View.INVISIBLE);
        }

        if (mStep == 1 || mStep == 3) {
            eventSpinner.setVisibility(View.INVISIBLE);
            partitionSpinner.setVisibility(View.INVISIBLE);
        } else {
            contactTextView.setVisibility(View.INVISIBLE);
            phoneTextView.setVisibility(View.INVISIBLE);
            emailTextView.setVisibility(View.INVISIBLE);
            nextButton.setText(getString(R.string.save_notification));
            // Clears the button's compound drawables, so the save button shows text only.
            nextButton.setCompoundDrawables(null, null, null, null);

            // Filling the spinners can also write default selections into mAlert (see
            // addEventsToField and addPartitionsToField).
            addEventsToField(eventSpinner);

            addPartitionsToField(partitionSpinner);
        }

        if (mStep == 3) {
            contactTextView.setText(mAlert.getContact());
            phoneTextView.setText(mAlert.getPhone());
            emailTextView.setText(mAlert.getEmail());
        }

        // The photo button opens the chooser straight away when camera permission is granted.
        // Otherwise it asks for permission and stores a runnable under the camera request code.
        // The runnable holds only weak references and checks again that the activity, the fragment
        // and the granted permission all still exist before calling openImageIntent.
        mButtonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity fragmentActivity = getActivity();

                int permissionsCheck = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.CAMERA);

                if (permissionsCheck != PackageManager.PERMISSION_GRANTED) {
                    final WeakReference<Activity> weakActivity = new WeakReference<Activity>(fragmentActivity);
                    final WeakReference<NotificationStepFragment> weakThis = new WeakReference<NotificationStepFragment>(NotificationStepFragment.this);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }

                            NotificationStepFragment parent = weakThis.get();
                            if (parent == null) {
                                return;
                            }

                            int permissionsCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

                            if (permissionsCheck != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }

                            parent.openImageIntent();
                        }
                    };

                    SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_CAMERA, runnable);

                    ActivityCompat.requestPermissions(
                            fragmentActivity,
                            new String[]{Manifest.permission.CAMERA},
                            ConstantsRisco.PERMISSION_CAMERA
                    );
                } else {
                    openImageIntent();
                }
            }
        });

        // Shows a photo already chosen, for example one carried over from the previous step or
        // restored from saved state.
        if (outputFileUri != null) {
            GeneralMethods.setImageOnUserButton(getActivity(), mButtonAddImage, outputFileUri);
        }

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonWasPressed(v);
            }
        });

        // The root view takes focus so its key listener gets the hardware back key, which then
        // goes through backButtonWasPressed.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    backButtonWasPressed();
                    return true;
                }
                return false;
            }
        });

        // Custom styling applies only when a non-default DesignController exists. The photo icon
        // is tinted only while no photo is set, so a chosen image is not recolored.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.styleMainButtonRounded(nextButton);
            if (outputFileUri == null) {
                designController.setIconColor(mButtonAddImage.getBackground());
            }
            // -1 is the fallback passed to getColor; getting -1 back means no iconColor was set,
            // and the delete text then uses the switch_track_on color.
            int iconColor = DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                deleteContactButton.setTextColor(ContextCompat.getColor(getContext(), R.color.switch_track_on));
            }
        }

        return rootView;
    }

    /**
     * Saves the step, the Follower's non-null fields, the event flags as a string and the photo
     * path, so that onCreate can rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STEP_KEY, mStep);
        if (mAlert != null) {
            outState.putInt(ALERT_ID_KEY, mAlert.getFollowerId());
            if (mAlert.getContact() != null) {
                outState.putString(ALERT_CONTACT_KEY, mAlert.getContact());
            }
            if (mAlert.getEmail() != null) {
                outState.putString(ALERT_EMAIL_KEY, mAlert.getEmail());
            }
            if (mAlert.getPhone() != null) {
                outState.putString(ALERT_PHONE_KEY, mAlert.getPhone());
            }
            if (mAlert.getLangId() != null) {
                outState.putString(ALERT_LANG_ID_KEY, mAlert.getLangId());
            }
            if (mAlert.getPartAssociationCSV() != null) {
                outState.putString(ALERT_PARTS_KEY, mAlert.getPartAssociationCSV());
            }
            if (mAlert.getActiveGroupsPerEmail() != null) {
                // Same order as the event spinner items, so onItemsSelected can restore it
                String settingsValueString = "" + (NotificationFragment.alarmNotificationsIsOn(mAlert) ? "1," : "0,");
                settingsValueString += (NotificationFragment.elderyCareNotificationsIsOn(mAlert) ? "1," : "0,");
                settingsValueString += (NotificationFragment.sosNotificationsIsOn(mAlert) ? "1," : "0,");
                settingsValueString += (NotificationFragment.systemStatusNotificationsIsOn(mAlert) ? "1," : "0,");
                settingsValueString += (NotificationFragment.faultsNotificationsIsOn(mAlert) ? "1," : "0,");
                settingsValueString += (NotificationFragment.maintenanceNotificationsIsOn(mAlert) ? "1," : "0,");
                settingsValueString += (NotificationFragment.cloudRelatedNotificationsIsOn(mAlert) ? "1" : "0");

                outState.putString(ALERT_ALERTS_KEY, settingsValueString);
            }
            outState.putBoolean(ALERT_ENABLED, mAlert.isEnabled());
        }

        if (outputFileUri != null) {
            outState.putString(URI_KEY, outputFileUri.getPath());
        }

        // super is called after the fragment's own keys are written.
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the event spinner with seven labels and their checked state. Only a new contact on
     * step 2 with no group lists at all gets every event checked, and that choice is pushed into
     * mAlert at once so saving without touching the spinner still sends all events. In every other
     * case each flag is read from mAlert through the NotificationFragment checks.
     */
    private void addEventsToField(MultiSelectionSpinner spinner) {
        boolean selected[] = null;
        String[] items = getEventItems();
        ArrayList<String> relevantItems = new ArrayList<String>();
        for (int i = 0; i < items.length; i++) {
            relevantItems.add(items[i]);
        }
        System.out.println("mStep-----------" + mStep);
        // Step 4 always reads from mAlert, because it edits an existing contact.
        if (mStep != 4 && (mAlert == null || (mAlert.getActiveGroupsPerEmail() == null && mAlert.getActiveGroupsPerSMS() == null))) {
            if (mStep == 2) {
                selected = new boolean[7];
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = true;
                }
                onItemsSelected(selected, MultiSelectionType.EVENTS);
            }
        } else {
            System.out.println("mAlert-----------" + mAlert);
            System.out.println("getActiveGroupsPerEmail-----------" + mAlert.getActiveGroupsPerEmail());
            System.out.println("getActiveGroupsPerSMS-----------" + mAlert.getActiveGroupsPerSMS());

            selected = new boolean[]{NotificationFragment.alarmNotificationsIsOn(mAlert),
                    NotificationFragment.elderyCareNotificationsIsOn(mAlert),
                    NotificationFragment.sosNotificationsIsOn(mAlert),
                    NotificationFragment.systemStatusNotificationsIsOn(mAlert),
                    NotificationFragment.faultsNotificationsIsOn(mAlert),
                    NotificationFragment.maintenanceNotificationsIsOn(mAlert),
                    NotificationFragment.cloudRelatedNotificationsIsOn(mAlert)};
        }

        // When the step-2 default branch is not taken and no lists exist, selected stays null and
        // the spinner gets no initial flags.
        spinner.setItems(relevantItems, getString(R.string.all_event_types), this, selected, MultiSelectionType.EVENTS);
    }

    /**
     * Labels in the fixed order that onItemsSelected maps to group codes: index 0 to 6 become
     * codes 1, 2, 3, 4, 7, 8, 12.
     */
    private String[] getEventItems() {
        int array_size = 7;
        if (RGSystem.getInstance().isFalckDesign()) {
            array_size = 2;
        }
        String[] items = new String[array_size];
        items[0] = getResources().getString(R.string.notification_events_items_new);
        items[1] = getResources().getString(R.string.alarms_notification);
        items[2] = getResources().getString(R.string.notification_events_items_2_new);
        items[3] = getResources().getString(R.string.notification_events_items_1_new);
        items[4] = getResources().getString(R.string.faults_notification);
        items[5] = getResources().getString(R.string.maintenance_notification);
        items[6] = getResources().getString(R.string.cloud_related_notification);
        return items;
    }

    /**
     * Lists the system's partitions by name, in the order RGSystem returns them. A partition is
     * checked when its id text appears in the Follower's partition CSV, or always in step 2. With
     * no partitions the spinner is hidden and the CSV is left unchanged.
     */
    private void addPartitionsToField(MultiSelectionSpinner spinner) {
        ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
        if (arrayPartitions != null && arrayPartitions.size() != 0) {
            ArrayList<String> items = new ArrayList<String>();
            boolean[] selected = new boolean[arrayPartitions.size()];
            int p = 0;
            for (Partition partition : arrayPartitions) {
                items.add(RGSystem.getInstance().getPartitionName(partition.getId()));
                if ((mAlert.getPartAssociationCSV() != null && mAlert.getPartAssociationCSV().contains("" + partition.getId())) || mStep == 2) {
                    selected[p] = true;
                } else {
                    selected[p] = false;
                }
                p++;
            }
            // In step 2 the all-checked default is written into mAlert at once, the same way the
            // event defaults are.
            if (mStep == 2) {
                onItemsSelected(selected, MultiSelectionType.PARTITIONS);
            }
            spinner.setItems(items, getString(R.string.all_partitions), this, selected, MultiSelectionType.PARTITIONS);
        } else {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns on options-menu callbacks, so the toolbar home item reaches onOptionsItemSelected.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDetach();
    }

    /**
     * The home item forces a real back step by setting shouldGoBack first, so the swallow rule in
     * backButtonWasPressed never applies to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            shouldGoBack = true;
            backButtonWasPressed();
            return true;
        }

        return false;
    }

    /**
     * Puts back the action bar title for the screen being returned to, deletes a camera photo that
     * was never saved, and goes back through the activity. Steps 2 and 4 return to the
     * contact-details step; steps 1 and 3 leave the flow.
     */
    private void backButtonWasPressed() {
        if (!shouldGoBack) {
            shouldGoBack = true;
            return;
        }

        // SharedState also records the title resource id, so the title can be set again later from
        // the stored id.
        if (mStep == 2 || mStep == 4) {
            getActivity().setTitle(getActivity().getString(R.string.title_activity_notification_1_2));
            SharedState.setActionBarTitleStringResourceId(R.string.title_activity_notification_1_2);
        } else {
            getActivity().setTitle(getActivity().getString(R.string.title_activity_notification));
            SharedState.setActionBarTitleStringResourceId(R.string.title_activity_notification);
        }

        if (isImageFromCamera) {
            GeneralMethods.deleteFileFromUri(outputFileUri);
        }

        getActivity().onBackPressed();
    }

    /**
     * Step 2 or 4 saves the contact. Step 1 or 3 checks the entered fields in this order:
     * non-blank name, then an email if one was typed, then a phone if the phone field is visible.
     * Only the first failed check shows an error dialog; when all pass, the fields go into mAlert
     * and the next step (2 or 4) is pushed.
     */
    public void nextButtonWasPressed(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(R.id.notification_step_username).getWindowToken(), 0);

        if (mStep == 2 || mStep == 4) {
            saveContact();
        } else {
            int nextStep = 2;
            if (mStep == 3) {
                nextStep = 4;
            }

            // Cleared before the next step is pushed, so one back event that reaches this fragment
            // after it leaves the screen is ignored.
            if (mStep == 1 || mStep == 3) {
                shouldGoBack = false;
            }

            EditText contactTextView = (EditText) getActivity().findViewById(R.id.notification_step_username);
            EditText emailTextView = (EditText) getActivity().findViewById(R.id.notification_step_email);
            String email = emailTextView.getText().toString();
            EditText phoneTextView = (EditText) getActivity().findViewById(R.id.notification_step_phone);
            String phone = phoneTextView.getText().toString();

            if (email != null) {
                email = email.trim();
            }

            // The name must have at least one non-space character. Email and phone may be empty,
            // because the length checks skip their validators for empty text.
            if (contactTextView.getText() == null || contactTextView.getText().toString().trim().equals("")) {
                String errorDialogTitle = getString(R.string.general_error);
                String errorDialogText = getString(R.string.enter_correct_username);
                String btnOKName = getString(R.string.ok);

                DialogManager.getInstance().showErrorDialog(getActivity(), errorDialogText, errorDialogTitle);
            } else if (emailTextView.getText().toString().length() > 0 && !isEmailAddressValid(emailTextView.getText().toString().trim())) {
                String errorDialogTitle = getString(R.string.general_error);
                String errorDialogText = getString(R.string.invalid_email_address);
                String btnOKName = getString(R.string.ok);

                DialogManager.getInstance().showErrorDialog(getActivity(), errorDialogText, errorDialogTitle);
            } else if (phoneTextView.getVisibility() == View.VISIBLE && phone.length() > 0 && !isPhoneNumberValid(phoneTextView.getText().toString())) {
                String errorDialogTitle = getString(R.string.general_error);
                String errorDialogText = getString(R.string.invalid_phone_no);

                DialogManager.getInstance().showErrorDialog(getActivity(), errorDialogText, errorDialogTitle);
            } else {
                mAlert.setContact(contactTextView.getText().toString().trim());

                if (phoneTextView.getText() != null) {
                    mAlert.setPhone(phoneTextView.getText().toString().trim());
                }
                if (emailTextView.getText() != null) {
                    mAlert.setEmail(emailTextView.getText().toString().trim());
                }
                // If the email group list is empty, the SMS list is used in its place. The chosen
                // list is set as the email groups, and as the SMS groups when a phone is present,
                // so both channels carry the same events into the next step.
                ArrayList<Integer> activeGroupsPerEmail = mAlert.getActiveGroupsPerEmail();
                if (activeGroupsPerEmail == null || activeGroupsPerEmail.size() == 0) {
                    activeGroupsPerEmail = mAlert.getActiveGroupsPerSMS();
                }
                if (activeGroupsPerEmail != null && activeGroupsPerEmail.size() > 0) {
                    mAlert.setActiveGroupsPerEmail(activeGroupsPerEmail);
                    if (mAlert.getPhone() != null && !mAlert.getPhone().equals("")) {
                        mAlert.setActiveGroupsPerSMS(activeGroupsPerEmail);
                    }
                }

                // The same mAlert instance goes forward, and the back stack entry lets back return
                // to this details step.
                Fragment notificationStepFragment = new NotificationStepFragment(nextStep, mAlert, outputFileUri);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, notificationStepFragment).addToBackStack(null).commit();

                getActivity().setTitle(getActivity().getString(R.string.title_activity_notification_2_2));
                SharedState.setActionBarTitleStringResourceId(R.string.title_activity_notification_2_2);
            }
        }
    }

    /**
     * Uses the platform's EMAIL_ADDRESS pattern; the caller trims the input first.
     */
    private boolean isEmailAddressValid(String val) {
        return Patterns.EMAIL_ADDRESS.matcher(val).matches();
    }

    private boolean isPhoneNumberValid(String val) {
        if (val == null || val.length() == 0 || val.length() >= 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reacts only to the two delete buttons, matched by comparing the clicked view with the views
     * found by id in the activity. After the user confirms, it checks write-storage permission
     * before deleting; without it, it asks for the permission and stores a weak-reference runnable
     * that calls deleteContact.
     */
    @Override
    public void onClick(View v) {
        if (v == (ImageButton) getActivity().findViewById(R.id.DeleteContactButton) || v == getActivity().findViewById(R.id.DeleteContactTextButton)) {
            String title = getString(R.string.delete_contact);
            String message = getString(R.string.delete_contact_message, mAlert.getContact());
            String yesButtonTitle = getString(R.string.yes);

            DialogManager.getInstance().showConfirmDialog(getActivity(), null, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts; any other button closes the dialog without
                    // doing anything.
                    switch (which) {
                        case DialogUI.BUTTON_POSITIVE:
                            final Activity fragmentActivity = getActivity();

                            int permissionsCheck = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            if (permissionsCheck != PackageManager.PERMISSION_GRANTED) {
                                final WeakReference<NotificationStepFragment> weakThis = new WeakReference<NotificationStepFragment>(NotificationStepFragment.this);
                                final WeakReference<Activity> weakActivity = new WeakReference<Activity>(fragmentActivity);

                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity activity = weakActivity.get();
                                        if (activity == null) {
                                            return;
                                        }

                                        NotificationStepFragment parent = weakThis.get();
                                        if (parent == null) {
                                            return;
                                        }

                                        parent.deleteContact();
                                    }
                                };

                                SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE, runnable);

                                ActivityCompat.requestPermissions(
                                        fragmentActivity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE
                                );
                            } else {
                                deleteContact();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Opens a chooser with gallery pick as the main choice and one entry per installed camera app.
     * Each camera entry is told to write into a new file under the app's external Pictures folder,
     * in a subfolder named after the app.
     */
    private void openImageIntent() {
        final File root = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.name_of_app) + File.separator);
        // mkdirs returns false when the folder already exists, so the code checks isDirectory
        // instead of that return value.
        root.mkdirs();
        if (!root.isDirectory()) {
            DialogManager.getInstance().showErrorDialog(getActivity(), "Scheisse", null);
            return;
        }
        String name = RGUser.getInstance().getUserName();
        // The file name comes from the Base64 form of the user name. DEFAULT mode ends the text
        // with a newline, which the substring removes, and any '=' padding is also removed; then
        // an underscore, the current time in milliseconds and ".jpg" are appended. The timestamp
        // gives each launch its own file.
        String fileName = Base64.encodeToString(name.getBytes(), Base64.DEFAULT);
        fileName = fileName.substring(0, fileName.length() - 1);
        fileName = fileName.replaceAll("=", "");
        fileName += "_" + (new Date().getTime()) + ".jpg";

        tmpOutputFileUri = Uri.fromFile(new File(root, fileName));

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each camera app gets its own copy of the capture intent, pinned to that app's activity,
        // with EXTRA_OUTPUT set to tmpOutputFileUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpOutputFileUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent;
        // KITKAT and older use a typed ACTION_PICK for images; newer versions pick from the
        // MediaStore external images collection.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_PICK);
        } else {
            galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.choose_input));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        startActivityForResult(chooserIntent, CAMERA_REQUEST);
    }

    /**
     * Decides whether the result came from the camera or the gallery and sets outputFileUri to
     * match. It then shows the image on the photo button, first asking for write-storage
     * permission if needed.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST) {

                // A camera that wrote to EXTRA_OUTPUT may return null data, so null data counts as
                // a camera result. Non-null data counts as a camera result only when its action is
                // ACTION_IMAGE_CAPTURE.
                if (data == null) {
                    isImageFromCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isImageFromCamera = false;
                    } else {
                        isImageFromCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if (!isImageFromCamera) {
                    outputFileUri = data == null ? null : data.getData();
                } else {
                    outputFileUri = tmpOutputFileUri;
                }

                // When a gallery result carries no URI, the camera file is used instead, so
                // outputFileUri is not left null after an OK result.
                if (outputFileUri == null)
                    outputFileUri = tmpOutputFileUri;

                // The temporary URI is used only once; the next launch of the chooser makes a new
                // one.
                tmpOutputFileUri = null;

                final Activity fragmentActivity = getActivity();

                int permissionsCheck = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Without write-storage permission the image is not shown right away. A
                // weak-reference runnable is stored under the storage request code and the
                // permission is requested.
                if (permissionsCheck != PackageManager.PERMISSION_GRANTED) {
                    final WeakReference<NotificationStepFragment> weakThis = new WeakReference<NotificationStepFragment>(this);
                    final WeakReference<Activity> weakActivity = new WeakReference<Activity>(fragmentActivity);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }

                            NotificationStepFragment parent = weakThis.get();
                            if (parent == null) {
                                return;
                            }

                            GeneralMethods.setImageOnUserButton(activity, mButtonAddImage, outputFileUri);
                        }
                    };

                    SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE, runnable);

                    ActivityCompat.requestPermissions(
                            fragmentActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE
                    );
                } else {
                    GeneralMethods.setImageOnUserButton(fragmentActivity, mButtonAddImage, outputFileUri);
                }
            }
        }
    }

    /**
     * Deletes the contact on the server from a background task, then removes it and its stored
     * image from RGSystem and goes back on the UI thread. The step and Follower are saved in final
     * locals, and the fragment and activity are held only weakly, so the task does not keep them
     * alive.
     */
    private void deleteContact() {
        DialogManager.getInstance().showLoadingDialog(getActivity(), null);

        final Follower fAlert = mAlert;

        final int fStep = mStep;
        final WeakReference<NotificationStepFragment> weakThis = new WeakReference<NotificationStepFragment>(this);
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());
        ICAPI.execute(new Runnable() {

            @Override
            public void run() {
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                ICAPI icapi = new ICAPI();
                // The canReturnResponse checks run again after each blocking call, because the
                // fragment or activity may be gone by then. In that case the task stops quietly.
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                boolean authenticated = icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());
                if (!authenticated) {
                    return;
                }

                FollowerResponse followerResponse = icapi.followerDelete(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()),
                        fAlert.getFollowerId());

                final Activity finalActivity = weakActivity.get();
                if (finalActivity == null) {
                    return;
                }
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                // A 404 from the server falls through as success, so a contact already gone on the
                // server is still removed locally; any other error stops the task.
                if (ICAPI.isError(finalActivity, followerResponse.getResponseState())) {
                    if (followerResponse.getResponseState().getStatus() != 404) {
                        return;
                    }
                }

                int removingPosition = -1;

                // Finds the contact in RGSystem's follower list by id. If it is not found, only
                // the server delete has happened.
                for (int i = 0; i < rgSystem.getArrayFollowers().size(); i++) {
                    if (rgSystem.getArrayFollowers().get(i).getFollowerId() == fAlert.getFollowerId()) {
                        removingPosition = i;
                        break;
                    }
                }
                if (removingPosition != -1) {
                    rgSystem.removeAlertImage(fAlert.getFollowerId());
                    rgSystem.getArrayFollowers().remove(removingPosition);
                }

                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                finalActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DialogManager.getInstance().dismissDialog();

                        NotificationStepFragment fragment = weakThis.get();
                        if (fragment == null) {
                            return;
                        }
                        // Deletes a camera photo taken in this session but never saved with the
                        // contact.
                        if (fragment.isImageFromCamera) {
                            GeneralMethods.deleteFileFromUri(fragment.outputFileUri);
                        }
                        Activity activity = weakActivity.get();
                        if (activity != null) {
                            activity.setTitle(finalActivity.getString(R.string.title_activity_notification));
                            SharedState.setActionBarTitleStringResourceId(R.string.title_activity_notification);

                            // Delete is only offered in steps 3 and 4. From step 4 a second back
                            // is needed to get past step 3 and leave the flow.
                            finalActivity.onBackPressed();
                            if (fStep == 2 || fStep == 4) {
                                finalActivity.onBackPressed();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends mAlert to the server: a new contact in step 2 (followerPut), an update in step 4
     * (followerIdPost). On success the local follower list and image map are updated, and goBack
     * leaves the flow; a failure shows an error dialog and stays on the screen.
     */
    private void saveContact() {
        // SMS groups are cleared to null when the list is empty or the contact has no phone.
        if ((mAlert.getActiveGroupsPerSMS() != null && mAlert.getActiveGroupsPerSMS().size() == 0)
                || (mAlert.getPhone() == null || mAlert.getPhone().equals(""))) {
            mAlert.setActiveGroupsPerSMS(null);
        }

        DialogManager.getInstance().showLoadingDialog(getActivity(), null);

        // A saved contact is always sent as enabled.
        mAlert.setEnabled(true);

        final Follower fAlert = mAlert;
        final int fStep = mStep;
        final WeakReference<NotificationStepFragment> weakThis = new WeakReference<NotificationStepFragment>(this);
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());
        // A name longer than 255 characters is refused before any network call.
        if (fAlert.getContact().length() > 255) {
            DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.error_max_characters), getString(R.string.error), null);
            return;
        }
        ICAPI.execute(new Runnable() {

            @Override
            public void run() {

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                ICAPI icapi = new ICAPI();
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                boolean authenticated = icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());
                if (!authenticated) {
                    return;
                }

                FollowerResponse followerResponse = null;
                boolean isError = false;
                NotificationStepFragment nsFragment = weakThis.get();

                // A create takes the new id from the response, stores the photo under that id
                // using the original URI, and adds the Follower to the follower list. If the list
                // does not exist yet, it is created.
                if (fStep == 2) {
                    followerResponse = icapi.followerPut(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), fAlert);
                    if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    // isError shows its own dialog using the error text taken from the response
                    // state.
                    isError = ICAPI.isError(nsFragment.getActivity(), followerResponse.getResponseState(), ICAPI.getErrors(followerResponse.getResponseState()));
                    if (!isError && followerResponse.getResponse() != null) {
                        nsFragment.mAlert.setFollowerId(followerResponse.getResponse().getFollowerId());
                        String filePath = GeneralMethods.getImagePathFromURI(nsFragment.getActivity(), nsFragment.outputFileUri);
                        Uri.Builder builder = new Uri.Builder();
                        builder.appendPath(filePath);
                        rgSystem.addAlertImage(nsFragment.mAlert.getFollowerId(), nsFragment.outputFileUri);
                        nsFragment.isImageFromCamera = false;
                        ArrayList<Follower> arrayFollowers = rgSystem.getArrayFollowers();
                        if (arrayFollowers != null) {
                            arrayFollowers.add(nsFragment.mAlert);
                        } else {
                            arrayFollowers = new ArrayList<Follower>();
                            arrayFollowers.add(nsFragment.mAlert);
                            rgSystem.setArrayFollowers(arrayFollowers);
                        }
                    }
                } else {
                    // An update stores the photo under the existing id as a URI built from its
                    // file path. It then replaces the matching list entry at the same index, so
                    // the list order stays the same.
                    followerResponse = icapi.followerIdPost(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), nsFragment.mAlert);
                    if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    isError = ICAPI.isError(nsFragment.getActivity(), followerResponse.getResponseState(), ICAPI.getErrors(followerResponse.getResponseState()));

                    if (!isError) {
                        String filePath = GeneralMethods.getImagePathFromURI(nsFragment.getActivity(), nsFragment.outputFileUri);
                        Uri.Builder builder = new Uri.Builder();
                        builder.appendPath(filePath);
                        rgSystem.addAlertImage(fAlert.getFollowerId(), builder.build());
                        // Clearing the flag stops the photo, now stored with the contact, from
                        // being deleted as an unsaved camera file.
                        nsFragment.isImageFromCamera = false;
                        int followerPosition = -1;
                        for (int i = 0; i < rgSystem.getArrayFollowers().size(); i++) {
                            if (rgSystem.getArrayFollowers().get(i).getFollowerId() == fAlert.getFollowerId()) {
                                followerPosition = i;
                                break;
                            }
                        }
                        if (followerPosition != -1) {
                            rgSystem.getArrayFollowers().remove(followerPosition);
                            rgSystem.getArrayFollowers().add(followerPosition, fAlert);
                        }
                    }
                }
                final int fResult = followerResponse.getResult();
                final String errors = ICAPI.getErrors(followerResponse.getResponseState());
                final boolean fIsError = isError;
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                final Activity finalActivity = weakActivity.get();
                if (finalActivity == null) {
                    return;
                }
                finalActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        NotificationStepFragment nsFragment = weakThis.get();
                        if (nsFragment == null) {
                            return;
                        }
                        Activity activity = nsFragment.getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Result code 76 gets its own message about the maximum number of
                        // followers; this check comes before the general error branch.
                        if (fResult == 76) {
                            DialogManager.getInstance().showErrorDialog(activity, nsFragment.getString(R.string.message_notifications_max_followers), nsFragment.getString(R.string.connection_error));
                        } else if (fIsError) {
                            DialogManager.getInstance().showErrorDialog(errors, nsFragment.getString(R.string.error));
                        } else {
                            DialogManager.getInstance().dismissDialog();
                            if (nsFragment.isImageFromCamera) {
                                GeneralMethods.deleteFileFromUri(nsFragment.outputFileUri);
                            }
                            nsFragment.goBack(activity);
                        }
                    }
                });
            }
        });
    }

    /**
     * Spinner callback, also called directly to set defaults and restore state. For partitions it
     * writes the ids of the checked entries as a CSV. For events it maps the seven flags to group
     * codes and stores the list as the email groups, and also as the SMS groups when a phone is
     * set.
     */
    @Override
    public void onItemsSelected(boolean[] selected, MultiSelectionType selectionType) {
        if (selectionType == MultiSelectionType.PARTITIONS) {
            ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
            String csv = "";
            // Checked entries are matched to partitions by index in RGSystem's current list. The
            // loop stops at the shorter of the two lengths, and the trailing comma is then
            // removed. For example, ids 1, 2, 3 with flags true, false, true give "1,3".
            for (int p = 0; p < arrayPartitions.size() && p < selected.length; p++) {
                int partId = arrayPartitions.get(p).getId();
                if (selected[p]) {
                    csv += partId + ",";
                }
            }
            if (csv.length() > 0 && csv.charAt(csv.length() - 1) == ',') {
                csv = csv.substring(0, csv.length() - 1);
            }
            mAlert.setPartAssociationCSV(csv);
        } else if (selectionType == MultiSelectionType.EVENTS) {
            // The events branch reads selected[0] to selected[6], so it needs an array of at least
            // seven flags.
            System.out.println("selected-----------" + selected);
            ArrayList<Integer> activeGroupsPerEmail = new ArrayList<Integer>();
            if (selected[0]) {
                activeGroupsPerEmail.add(1);
                activeGroupsPerEmail.add(new Integer(1));
            }
            if (selected[1]) {
                activeGroupsPerEmail.add(new Integer(2));
            }
            if (selected[2]) {
                activeGroupsPerEmail.add(new Integer(3));
            }
            if (selected[3]) {
                activeGroupsPerEmail.add(new Integer(4));
            }
            if (selected[4]) {
                activeGroupsPerEmail.add(new Integer(7));
            }
            if (selected[5]) {
                activeGroupsPerEmail.add(new Integer(8));
            }
            if (selected[6]) {
                activeGroupsPerEmail.add(new Integer(12));
            }
            mAlert.setActiveGroupsPerEmail(activeGroupsPerEmail);
            if (mAlert.getPhone() != null && !mAlert.getPhone().equals("")) {
                mAlert.setActiveGroupsPerSMS(activeGroupsPerEmail);
            }
        }
    }

    /**
     * Sets the contact-list title and goes back. From steps 2 and 4 it goes back twice, so the
     * contact-details step is skipped as well.
     */
    private void goBack(Activity activity) {
        if (activity != null) {
            activity.setTitle(activity.getString(R.string.title_activity_notification));
            SharedState.setActionBarTitleStringResourceId(R.string.title_activity_notification);

            activity.onBackPressed();
            if (mStep == 2 || mStep == 4) {
                activity.onBackPressed();
            }
        }
    }
}
