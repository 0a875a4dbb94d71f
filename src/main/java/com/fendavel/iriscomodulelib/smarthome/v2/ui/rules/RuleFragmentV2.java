/*
 * Edits one home-automation rule, new or existing, and then saves or deletes it. The user sets a
 * name, a manual-trigger flag, one schedule, a set of panel events, a partition selection and a
 * list of device actions. The rule lives in a protobuf Rule builder, with actions held in
 * actionAddressList and partition choices in selectedPartition; onCreateView creates each only
 * when null, so they outlive view rebuilds. Child screens (the schedule fragment, the event and
 * partition dialogs and the action-address fragment) report back through the listener callbacks,
 * which write into this state and refresh the matching text. Saving validates first, then runs an
 * add or update runnable whose success callback updates HAManager, sends a rule trigger and stores
 * the rule's partitions.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.homeautomation.rule.EventDialogFragment;
import com.fendavel.irisco.homeautomation.rule.EventDialogListener;
import com.fendavel.irisco.homeautomation.rule.PartitionDialogFragment;
import com.fendavel.irisco.homeautomation.rule.PartitionDialogListener;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.irisco.wuws.model.RuleTrigger;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.SetRuleTrigger;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.runnables.AddRuleRunnable;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.runnables.DeleteRuleRunnable;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.runnables.UpdateRuleRunnable;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the event-dialog, action-address and schedule listener interfaces so the screens it
 * opens can hand their results straight back to this editor.
 */
public class RuleFragmentV2 extends Fragment implements EventDialogListener, ActionAddressFragment.OnActionAddressChangedListenerV3, OnScheduleChangedListener {
	public static final String TAG = "RuleFragment";
	/**
	 * Argument key: true opens a blank rule, while false loads the stored rule whose uid is under
	 * RULE_UID.
	 */
	public static final String IS_NEW_RULE = "isNewRule";
	public static final String RULE_UID = "ruleUid";
	/**
	 * Written both to the saved-state bundle and to the fragment arguments; only the arguments
	 * copy is read back, in onActivityCreated.
	 */
	private static final String RULE_SAVED_NAME = "RULE_SAVED_NAME";
	/**
	 * Appended after every selected partition name, and its length is cut from the end of the
	 * joined text.
	 */
	private static final String DOT_SEPARATOR = ", ";

	/**
	 * Ids of the selected partitions, rebuilt from selectedPartition on each save and passed to
	 * HAManager.setRulePartitions once the server accepts the rule.
	 */
	ArrayList<Integer> partitionSelect = new ArrayList<>();
	/**
	 * Partition display names, kept in the same order as RGSystem's partition array so index i
	 * lines up with selectedPartition.
	 */
	protected List<String> partitions;
	/**
	 * One flag per partition in RGSystem's array order. It is filled once: from the stored rule
	 * partitions in edit mode, and all true for a new rule.
	 */
	protected boolean[] selectedPartition;
	/**
	 * Short day names indexed 0 (Sunday) to 6 (Saturday), looked up by the day values of a
	 * schedule.
	 */
	private final String[] shortDaysOfWeek = new String[7];
	private DesignController designController;
	/**
	 * Kept so onPause can dismiss an event dialog that is still open.
	 */
	private EventDialogFragment eventDialogFragment;
	private ListView listViewDevices;
	private TextView textViewScheduleData;
	private TextView textViewsEventData;
	/**
	 * Working copy of the rule's actions, edited apart from the builder and copied into it only
	 * when saving.
	 */
	private ArrayList<RiscoProtoBuffer.ActionAddress> actionAddressList;
	private TextView textViewsPartitionData;
	private ActionsListAdapterV2 actionsListAdapter;
	/**
	 * The rule being edited; created once per fragment instance so edits survive view rebuilds
	 * after returning from child screens.
	 */
	private RiscoProtoBuffer.Rule.Builder ruleBuilder;
	private EditText editTextRuleName;
	private CheckBox checkBoxManualTrigger;
	private boolean isNewRule;
	private boolean isInFront;

