/*
 * Lets the user pick a schedule start and end, each a date plus a whole hour, and returns the
 * result as an MSDSettings through the OnDateChosen callback. onCreate sets up a full-screen
 * transparent window, fills and styles the pickers, and wires the two buttons. Set first checks
 * that the end comes after the start. It then builds the settings from the same picker values,
 * calls the listener and dismisses. Otherwise it shows an error dialog and stays open. The picker
 * styling reaches NumberPicker's private divider field through reflection.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.MSDSettings;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleDialog extends Dialog {

	private Button buttonSet;
	private Button buttonCancel;
	private DatePicker datePickerBegin;
	private DatePicker datePickerEnd;
	private NumberPicker numberPickerHoursBegin;
	private NumberPicker numberPickerHoursEnd;
	private OnDateChosen dateChosenListener;
	private Activity context;

	public interface OnDateChosen {
		void onCorrectDatesChosen(MSDSettings setting);
	}

	public ScheduleDialog(Context context, int theme) {
		super(context, theme);
	}

	protected ScheduleDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Only this constructor stores the Activity and listener that the Set handler uses. The
	 * context must be an Activity, or the cast throws.
	 */
	public ScheduleDialog(Context context, OnDateChosen listener) {
		super(context, R.style.SchedulerDialogTheme);
		this.context = (Activity) context;
		this.dateChosenListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		setContentView(R.layout.schedule_dialog_layout);
		// A transparent window background at full-screen size leaves the inflated layout as the
		// only visible dialog surface.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		initPickers();

		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScheduleDialog.this.dismiss();
			}
		});

		buttonSet = (Button) findViewById(R.id.buttonSet);
		buttonSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener gets the settings before dismiss. An invalid range keeps this
				// dialog open behind the error dialog.
				if (isValidDates()) {
					MSDSettings result = retriveMsdSetting();
					dateChosenListener.onCorrectDatesChosen(result);
					ScheduleDialog.this.dismiss();
				} else {
					DialogManager.getInstance().showErrorDialog(context, context.getString(R.string.schedule_date_pick_error), context.getString(R.string.alerts));
				}
			}
		});

	}

	/**
	 * Months are 0-based in both DatePicker and Calendar, so they pass through unchanged. Minutes
	 * are set to 0, but these calendars are not cleared, so seconds and milliseconds keep the
	 * current time's values. ICAPI.formatDate turns each instant into text.
	 */
	protected MSDSettings retriveMsdSetting() {
		MSDSettings settings = new MSDSettings();
		// scheduling type
		settings.setType(2);
		Calendar dateBegin = Calendar.getInstance();
		dateBegin.set(datePickerBegin.getYear(), datePickerBegin.getMonth(),
				datePickerBegin.getDayOfMonth(), numberPickerHoursBegin.getValue(), 0);
		settings.setSchedStart(ICAPI.formatDate(dateBegin.getTime()));
		Calendar dateEnd = Calendar.getInstance();
		dateEnd.set(datePickerEnd.getYear(), datePickerEnd.getMonth(), datePickerEnd.getDayOfMonth(), numberPickerHoursEnd.getValue(), 0);
		settings.setSchedEnd(ICAPI.formatDate(dateEnd.getTime()));
		return settings;
	}

	/**
	 * Both instants are rebuilt in cleared calendars, so only date, hour and minute 0 count. For
	 * example, the same day with start 14 and end 15 gives true. Start on day 5 at 23:00 and end
	 * on day 6 at 0:00 also gives true, because the date is compared with the hour.
	 */
	protected boolean isValidDates() {
		Calendar dateBegin = new GregorianCalendar();
		dateBegin.clear();
		dateBegin.set(datePickerBegin.getYear(), datePickerBegin.getMonth(),
				datePickerBegin.getDayOfMonth(), numberPickerHoursBegin.getValue(), 0);
		Calendar dateEnd = new GregorianCalendar();
		dateEnd.clear();
		dateEnd.set(datePickerEnd.getYear(), datePickerEnd.getMonth(), datePickerEnd.getDayOfMonth(), numberPickerHoursEnd.getValue(), 0);
		// The end must be strictly later. The same day and hour count as invalid.
		return dateEnd.after(dateBegin);
	}

	private void initPickers() {
		datePickerBegin = (DatePicker) findViewById(R.id.datePickerBegin);
		datePickerEnd = (DatePicker) findViewById(R.id.datePickerEnd);
		numberPickerHoursBegin = (NumberPicker) findViewById(R.id.numberPickerHoursBegin);
		numberPickerHoursEnd = (NumberPicker) findViewById(R.id.numberPickerHoursEnd);
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		datePickerBegin.updateDate(year, month, day);
		// The minimum is now minus one second, so today stays selectable and earlier days are
		// blocked. The hour pickers are not limited by it.
		datePickerBegin.setMinDate(System.currentTimeMillis() - 1000);
		// Blocking descendant focus keeps the inner text fields from taking focus, so values
		// change by scrolling rather than typing.
		datePickerBegin.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		datePickerEnd.updateDate(year, month, day);
		datePickerEnd.setMinDate(System.currentTimeMillis() - 1000);
		datePickerEnd.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		setNumberPicker(numberPickerHoursBegin, hour);
		setNumberPicker(numberPickerHoursEnd, hour);
        styleNumberPicker(numberPickerHoursBegin);
        styleNumberPicker(numberPickerHoursEnd);
        styleDatePicker(datePickerBegin);
        styleDatePicker(datePickerEnd);
	}

	private void setNumberPicker(NumberPicker numberPicker, int hour) {
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(23);
		numberPicker.setValue(hour);
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The labels must have max - min + 1 = 24 entries. Index i shows i:00, so value 9 displays
		// 9:00.
		String[] displaiedValues = new String[24];
		for (int i = 0; i <= 23; i++) {
			displaiedValues[i] = String.valueOf(i) + ":" + "00";
		}
		numberPicker.setDisplayedValues(displaiedValues);
	}

	private void styleDatePicker(DatePicker datePicker) {

		Resources Res = (getContext()).getResources();
		// Finds the inner day, month and year NumberPickers of the spinner-style DatePicker by
		// their ids in the android package.
		int daySpinnerId = Res.getIdentifier("day", "id", "android");
		int monthSpinnerId = Res.getIdentifier("month", "id", "android");
		int yearSpinnerId = Res.getIdentifier("year", "id", "android");
		NumberPicker dayPicker = (NumberPicker) datePicker.findViewById(daySpinnerId);
		NumberPicker monthPicker = (NumberPicker) datePicker.findViewById(monthSpinnerId);
		NumberPicker yearPicker = (NumberPicker) datePicker.findViewById(yearSpinnerId);
		styleNumberPicker(dayPicker);
		styleNumberPicker(monthPicker);
		styleNumberPicker(yearPicker);
	}

	private void styleNumberPicker(NumberPicker picker) {
		final int numberPickerChildCount = picker.getChildCount();
		for (int i = 0; i < numberPickerChildCount; i++) 
			try {
				// getDeclaredField on the runtime class reaches NumberPicker's private
				// mSelectionDivider. A subclass, or a platform without that field, raises
				// NoSuchFieldException.
				Field selectionDividerField = picker.getClass().getDeclaredField("mSelectionDivider");
				selectionDividerField.setAccessible(true);
				// The divider takes checkImageBackgroundColor, and at the -1 default it keeps its
				// own drawable. invalidate redraws the picker with the new divider.
				int selectedDivider = DesignController.getColor("checkImageBackgroundColor", -1);
				if (selectedDivider != -1) {
					selectionDividerField.set(picker, new ColorDrawable(selectedDivider));
				}
				picker.invalidate();
			} catch (NoSuchFieldException e) {
				if (LogDebug.isDebug())
					e.printStackTrace();
			} catch (IllegalAccessException e) {
				if (LogDebug.isDebug())
					e.printStackTrace();
			} catch (IllegalArgumentException e) {
				if (LogDebug.isDebug())
					e.printStackTrace();
			}

	}

}
