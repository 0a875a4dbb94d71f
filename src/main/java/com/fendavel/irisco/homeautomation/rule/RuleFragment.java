/*
 * Edits one home automation rule: its name, the manual trigger flag, one schedule, a set of event
 * ids, the chosen partitions and a list of device actions, and then saves or deletes it on the
 * server. onCreateView builds ruleBuilder and actionAddressList only when they are null, so edits
 * survive while the schedule or device screens replace this view on the back stack. The public
 * methods updateSchedule, updateActionAddress and onClickDone write results back into that state.
 * Save and delete run their requests through ICAPI.execute, hold the fragment and activity only
 * weakly, update the local HAManager copy and finish on the UI thread. selectedPartition and
 * partitions follow the order of RGSystem.getArrayPartitions.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.protobuf.InvalidProtocolBufferException;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.model.RuleTrigger;
import com.fendavel.irisco.wuws.response.SetRuleTrigger;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RuleFragment extends Fragment implements EventDialogListener {

    /**
     * Key for the typed rule name. onSaveInstanceState writes it to the saved bundle,
     * onDestroyView writes it to the fragment arguments, and onActivityCreated reads it back only
     * from the arguments.
     */
    private static final String RULE_SAVED_NAME = "RULE_SAVED_NAME";
    public static final String TAG = "RuleFragment";
    /**
     * Argument key that picks create mode (true) or edit mode (false). When the key is absent,
     * onCreateView falls back to edit mode.
     */
    public static final String IS_NEW_RULE = "isNewRule";
    /**
     * Argument key for the uid of the rule being edited. It is used to look up both the rule and
     * its stored partitions, with -1 as the fallback.
     */
    public static final String RULE_UID = "ruleUid";


    /**
     * Working copy of the rule. It is created once per fragment instance and then changed in place
     * by the header controls, the event dialog and updateSchedule. saveRule and the background
     * requests read it again after they are queued.
     */
    private RiscoProtoBuffer.Rule.Builder ruleBuilder;
    private boolean isNewRule;
    private CheckBox checkBoxManualTrigger;
    private ListView listViewDevices;
    private TextView textViewsEventData;
    private TextView textViewScheduleData;
    /**
     * Ids of the selected partitions. saveRule rebuilds it on each save, and the request threads
     * then store it with HAManager.setRulePartitions.
     */
    ArrayList<Integer> partitionSelect = new ArrayList<>();
    private TextView textViewsPartitionData;
    /**
     * One flag per entry of RGSystem.getArrayPartitions, in the same order. Index i is true when
     * that partition is selected. saveRule and setRuleTriggerOnCP index it with that list's
     * positions, so the two must stay the same length.
     */
    protected boolean[] selectedPartition;
    /**
     * Display names of the partitions, in the same order as selectedPartition. setTextOnTextField
     * and the partition dialog read it.
     */
    protected List<String> partitions;
    /**
     * The rule's actions as edited on screen. The same list object is handed to
     * ActionsListAdapter. saveRule copies it into the builder with clearAction and then
     * addAllAction.
     */
    private ArrayList<RiscoProtoBuffer.ActionAddress> actionAddressList;
    private ActionsListAdapter actionsListAdapter;
    private DesignController designController;
    private EditText editTextRuleName;
    /**
     * True between onResume and onPause. After a save succeeds, it decides whether to pop this
     * screen or to tell MainScreen instead.
     */
    private boolean isInFront;
    /**
     * Kept so that onPause can dismiss an open event dialog.
     */
    private EventDialogFragment eventDialogFragment;
    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add the save and delete items to the action bar through
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // With no HA manager, no devices or no rule list there is nothing to edit. A plain
        // empty-list layout is returned and ruleBuilder stays null, which makes onResume pop the
        // whole back stack.
        if(haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 ||
        haManager.getRules() == null) {
            View view = inflater.inflate(R.layout.empty_list_layout,
                    container, false);

            TextView emptyMessageView = view.findViewById(R.id.emptyListViewMessage);
            DesignController designController = DesignController.getInstance(getActivity());
            // Only non-default designs recolour the empty message's background, using the
            // menuScreenBackgroundColor theme value.
            if (!(designController instanceof DefaultDesignController)) {
                DesignController.setColor(emptyMessageView.getBackground(),
                        "menuScreenBackgroundColor", -1);
            }

            return view;
        }



        View view = inflater.inflate(R.layout.ha_preset_layout, container, false);

        Bundle args = getArguments();
        // This assumes the fragment was given arguments. getArguments is dereferenced without a
        // null check.
        isNewRule = args.getBoolean(IS_NEW_RULE, false);

        // The null check keeps edits made before the view was destroyed, for example after
        // returning from the schedule or device screen, instead of reloading the rule.
        if(ruleBuilder == null) {
            if (isNewRule) {
                // A new rule starts with the manual trigger on. The checkbox is later set from
                // this flag in setListViewHeaderViews.
                ruleBuilder = RiscoProtoBuffer.Rule.newBuilder().setIsManually(true);
            } else {
                // Edit mode copies the stored rule found by uid into a builder. The stored rule is
                // left unchanged until saveRule calls updateRule.
                ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(haManager.getRuleByUid(args.getInt(RULE_UID, -1)));
            }
        }

        // For an existing rule, the selection is built once, on the first view creation, from the
        // partitions stored for that rule, in the order of getArrayPartitions. If the stored list
        // is empty or missing, the fresh array stays all false, so no partition is selected.
        if(!this.isNewRule && selectedPartition == null){
            ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
            // Example: three system partitions with ids 1, 2 and 3, and stored partitions [3]. The
            // loop gives [false, false, true].
            selectedPartition = new boolean[arrayPartitions != null ? arrayPartitions.size() : 0];
            List<Integer> list = HAManager.getRulePartitions(args.getInt(RULE_UID, -1));
            if (arrayPartitions != null && arrayPartitions.size() > 0 && list != null && list.size() > 0) {
                int n = arrayPartitions.size();
                for (int i = 0; i < n; i++) {
                    if (list.contains(arrayPartitions.get(i).getId())) {
                        selectedPartition[i] = true;
                    } else {
                        selectedPartition[i] = false;
                    }
                }
            }
        }


        if (actionAddressList == null) {
            // The list is copied from the builder once. Later changes go through
            // updateActionAddress and are written back to the builder only when the rule is saved.
            actionAddressList = new ArrayList<>(ruleBuilder.getActionList());
        }
        designController = DesignController.getInstance(getContext());

        // The order matters here. setListView adds the header and sets listViewDevices, and the
        // later calls look up header views through it.
        setListView(view, inflater);
        initListViewHeaderViews();
        setListViewHeaderViews();
        setButtons();

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The root view takes focus so it receives the hardware back key. Back then asks to
        // confirm losing unsaved changes instead of leaving at once.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is consumed. Returning false for other keys and actions
                // lets normal handling go on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        showDialogBackButtonPressed();
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    private void setButtons() {
        setScheduleButton();
        setEventButton();
        setPartitionButton();
        setTextViewAddDevice();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(editTextRuleName!= null) {
            outState.putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The name text is restored only when onDestroyView stored it in the arguments. That
        // happens when the view was rebuilt, not on the first show. The schedule summary is
        // refreshed from the builder at the same moment.
        if (getArguments() != null && getArguments().getString(RULE_SAVED_NAME) != null && editTextRuleName != null) {
            editTextRuleName.setText(getArguments().getString(RULE_SAVED_NAME));
            if(ruleBuilder != null) {
                if (ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0) {
                    String schedulerText = getScheduleDescription(ruleBuilder.getSchedule(0));
                    textViewScheduleData.setText(schedulerText);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(getArguments()!= null && editTextRuleName != null) {
            // The arguments Bundle outlives the view, so the typed name is kept while another
            // fragment replaces this one on the back stack.
            getArguments().putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isInFront = true;
        // ruleBuilder is null only when onCreateView returned the empty layout. That case clears
        // every back stack entry, this screen included.
        if (ruleBuilder != null) {
            if (isNewRule) {
                getActivity().setTitle(getString(R.string.new_preset));
                SharedState.setActionBarTitleStringResourceId(R.string.new_preset);
            } else {
                // For an existing rule the title is the rule's name. The resource id is reset to
                // -1 so SharedState uses the string instead.
                getActivity().setTitle(ruleBuilder.getName());
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(ruleBuilder.getName());
            }
        } else {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (eventDialogFragment != null) {
            // The dialog is dismissed without requiring that state is not yet saved, so leaving
            // the screen never leaves an event dialog attached to it.
            eventDialogFragment.dismissAllowingStateLoss();
        }
        isInFront = false;

        // dismiss keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editTextRuleName != null) {
            // Hides the soft keyboard that the name field may have opened, using the field's
            // window token.
            imm.hideSoftInputFromWindow(editTextRuleName.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rule_save_delete, menu);
        MenuItem deleteMenuItem = menu.findItem(R.id.menuItemDelete);
        MenuItem saveMenuItem = menu.findItem(R.id.menuItemSave);
        DesignController designController = DesignController.getInstance(getActivity());
        designController.setActionBarMenuIconColor(deleteMenuItem, R.drawable.ha_garbage_icon_title);
        designController.setActionBarMenuIconColor(saveMenuItem, R.drawable.ha_green_check_icon);
        // When the theme sets no iconColor value (the -1 default is returned), the save icon is
        // tinted with the app's icons_color.
        if (designController != null &&
                DesignController.getColor("iconColor", -1) == -1) {
            Drawable drawable = DrawableCompat.wrap(saveMenuItem.getIcon());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.icons_color));
            saveMenuItem.setIcon(drawable);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed here and leaves the screen with no confirmation prompt. Save and delete
        // start their flows and then fall through to return false.
        switch(item.getItemId()) {
            case android.R.id.home:
                backButtonWasPressed();
                return true;
            case R.id.menuItemSave:
                saveRule();
                break;
            case R.id.menuItemDelete:
                deleteRule();
                break;
        }
        return false;
    }

    private void deleteRule() {
        RiscoAlertDialog riscoAlertDialog = new RiscoAlertDialog(getActivity(),
                getString(R.string.alerts), getString(R.string.delete_rule_message),
                getString(R.string.ok), true);
        riscoAlertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                // A rule that was never saved does not exist on the server, so confirming delete
                // just leaves the screen. An existing rule is deleted through the server.
                if(isNewRule) {
                    backButtonWasPressed();
                } else {
                    requestDeleteRule();
                }
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
        riscoAlertDialog.show();
    }

    private void showDialogBackButtonPressed() {
        final RiscoAlertDialog dialog = new RiscoAlertDialog(getActivity(),
                getString(R.string.alerts), getString(R.string.last_changes_not_be_saved),
                getString(R.string.ok), true);
        dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                // The dialog is dismissed before leaving, so it is not left open over the previous
                // screen.
                dialog.dismiss();
                backButtonWasPressed();
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
        dialog.show();
    }

    private void requestDeleteRule() {
        String message = getString(R.string.updating);
        DialogManager.getInstance().showLoadingDialog(getActivity(), message);
        // The fragment is held weakly so the background request does not keep it alive. The run
        // method returns early when it has been collected.
        final WeakReference<RuleFragment> weakThis = new WeakReference<>(this);
        final RuleFragment fragment = this;

        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RuleFragment currentFragment = weakThis.get();
                if(currentFragment == null){
                    return;
                }

                RGUser rGUser = RGUser.getInstance();
                RGSystem rGSystem = RGSystem.getInstance();
                ICAPI iCAPI = new ICAPI();
                // When authentication fails, the runnable returns without any further step.
                if (!iCAPI.authenticate(currentFragment.getActivity(), rGUser.getUserName(), rGUser.getPassword())) {
                    return;
                }

                ResponseProtoBuf response = iCAPI.haRequest(
                        rGSystem.getElasURL(),
                        rGUser.getAuthorizationTokenType(rGUser.getUserName()),
                        rGUser.getAuthorizationToken(rGUser.getUserName()),
                        rGUser.getICAPISessionId(rGUser.getUserName()),
                        rGUser.getICAPISiteId(rGUser.getUserName()),
                        "DELETE",
                        "rule/" + ruleBuilder.getUid() + "/",
                        new byte[0]);

                // The response is handled only while both the fragment and the activity can still
                // take it, as ICAPI reports.
                if(ICAPI.canReturnResponseToFragment(weakThis.get()) &&
                        ICAPI.canReturnResponseToActivity()) {
                    if (response.getResponse() != null) {
                        final FragmentActivity activity = currentFragment.getActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().dismissDialog();
                                // The local rule list is updated only after the server reports
                                // success. The rule passed to removeRule is built from the current
                                // builder.
                                RGSystem.getInstance().getHaManager().removeRule(ruleBuilder.build());
                                activity.getSupportFragmentManager().popBackStack();
                            }
                        });
                    } else if (response.isError()) {
                        // The error branch logs the server's error text, then shows a generic
                        // message built from the fragment's strings.
                        LogDebug.i(TAG, "requestDeleteRule, error=" + response.getErrorResponse());
                        DialogManager.getInstance().dismissDialog();
                        DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
                                fragment.getString(R.string.server_not_responding),
                                fragment.getString(R.string.general_error));
                    }
                }
            }
        });

    }

    private void backButtonWasPressed() {
        getActivity().setTitle(getString(R.string.presets));
        SharedState.setActionBarTitleStringResourceId(R.string.presets);
        getActivity().onBackPressed();
    }

    private void saveRule() {
        // The selected partition ids are rebuilt from selectedPartition by position. Example: ids
        // [1, 2, 3] with flags [true, false, true] gives [1, 3].
        partitionSelect = new ArrayList<>();
        ArrayList<Partition> sysArrPartition = RGSystem.getInstance().getArrayPartitions();
        if (sysArrPartition != null && sysArrPartition.size() != 0) {
            for (int i = 0; i < sysArrPartition.size(); i++) {
                Partition partition = sysArrPartition.get(i);
                if (selectedPartition[i]) {
                    partitionSelect.add(partition.getId());
                }
            }
        }

        final WeakReference<RuleFragment> weakThis = new WeakReference<>(this);
        final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

        // Validation happens after the partition list is built. A failed name or action check
        // shows a toast and sends nothing.
        if(!isValidRuleName()){
            return;
        }

        if(!isEndPointsWereAdded()) {
            return;
        }

        if(isNewRule && isValidRuleName()) {

            // The name, actions and manual flag are copied from the screen into the builder. A new
            // rule is also switched on before the request is built.
            ruleBuilder.setName(editTextRuleName.getText().toString());
            ruleBuilder.clearAction();
            ruleBuilder.setIsEnabled(true);
            ruleBuilder.addAllAction(actionAddressList);
            ruleBuilder.setIsManually(checkBoxManualTrigger.isChecked());


            String message = getString(R.string.updating);
            DialogManager.getInstance().showLoadingDialog(getActivity(), message);


            ICAPI.execute(new Runnable() {
                @Override
                public void run() {
                    RGUser rGUser = RGUser.getInstance();
                    RGSystem rGSystem = RGSystem.getInstance();
                    ICAPI iCAPI = new ICAPI();
                    if (!iCAPI.authenticate(weakActivity.get(), rGUser.getUserName(), rGUser.getPassword())) {
                        return;
                    }

                    // A new rule is sent with PUT to "rule/" as one serialized Rule message. The
                    // response body is parsed below to learn the uid the server assigned.
                    ResponseProtoBuf response = iCAPI.haRequest(
                            rGSystem.getElasURL(),
                            rGUser.getAuthorizationTokenType(rGUser.getUserName()),
                            rGUser.getAuthorizationToken(rGUser.getUserName()),
                            rGUser.getICAPISessionId(rGUser.getUserName()),
                            rGUser.getICAPISiteId(rGUser.getUserName()),
                            "PUT",
                            "rule/",
                            ruleBuilder.build().toByteArray());
                    if(ICAPI.canReturnResponseToFragment(weakThis.get()) &&
                            ICAPI.canReturnResponseToActivity()) {
                        if (response.getResponse() != null) {
                            try {
                                RiscoProtoBuffer.Rule rule = RiscoProtoBuffer.Rule.parseFrom(response.getResponse());
                                // The server's uid is written into the builder before the rule is
                                // added locally. The trigger and partition calls that follow use
                                // that uid.
                                ruleBuilder.setUid(rule.getUid());
                                RGSystem.getInstance().getHaManager().addNewRule(ruleBuilder.build());

                                // set rule triggers
                                SetRuleTrigger setRuleTrigger = setRuleTriggerOnCP(ruleBuilder.getUid(),
                                        ruleBuilder.getEventList(), getRuleTriggerType());
                                HAManager.setRulePartitions(ruleBuilder.getUid(), partitionSelect);

                                final FragmentActivity activity = (FragmentActivity) weakActivity.get();
                                if(activity == null) {
                                    return;
                                }
                                // The fragment and activity may be gone after the extra network
                                // call, so the check is repeated before the trigger result is read
                                // and again before posting to the UI thread.
                                if(!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                                        !ICAPI.canReturnResponseToActivity()) {
                                    return;
                                }

                                // When ICAPI.isError reports a failed trigger result, the runnable
                                // returns without dismissing the loading dialog or leaving the
                                // screen.
                                if(ICAPI.isError(activity, setRuleTrigger.getResponseState())){
                                    return;
                                }

                                if(!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                                        !ICAPI.canReturnResponseToActivity()) {
                                    return;
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Both weak references are read again on the UI thread,
                                        // because the activity or fragment may have been released
                                        // after the runnable was posted.
                                        final FragmentActivity activity = (FragmentActivity) weakActivity.get();
                                        if(activity == null) {
                                            return;
                                        }

                                        final RuleFragment fragment = weakThis.get();
                                        if(fragment == null) {
                                            return;
                                        }

                                        DialogManager.getInstance().dismissDialog();

                                        // When the user is still on this screen it is popped.
                                        // Otherwise the activity, cast to MainScreen, is told that
                                        // the rule was saved.
                                        if(fragment.isInFront) {
                                            activity.getSupportFragmentManager().popBackStack();
                                        } else {
                                            ((MainScreen) activity).onRuleSaved();
                                        }
                                    }
                                });
                            } catch (InvalidProtocolBufferException e) {
                                if(LogDebug.isDebug()) {
                                    e.printStackTrace();
                                }

                                // An unreadable response body only closes the loading dialog. This
                                // call posts that work to the UI thread itself.
                                DialogManager.getInstance().dismissDialogOnUiThread();
                            }

                        } else if (response.isError()) {
                            final FragmentActivity activity = (FragmentActivity) weakActivity.get();
                            if(activity == null) {
                                return;
                            }

                            if(!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                                    !ICAPI.canReturnResponseToActivity()) {
                                return;
                            }

                            String errorResponse = response.getErrorResponse();
                            DialogManager.getInstance().dismissDialog();
                            // The server's own error text is shown as the message, with
                            // general_error as the title.
                            DialogManager.getInstance().showErrorDialog(activity, errorResponse, activity.getString(R.string.general_error));
                        }
                    }
                }
            });
        }else if (!isNewRule) {
            // Unlike the new-rule path, this does not touch isEnabled, so the rule keeps its
            // stored enabled state.
            ruleBuilder.setName(editTextRuleName.getText().toString());
            ruleBuilder.clearAction();
            ruleBuilder.addAllAction(actionAddressList);
            ruleBuilder.setIsManually(checkBoxManualTrigger.isChecked());


            // Updates are sent as a RuleArray holding this single rule, with POST to "rule/".
            // Creation uses PUT with a bare Rule.
            RiscoProtoBuffer.RuleArray.Builder updateRuleArray = RiscoProtoBuffer.RuleArray.newBuilder();
            updateRuleArray.addRule(ruleBuilder.build());
            final RiscoProtoBuffer.RuleArray array = updateRuleArray.build();

            String message = getString(R.string.updating);
            DialogManager.getInstance().showLoadingDialog(getActivity(), message);


            ICAPI.execute(new Runnable() {
                @Override
                public void run() {
                    RuleFragment fragment = weakThis.get();
                    if(fragment == null){
                        return;
                    }

                    RGUser rGUser = RGUser.getInstance();
                    RGSystem rGSystem = RGSystem.getInstance();
                    ICAPI iCAPI = new ICAPI();
                    if (!iCAPI.authenticate(weakActivity.get(), rGUser.getUserName(), rGUser.getPassword())) {
                        return;
                    }

                    ResponseProtoBuf response = iCAPI.haRequest(
                            rGSystem.getElasURL(),
                            rGUser.getAuthorizationTokenType(rGUser.getUserName()),
                            rGUser.getAuthorizationToken(rGUser.getUserName()),
                            rGUser.getICAPISessionId(rGUser.getUserName()),
                            rGUser.getICAPISiteId(rGUser.getUserName()),
                            "POST",
                            "rule/",
                            array.toByteArray());
                    if(ICAPI.canReturnResponseToFragment(weakThis.get()) &&
                            ICAPI.canReturnResponseToActivity()) {
                        if (response.getResponse() != null) {
                            DialogManager.getInstance().dismissDialog();

                            // The rule's position in the local list is found with findIndex, and
                            // updateRule then replaces that entry with the built copy.
                            int index = RGSystem.getInstance().getHaManager().findIndex(
                                    RGSystem.getInstance().getHaManager().getRules(),
                                    ruleBuilder.build());
                            RGSystem.getInstance().getHaManager().updateRule(ruleBuilder.build(), index);
                            // set rule triggers
                            SetRuleTrigger setRuleTrigger = setRuleTriggerOnCP(ruleBuilder.getUid(),
                                    ruleBuilder.getEventList(), getRuleTriggerType());
                            HAManager.setRulePartitions(ruleBuilder.getUid(), partitionSelect);

                            final FragmentActivity activity = (FragmentActivity) weakActivity.get();
                            if(activity == null) {
                                return;
                            }
                            if(!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                                    !ICAPI.canReturnResponseToActivity()) {
                                return;
                            }

                            if(ICAPI.isError(activity, setRuleTrigger.getResponseState())){
                                return;
                            }

                            if(!ICAPI.canReturnResponseToFragment(weakThis.get()) ||
                                    !ICAPI.canReturnResponseToActivity()) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final FragmentActivity activity = (FragmentActivity) weakActivity.get();
                                    if(activity == null) {
                                        return;
                                    }

                                    final RuleFragment fragment = weakThis.get();
                                    if(fragment == null) {
                                        return;
                                    }

                                    if(fragment.isInFront) {
                                        activity.getSupportFragmentManager().popBackStack();
                                    } else {
                                        ((MainScreen) activity).onRuleSaved();
                                    }
                                }
                            });

                        } else if (response.isError()) {
                            DialogManager.getInstance().dismissDialog();
                            FragmentActivity activity = (FragmentActivity) weakActivity.get();
                            if(activity == null) {
                                return;
                            }
                            // Here the error title comes from the fragment captured at the start
                            // of run, not from the activity.
                            DialogManager.getInstance().showErrorDialog(activity, response.getErrorResponse(), fragment.getString(R.string.general_error));
                        }
                    }
                }
            });
        }

    }

    /**
     * Combines the trigger kinds into bit flags: 1 for manual, 2 for a schedule and 4 for events.
     * Example: manual with events and no schedule gives 1 | 4 = 5, and a rule with none of them
     * gives 0.
     */
    private int getRuleTriggerType() {
        int type = 0;
        if(ruleBuilder.getIsManually()) {
            type |= 1;
        }

        if(ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0) {
            type |= 2;
        }

        if(ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0) {
            type |= 4;
        }

        return type;
    }

    private SetRuleTrigger setRuleTriggerOnCP(int ruleId, List<Integer> eventList, int type) {
        RuleTrigger ruleTrigger = new RuleTrigger();
        ruleTrigger.setRuleId(ruleId);

        // The event id list is only created when there are events. With none, the list is left
        // unset on the RuleTrigger.
        if(eventList != null && eventList.size() > 0) {
            ruleTrigger.setCpEventIds(new ArrayList<Integer>());
            for(Integer eventId : eventList){
                ruleTrigger.getCpEventIds().add(eventId);
            }
        }

        ruleTrigger.setType(type);

        ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();
        // Partition ids are collected by position from selectedPartition, the same way saveRule
        // builds partitionSelect. This relies on selectedPartition having at least as many entries
        // as getArrayPartitions.
        if(partitions != null && partitions.size() > 0) {
            ruleTrigger.setPartitions(new ArrayList<Integer>());

            int n = partitions.size();
            for(int i=0; i<n; i++) {
                Partition partition = partitions.get(i);
                if(selectedPartition[i]) {
                    ruleTrigger.getPartitions().add(partition.getId());
                }
            }
        }

        RGSystem rGSystem = RGSystem.getInstance();
        RGUser rGUser = RGUser.getInstance();
        ICAPI iCAPI = new ICAPI();
        // A failed authentication is turned into a SetRuleTrigger with Result.Error, so the
        // callers' isError check handles it like a server failure. This method makes network calls
        // and is only called from the save runnables.
        if(!iCAPI.authenticate(getActivity(), rGUser.getUserName(), rGUser.getPassword())) {
            SetRuleTrigger response = new SetRuleTrigger();
            response.setResult(Result.Error);
            return response;
        }

        return iCAPI.setRuleTrigger(rGSystem.getElasURL(),
                rGUser.getAuthorizationTokenType(rGUser.getUserName()),
                rGUser.getAuthorizationToken(rGUser.getUserName()),
                rGUser.getICAPISessionId(rGUser.getUserName()),
                rGUser.getICAPISiteId(rGUser.getUserName()),
                ruleTrigger);

    }

    /**
     * A rule must have at least one action to be saved. An empty list shows a toast and returns
     * false.
     */
    protected boolean isEndPointsWereAdded() {
        if(actionAddressList == null || actionAddressList.size() == 0) {
            Toast.makeText(getActivity(), R.string.please_choose_device, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * An empty name is always rejected. The duplicate check applies only to new rules, so renaming
     * an existing rule to another rule's name is allowed here.
     */
    protected boolean isValidRuleName(){
        if(editTextRuleName.getText().toString().equals("")) {
            Toast.makeText(getActivity(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
            return false;
        } else if(isNewRule && !nameIsAvailable(editTextRuleName.getText().toString())) {
            Toast.makeText(getActivity(), R.string.preset_exist_message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Compares with exact String.equals against every locally known rule, so a name that differs
     * only in letter case counts as available. With no rule list, any name is available.
     */
    private boolean nameIsAvailable(String ruleName) {
        if(RGSystem.getInstance().getHaManager().getRules() != null) {
            for(RiscoProtoBuffer.Rule rule : RGSystem.getInstance().getHaManager().getRules()) {
                if(rule.getName().equals(ruleName)) {
                    return  false;
                }
            }
        }
        return true;
    }

    private void setEventButton() {
        final EventDialogListener dialogListener = this;
        // The header views live inside the ListView header, so they are looked up through
        // listViewDevices.
        LinearLayout setEventLinearLayout = (LinearLayout) listViewDevices.findViewById(R.id.linearLayoutEvent);
        setEventLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                eventDialogFragment = new EventDialogFragment();
                eventDialogFragment.setEventDialogListener(dialogListener);
                // The dialog opens with the builder's current event ids. The chosen ids come back
                // through onClickDone on this fragment.
                eventDialogFragment.setChosenEvent(ruleBuilder.getEventList());
                eventDialogFragment.show(getFragmentManager(), "EventDialogFragment");
            }
        });
    }

    private void setPartitionButton() {
        LinearLayout linearLayoutPartition = (LinearLayout) listViewDevices.findViewById(R.id.linearLayoutPartition);
        textViewsPartitionData = (TextView) listViewDevices.findViewById(R.id.textViewsPartitionData);
        // When there are no system partitions, the row is hidden and no click listener is set, so
        // the partition arrays may stay unset.
        ArrayList<Partition> getEvents = RGSystem.getInstance().getArrayPartitions();
        if(getEvents != null && getEvents.size() != 0) {
            if (isNewRule) {
                // A new rule gets every partition selected by default. The null check keeps the
                // user's choices when the view is rebuilt.
                if (selectedPartition == null) {
                    partitions = new ArrayList<>();
                    selectedPartition = new boolean[getEvents.size()];
                    Arrays.fill(selectedPartition, true);
                    for (Partition partition : getEvents) {
                        partitions.add(RGSystem.getInstance().getPartitionName(partition.getId()));
                    }
                }
            } else {
                // In edit mode the name list is rebuilt each time, while the selection flags keep
                // what onCreateView loaded.
                partitions = new ArrayList<>();
                for (Partition partition : getEvents) {
                    partitions.add(RGSystem.getInstance().getPartitionName(partition.getId()));
                }
            }
            setTextOnTextField();
            linearLayoutPartition.setVisibility(View.VISIBLE);
        } else {
            linearLayoutPartition.setVisibility(View.GONE);
            return;
        }

        linearLayoutPartition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PartitionDialogFragment newFragment = new PartitionDialogFragment();
                // setCancelable(false) means the dialog cannot be dismissed by tapping outside it
                // or pressing back. Changes arrive one at a time through
                // PartitionDialogListenerImpl.
                newFragment.setPartitionDialogListener(new PartitionDialogListenerImpl());
                newFragment.setItems(partitions, selectedPartition);
                newFragment.setCancelable(false);
                newFragment.show(getFragmentManager(), "EventDialogFragment");
            }
        });
    }

    /**
     * Receives single check changes from the partition dialog. Each change updates the flag at
     * that position and refreshes the summary at once, while cancel leaves the current flags as
     * they are.
     */
    private class PartitionDialogListenerImpl implements PartitionDialogListener {
        @Override
        public void onClick(int position, boolean initialValue) {
            if(initialValue){
                selectedPartition[position] = true;
            } else {
                selectedPartition[position] = false;
            }
            setTextOnTextField();
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Example with names [A, B, C]. Flags [true, false, true] give count 1 and isAll true, shown
     * as "A, C" after the trailing ", " is removed. All true leaves isAll false and shows
     * all_partitions. All false makes count equal the size and shows none.
     */
    protected void setTextOnTextField() {
        int count = 0;
        boolean isAll = false;
        boolean isNone = false;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < partitions.size(); i++) {
            if(selectedPartition[i]){
                stringBuffer.append(partitions.get(i));
                stringBuffer.append(", ");
            } else {
                count++;
                isAll = true;
            }
        }
        if (count == partitions.size()) {
            isNone = true;
        }
        String text = "";
        if (isNone) {
            text = getString(R.string.none);
        } else if(isAll){
            text = stringBuffer.toString();
            if(text.length() > 2){
                text = text.substring(0, text.length() - 2);
            }
        } else {
            text = getString(R.string.all_partitions);
        }
        textViewsPartitionData.setText(text);
    }

    private void setListView(View view, LayoutInflater inflater) {
        listViewDevices = (ListView) view.findViewById(R.id.listViewDevices);
        // The header holds the rule name, trigger and partition controls. It is inflated with no
        // parent and added as a list header, so it scrolls with the action rows.
        LinearLayout listViewHeaderLayout = (LinearLayout) inflater.inflate(R.layout.ha_preset_header, null);
        listViewDevices.addHeaderView(listViewHeaderLayout);

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            designController.setTabViewBackgroundColor(listViewDevices.findViewById(R.id.textViewRuleName));
            designController.setTabViewBackgroundColor(listViewDevices.findViewById(R.id.textViewTrigger));
            designController.setTabViewBackgroundColor(listViewDevices.findViewById(R.id.relativeLayoutDevices));
        }

        // The adapter gets the same list object that updateActionAddress changes, and that method
        // also calls setData before refreshing.
        actionsListAdapter = new ActionsListAdapter(inflater, actionAddressList, getActivity());
        listViewDevices.setAdapter(actionsListAdapter);
    }

    private void setTextViewAddDevice() {
        TextView actionAddDeviceTextView = (TextView) listViewDevices.findViewById(R.id.textViewAddDevice);
        // With no theme iconColor set, the add-device text uses the switch_track_on colour.
        if (designController != null &&
                DesignController.getColor("iconColor", -1) == -1) {
            actionAddDeviceTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.switch_track_on));
        }

        actionAddDeviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setTitle(getString(R.string.plus_add));
                SharedState.setActionBarTitleStringResourceId(R.string.plus_add);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isNewDevice", true);
                ArrayList<Integer> deviceUidList = new ArrayList<>();
                // The uids of devices that already have an action are passed to DeviceFragment
                // under DEVICES_UID_LIST, along with isNewDevice set to true.
                for (RiscoProtoBuffer.ActionAddress actionAddress : actionAddressList) {
                    deviceUidList.add(actionAddress.getDeviceUid());
                }
                bundle.putSerializable("DEVICES_UID_LIST", deviceUidList);
                DeviceFragment devicesFragment = new DeviceFragment();
                devicesFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, devicesFragment);
                // The open transition is set only on API levels above LOLLIPOP_MR1. The
                // transaction is added to the back stack so back returns to this screen.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    private void setScheduleButton() {
        LinearLayout setScheduleLayout = (LinearLayout) listViewDevices.findViewById(R.id.linearLayoutSchedule);
        setScheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The schedule screen gets a built snapshot of the rule under "RULE". Changes made
                // there reach this builder only through updateSchedule.
                bundle.putParcelable("RULE", ruleBuilder.build());
                RuleScheduleFragment scheduleFragment = new RuleScheduleFragment();
                scheduleFragment.setArguments(bundle);
                getActivity().setTitle(getActivity().getString(R.string.schedule));
                SharedState.setActionBarTitleStringResourceId(R.string.schedule);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, scheduleFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void initListViewHeaderViews() {
        editTextRuleName = (EditText) listViewDevices.findViewById(R.id.editTextRuleName);
        checkBoxManualTrigger = (CheckBox) listViewDevices.findViewById(R.id.checkBoxManualTrigger);
        textViewScheduleData = (TextView) listViewDevices.findViewById(R.id.textViewScheduleData);
        textViewsEventData = (TextView) listViewDevices.findViewById(R.id.textViewsEventData);

        checkBoxManualTrigger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox writes straight into the builder, so getRuleTriggerType and the
                // rebuilt view see the current choice. saveRule also copies the checked state
                // again.
                ruleBuilder.setIsManually(isChecked);
            }
        });
        // Only non-default designs restyle the checkbox.
        if(designController != null && !(designController instanceof DefaultDesignController)) {
            designController.styleCheckBox(checkBoxManualTrigger);
        }
    }

    private void setListViewHeaderViews() {
        if(isNewRule) {
            // A new rule shows the default name only as a hint, so an untouched field stays empty
            // and fails isValidRuleName.
            editTextRuleName.setHint(getString(R.string.new_preset));
        } else {
            editTextRuleName.setText(ruleBuilder.getName());
        }

        checkBoxManualTrigger.setChecked(ruleBuilder.getIsManually());

        String schedulerText = getString(R.string.none);
        // Only the first schedule is summarised. updateSchedule keeps at most one schedule in the
        // builder.
        if(ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0) {
            schedulerText = getScheduleDescription(ruleBuilder.getSchedule(0));
        }
        textViewScheduleData.setText(schedulerText);

        String eventDescription = getString(R.string.none);
        if(ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0) {
            eventDescription = getEventDescription(ruleBuilder.getEventList());
        }
        textViewsEventData.setText(eventDescription);
    }

    /**
     * Adds a label for each group that is fully present: arm when all of 13, 14 and 15 are
     * present, disarm when all of 16, 109 and 110 are present, and alarm for 3. Labels are joined
     * with no separator, and a partial group adds nothing, so the result can be an empty string.
     */
    private String getEventDescription(List<Integer> eventList) {
        String eventNameList = "";
        if (eventList.contains(13) &&
                eventList.contains(14) &&
                eventList.contains(15)) {
            eventNameList = eventNameList + getString(R.string.arm);
        }
        if (eventList.contains(16) &&
                eventList.contains(109) &&
                eventList.contains(110)) {
            eventNameList = eventNameList +  getString(R.string.disarm);
        }
        if (eventList.contains(3)) {
            eventNameList = eventNameList +  getString(R.string.alarm);
        }
        return eventNameList;
    }

    public String getScheduleDescription(RiscoProtoBuffer.Schedule schedule) {
        String schedulerText = "";
        List<Integer> week = schedule.getDayOfWeekList();
        if(week.size() > 0) {
            Iterator<Integer> iterator = week.iterator();
            while (iterator.hasNext()) {
                int item = iterator.next();
                switch (item) {
                    // Day values 0 to 6 map to Sunday through Saturday. Days from Monday on add a
                    // comma first when the text is not empty, and values outside 0 to 6 are
                    // skipped.
                    case 0:
                        schedulerText = schedulerText + getString(R.string.sunday_short);
                        break;
                    case 1:
                        schedulerText = schedulerText + (schedulerText.equals("") ? "" : ",") +
                                getString(R.string.monday_short);
                        break;
                    case 2:
                        schedulerText = schedulerText + (schedulerText.equals("") ? "" : ",") +
                                getString(R.string.tuesday_short);
                        break;
                    case 3:
                        schedulerText = schedulerText + (schedulerText.equals("") ? "" : ",") +
                                getString(R.string.wednesday_short);
                        break;
                    case 4:
                        schedulerText = schedulerText + (schedulerText.equals("") ? "" : ",") +
                                getString(R.string.thursday_short);
                        break;
                    case 5:
                        schedulerText = schedulerText + (schedulerText.equals("") ? "" : ",") +
                                getString(R.string.friday_short);
                        break;
                    case 6:
                        schedulerText = schedulerText + (schedulerText.equals("") ? "" : ",") +
                                getString(R.string.saturday_short);
                }
            }
            // Hours and minutes are padded to two digits. Example: hour 7 and minute 5 give
            // "07:05", which is appended after the days and the at string.
            String hours = (schedule.getDateTime().getHour() < 10 ? "0" : "") +
                    String.valueOf(schedule.getDateTime().getHour());
            String minutes = (schedule.getDateTime().getMinutes() < 10 ? "0" : "") +
                    String.valueOf(schedule.getDateTime().getMinutes());
            String timeText = hours + ":" + minutes;
            schedulerText = schedulerText + " " + getString(R.string.at) + " " + timeText;
        }
        // A schedule with no days returns an empty string, even when it has a time.
        return schedulerText;
    }

    @Override
    public void onClickDone(ArrayList<Integer> list) {
        // The builder's events are replaced with the dialog's list. A null or empty list clears
        // them, and the summary then shows none.
        ruleBuilder.clearEvent();
        if(list != null && list.size() > 0) {
            ruleBuilder.addAllEvent(list);
        }

        String eventDescription = getString(R.string.none);
        if(ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0) {
            eventDescription = getEventDescription(ruleBuilder.getEventList());
        }
        textViewsEventData.setText(eventDescription);
    }

    public void updateSchedule(RiscoProtoBuffer.Schedule schedule) {
        // Any existing schedule is removed first, so the rule holds at most one. Passing null
        // clears the schedule.
        ruleBuilder.clearSchedule();
        String scheduleText;
        if(schedule != null) {
            ruleBuilder.addSchedule(0, schedule);
            scheduleText = getScheduleDescription(schedule);
        } else {
            scheduleText = getString(R.string.none);
        }
        textViewScheduleData.setText(scheduleText);
        // The checkbox is set again from the builder to keep it in line with the manual flag once
        // the schedule changes.
        checkBoxManualTrigger.setChecked(ruleBuilder.getIsManually());
    }

    public void updateActionAddress(int index, RiscoProtoBuffer.ActionAddress actionAddress) {
        // A non-negative index replaces the action at that position, and a negative index such as
        // -1 appends a new one. The adapter is then given the list and refreshed.
        if(index >= 0) {
            actionAddressList.set(index, actionAddress);
        } else {
            actionAddressList.add(actionAddress);
        }
        actionsListAdapter.setData(actionAddressList);
        actionsListAdapter.notifyDataSetChanged();
    }

    /**
     * Declares the single callback onRuleSaved. saveRule calls a method of that name on MainScreen
     * when the fragment is no longer in front after a save.
     */
    public interface OnHARuleSaved {
        void onRuleSaved();
    }
}
