/*
 * Backs an expandable list in which each rule is one group row with exactly one child row. The
 * group row shows the rule name, a summary that setDescription builds from getScheduleDescription
 * (via findNextSchedule2 and findNextDay) and getEventDescription, and, for manually run rules, a
 * button that posts a status request for the rule on a background thread. The set
 * activatingRuleUids links that request to rendering: a uid is added on click and removed on the
 * UI thread when authentication fails or a response or error response arrives, and getGroupView
 * shows a spinner for every uid in the set. The child row lists each action's device and action
 * text and has an edit link that opens RuleFragment for that rule.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DateTime;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Device;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Schedule;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter of the expandable Presets list(ListView)
 */
public class RulesListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "RulesListAdapter";
    /**
     * Used as the context for string lookups, connectivity checks, dialogs, the title and fragment
     * transactions in both row types.
     */
    private FragmentActivity fragmentActivity;

    private LayoutInflater inflater;
    /**
     * Same list object the caller passed in; the constructor reorders it in place, so the caller's
     * list ends up sorted too.
     */
    private ArrayList<Rule> rules;
    /**
     * Uids of rules whose status request is in flight. It is read in getGroupView and changed only
     * on the main thread (in the click handler and inside runOnUiThread blocks), so recycled rows
     * show the spinner for the right rule.
     */
    private final Set<Integer> activatingRuleUids = new HashSet<>();

    /**
     * Sorts the rules case-insensitively by name before any row is drawn, so group positions
     * follow that order; for example "alarm", "Bedtime", "morning" keep that order despite the
     * capital B.
     */
    public RulesListAdapter(LayoutInflater inflater, ArrayList<Rule> rules, FragmentActivity fragmentActivity) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        this.rules = rules;

        Collections.sort(rules, new Comparator<Rule>() {
            @Override
            public int compare(Rule rule1, Rule rule2) {
                return rule1.getName().toLowerCase().compareTo(rule2.getName().toLowerCase());
            }
        });
    }

    @Override
    public int getGroupCount() {
        return rules.size();
    }

    /**
     * Each rule has exactly one child row, which holds its action list and edit link.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Rule getGroup(int groupPosition) {
        return rules.get(groupPosition);
    }

    /**
     * The child is the rule itself; childPosition is ignored because there is only one child per
     * group.
     */
    @Override
    public Rule getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    /**
     * All ids are 0 and hasStableIds returns false, so the list cannot tell rows apart by id and
     * relies on positions.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Builds or recycles a rule row: the holder is created only when convertView is null and is
     * read back from the tag otherwise, so every visible property is set again below for the rule
     * at this position.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_presets_list_row, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.checkedTextViewName = (CheckedTextView) convertView.findViewById(R.id.checkedTextViewName);
            groupViewHolder.textViewDescription = (GeneralTextView) convertView.findViewById(R.id.textViewDescription);
            groupViewHolder.buttonOnOff = (SquareButton) convertView.findViewById(R.id.buttonOnOff);
            groupViewHolder.progressBarActivate = (ProgressBar) convertView.findViewById(R.id.progressBarActivate);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        final Rule rule = getGroup(groupPosition);

        // Marks the button as selected for this design only; nothing here clears it for other
        // designs.
        if (RGSystem.getInstance().isFalckDesign()) {
            groupViewHolder.buttonOnOff.setSelected(true);
        }

        // INVISIBLE rather than GONE keeps the button's space, so rows with and without the button
        // line up.
        if (rule.getIsManually()) {
            groupViewHolder.buttonOnOff.setVisibility(View.VISIBLE);
        } else {
            groupViewHolder.buttonOnOff.setVisibility(View.INVISIBLE);
        }

        // Spinner state comes from the shared set, not from the view, so a recycled row does not
        // keep another rule's spinner.
        groupViewHolder.progressBarActivate.setVisibility(activatingRuleUids.contains(rule.getUid()) ? View.VISIBLE : View.INVISIBLE);
        groupViewHolder.checkedTextViewName.setText(rule.getName());
        setDescription(groupViewHolder.textViewDescription, rule);
        // The checked state mirrors whether the group is expanded.
        groupViewHolder.checkedTextViewName.setChecked(isExpanded);

        // Final copy so the anonymous listener can reach this row's holder.
        final GroupViewHolder finalGroupHolder = groupViewHolder;
        groupViewHolder.buttonOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the two activity types has its own isConnected check; when offline, an
                // error dialog is shown and no request starts, so the spinner never appears.
                if (fragmentActivity instanceof MainScreen) {
                    if (!((MainScreen)fragmentActivity).isConnected()) {
                        DialogManager.getInstance().showErrorDialog(fragmentActivity, fragmentActivity.getString(R.string.no_network_error), fragmentActivity.getString(R.string.no_network));
                        return;
                    }
                }
                if (fragmentActivity instanceof AppLaunchActivity) {
                    if (!((AppLaunchActivity)fragmentActivity).isConnected()) {
                        DialogManager.getInstance().showErrorDialog(fragmentActivity, fragmentActivity.getString(R.string.no_network_error), fragmentActivity.getString(R.string.no_network));
                        return;
                    }
                }

                // The spinner stays visible until a response or error response arrives. If
                // authentication fails, it is hidden too.
                activatingRuleUids.add(rule.getUid());
                finalGroupHolder.progressBarActivate.setVisibility(View.VISIBLE);

                // The background task keeps only a weak reference, so it does not keep the
                // activity reachable; get() returns null once the activity has been collected.
                final WeakReference<FragmentActivity> weakFragmentActivity = new WeakReference<>(RulesListAdapter.this.fragmentActivity);

                // Authentication and the request run through ICAPI.execute, and every change to
                // activatingRuleUids is passed back through runOnUiThread.
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        RGUser rgUser = RGUser.getInstance();
                        RGSystem rgSystem = RGSystem.getInstance();

                        String url = rgSystem.getElasURL();
                        ICAPI icapi = new ICAPI();
                        // On failed authentication the uid is removed and the list redrawn on the
                        // UI thread, which hides the spinner; nothing is sent.
                        if (icapi.authenticate(weakFragmentActivity.get(), rgUser.getUserName(), rgUser.getPassword()) == false) {
                            FragmentActivity activity = weakFragmentActivity.get();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activatingRuleUids.remove(rule.getUid());
                                        RulesListAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            }
                            return;
                        }

                        // Token type, token, session id and site id are all looked up by the
                        // current user name after authenticating.
                        String authorizationHeaderType = rgUser.getAuthorizationTokenType(rgUser.getUserName());
                        String authorizationHeaderToken = rgUser.getAuthorizationToken(rgUser.getUserName());
                        String appId = rgUser.getICAPISessionId(rgUser.getUserName());
                        String siteId = rgUser.getICAPISiteId(rgUser.getUserName());
                        int ruleUid = rule.getUid();
                        // Request body is the uid as four bytes in ByteBuffer's default big-endian
                        // order; for example uid 258 becomes 00 00 01 02.
                        byte[] ruleUidBytes = ByteBuffer.allocate(4).putInt(ruleUid).array();

                        // The uid is sent both in the path ("rule/status/258/") and in the body.
                        ResponseProtoBuf responseProtoBuf = icapi.haRequest(url, authorizationHeaderType, authorizationHeaderToken, appId, siteId, "POST", "rule/status/" + rule.getUid() + "/", ruleUidBytes);

                        FragmentActivity fragmentActivity = weakFragmentActivity.get();
                        // If the activity is gone by the time the response returns, nothing
                        // further is done with it.
                        if (fragmentActivity == null) {
                            return;
                        }

                        // A false from canReturnResponseToActivity also ends the task here, before
                        // the response is handled.
                        if (ICAPI.canReturnResponseToActivity() == false) {
                            return;
                        }

                        // A non-null response and an error response both clear the uid and redraw;
                        // only the error path logs the error body and may show a dialog.
                        if (responseProtoBuf.getResponse() != null) {
                            LogDebug.i(TAG, "buttonOnOff.onClick, response=" + responseProtoBuf);
                            fragmentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activatingRuleUids.remove(rule.getUid());
                                    RulesListAdapter.this.notifyDataSetChanged();
                                }
                            });
                        } else if (responseProtoBuf.isError()) {
                            LogDebug.i(TAG, "buttonOnOff.onClick, errorResponse=" + responseProtoBuf.getErrorResponse());
                            fragmentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activatingRuleUids.remove(rule.getUid());
                                    RulesListAdapter.this.notifyDataSetChanged();
                                }
                            });

                            // The server-not-responding dialog is shown only when
                            // areDevicesAllNotAlive is true for this rule.
                            if (HAManager.areDevicesAllNotAlive(rule)) {
                                DialogManager.getInstance().showErrorDialog(fragmentActivity, fragmentActivity.getString(R.string.server_not_responding), fragmentActivity.getString(R.string.general_error));
                            }
                        }
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Picks one of four layouts: schedule plus "trigger by" line, schedule only, "trigger by"
     * only, or the view hidden (GONE) when the rule has neither schedules nor events.
     */
    private void setDescription(TextView textViewDescription, Rule rule) {
        if ((rule.getScheduleList() != null) && (rule.getScheduleList().size() > 0) && (rule.getEventList() != null) && (rule.getEventList().size() > 0)) {
            textViewDescription.setVisibility(View.VISIBLE);
            String scheduleDescription = getScheduleDescription(rule);
            String eventDescription = getEventDescription(rule.getEventList());
            textViewDescription.setText(scheduleDescription + "\n" + fragmentActivity.getString(R.string.trigger_by) + ": " + eventDescription);
        } else if ((rule.getScheduleList() != null) && (rule.getScheduleList().size() > 0)) {
            textViewDescription.setVisibility(View.VISIBLE);
            String scheduleDescription = getScheduleDescription(rule);
            textViewDescription.setText(scheduleDescription);
        } else if ((rule.getEventList() != null) && (rule.getEventList().size() > 0)) {
            textViewDescription.setVisibility(View.VISIBLE);
            String eventDescription = getEventDescription(rule.getEventList());
            textViewDescription.setText(fragmentActivity.getString(R.string.trigger_by) + ": " + eventDescription);
        } else {
            textViewDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Describes only the first schedule, as its next day plus time. It returns an empty string
     * when there are no schedules or the first has no weekdays, which also keeps findNextDay from
     * getting an empty list.
     */
    public String getScheduleDescription(Rule rule) {
        String nextScheduleString = "";
        if ((rule.getScheduleList() != null) && (rule.getScheduleList().size() > 0)) {
            Schedule schedule = rule.getSchedule(0);
            if(schedule.getDayOfWeekList().size() > 0){
                int nextScheduleDay = findNextSchedule2(schedule);
                nextScheduleString = fragmentActivity.getString(R.string.next_schedule) + ": ";
                // Days use 0 for Sunday through 6 for Saturday, the same numbering
                // findNextSchedule2 builds from Calendar; any other value adds no day name.
                switch (nextScheduleDay) {
                    case 0:
                        nextScheduleString = nextScheduleString + fragmentActivity.getString(R.string.sunday_short); break;
                    case 1:
                        nextScheduleString = nextScheduleString + fragmentActivity.getString(R.string.monday_short); break;
                    case 2:
                        nextScheduleString = nextScheduleString + fragmentActivity.getString(R.string.tuesday_short); break;
                    case 3:
                        nextScheduleString = nextScheduleString + fragmentActivity.getString(R.string.wednesday_short); break;
                    case 4:
                        nextScheduleString = nextScheduleString + fragmentActivity.getString(R.string.thursday_short); break;
                    case 5:
                        nextScheduleString = nextScheduleString + fragmentActivity.getString(R.string.friday_short); break;
                    case 6:
                        nextScheduleString = nextScheduleString + fragmentActivity.getString(R.string.saturday_short); break;
                }

                // Pads with a leading zero, so hour 9 and minute 5 become "09:05".
                String hours = ((schedule.getDateTime().getHour() < 10) ? "0" : "") + String.valueOf(schedule.getDateTime().getHour());
                String minutes = ((schedule.getDateTime().getMinutes() < 10) ? "0" : "") + String.valueOf(schedule.getDateTime().getMinutes());
                nextScheduleString += " " + fragmentActivity.getString(R.string.at) + " " + hours + ":" + minutes;
            }
        }

        return nextScheduleString;
    }

    /**
     * Returns today if today is a scheduled day and the time is still ahead, else the next
     * scheduled day. Example: Tuesday (2) at 14:30 with days [2, 4] gives 2 for 14:45, but 4 for
     * 14:15 or 14:30, because an equal minute counts as passed.
     */
    private int findNextSchedule2(Schedule schedule) {
        Date currentTime = new GregorianCalendar().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);        // 24 hour format.
        int currentMinute = calendar.get(Calendar.MINUTE);
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives the 0 to 6 range the
        // schedule days use.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;     // Sunday => 0

        List<Integer> scheduleDays = schedule.getDayOfWeekList();
        DateTime scheduleDateTime = schedule.getDateTime();

        int nextDay = currentDay;
        // Hours greater than the current hour leave nextDay as today; equal hours fall through to
        // the minute check.
        if(scheduleDays.contains(currentDay)) {
            if(scheduleDateTime.getHour() == currentHour) {
                if(scheduleDateTime.getMinutes() <= currentMinute) {
                    nextDay = findNextDay(scheduleDays, currentDay);
                }
            } else if(scheduleDateTime.getHour() < currentHour) {
                nextDay = findNextDay(scheduleDays, currentDay);
            }
        } else {
            nextDay = findNextDay(scheduleDays, currentDay);
        }

        return  nextDay;
    }

    /**
     * Returns the smallest scheduled day after currentDay, otherwise wraps to the earliest day of
     * the week. The start value 10 is above every day 0 to 6, so it marks that nothing was found.
     * Example: days [1, 3, 5] with currentDay 3 give 5; with currentDay 5 none is later, so
     * Collections.min gives 1.
     */
    private int findNextDay(List<Integer> scheduleDays, int currentDay) {
        int retDay = 10;
        for(int day : scheduleDays) {
            if(currentDay < day && day < retDay) {
                retDay = day;
            }
        }
        if(retDay != 10) {
            return retDay;
        }

        // Collections.min throws on an empty list; callers reach here only when the day list is
        // non-empty.
        return Collections.min(scheduleDays);
    }

    /**
     * Appends text for up to three fixed groups of event codes in a fixed order, with no separator
     * between them; a list that matches no group gives an empty string.
     */
    private String getEventDescription(List<Integer> eventList) {

        String eventActivationString = "";


        // All three codes must be present for the arm text; any subset adds nothing.
        if (eventList.contains(13) && eventList.contains(14) && eventList.contains(15)) {
            eventActivationString += fragmentActivity.getString(R.string.arm);
        }

        if (eventList.contains(16) && eventList.contains(109) && eventList.contains(110)) {
            eventActivationString += fragmentActivity.getString(R.string.disarm);
        }

        if(eventList.contains(3)) {
            eventActivationString += fragmentActivity.getString(R.string.alarm);
        }

        return eventActivationString;
    }

    /**
     * Builds or recycles the child row. Edit-link visibility and colour are set only when the view
     * is first inflated; the device list and click handler are set on every call.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_preset_list_group_child, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.textViewDevices = (GeneralTextView) convertView.findViewById(R.id.textViewDevices);
            childViewHolder.textViewEdit = (TextView) convertView.findViewById(R.id.textViewEdit);

            // Only a grand-master user sees the edit link.
            if (RGSystem.getInstance().getSite().isUserGrandMaster() == false) {
                childViewHolder.textViewEdit.setVisibility(View.GONE);
            }

            // The colour is applied only when the colour map has an entry for this key.
            ComplexColor buttonBackgroundColor = RGColorMap.getInstance().getColor("mainButtonColor");
            if(buttonBackgroundColor != null) {
                childViewHolder.textViewEdit.setTextColor(buttonBackgroundColor.getHexColor());
            }

            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        final Rule rule = getGroup(groupPosition);

        // One "name - action" line per action, joined with newlines and no trailing newline after
        // the last line.
        String devicesWithActions = "";
        // DEVICE - ACTION
        for (int i = 0 ; i < rule.getActionList().size(); i++) {
            ActionAddress actionAddress = rule.getActionList().get(i);
            Device device = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(actionAddress.getDeviceUid());
            String deviceName = "Null";
            String deviceAction = "";
            String deviceNameActionString;

            // The action text depends on the device type string, and for entry-control devices
            // also on the specific type.
            String deviceTypeStr = RGSystem.getInstance().getHaManager().getDeviceTypeStr(device);

            if (deviceTypeStr.equals("SHUTTER")) {
                deviceAction = fragmentActivity.getString(R.string.value_opened);
                // The float is cast to int before scaling and rounding: 99 becomes 99.99999, which
                // rounds to 100 (fully open), and 50 becomes 50.50505, which rounds to 51 and is
                // formatted into the value_opened string.
                int valuePct = Math.round((int) actionAddress.getFloatValue() * 1.010101F);
                if (valuePct == 0) {
                    deviceAction = fragmentActivity.getString(R.string.fully_close);
                } else if (valuePct == 100) {
                    deviceAction = fragmentActivity.getString(R.string.fully_open);
                } else {
                    deviceAction = String.format(Locale.getDefault(), deviceAction, valuePct);
                }
            }
            else if ((deviceTypeStr.equals("GENERIC_TYPE_ENTRY_CONTROL")) && HAManager.getDeviceTypeStrSpecific(device).equals("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                // For a keypad door lock any positive value means lock; zero or negative means
                // unlock.
                if(actionAddress.getFloatValue() > 0) {
                    deviceAction = fragmentActivity.getString(R.string.lock);
                } else {
                    deviceAction = fragmentActivity.getString(R.string.unlock);
                }
            }
            else if ((deviceTypeStr.equals("GENERIC_TYPE_ENTRY_CONTROL")) && HAManager.getDeviceTypeStrSpecific(device).equals("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                if(actionAddress.getFloatValue() > 0) {
                    deviceAction = fragmentActivity.getString(R.string.open);
                } else {
                    deviceAction = fragmentActivity.getString(R.string.close);
                }
            }
            else {
                // Every other device type shows off only for exactly 0; any other value, including
                // negatives, shows on.
                if(actionAddress.getFloatValue() == 0) {
                    deviceAction = fragmentActivity.getString(R.string.turn_off);
                } else {
                    deviceAction = fragmentActivity.getString(R.string.turn_on);
                }
            }

            // If the device is not found the name stays "Null"; an empty or null name falls back
            // to the product description.
            if(device != null) {
                deviceName = (device.getName() != null && !device.getName().equals("")) ? device.getName() : device.getProductDescription();
            }
            deviceNameActionString = deviceName + " - " + deviceAction;
            devicesWithActions = devicesWithActions + deviceNameActionString;

            if(i < rule.getActionList().size()-1) {
                devicesWithActions = devicesWithActions + "\n";
            }
        }

        childViewHolder.textViewDevices.setText(devicesWithActions);

        // Opens RuleFragment to edit this rule, passing its uid with isNewRule false. The title is
        // set on the activity and in SharedState, with the resource id set to -1 so the string
        // title is used, and the transaction is added to the back stack.
        childViewHolder.textViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("ruleUid", rule.getUid());
                args.putBoolean("isNewRule", false);
                fragmentActivity.setTitle(rule.getName());
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(rule.getName());

                RuleFragment ruleFragment = new RuleFragment();
                ruleFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, ruleFragment, "RuleFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

                    return convertView;
    }

    /**
     * Child rows are not selectable; only the edit link inside reacts to clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    static class GroupViewHolder {
        CheckedTextView checkedTextViewName;
        GeneralTextView textViewDescription;
        ProgressBar progressBarActivate;
        SquareButton buttonOnOff;
    }

    static class ChildViewHolder {
        GeneralTextView textViewDevices;
        TextView textViewEdit;
    }
}
