/*
 * Lets the user pick a time of day and a set of weekdays for a rule schedule, then passes the
 * resulting Schedule back to another fragment. The arguments supply an optional existing Schedule
 * under SCHEDULE and the tag of the fragment to notify under CALLING_FRAGMENT_TAG. onCreateView
 * reads both and fills the picker and day boxes either from that schedule or from the current
 * time. Pressing save runs saveChanges, which builds a Schedule from the widgets and hands it to
 * onScheduleChanged; that method finds the tagged fragment and forwards the schedule if the
 * fragment implements OnScheduleChangedListener, and the back stack is then popped. onResume
 * leaves the whole back stack when the HAManager has no devices.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.homeguard.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RuleScheduleFragmentV2 extends Fragment implements OnScheduleChangedListener {

    /**
     * Argument key for the Schedule to edit; when it is absent, the screen starts a new schedule.
     */
    public final static String SCHEDULE = "SCHEDULE";
    /**
     * Argument key for the tag of the fragment that receives the result through onScheduleChanged.
     */
    public final static String CALLING_FRAGMENT_TAG = "CALLING_FRAGMENT_TAG";
    private TimePicker timePicker;
    private CheckBox checkBoxSun;
    private CheckBox checkBoxMon;
    private CheckBox checkBoxTue;
    private CheckBox checkBoxWed;
    private CheckBox checkBoxThu;
    private CheckBox checkBoxFri;
    private CheckBox checkBoxSat;
    /**
     * Schedule passed in the arguments. Null means a new one is being created; otherwise it is the
     * base that saveChanges copies, so fields this screen does not edit survive.
     */
    private RiscoProtoBuffer.Schedule originalSchedule;
    private String callingFragmentTag;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called, and those
        // provide the save and home actions.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        Bundle extras = getArguments();

        // Without arguments only a placeholder layout is shown, and the picker and day-box fields
        // stay unset.
        if (extras == null) {
            return inflater.inflate(R.layout.empty_list_layout, container, false);
        }

        view = inflater.inflate(R.layout.ha_preset_schedule_layout, container, false);

        // Views must be bound before the schedule values below are written into them.
        initAllViews(view);
        originalSchedule = extras.getParcelable(SCHEDULE);
        callingFragmentTag = extras.getString(CALLING_FRAGMENT_TAG);

        // A new schedule starts at the current hour and minute with no day checked.
        if (originalSchedule == null)
            setTimerPickerForNewSchedule();
        else {
            setTimerPickerForExistingSchedule(originalSchedule);
            setCheckBoxesDays(originalSchedule);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        HAManager haManager = RGSystem.getInstance().getHaManager();

        FragmentActivity activity = getActivity();

        // With no HAManager or no devices there is nothing to schedule, so every back-stack entry
        // is popped.
        if ((haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) && activity != null) {
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /*
        Initializing all views
    */
    private void initAllViews(@NonNull View view) {
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        // Sets 24-hour display; getCurrentHour, read later in saveChanges, returns 0–23 either
        // way.
        timePicker.setIs24HourView(true);

        // Must run after timePicker is assigned, because it searches that picker for its inner
        // spinners.
        seTimepickerTextColor();

        checkBoxSun = (CheckBox) view.findViewById(R.id.checkBoxSun);
        checkBoxMon = (CheckBox) view.findViewById(R.id.checkBoxMon);
        checkBoxTue = (CheckBox) view.findViewById(R.id.checkBoxTue);
        checkBoxWed = (CheckBox) view.findViewById(R.id.checkBoxWed);
        checkBoxThu = (CheckBox) view.findViewById(R.id.checkBoxThu);
        checkBoxFri = (CheckBox) view.findViewById(R.id.checkBoxFri);
        checkBoxSat = (CheckBox) view.findViewById(R.id.checkBoxSat);

        // Only non-default design controllers restyle the day boxes; the default one keeps the
        // layout's styling.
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

    private void seTimepickerTextColor() {

        // The inner NumberPicker ids are looked up by name in the android package at runtime,
        // because they are not public constants.
        int hourSpinnerId = getResources().getIdentifier("hour", "id", "android");
        NumberPicker hourSpinner = (NumberPicker) timePicker.findViewById(hourSpinnerId);

        int minuteSpinnerId = getResources().getIdentifier("minute", "id", "android");
        NumberPicker minuteSpinner = (NumberPicker) timePicker.findViewById(minuteSpinnerId);

        int amPmSpinnerId = getResources().getIdentifier("amPm", "id", "android");
        NumberPicker amPmSpinner = (NumberPicker) timePicker.findViewById(amPmSpinnerId);

        set_numberpicker_text_colour(hourSpinner);
        set_numberpicker_text_colour(minuteSpinner);
        set_numberpicker_text_colour(amPmSpinner);
    }

    /**
     * Sets the text colour of every child, and of the wheel paint, to white, and sets the
     * selection divider to the design's colour when one is configured.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {

        final int count = number_picker.getChildCount();
        int color = getResources().getColor(R.color.white);

        for (int i = 0; i < count; i++) {

            View child = number_picker.getChildAt(i);

            // The picker's internal paint and divider are only reachable via reflection
            try {
                // Reflects on a private field of the picker. If the platform lacks it, the
                // NoSuchFieldException is caught and logged, and the loop moves on to the next
                // child.
                Field selectorWheelPaintField = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint) selectorWheelPaintField.get(number_picker)).setColor(color);
                ((EditText) child).setTextColor(color);

                Field mSelectionDivider = number_picker.getClass().getDeclaredField("mSelectionDivider");
                mSelectionDivider.setAccessible(true);
                // -1 is the default returned when the design defines no such colour; in that case
                // the divider keeps its own drawable.
                int selectionDividerColor = DesignController.getColor("checkImageBackgroundColor", -1);
                if (selectionDividerColor != -1)
                    mSelectionDivider.set(number_picker, new ColorDrawable(selectionDividerColor));

                // Redraws so the new paint colour takes effect.
                number_picker.invalidate();

            } catch (NoSuchFieldException e) {
                Log.d("setNumberPickerTextColo", e.toString());
            } catch (IllegalAccessException e) {
                Log.d("setNumberPickerTextColo", e.toString());
            } catch (IllegalArgumentException e) {
                Log.d("setNumberPickerTextColo", e.toString());
            }

        }

    }

    /*
        Setting some options to the top menu
    */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main_with_save_end_point, menu);

        // Set the save button icon color according to the design
        MenuItem item = menu.findItem(R.id.menuItemSave);
        DesignController designController = DesignController.getInstance(getActivity());
        // Tints the save icon for the current design.
        designController.setActionBarMenuIconColor(item, R.drawable.ha_green_check_icon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /*
        Handling click on the top menu
        1. back button
        2. save button
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The home (up) arrow behaves like the system back button.
            case android.R.id.home:
                backButtonWasPressed();
                return true;

            case R.id.menuItemSave:

                // The screen is left only when saveChanges accepts the input; on error the dialog
                // is shown and the user stays here.
                if (saveChanges()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Checks the selected days, builds a Schedule from the widgets and delivers it to the calling
     * fragment. Returns false only for the refused case below.
     */
    private boolean saveChanges() {
        boolean result = true;

        List<Integer> daysList = getDaysList();

        // An existing schedule with uid 0 and no checked day is refused with an error dialog. For
        // any other schedule, an empty day list instead forwards null below.
        if (originalSchedule != null && originalSchedule.hasUid() && originalSchedule.getUid() == 0 && daysList.isEmpty()) {

            DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.aas_error_you_havent_selected_any_days), getString(R.string.general_error));

            result = false;

        } else {
            FragmentActivity activity = getActivity();

            if (daysList.size() > 0) {

                RiscoProtoBuffer.Schedule.Builder scheduleBuilder;
                RiscoProtoBuffer.DateTime.Builder dateTimeBuilder;

                if (originalSchedule == null) {

                    // For a new schedule, the type and date fields are set to fixed values here;
                    // only hour and minutes come from the picker below.
                    scheduleBuilder = RiscoProtoBuffer.Schedule.newBuilder();

                    scheduleBuilder.setType(2);

                    dateTimeBuilder = RiscoProtoBuffer.DateTime.newBuilder();
                    dateTimeBuilder.setMonth(1);
                    dateTimeBuilder.setYear(220);
                    dateTimeBuilder.setDay(1);

                    dateTimeBuilder.setSecond(10);

                } else {
                    // For an existing schedule, copying keeps every field, including the date
                    // parts of its DateTime, so only type, hour, minutes and days change.
                    scheduleBuilder = RiscoProtoBuffer.Schedule.newBuilder(originalSchedule);
                    dateTimeBuilder = RiscoProtoBuffer.DateTime.newBuilder(scheduleBuilder.getDateTime());
                }

                // Type 2 is applied to both new and existing schedules.
                scheduleBuilder.setType(2);

                dateTimeBuilder.setHour(timePicker.getCurrentHour());
                dateTimeBuilder.setMinutes(timePicker.getCurrentMinute());

                scheduleBuilder.setDateTime(dateTimeBuilder);

                // Clearing first replaces the days instead of appending to them. For example, old
                // days [1,3] with only Tuesday checked become [2], not [1,3,2].
                scheduleBuilder.clearDayOfWeek();
                scheduleBuilder.addAllDayOfWeek(daysList);

                RiscoProtoBuffer.Schedule schedule = scheduleBuilder.build();

                // The schedule is delivered only if a fragment with the calling tag is still found
                // in the fragment manager; otherwise saving still returns true and the schedule is
                // discarded.
                if (callingFragmentTag != null && activity != null && activity.getSupportFragmentManager() != null) {
                    if (activity.getSupportFragmentManager().findFragmentByTag(callingFragmentTag) != null) {
                        onScheduleChanged(schedule);
                    }
                }
            } else {
                // When no day is checked, null is forwarded in place of a schedule.
                onScheduleChanged(null);
            }
        }
        return result;
    }

    /*
        Handling "back" button
    */
    private void backButtonWasPressed() {
        getActivity().onBackPressed();
    }

    /*
        Setting days for this schedule
    */
    private void setCheckBoxesDays(RiscoProtoBuffer.Schedule schedule) {

        // Only checks boxes and never clears them; values outside 0–6 match no case and are
        // ignored. The numbering matches getDaysList: 0 is Sunday through 6 for Saturday.
        List<Integer> daySet = schedule.getDayOfWeekList();

        for (int day : daySet) {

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

    /*
        Setting the hour for existing schedule
    */
    private void setTimerPickerForExistingSchedule(RiscoProtoBuffer.Schedule schedule) {
        timePicker.setCurrentHour(schedule.getDateTime().getHour());
        timePicker.setCurrentMinute(schedule.getDateTime().getMinutes());
    }

    @NonNull
    protected List<Integer> getDaysList() {
        // The array order fixes the day numbers, with index 0 for Sunday and 6 for Saturday, the
        // same mapping setCheckBoxesDays reads. Example: Monday and Friday checked gives [1, 5].
        CheckBox[] checkBoxArray = new CheckBox[]{checkBoxSun, checkBoxMon, checkBoxTue, checkBoxWed, checkBoxThu, checkBoxFri, checkBoxSat};
        List<Integer> daysList = new ArrayList<>();

        for (int ii = 0; ii < checkBoxArray.length; ii++) {

            if (checkBoxArray[ii].isChecked()) {
                daysList.add(ii);
            }

        }

        return daysList;
    }

    /*
        Setting the default hour (now) for the new schedule
    */
    private void setTimerPickerForNewSchedule() {

        // Takes the current time from the default calendar; HOUR_OF_DAY gives 0–23, which matches
        // the 24-hour picker.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * Forwards the schedule, possibly null, to the fragment found under callingFragmentTag.
     * Nothing happens if the tag is missing, no fragment is found under it, or that fragment does
     * not implement OnScheduleChangedListener.
     */
    @Override
    public void onScheduleChanged(RiscoProtoBuffer.Schedule schedule) {
        FragmentActivity activity = getActivity();
        if (callingFragmentTag != null && activity != null && activity.getSupportFragmentManager() != null) {
            Fragment callingFragment = activity.getSupportFragmentManager().findFragmentByTag(callingFragmentTag);
            if (callingFragment instanceof OnScheduleChangedListener) {
                ((OnScheduleChangedListener) callingFragment).onScheduleChanged(schedule);
            }
        }
    }
}
