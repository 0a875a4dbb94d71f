/*
 * Shows the home-automation rules as an expandable list. Each rule is one group row with its name,
 * a schedule/trigger summary and, for manual rules, an on/off button that runs the rule in the
 * background. Each group has exactly one child row listing the rule's actions and an edit link.
 * The constructor sorts the rule list by name, and both view builders then read rules by position.
 * The set activatingRuleUids is shared by the button handler and the runnable's onFinish callback,
 * so a spinner outlives view recycling until activation ends.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.bi.ActionAddressBasicInformation;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.runnables.ActivateRuleRunnable;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RulesListAdapterV2 extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    /**
     * Held by reference and sorted in place by the constructor, so the caller's list order changes
     * too.
     */
    private ArrayList<RiscoProtoBuffer.Rule> rules;
    /**
     * Serves as context for strings, dialogs and toasts, as the fragment host for the edit screen,
     * and as the activity handed to the activation runnable.
     */
    private FragmentActivity fragmentActivity;
    /**
     * UIDs of rules whose activation request is in flight. The click handler adds them and
     * onFinish removes them, both on the UI thread, and every bind reads the set to decide the
     * progress bar.
     */
    private final Set<Integer> activatingRuleUids = new HashSet<>();

    /**
     * Caches the group row's subviews in the view tag so recycled rows skip findViewById.
     */
    static class GroupViewHolder {
        CheckedTextView checkedTextViewName;
        GeneralTextView textViewDescription;
        SquareButton buttonOnOff;
        ProgressBar progressBarActivate;
    }

    /**
     * Same caching for the single child row.
     */
    static class ChildViewHolder {
        GeneralTextView textViewDevices;
        TextView textViewEdit;
    }

    public RulesListAdapterV2(LayoutInflater inflater, ArrayList<RiscoProtoBuffer.Rule> rules, FragmentActivity fragmentActivity) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        this.rules = rules;

        // Case-insensitive name order. For example "alarm", "Bedroom", "garage" keep that order,
        // where plain compareTo would put "Bedroom" first. Names differing only in case compare
        // equal and keep their original relative order.
        Collections.sort(rules, (l, r) -> l.getName().toLowerCase().compareTo(r.getName().toLowerCase()));
    }

    @Override
    public int getGroupCount() {
        return rules.size();
    }

    @Override
    public long getGroupId(int i) {
        // Every group reports id 0; with hasStableIds false the list does not rely on ids to track
        // rows.
        return 0;
    }

    @Override
    public RiscoProtoBuffer.Rule getGroup(int position) {
        return rules.get(position);
    }

    @Override
    public int getChildrenCount(int i) {
        // Every rule has exactly one child, its detail row.
        return 1;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public RiscoProtoBuffer.Rule getChild(int i, int i1) {
        // The child position is ignored; the child data is the same Rule as its group.
        return rules.get(i);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder componentHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_presets_list_row, null);
            componentHolder = new GroupViewHolder();
            componentHolder.checkedTextViewName = (CheckedTextView) convertView.findViewById(R.id.checkedTextViewName);
            componentHolder.textViewDescription = (GeneralTextView) convertView.findViewById(R.id.textViewDescription);
            componentHolder.buttonOnOff = (SquareButton) convertView.findViewById(R.id.buttonOnOff);
            componentHolder.progressBarActivate = (ProgressBar) convertView.findViewById(R.id.progressBarActivate);
            convertView.setTag(componentHolder);
        } else {
            componentHolder = (GroupViewHolder) convertView.getTag();
        }

        final RiscoProtoBuffer.Rule groupRule = getGroup(position);

        if (RGSystem.getInstance().isFalckDesign()) {
            componentHolder.buttonOnOff.setSelected(true);
        }

        // Only rules flagged as manual can be run from the list. INVISIBLE rather than GONE keeps
        // the button's space in every row.
        if (groupRule.getIsManually()) {
            componentHolder.buttonOnOff.setVisibility(View.VISIBLE);
        } else {
            componentHolder.buttonOnOff.setVisibility(View.INVISIBLE);
        }
        // Recomputed on every bind, so a recycled view shows a spinner only if the rule it now
        // shows is still activating.
        componentHolder.progressBarActivate.setVisibility(activatingRuleUids.contains(groupRule.getUid()) ? View.VISIBLE : View.INVISIBLE);
        componentHolder.checkedTextViewName.setText(groupRule.getName());

        setDescription(componentHolder.textViewDescription, groupRule);


        // The check mark on the name mirrors the group's expanded state.
        componentHolder.checkedTextViewName.setChecked(isExpanded);


        // A new listener per bind captures this row's rule and holder, replacing the one set for
        // the view's previous rule.
        componentHolder.buttonOnOff.setOnClickListener(v -> {
            // Connectivity is checked only for these two host activity types; any other host goes
            // straight to activation.
            if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
                DialogManager.getInstance().showErrorDialog(
                        fragmentActivity,
                        fragmentActivity.getString(R.string.no_network_error),
                        fragmentActivity.getString(R.string.no_network));
                return;
            }

            if (fragmentActivity instanceof AppLaunchActivity && !((AppLaunchActivity) fragmentActivity).isConnected()) {
                DialogManager.getInstance().showErrorDialog(
                        fragmentActivity,
                        fragmentActivity.getString(R.string.no_network_error),
                        fragmentActivity.getString(R.string.no_network));
                return;
            }

            // Marking the rule before starting the request lets a rebind during the request keep
            // the spinner shown.
            activatingRuleUids.add(groupRule.getUid());
            // Also shown directly, so feedback appears without waiting for a rebind.
            componentHolder.progressBarActivate.setVisibility(View.VISIBLE);

            // Each callback below does its UI work through runOnUiThread.
            ICAPI.execute(new ActivateRuleRunnable(null, fragmentActivity, null, groupRule) {

                @Override
                protected void onError(@NonNull ResponseProtoBuf response) {
                    // Shows the response's error text as a long toast.
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), response.getErrorResponse(), Toast.LENGTH_LONG).show());
                }

                @Override
                protected void onTimeout(@NonNull ResponseProtoBuf response) {
                    // A timeout shows a fixed message resource instead of response text.
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getActivity().getString(R.string.error_1037), Toast.LENGTH_LONG).show());
                }

                @Override
                protected void onFinish() {
                    // The base runnable's own finishing steps run before the row state is cleared.
                    super.onFinish();

                    Activity activity = getActivity();
                    // Skipped when the runnable no longer has an activity.
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            // Dropping the UID and refreshing the whole list hides the spinner on
                            // whichever view now shows this rule.
                            activatingRuleUids.remove(groupRule.getUid());
                            notifyDataSetChanged();
                        });
                    }
                }
            });
        });


        return convertView;
    }


    /**
     * Picks one of four forms. With both schedule and trigger it writes two lines: the schedule
     * text, then the trigger-by label and trigger text. With only one, it writes that line alone.
     * With neither, it sets the view to GONE so the row collapses.
     */
    private void setDescription(TextView textViewDescription, RiscoProtoBuffer.Rule groupRule) {
        boolean isSchedule;
        boolean isTrigger;

        if ( groupRule.getScheduleList() != null && groupRule.getScheduleList().size() > 0 ){
            isSchedule = true;
        } else {
            isSchedule = false;
        }

        if ( groupRule.getEventList() != null && groupRule.getEventList().size() > 0 ){
            isTrigger = true;
        } else {
            isTrigger = false;
        }



        if ( isSchedule && isTrigger ){
            textViewDescription.setVisibility(View.VISIBLE);

            String scheduleText = getScheduleDescription(groupRule);
            String triggerText = getEventDescription(groupRule.getEventList());

            textViewDescription.setText(scheduleText + "\n" + fragmentActivity.getString(R.string.trigger_by) + ": " + triggerText);
        } else if ( isSchedule ) {
            textViewDescription.setVisibility(View.VISIBLE);
            String scheduleText = getScheduleDescription(groupRule);
            textViewDescription.setText(scheduleText);
        } else if ( isTrigger ){
            textViewDescription.setVisibility(View.VISIBLE);
            String triggerText = getEventDescription(groupRule.getEventList());
            textViewDescription.setText(fragmentActivity.getString(R.string.trigger_by) + ": " + triggerText);
        }
        else {
            textViewDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Only the rule's first schedule is used. The result is an empty string when there is no
     * schedule or it lists no days; otherwise it reads as next schedule, the short day name, "at"
     * and HH:MM.
     */
    public String getScheduleDescription (RiscoProtoBuffer.Rule groupRule) {
        String scheduleText = "";

        if ( groupRule.getScheduleList() != null && groupRule.getScheduleList().size() > 0 ){
            RiscoProtoBuffer.Schedule schedule = groupRule.getSchedule(0);

            if ( schedule.getDayOfWeekList().size() > 0 ){
                // Example: days {1,3}, schedule 09:30, now Wednesday 10:00 (index 3). Today is
                // listed but hour 9 is past, so findNextDay wraps to 1 and Monday's short name is
                // used.
                int day = findNextSchedule2(schedule);
                scheduleText = fragmentActivity.getString(R.string.next_schedule) + ": ";

                // day: 0=Sunday .. 6=Saturday
                switch (day) {
                    case 0:
                        scheduleText += fragmentActivity.getString(R.string.sunday_short);
                        break;
                    case 1:
                        scheduleText += fragmentActivity.getString(R.string.monday_short);
                        break;
                    case 2:
                        scheduleText += fragmentActivity.getString(R.string.tuesday_short);
                        break;
                    case 3:
                        scheduleText += fragmentActivity.getString(R.string.wednesday_short);
                        break;
                    case 4:
                        scheduleText += fragmentActivity.getString(R.string.thursday_short);
                        break;
                    case 5:
                        scheduleText += fragmentActivity.getString(R.string.friday_short);
                        break;
                    case 6:
                        scheduleText += fragmentActivity.getString(R.string.saturday_short);
                        break;
                }

                // Zero-pads hour and minute to two digits, so hour 7 and minute 5 become "07:05".
                String hours = schedule.getDateTime().getHour() < 10 ? "0" : "";
                hours = hours + schedule.getDateTime().getHour();

                String minutes = schedule.getDateTime().getMinutes() < 10 ? "0" : "";
                minutes = minutes + schedule.getDateTime().getMinutes();

                scheduleText = scheduleText + " " + fragmentActivity.getString(R.string.at) + " " + hours + ":" + minutes;
            }

        }

        return scheduleText;
    }

    /**
     * Returns the 0..6 day index of the schedule's next run, measured from the device clock. Today
     * counts when the scheduled hour is later than now, or it is the same hour with later minutes;
     * otherwise findNextDay picks the next listed day. Example: 18:00 on days {2,5}, now Tuesday
     * 14:20 (index 2); 18 > 14, so 2 is returned.
     */
    private int findNextSchedule2(RiscoProtoBuffer.Schedule schedule) {
        Date date = new GregorianCalendar().getTime();
        Calendar today = Calendar.getInstance();
        today.setTime(date);
        int todayHours = today.get(Calendar.HOUR_OF_DAY);
        int todayMinutes = today.get(Calendar.MINUTE);

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the
        // schedule's 0..6 range.
        int todayDay = today.get(Calendar.DAY_OF_WEEK) - 1; //schedule includes 0=Sunday 6=Saturday

        List<Integer> days = schedule.getDayOfWeekList();

        // Start value above any day index; every branch below overwrites it.
        int bestFromLoop = 10;

        RiscoProtoBuffer.DateTime scheduleDateTime = schedule.getDateTime();

        if (days.contains(todayDay)) { // If scheduler includes today
            if (scheduleDateTime.getHour() == todayHours) { //Same hour
                if (scheduleDateTime.getMinutes() > todayMinutes) {
                    bestFromLoop = todayDay;
                } else {
                    bestFromLoop = findNextDay(days, todayDay);
                }
            } else if (scheduleDateTime.getHour() < todayHours) { // If schedule is in past
                bestFromLoop = findNextDay(days, todayDay);
            } else {
                bestFromLoop = todayDay;
            }
        } else {
            bestFromLoop = findNextDay(days, todayDay);
        }

        return bestFromLoop;
    }

    /**
     * Returns the smallest listed day after today, or wraps to the smallest listed day when none
     * is later in the week. For days {1,4} and today 5 it returns 1. Collections.min throws on an
     * empty list, so days must be non-empty, which getScheduleDescription checks before calling.
     */
    private int findNextDay(List<Integer> days, int today) {
        // 10 is above the largest index 6, so it still being 10 after the loop means no later day
        // exists.
        int minimum = 10;
        for (Integer day : days) {
            if ((today < day) && (day < minimum)) {
                minimum = day;
            }
        }

        if (minimum == 10) {
            minimum = Collections.min(days);
        }
        return minimum;
    }

    /**
     * Appends the arm, disarm and alarm labels in that fixed order, with no separator between
     * them. Each label is added at most once however many of its codes match, and a list matching
     * none of the tested codes gives an empty string.
     */
    private String getEventDescription (List<Integer> eventList){
        String triggerDescription = "";

        if ( eventList.contains(Integer.valueOf(13)) || eventList.contains(Integer.valueOf(14)) || eventList.contains(Integer.valueOf(15)) ){
            //Arm option selected
            triggerDescription = triggerDescription + fragmentActivity.getString(R.string.arm);
        }

        if ( eventList.contains(Integer.valueOf(16)) || eventList.contains(Integer.valueOf(109)) || eventList.contains(Integer.valueOf(110)) ){
            //Disarm option selected
            triggerDescription = triggerDescription + fragmentActivity.getString(R.string.disarm);
        }

        if ( eventList.contains(Integer.valueOf(3)) ){
            //Alarm option selected
            triggerDescription = triggerDescription + fragmentActivity.getString(R.string.alarm);
        }

        return triggerDescription;
    }


    /**
     * Binds the single detail row: the summary of the rule's actions, plus an edit link for
     * grand-master users.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildViewHolder componentHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_preset_list_group_child, null);
            componentHolder = new ChildViewHolder();
            componentHolder.textViewDevices = (GeneralTextView) convertView.findViewById(R.id.textViewDevices);
            componentHolder.textViewEdit = (TextView) convertView.findViewById(R.id.textViewEdit);
            // The color does not depend on the rule, so it is applied only when the view is first
            // inflated.
            ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonColor");
            if (complexColor != null) {
                componentHolder.textViewEdit.setTextColor(complexColor.getHexColor());
            }
            convertView.setTag(componentHolder);
        } else {
            componentHolder = (ChildViewHolder) convertView.getTag();
        }

        // Users who are not grand master get no edit link.
        if (!RGSystem.getInstance().getSite().isUserGrandMaster()) {
            componentHolder.textViewEdit.setVisibility(View.GONE);
        }

        final RiscoProtoBuffer.Rule groupRule = getGroup(groupPosition);

        componentHolder.textViewDevices.setText(ActionAddressBasicInformation.getAddressInfo(fragmentActivity, groupRule.getActionList()));

        // Opens the editor for this rule's UID with isNewRule false. The transaction goes on the
        // back stack, so Back returns to the list.
        componentHolder.textViewEdit.setOnClickListener(v -> {

            Bundle bundle = new Bundle();
            bundle.putInt("ruleUid", groupRule.getUid());
            bundle.putBoolean("isNewRule", false);

            fragmentActivity.setTitle(groupRule.getName());

            // The title is given as a literal string, with the resource id set to -1.
            SharedState.setActionBarTitleStringResourceId(-1);
            SharedState.setActionBarTitleString(groupRule.getName());

            RuleFragmentV2 ruleFragment = new RuleFragmentV2();
            ruleFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ruleFragment, "RuleFragment");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Children are not selectable; the edit link handles its own clicks.
        return false;
    }
}