	/**
	 * Must run before getScheduleDescription, which indexes this array by day value.
	 */
	private void setDaysOfWeek() {
		shortDaysOfWeek[0] = getString(R.string.sunday_short);
		shortDaysOfWeek[1] = getString(R.string.monday_short);
		shortDaysOfWeek[2] = getString(R.string.tuesday_short);
		shortDaysOfWeek[3] = getString(R.string.wednesday_short);
		shortDaysOfWeek[4] = getString(R.string.thursday_short);
		shortDaysOfWeek[5] = getString(R.string.friday_short);
		shortDaysOfWeek[6] = getString(R.string.saturday_short);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets onCreateOptionsMenu add the save and delete items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final HAManager haManager = RGSystem.getInstance().getHaManager();
		// With no manager, no devices or no rule list, a placeholder replaces the editor and no
		// field below is set, which onResume detects through the null builder.
		if (haManager == null || haManager.getDevices() == null
				|| haManager.getDevices().size() == 0 || haManager.getRules() == null) {
			View emptyListLayout = inflater.inflate(R.layout.empty_list_layout, container, false);
			TextView emptyListPlaceHolder = (TextView) emptyListLayout.findViewById(R.id.emptyListViewMessage);
			// The placeholder background is recoloured only for non-default design themes.
			if(!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController))
				DesignController.setColor(emptyListPlaceHolder.getBackground(), "menuScreenBackgroundColor", -1);
			return emptyListLayout;
		}

		setDaysOfWeek();

		View view = inflater.inflate(R.layout.shv2_ha_rules, container, false);
		listViewDevices = (ListView) view.findViewById(R.id.listViewDevices);
		Bundle bundle = getArguments();
		isNewRule = bundle.getBoolean(IS_NEW_RULE, false);
		// For a new rule the builder starts with manual trigger on; otherwise it copies the stored
		// rule with the argument uid, defaulting to -1 when the argument is missing.
		if(ruleBuilder == null) {
			if(isNewRule) {
				ruleBuilder = RiscoProtoBuffer.Rule.newBuilder().setIsManually(true);
			}else {
				ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(haManager.getRuleByUid(bundle.getInt(RULE_UID, -1)));
			}
		}

		// set partitions in edit mode, once, so choices made in the dialog survive a rebuilt view
		if (!isNewRule && selectedPartition == null){
			ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
			// The array length follows the partition count, and every flag stays false when the
			// rule has no stored partitions.
			selectedPartition = new boolean[arrayPartitions != null ? arrayPartitions.size() : 0];
			List<Integer> partitionList = HAManager.getRulePartitions(bundle.getInt(RULE_UID, -1));
			if (arrayPartitions != null && arrayPartitions.size() > 0 && partitionList != null && partitionList.size() > 0){
				for (int i = 0; i < arrayPartitions.size(); i++) {
					Partition partition = arrayPartitions.get(i);
					// Example: partition ids [1, 2, 3] with stored partitions [2] give flags
					// [false, true, false].
					selectedPartition[i] = partitionList.contains(partition.getId());
				}
			}
		}

		// Taken from the builder only once, so devices added or removed on this screen are not
		// lost when the view is rebuilt.
		if(actionAddressList == null)
			actionAddressList = new ArrayList<>(ruleBuilder.getActionList());
		// Set before the header and button setup because initListViewHeaderViews and
		// setTextViewAddDevice read this field.
		designController = DesignController.getInstance(getContext());
		setListView(view, inflater);
		initListViewHeaderViews(view);
		setListViewHeaderViews();
		setButtons(view);

