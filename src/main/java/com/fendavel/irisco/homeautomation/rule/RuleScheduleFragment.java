/*
 * Edits the weekly schedule of a rule passed in as a parcelable argument, using a 24-hour time
 * picker and seven day checkboxes. The controls are filled from the rule's first schedule or, when
 * it has none, from the current time. Save builds a Schedule from the picker and the checked days
 * and hands it, with the rule's uid, to the host activity, which must implement
 * OnScheduleChangedListener; with no days checked, it hands null instead. When the manager is
 * missing, has no devices or has no rules list, an empty layout is shown instead. On resume, the
 * back stack is popped if devices are gone.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DateTime;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Schedule;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RuleScheduleFragment extends Fragment {


    /**
     * Argument key under which the Rule parcelable is passed.
     */
    public final static String RULE = "RULE";
    private OnScheduleChangedListener scheduleChangedListener;
    private Rule rule;
    private TimePicker timePicker;
    private CheckBox checkBoxSun;
    private CheckBox checkBoxMon;
    private CheckBox checkBoxTue;
    private CheckBox checkBoxWed;
    private CheckBox checkBoxThu;
    private CheckBox checkBoxFri;
    private CheckBox checkBoxSat;

    /**
     * True when the rule has no schedules; it decides whether save builds a new schedule or edits
     * the first existing one.
     */
    private boolean isNewRule = true;

    /**
     * The host activity becomes the listener; an activity that does not implement the interface
     * causes a ClassCastException at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            scheduleChangedListener = (OnScheduleChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // In this branch the rule and the views are not set up.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 || haManager.getRules() == null) {
            layout = inflater.inflate(R.layout.empty_list_layout, container, false);
        } else {
            layout = inflater.inflate(R.layout.ha_preset_schedule_layout, container, false);

            // The arguments must hold a Rule under RULE for the code below to work.
            rule = (Rule) getArguments().getParcelable(RULE);

            initAllViews(layout);

            // Only the first schedule is read here and later rewritten by saveChanges.
            isNewRule = rule.getScheduleList() == null || rule.getScheduleList().size() == 0;
            if (isNewRule) {
                setTimerPickerForNewSchedule();
            } else {
                Schedule existingSchedule = rule.getScheduleList().get(0);
                setTimerPickerForExistingSchedule(existingSchedule);
                setCheckBoxesDays(existingSchedule);
            }

        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // Same check as onCreateView but without rules; with no devices, the whole back stack is
        // popped inclusively.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void initAllViews(View layout) {
        timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
        // 24-hour display matches the 0-23 hour that getCurrentHour returns and saveChanges
        // stores.
        timePicker.setIs24HourView(true);
        seTimepickerTextColor ();

        checkBoxSun = (CheckBox) layout.findViewById(R.id.checkBoxSun);

        checkBoxMon = (CheckBox) layout.findViewById(R.id.checkBoxMon);
        checkBoxTue = (CheckBox) layout.findViewById(R.id.checkBoxTue);
        checkBoxWed = (CheckBox) layout.findViewById(R.id.checkBoxWed);
        checkBoxThu = (CheckBox) layout.findViewById(R.id.checkBoxThu);
        checkBoxFri = (CheckBox) layout.findViewById(R.id.checkBoxFri);
        checkBoxSat = (CheckBox) layout.findViewById(R.id.checkBoxSat);

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.styleCheckBox(checkBoxSun);

            designController.styleCheckBox(checkBoxMon);
            designController.styleCheckBox(checkBoxTue);
            designController.styleCheckBox(checkBoxWed);
            designController.styleCheckBox(checkBoxThu);
            designController.styleCheckBox(checkBoxFri);
            designController.styleCheckBox(checkBoxSat);
        }
    }

    @SuppressWarnings("ResourceType")
    private void seTimepickerTextColor () {

        Resources system = getResources();

        // Looks up the platform's internal ids for the picker's number wheels by name in the
        // "android" package.
        int hourNumberPickerId = system.getIdentifier("hour", "id", "android");

        int minNumberPickerId = system.getIdentifier("minute", "id", "android");

        int amPmNumberPickerId = system.getIdentifier("amPm", "id", "android");

        NumberPicker hourPicker = (NumberPicker) timePicker.findViewById(hourNumberPickerId);

        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minNumberPickerId);

        NumberPicker amPmPicker = (NumberPicker) timePicker.findViewById(amPmNumberPickerId);

        set_numberpicker_text_colour(hourPicker);
        set_numberpicker_text_colour(minutePicker);
        set_numberpicker_text_colour(amPmPicker);


    }

    // Recolors the picker's private selector paint and divider via reflection
    private void set_numberpicker_text_colour(NumberPicker number_picker){
        final int count = number_picker.getChildCount();
        Resources system = getResources();
        // The color is applied once per child, and the reflection lookups are repeated for each
        // child.
        final int whiteColor = system.getColor(R.color.white);
        for(int i = 0; i < count; i++){
            View child = number_picker.getChildAt(i);
            try{
                Field selectorWheelPaintField = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint)selectorWheelPaintField.get(number_picker)).setColor(whiteColor);
                ((EditText)child).setTextColor(whiteColor);
                Field field = number_picker.getClass().getDeclaredField("mSelectionDivider");
                field.setAccessible(true);
                // The divider is replaced only when the design defines this color; -1 means unset,
                // and the default divider stays.
                final int designSelectorColor = DesignController.getColor("checkImageBackgroundColor", -1);
                if (designSelectorColor != -1) {
                    ColorDrawable cd = new ColorDrawable(designSelectorColor);
                    field.set(number_picker, cd);
                }

                number_picker.invalidate();

            }
            catch(NoSuchFieldException e){
                // Reflection failures are only logged, so the platform colors stay in place.
                Log.d("setNumberPickerTextColo", e.toString());
            }catch(IllegalAccessException e){
                Log.d("setNumberPickerTextColo", e.toString());
            }catch(IllegalArgumentException e){
                Log.d("setNumberPickerTextColo", e.toString());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main_with_save_end_point, menu);

        MenuItem saveItem = menu.findItem(R.id.menuItemSave);
        DesignController designController = DesignController.getInstance(getActivity());
        // Tints the save icon for the current design.
        designController.setActionBarMenuIconColor(saveItem, R.drawable.ha_green_check_icon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        if (item.getItemId() == android.R.id.home) {
            backButtonWasPressed();
            isHandled = true;
        } else if (item.getItemId() == R.id.menuItemSave) {
            saveChanges();
            // Pops after saveChanges so the activity receives the schedule before this screen is
            // removed.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return isHandled;
    }

    private void saveChanges() {
        List<Integer> selectedDays = getDaysList();
        Schedule schedule = null;
        // With no day checked, the listener gets null instead of a schedule.
        if (selectedDays.size() > 0) {
            Schedule.Builder scheduleBuilder;
            DateTime.Builder dateBuilder;
            // New rules start from a fresh schedule with fixed type, date and second fields; only
            // the hour, minute and days come from the UI.
            if (isNewRule) {
                scheduleBuilder = Schedule.newBuilder();
                scheduleBuilder.setType(2);

                dateBuilder = DateTime.newBuilder();
                dateBuilder.setMonth(1);
                dateBuilder.setYear(2015);
                dateBuilder.setDay(1);
                dateBuilder.setSecond(10);
            } else {
                // For an existing rule, the first schedule and its DateTime are copied, so fields
                // not set here keep their values.
                scheduleBuilder = Schedule.newBuilder(rule.getSchedule(0));
                dateBuilder = DateTime.newBuilder(scheduleBuilder.getDateTime());

            }

            dateBuilder.setHour(timePicker.getCurrentHour());
            dateBuilder.setMinutes(timePicker.getCurrentMinute());
            scheduleBuilder.setDateTime(dateBuilder);

            // Clearing first makes the days a replacement, not an addition: old days {1,3} with a
            // new choice {0} give {0}, not {1,3,0}.
            scheduleBuilder.clearDayOfWeek();
            scheduleBuilder.addAllDayOfWeek(selectedDays);
            schedule = scheduleBuilder.build();

            scheduleChangedListener.onScheduleChanged(rule.getUid(), schedule);
        } else {
            scheduleChangedListener.onScheduleChanged(rule.getUid(), null);
        }
    }

    private void backButtonWasPressed() {
        getActivity().onBackPressed();
    }

    /**
     * Reverse of getDaysList: 0 checks Sunday through 6 for Saturday, and other values are
     * ignored; boxes are only checked, never unchecked.
     */
    private void setCheckBoxesDays(Schedule existingSchedule) {
        List<Integer> days = existingSchedule.getDayOfWeekList();

        for (int day : days) {
            switch (day) {
                case 0:
                    checkBoxSun.setChecked(true);
                    break;

                case 1:
                    checkBoxMon.setChecked(true);
                    break;

                case 2:
                    checkBoxTue.setChecked(true);
                    break;

                case 3:
                    checkBoxWed.setChecked(true);
                    break;

                case 4:
                    checkBoxThu.setChecked(true);
                    break;

                case 5:
                    checkBoxFri.setChecked(true);
                    break;

                case 6:
                    checkBoxSat.setChecked(true);
                    break;
            }
        }
    }

    private void setTimerPickerForExistingSchedule(Schedule existingSchedule) {
        timePicker.setCurrentHour(existingSchedule.getDateTime().getHour());
        timePicker.setCurrentMinute(existingSchedule.getDateTime().getMinutes());
    }

    @NonNull
    protected List<Integer> getDaysList() {
        List<Integer> selectedDays = new ArrayList<>();
        if (checkBoxSun.isChecked()) {
            selectedDays.add(0);
        }
        if (checkBoxMon.isChecked()) {
            selectedDays.add(1);
        }
        if (checkBoxTue.isChecked()) {
            selectedDays.add(2);
        }
        if (checkBoxWed.isChecked()) {
            selectedDays.add(3);
        }
        if (checkBoxThu.isChecked()) {
            selectedDays.add(4);
        }
        if (checkBoxFri.isChecked()) {
            selectedDays.add(5);
        }
        if (checkBoxSat.isChecked()) {
            selectedDays.add(6);
        }
        return selectedDays;
    }

    private void setTimerPickerForNewSchedule() {
        // Uses the device's local time with a 0-23 hour to match the 24-hour picker.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * schedule is null when every day checkbox was cleared.
     */
    public interface OnScheduleChangedListener {
        void onScheduleChanged(int rule_id, Schedule schedule);
    }
}