		// The root view takes focus so its key listener receives Back, which is consumed to show
		// the unsaved-changes dialog instead of leaving at once.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					showDialogBackButtonPressed();
					return true;
				}
			}
			return false;
		});
		return view;
	}

	/**
	 * setPartitionButton has to run here, after onCreateView has filled selectedPartition for an
	 * existing rule, because it only creates the flags for new rules.
	 */
	private void setButtons(@NonNull View view) {
		setScheduleButton(view);
		setEventButton(view);
		setPartitionButton(view);
		setTextViewAddDevice(view);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Skipped when only the placeholder layout was inflated, since the name field then does
		// not exist.
		if (editTextRuleName != null)
			outState.putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the name that onDestroyView stored in the arguments and rewrites the schedule
		// text from the builder's first schedule.
		if (getArguments() != null){
			if (getArguments().getString(RULE_SAVED_NAME) != null && editTextRuleName != null) {
				editTextRuleName.setText(getArguments().getString(RULE_SAVED_NAME));
				if (ruleBuilder != null && ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0) {
					String schedule = getScheduleDescription(ruleBuilder.getSchedule(0));
					textViewScheduleData.setText(schedule);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The arguments outlive the view, so a name typed before opening a child screen is still
		// there when this fragment's view is rebuilt.
		if(getArguments() != null && editTextRuleName != null)
			getArguments().putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		FragmentActivity baseActivity = getActivity();
		// New rules get the new-preset title, while existing rules show their name, with the
		// shared resource id reset to -1 and the name stored as a string.
		if(ruleBuilder != null && baseActivity != null) {
			if(isNewRule) {
				baseActivity.setTitle(getString(R.string.new_preset));
				SharedState.setActionBarTitleStringResourceId(R.string.new_preset);
			} else {
				baseActivity.setTitle(ruleBuilder.getName());
				SharedState.setActionBarTitleStringResourceId(-1);
				SharedState.setActionBarTitleString(ruleBuilder.getName());
			}
		}else if(baseActivity != null) {
			// No builder means onCreateView showed the placeholder, so the whole back stack is
			// popped.
			baseActivity.getSupportFragmentManager().
					popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (null != eventDialogFragment) {
			// Allowing state loss avoids the exception a plain dismiss can raise once the
			// fragment's state has been saved.
			eventDialogFragment.dismissAllowingStateLoss();
		}

		isInFront = false;
		Activity baseActivity = getActivity();
		if(baseActivity != null) {
			// Hides the soft keyboard opened for the name field so it does not stay over the next
			// screen.
			InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (editTextRuleName != null && imm != null) {
				imm.hideSoftInputFromWindow(editTextRuleName.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.rule_save_delete, menu);
		MenuItem itemDelete = menu.findItem(R.id.menuItemDelete);
		MenuItem itemSave = menu.findItem(R.id.menuItemSave);
		DesignController controller = DesignController.getInstance(getActivity());
		int deleteIconResID = R.drawable.ha_garbage_icon_title;
		int completeIconResID = R.drawable.ha_green_check_icon;

		controller.setActionBarMenuIconColor(itemDelete, deleteIconResID);
		controller.setActionBarMenuIconColor(itemSave, completeIconResID);

		// When the theme defines no iconColor, so the lookup returns its -1 default, the save icon
		// is tinted with the app's icons_color.
		if(DesignController.getColor("iconColor", -1) == -1){
			Drawable drawable = DrawableCompat.wrap(itemSave.getIcon());
			DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.icons_color));
			itemSave.setIcon(drawable);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save and delete return false, so the event is not reported as consumed; only the home
		// button returns true.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menuItemSave:
				saveRule();
				handled = false;
				break;
			case R.id.menuItemDelete:
				deleteRule();
				handled = false;
				break;
			case android.R.id.home:
				backButtonWasPressed();
				handled = true;
		}

		return handled;
	}

	/**
	 * After confirmation, a new rule that was never sent just leaves the screen, while a stored
	 * rule is deleted on the server.
	 */
	private void deleteRule() {
		final RiscoAlertDialog dialog = new RiscoAlertDialog(getActivity(), getString(R.string.alerts),
				getString(R.string.delete_rule_message), getString(R.string.ok), true);
		dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
			@Override
			public void onPositiveButtonPressed() {
				if (isNewRule) {
					backButtonWasPressed();
				} else {
					requestDeleteRule();
				}
			}

			@Override
			public void onNegativeButtonPressed() {}
		});
		dialog.show();
	}

	/**
	 * Confirming the warning closes the dialog and then leaves through backButtonWasPressed;
	 * cancelling keeps the editor open.
	 */
	private void showDialogBackButtonPressed() {
		final RiscoAlertDialog dialog = new RiscoAlertDialog(getActivity(), getString(R.string.alerts),
				getString(R.string.last_changes_not_be_saved), getString(R.string.ok), true);
		dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
			@Override
			public void onPositiveButtonPressed() {
				dialog.dismiss();
				backButtonWasPressed();
			}

			@Override
			public void onNegativeButtonPressed() {}
		});
		dialog.show();
	}

	private void requestDeleteRule() {
		String updatingMsg = getString(R.string.updating);
		// On success the rule is removed from HAManager's list and this screen is popped, both on
		// the UI thread because the callback is not assumed to run there.
		ICAPI.execute(new DeleteRuleRunnable(updatingMsg, getActivity(), this, ruleBuilder) {
			@Override
			protected void onSuccess(@NonNull ResponseProtoBuf response) throws Exception {
				super.onSuccess(response);
				final FragmentActivity activity = RuleFragmentV2.this.getActivity();
				activity.runOnUiThread(() -> {
					RGSystem.getInstance().getHaManager().removeRule(RuleFragmentV2.this.ruleBuilder.build());
					activity.getSupportFragmentManager().popBackStack();
				});
			}
		});
	}

	/**
	 * The title is reset to the presets list before the activity's own back handling runs.
	 */
	private void backButtonWasPressed() {
		Activity baseActivity = getActivity();
		if(baseActivity != null) {
			baseActivity.setTitle(getString(R.string.presets));
			SharedState.setActionBarTitleStringResourceId(R.string.presets);
			baseActivity.onBackPressed();
		}
	}

	private void saveRule() {
		// Each validator shows its own toast, and the name is checked first, so at most one
		// message appears.
		if (!isValidRuleName() || !isEndPointsWereAdded()) {
			return;
		}

		// Example: partition ids [1, 2, 3] with flags [true, false, true] give partitionSelect [1,
		// 3].
		partitionSelect = new ArrayList<>();
		ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
		if (arrayPartitions != null && arrayPartitions.size() != 0){
			for (int i = 0; i < arrayPartitions.size(); i++) {
				Partition partition = arrayPartitions.get(i);
				if (selectedPartition[i]) {
					partitionSelect.add(partition.getId());
				}
			}
		}

		final String updatingMsg = getString(R.string.updating);
		if (isNewRule) {
			// A new rule is sent enabled, and its actions are replaced wholesale by the working
			// list.
			ruleBuilder
					.setName(editTextRuleName.getText().toString().trim())
					.clearAction()
					.setIsEnabled(true)
					.setIsManually(checkBoxManualTrigger.isChecked())
					.addAllAction(actionAddressList);
			ICAPI.execute(new AddRuleRunnable(updatingMsg, getActivity(), this, ruleBuilder) {
				@Override
				protected void onSuccess(@NonNull ResponseProtoBuf response) throws Exception {
					super.onSuccess(response);

					// The server's reply is parsed as a Rule to get the new uid, which must be set
					// before the rule goes into HAManager and before the trigger and partitions,
					// both keyed by uid, are stored.
					RiscoProtoBuffer.Rule ruleResponse = RiscoProtoBuffer.Rule.parseFrom(response.getResponse());
					RuleFragmentV2.this.ruleBuilder.setUid(ruleResponse.getUid());

					RGSystem.getInstance().getHaManager().addNewRule(RuleFragmentV2.this.ruleBuilder.build());

					int ruleType = getRuleTriggerType();
					SetRuleTrigger setRuleTrigger = setRuleTriggerOnCP(RuleFragmentV2.this.ruleBuilder.getUid(), RuleFragmentV2.this.ruleBuilder.getEventList(), ruleType);
					HAManager.setRulePartitions(RuleFragmentV2.this.ruleBuilder.getUid(), partitionSelect);

					Activity context = RuleFragmentV2.this.getActivity();
					// onRuleSaved runs on the UI thread only when the trigger call returned no
					// error and the host activity is MainScreen.
					if( !ICAPI.isError(context, setRuleTrigger.getResponseState()) && context instanceof MainScreen){
						((MainScreen)context).runOnUiThread(((MainScreen)context)::onRuleSaved);
					}
				}
			});
		} else {
			// An existing rule keeps its stored enabled flag and is sent as a one-element
			// RuleArray.
			ruleBuilder
					.setName(editTextRuleName.getText().toString().trim())
					.clearAction()
					.addAllAction(actionAddressList)
					.setIsManually(checkBoxManualTrigger.isChecked());
			RiscoProtoBuffer.RuleArray.Builder ruleArrayBuilder = RiscoProtoBuffer.RuleArray.newBuilder();
			ruleArrayBuilder.addRule(ruleBuilder.build());
			final RiscoProtoBuffer.RuleArray ruleArray = ruleArrayBuilder.build();
			ICAPI.execute(new UpdateRuleRunnable(updatingMsg, getActivity(), this, ruleArray) {
				@Override
				protected void onSuccess(@NonNull ResponseProtoBuf response) throws Exception {
					super.onSuccess(response);

					// The stored copy is located with findIndex and replaced at that index by the
					// edited rule.
					int ruleIndex = RGSystem.getInstance().getHaManager().findIndex(RGSystem.getInstance().getHaManager().getRules(), RuleFragmentV2.this.ruleBuilder.build());
					RGSystem.getInstance().getHaManager().updateRule(RuleFragmentV2.this.ruleBuilder.build(), ruleIndex);

					int ruleType = getRuleTriggerType();
					SetRuleTrigger setRuleTrigger = setRuleTriggerOnCP(RuleFragmentV2.this.ruleBuilder.getUid(), RuleFragmentV2.this.ruleBuilder.getEventList(), ruleType);
					HAManager.setRulePartitions(RuleFragmentV2.this.ruleBuilder.getUid(), partitionSelect);

					Activity context = RuleFragmentV2.this.getActivity();
					if( !ICAPI.isError(context, setRuleTrigger.getResponseState()) && context instanceof MainScreen){
						((MainScreen)context).runOnUiThread(((MainScreen)context)::onRuleSaved);
					}
				}
			});
		}
	}

	/**
	 * Builds the trigger type bit mask: 1 = manual, 2 = schedule, 4 = event
	 */
	private int getRuleTriggerType() {
		// Example: manual on, no schedule and one event give 1 | 4 = 5, while no trigger at all
		// gives 0.
		int ruleType = 0;
		if(ruleBuilder.getIsManually())
			ruleType = ruleType | 1;
		if(ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0)
			ruleType = ruleType | 2;
		if(ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0)
			ruleType = ruleType | 4;
		return ruleType;
	}

	/**
	 * Builds the trigger from the rule id, the event ids (left unset when there are none), the
	 * type mask and the selected partition ids, then authenticates and sends it. It runs on the
	 * caller's thread, which here is the runnable's onSuccess.
	 */
	private SetRuleTrigger setRuleTriggerOnCP(int ruleId, List<Integer> events, int type) {
		RuleTrigger ruleTrigger = new RuleTrigger();
		ruleTrigger.setRuleId(ruleId);
		SetRuleTrigger result;

		if( null != events && events.size() > 0) {
			ruleTrigger.setCpEventIds(new ArrayList<>());
			for (Integer eventId : events) {
				ruleTrigger.getCpEventIds().add(eventId);
			}
		}

		ruleTrigger.setType(type);

		ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
		if (arrayPartitions != null && arrayPartitions.size() > 0) {
			int length = arrayPartitions.size();
			ruleTrigger.setPartitions(new ArrayList<>());

			for (int i = 0; i < length; i++) {
				Partition partition = arrayPartitions.get(i);
				// Uses the same selection rule as saveRule, so the trigger carries the same
				// partitions that are stored with HAManager.setRulePartitions.
				if (selectedPartition[i]) {
					ruleTrigger.getPartitions().add(partition.getId());
				}
			}
		}

		RGSystem rgSystem = RGSystem.getInstance();
		RGUser rgUser = RGUser.getInstance();

		// A fresh API object is authenticated with the stored user name and password on every
		// call.
		ICAPI api = new ICAPI();
		String username = rgUser.getUserName();
		String password = rgUser.getPassword();
		if (!api.authenticate(getActivity(), username, password)) {
			// A failed login yields a SetRuleTrigger marked Error without contacting the server,
			// so the caller skips onRuleSaved.
			result = new SetRuleTrigger();
			result.setResult(Result.Error);
		} else {
			result = api.setRuleTrigger(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(username), rgUser.getAuthorizationToken(username), rgUser.getICAPISessionId(username), rgUser.getICAPISiteId(username), ruleTrigger);
		}

		return result;
	}

	/**
	 * Checking end points were added or not
	 *
	 * @return true if end points were added and false if not
	 */
	protected boolean isEndPointsWereAdded() {
		boolean result = false;
		// A null list and an empty list both count as no devices chosen.
		if (actionAddressList == null || actionAddressList.size() == 0) {
			Toast.makeText(getActivity(), R.string.please_choose_device, Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Checking if rule name entered is valid (not empty and, for a new rule, not already taken)
	 *
	 * @return true if valid and false if not
	 */
	protected boolean isValidRuleName() {
		// Trimmed, so a name made only of spaces counts as empty. Only new rules are checked for
		// duplicates, so an edited rule keeps its name without a clash check.
		String name = editTextRuleName.getText().toString().trim();
		boolean result = false;

		if( name.isEmpty()) {
			Toast.makeText(getActivity(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
		} else if( isNewRule && !nameIsAvailable(name)){
			Toast.makeText(getActivity(), R.string.preset_exist_message, Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}

	private boolean nameIsAvailable(@NonNull String ruleName)
    {
		ArrayList<RiscoProtoBuffer.Rule> rules = RGSystem.getInstance().getHaManager().getRules();
    	// The name is free when there is no rule list, or when no stored rule has exactly this
    	// name; rules without a name are ignored.
    	return rules == null || StreamUtils.getInstance().noneMatch(rules, rule -> rule.hasName() && ruleName.equals(rule.getName()));
    }

	private void setEventButton(@NonNull View view) {
		LinearLayout linearLayoutEvent = (LinearLayout) view.findViewById(R.id.linearLayoutEvent);
		// The dialog opens with the builder's current events checked, and the user's choice comes
		// back through onClickDone.
		linearLayoutEvent.setOnClickListener(v -> {
			eventDialogFragment = new EventDialogFragment();
			eventDialogFragment.setEventDialogListener(this);
			eventDialogFragment.setChosenEvent(this.ruleBuilder.getEventList());
			eventDialogFragment.show(getFragmentManager(), "EventDialogFragment");
		});
	}

	private void setPartitionButton(@NonNull View view) {
		LinearLayout linearLayoutPartition = (LinearLayout) view.findViewById(R.id.linearLayoutPartition);
		textViewsPartitionData = (TextView) view.findViewById(R.id.textViewsPartitionData);
		ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
		// With no partitions the row is hidden, and the partition fields stay as they are.
		if (arrayPartitions == null || arrayPartitions.size() == 0) {
			linearLayoutPartition.setVisibility(View.GONE);
		} else {
			// For a new rule the names and all-true flags are created once, so every partition
			// starts selected. In edit mode the names are rebuilt each time, while the flags come
			// from onCreateView.
			if (isNewRule){
				if (null == selectedPartition){
					partitions = new ArrayList<>();
					selectedPartition = new boolean[arrayPartitions.size()];
					Arrays.fill(selectedPartition, true);

					for (Partition partition : arrayPartitions) {
						partitions.add(RGSystem.getInstance().getPartitionName(partition.getId()));
					}
				}
			}else{
				partitions = new ArrayList<>();
				for (Partition partition : arrayPartitions) {
					partitions.add(RGSystem.getInstance().getPartitionName(partition.getId()));
				}
			}
			setTextOnTextField();

			linearLayoutPartition.setVisibility(View.VISIBLE);

			// The dialog edits the shared selectedPartition array through
			// PartitionDialogListenerImpl and cannot be cancelled by tapping outside it.
			linearLayoutPartition.setOnClickListener(v -> {
				PartitionDialogFragment partitionDialogFragment = new PartitionDialogFragment();
				partitionDialogFragment.setPartitionDialogListener(new PartitionDialogListenerImpl());
				partitionDialogFragment.setItems(partitions, selectedPartition);
				partitionDialogFragment.setCancelable(false);
				partitionDialogFragment.show(getFragmentManager(), "EventDialogFragment");
			});
		}
	}

	/**
	 * Summarises the flags: none selected gives the none text, all selected gives the
	 * all-partitions text, and anything else lists the chosen names.
	 */
	protected void setTextOnTextField() {
		String partitionsDescription;
		StringBuilder tempStr = new StringBuilder();
		boolean isEmpty = true;
		boolean isAll = true;
		int partitionsCount = partitions.size();

		for (int i = 0; i < partitionsCount; i++) {
			if (selectedPartition[i]) {
				tempStr.append(partitions.get(i)).append(DOT_SEPARATOR);
				isEmpty = false;
			} else {
				isAll = false;
			}
		}
		if (isEmpty) {
			partitionsDescription = getString(R.string.none);
		} else if (!isAll) {
			partitionsDescription = tempStr.toString();
			// Example: names A, B and C with flags true, false, true build "A, C, ", and the
			// trailing separator is cut to give "A, C".
			partitionsDescription = partitionsDescription.length() > 2 ? partitionsDescription.substring(0, partitionsDescription.length() - DOT_SEPARATOR.length()) : partitionsDescription;
		} else {
			partitionsDescription = getString(R.string.all_partitions);
		}

		textViewsPartitionData.setText(partitionsDescription);
	}

	private void setListView(View view, LayoutInflater inflater) {
		listViewDevices = (ListView) view.findViewById(R.id.listViewDevices);

		DesignController designController = DesignController.getInstance(getActivity());
		if(designController != null)
		{
			designController.setTabViewBackgroundColor(view.findViewById(R.id.textViewRuleName));
			designController.setTabViewBackgroundColor(view.findViewById(R.id.textViewTrigger));
			designController.setTabViewBackgroundColor(view.findViewById(R.id.relativeLayoutDevices));
		}

		// The adapter works on actionAddressList itself, so changes it makes land in the list that
		// saveRule sends.
		actionsListAdapter = new ActionsListAdapterV2(inflater, actionAddressList, getActivity(), this);
		listViewDevices.setAdapter(actionsListAdapter);
	}

	private void setTextViewAddDevice(@NonNull View view) {
		TextView textViewAddDevice = (TextView) view.findViewById(R.id.textViewAddDevice);
		// Without a theme iconColor the add text uses the app's switch_track_on colour.
		if (designController != null && DesignController.getColor("iconColor", -1) == -1) {
			textViewAddDevice.setTextColor(ContextCompat.getColor(getContext(), R.color.switch_track_on));
		}

		textViewAddDevice.setOnClickListener(v -> {
			FragmentActivity activity = RuleFragmentV2.this.getActivity();
			if(activity != null) {
				activity.setTitle(RuleFragmentV2.this.getString(R.string.plus_add));
				SharedState.setActionBarTitleStringResourceId(R.string.plus_add);

				// createBundle returns null when there are no live devices, and then nothing is
				// opened.
				Bundle bundle = RuleFragmentV2.this.createBundle(null);
				if (bundle == null) {
					return;
				}
				// The new fragment gets this editor as its listener, and the chosen actions return
				// through onActionAddressChanged.
				ActionAddressFragment deviceSelectionFragment = new ActionAddressFragment(RuleFragmentV2.this);
				deviceSelectionFragment.setArguments(bundle);
				FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.frame_container, deviceSelectionFragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});
	}

	private void setScheduleButton(@NonNull View view) {
		LinearLayout linearLayoutScheduleTitle = (LinearLayout) view.findViewById(R.id.linearLayoutSchedule);
		linearLayoutScheduleTitle.setOnClickListener(v -> {
			Bundle args = new Bundle();
			args.putString("CALLING_FRAGMENT_TAG", getTag());
			// The schedule screen gets the first schedule, or an empty one when none exists, along
			// with this fragment's tag under CALLING_FRAGMENT_TAG.
			RiscoProtoBuffer.Schedule schedule = ruleBuilder.getScheduleList().isEmpty() ?
					RiscoProtoBuffer.Schedule.newBuilder().build() : ruleBuilder.getSchedule(0);
			args.putParcelable("SCHEDULE", schedule);

			RuleScheduleFragmentV2 fragment = new RuleScheduleFragmentV2();
			fragment.setArguments(args);
			getActivity().setTitle(getActivity().getString(R.string.schedule));
			SharedState.setActionBarTitleStringResourceId(R.string.schedule);

			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frame_container, fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		});
	}

	private void initListViewHeaderViews(View view) {
		editTextRuleName = (EditText) view.findViewById(R.id.editTextRuleName);
		checkBoxManualTrigger = (CheckBox) view.findViewById(R.id.checkBoxManualTrigger);

		textViewScheduleData = (TextView) view.findViewById(R.id.textViewScheduleData);
		textViewsEventData = (TextView) view.findViewById(R.id.textViewsEventData);

		// The checkbox writes straight into the builder, so getRuleTriggerType sees the manual bit
		// without waiting for save.
		checkBoxManualTrigger.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (buttonView.isChecked())
				RuleFragmentV2.this.ruleBuilder.setIsManually(true);
			else
				RuleFragmentV2.this.ruleBuilder.setIsManually(false);
		});

		// Custom checkbox styling is applied only for non-default design themes.
		if(designController != null && !(designController instanceof DefaultDesignController))
		{
			designController.styleCheckBox(checkBoxManualTrigger);
		}
	}

	private void setListViewHeaderViews() {
		// A new rule shows the name only as a hint, so the field itself stays empty until the user
		// types.
		if (isNewRule) {
			editTextRuleName.setHint(getString(R.string.new_preset));
		} else {
			editTextRuleName.setText(ruleBuilder.getName());
		}
		// New rules default to manual trigger on (set on their builder).
		checkBoxManualTrigger.setChecked(ruleBuilder.getIsManually());

		// Only the first schedule is shown, because updateSchedule keeps at most one in the
		// builder.
		String schedule = RuleFragmentV2.this.ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0 ?
				getScheduleDescription(RuleFragmentV2.this.ruleBuilder.getSchedule(0)) : getString(R.string.none);
		textViewScheduleData.setText(schedule);

		String eventsDescription = this.ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0 ?
				getEventDescription(this.ruleBuilder.getEventList()) : getString(R.string.none);
		textViewsEventData.setText(eventsDescription);
	}

	/**
	 * Checks fixed id groups: 13, 14 or 15 add the arm text, 16, 109 or 110 the disarm text, and 3
	 * the alarm text, always in that order. Example: [3, 14] gives the arm text followed by the
	 * alarm text, and no match gives an empty string.
	 */
	private String getEventDescription(List<Integer> events) {
		String eventsDescription = "";
		if(events.contains(13) || events.contains(14) || events.contains(15)) {
			eventsDescription += (getString(R.string.arm));
		}
		if(events.contains(16) || events.contains(109) || events.contains(110)) {
			eventsDescription += (getString(R.string.disarm));
		}
		if(events.contains(3)) {
			eventsDescription += (getString(R.string.alarm));
		}
		return eventsDescription;
	}

	public String getScheduleDescription(RiscoProtoBuffer.Schedule schedule) {
		// Each day value indexes shortDaysOfWeek, so it must be 0 to 6. Example: days [1, 3] at
		// 7:05 give the Monday and Wednesday short names joined by ", ", then the at text and
		// 07:05.
		String daysDescription = StreamUtils.getInstance().toString(StreamUtils.getInstance().adaptCollectionToList(schedule.getDayOfWeekList(), d -> shortDaysOfWeek[d]), ", ");
		String hour = (schedule.getDateTime().getHour() < 10 ? "0" : "") + schedule.getDateTime().getHour();
		String minutes = (schedule.getDateTime().getMinutes() < 10 ? "0" : "") + schedule.getDateTime().getMinutes();
		return daysDescription + " " + getString(R.string.at) + " " + hour + ":" + minutes;
	}

	/**
	 * whichButton indexes selectedPartition directly, and each click updates the flag and the
	 * summary text at once. onCancel does nothing, so earlier clicks stay applied.
	 */
	private class PartitionDialogListenerImpl implements PartitionDialogListener {
		@Override
		public void onClick(int whichButton, boolean checkBoxVal) {
			selectedPartition[whichButton] = checkBoxVal;
			setTextOnTextField();
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * Events are replaced wholesale, and a null or empty list clears them.
	 */
	@Override
	public void onClickDone(ArrayList<Integer> events) {
		ruleBuilder.clearEvent();
		if(null != events && events.size() > 0)
			ruleBuilder.addAllEvent(events);

		String eventsDescription = ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0 ?
				getEventDescription(this.ruleBuilder.getEventList()) : getString(R.string.none);
		textViewsEventData.setText(eventsDescription);
	}

	/**
	 * The builder keeps at most one schedule and null removes it. The checkbox is then re-synced
	 * from the builder's manual flag.
	 */
	public void updateSchedule(RiscoProtoBuffer.Schedule schedule) {
		String scheduleDescription;
		ruleBuilder.clearSchedule();
		if(schedule != null) {
			ruleBuilder.addSchedule(0, schedule);
			scheduleDescription = getScheduleDescription(schedule);
		} else {
			scheduleDescription = getString(R.string.none);
		}
		textViewScheduleData.setText(scheduleDescription);
		checkBoxManualTrigger.setChecked(ruleBuilder.getIsManually());
	}

	/**
	 * With no device, it collects the uids of live devices, skipping those for which
	 * Utils.isPortableSlave is true and those already in the action list. Example: live devices 1,
	 * 2 and 3 with an action on 2 give [1, 3]. It returns null when there are no live devices.
	 */
	private Bundle createBundle(@Nullable RiscoProtoBuffer.Device device) {
		ArrayList<Integer> devicesUids = null;
		if(device == null) {
			RiscoProtoBuffer.DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
			if (deviceArray == null || deviceArray.getDeviceList().isEmpty()) return null;
			devicesUids = new ArrayList<Integer>(StreamUtils.getInstance().adaptCollectionToList(
					deviceArray.getDeviceList(), RiscoProtoBuffer.Device::getUid, true, d -> !Utils.isPortableSlave(d) ));
			devicesUids.removeAll(new HashSet<>(StreamUtils.getInstance().adaptCollectionToList(actionAddressList, RiscoProtoBuffer.ActionAddress::getDeviceUid)));
		}
		Bundle arguments = new Bundle();
		// Given a device, the bundle carries isNewDevice false and a null uid list.
		arguments.putBoolean("isNewDevice", device == null);
		arguments.putIntegerArrayList("DEVICES_UID_LIST", devicesUids);
		return arguments;
	}

	@Override
	public void onActionAddressChanged(List<RiscoProtoBuffer.ActionAddress> actionAddresses) {
		Context context = getContext();
		if(context != null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			Set<Integer> deviceUids = new HashSet<>(StreamUtils.getInstance().adaptCollectionToList(actionAddresses, RiscoProtoBuffer.ActionAddress::getDeviceUid));
			StreamUtils.getInstance().removeIf(actionAddressList, ac -> deviceUids.contains(ac.getDeviceUid()));
			actionAddressList.addAll(actionAddresses);
			actionsListAdapter = new ActionsListAdapterV2(inflater, actionAddressList, getActivity(), this);
			listViewDevices.setAdapter(actionsListAdapter);
		}
	}

	@Override
	public void onScheduleChanged(RiscoProtoBuffer.Schedule schedule) {
		updateSchedule(schedule);
	}
}
