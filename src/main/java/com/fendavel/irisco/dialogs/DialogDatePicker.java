/*
 * Shows a month calendar in a dialog where the user picks a day, marking days by the recordings
 * found in the NET_RECORDFILE_INFO list passed to setRecords. calendarFill builds the grid for the
 * month held in mCalendar. calendarFillNoRecordings and calendarFillRecordings turn the records
 * into maps keyed by day number, which the adapter uses. The previous and next buttons move
 * mCalendar by a month and rebuild all three. A day tap travels from the UI thread to a
 * single-thread executor and back to the UI thread, where the day is taken only if it is not in
 * the no-recordings map; OK then reports mSelectedDate through the Callback.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.DialogDatePickerAdapter;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lannetor.listeners.RecyclerItemClickListener;

    /**
     * Listeners and executor tasks reach this fragment and its activity only through weak
     * references, and they return early once either is gone.
     */
    public class DialogDatePicker extends DialogFragment {

    /**
     * Receives the result: onOk after the OK button, onCancel after Cancel, and onDismiss from
     * every dismissal, so a tap on OK or Cancel also leads to onDismiss through dismiss().
     */
    public interface Callback {
        void onOk(Date date, ArrayList<NET_RECORDFILE_INFO> items);
        void onCancel();
        void onDismiss();
    }

    /**
     * Six weeks of seven days; calendarFill adds this to the seven leading null cells, so every
     * grid holds 49 entries.
     */
    private final static int DISPLAY_DAYS = 42;
    private int mCameraId;
    private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
    private IpCamera mIpCamera;
    private ExecutorService mExecutorService;
    private Callback mInterface;
    private RelativeLayout mRelativeLayout;
    private RelativeLayout mRelativeLayoutRecordings;
    private TextView mTextViewRecordings;
    private TextView mTextViewYear;
    private TextView mTextViewDate;
    private TextView mTextViewMonth;
    private ImageButton mImageButtonPrevious;
    private ImageButton mImageButtonNext;
    private RecyclerView mRecyclerView;
    private DialogDatePickerAdapter mAdapter;
    private Button mButtonCancel;
    private Button mButtonOk;
    private ArrayList<NET_RECORDFILE_INFO> mRecords;
    private ArrayList<NET_RECORDFILE_INFO> mRecordsSelected;
    private HashMap<Integer, Integer> mMapRecords;
    /**
     * Holds the browsed month, and its time of day is the one every grid date carries, because
     * calendarFill works on a clone of it.
     */
    private Calendar mCalendar;
    /**
     * Set by setTimes on each accepted day tap to midnight and to 23:59:59 of that day.
     */
    private NET_TIME mTimeStart;
    private NET_TIME mTimeEnd;
    private Date mDateToday;
    /**
     * The day OK reports; if setDate was not called, it becomes the current time when the view is
     * created.
     */
    private Date mSelectedDate;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);
        mRelativeLayout = view.findViewById(R.id.relativeLayoutRiscoDatePicker);
        mRelativeLayoutRecordings = view.findViewById(R.id.relativeLayoutRecordingsRiscoDatePicker);
        mTextViewRecordings = view.findViewById(R.id.textViewRecordingsRiscoDatePicker);
        mTextViewYear = view.findViewById(R.id.textViewYearRiscoDatePicker);
        mTextViewDate = view.findViewById(R.id.textViewDateRiscoDatePicker);
        mTextViewMonth = view.findViewById(R.id.textViewMonthRiscoDatePicker);
        mImageButtonPrevious = view.findViewById(R.id.imageButtonPreviousRiscoDatePicker);
        mImageButtonNext = view.findViewById(R.id.imageButtonNextRiscoDatePicker);
        mRecyclerView = view.findViewById(R.id.recyclerViewRiscoDatePicker);
        mButtonCancel = view.findViewById(R.id.buttonCancelRiscoDatePicker);
        mButtonOk = view.findViewById(R.id.buttonOkRiscoDatePicker);

        final WeakReference<DialogDatePicker> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        // Only the camera id is restored from saved state; records and the selected date are not
        // saved, so after recreation mRecords is null and the selection starts at the current
        // time.
        if(savedInstanceState != null){
            mCameraId = savedInstanceState.getInt("cameraid");
        }

        mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
        mIpCamera = RGSystem.getInstance().getCamera(mCameraId);

        // A new single-thread executor is made for each view and is shut down in onDestroyView.
        mExecutorService = Executors.newSingleThreadExecutor();

        mDateToday = new Date();

        if(mSelectedDate == null){
            mSelectedDate = new Date();
        }

        mCalendar = new GregorianCalendar();
        mCalendar.setTime(mSelectedDate);

        setSelectedDateLabel(mCalendar);

        setMonthLabel();

        hideShowMonthButon(mCalendar);

        final RecyclerItemClickListener.OnItemClickListener mOnItemClickListener = new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int fPosition) {
                DialogDatePicker dialogDatePicker = weakThis.get();
                if(dialogDatePicker == null){
                    return;
                }
                final WeakReference<View> weakView = new WeakReference<>(view);
                // onItemClicked runs on the executor and posts the click check and its view
                // changes back to the UI thread.
                dialogDatePicker.mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        DialogDatePicker dialogDatePicker = weakThis.get();
                        if(dialogDatePicker == null){
                            return;
                        }
                        dialogDatePicker.onItemClicked(weakThis, weakActivity, weakView.get(), fPosition);
                    }
                });
            }
        };

        // The grid, both day maps and the selected index come from the same items list, so
        // positions and day numbers stay in step.
        ArrayList<Date> items = calendarFill();
        mAdapter = new DialogDatePickerAdapter(getActivity(), items, mOnItemClickListener, calendarFillNoRecordings(items));
        mAdapter.setDatesWithRecordings(calendarFillRecordings(items));
        // indexOf uses Date.equals, an exact millisecond match. It finds mSelectedDate only when
        // that date falls in the shown month, because grid dates share its time of day; otherwise
        // it returns -1.
        mAdapter.setSelectedPosition(mAdapter.getItems().indexOf(mSelectedDate));
        mRecyclerView.setAdapter(mAdapter);

        mImageButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogDatePicker dialogDatePicker = weakThis.get();
                if(dialogDatePicker == null){
                    return;
                }

                // From January, adding -1 month moves to December of the previous year, and the day
                // is clamped to the length of the shorter month. Both maps are rebuilt because their
                // keys are only day numbers of the shown month.
                dialogDatePicker.mCalendar.add(Calendar.MONTH, -1);
                ArrayList<Date> items = calendarFill();
                dialogDatePicker.mAdapter.setItems(items);
                dialogDatePicker.mAdapter.setMapDatesWithoutRecordings(calendarFillNoRecordings(items));
                dialogDatePicker.mAdapter.setDatesWithRecordings(calendarFillRecordings(items));
                dialogDatePicker.mAdapter.setSelectedPosition(dialogDatePicker.mAdapter.getItems().indexOf(dialogDatePicker.mSelectedDate));
                dialogDatePicker.mAdapter.notifyDataSetChanged();
                setMonthLabel();
                hideShowMonthButon(mCalendar);
            }
        });

        mImageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogDatePicker dialogDatePicker = weakThis.get();
                if(dialogDatePicker == null){
                    return;
                }

                // Past December, adding a month moves to January of the next year.
                dialogDatePicker.mCalendar.add(Calendar.MONTH, 1);
                ArrayList<Date> items = calendarFill();
                dialogDatePicker.mAdapter.setItems(items);
                dialogDatePicker.mAdapter.setMapDatesWithoutRecordings(calendarFillNoRecordings(items));
                dialogDatePicker.mAdapter.setDatesWithRecordings(calendarFillRecordings(items));
                dialogDatePicker.mAdapter.setSelectedPosition(dialogDatePicker.mAdapter.getItems().indexOf(dialogDatePicker.mSelectedDate));
                dialogDatePicker.mAdapter.notifyDataSetChanged();
                dialogDatePicker.setMonthLabel();
                hideShowMonthButon(mCalendar);
            }
        });

        // Cancel closes the dialog without touching mSelectedDate and reports onCancel if a
        // callback is set.
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogDatePicker dialogDatePicker = weakThis.get();
                if(dialogDatePicker == null){
                    return;
                }
                dialogDatePicker.dismiss();
                if(dialogDatePicker.mInterface != null){
                    dialogDatePicker.mInterface.onCancel();
                }
            }
        });

        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogDatePicker dialogDatePicker = weakThis.get();
                if(dialogDatePicker == null){
                    return;
                }
                // Only the date is passed on; the list argument of onOk is null on this path.
                dialogDatePicker.dismiss();
                if(dialogDatePicker.mInterface != null){
                    dialogDatePicker.mInterface.onOk(dialogDatePicker.mSelectedDate, null);
                }
            }
        });

        // Custom colors are applied only when a DesignController exists and is not the default
        // one; otherwise the layout keeps its own colors.
        DesignController designController = DesignController.getInstance(getActivity());
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setTabViewBackgroundColor((ViewGroup)view.findViewById(R.id.relativeLayoutRiscoDatePicker));
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.linearLayoutHeaderRiscoDatePicker));
            ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if(complexColor != null){
                mTextViewYear.setTextColor(complexColor.getHexColor());
                mTextViewDate.setTextColor(complexColor.getHexColor());
            }
            mImageButtonPrevious.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            mImageButtonNext.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        return view;
    }

    /**
     * Forwards every dismissal to the callback, including those started by OK and Cancel.
     */
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        if(mInterface != null){
            mInterface.onDismiss();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onDestroyView() {
        if(mExecutorService != null){
            // shutdown lets tasks already handed to the executor finish and only refuses new ones,
            // so their weak references still guard against a gone fragment.
            mExecutorService.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the camera id survives recreation; values from setDate and setRecords must be
        // supplied again.
        outState.putInt("cameraid", mCameraId);
        super.onSaveInstanceState(outState);
    }

    public void setInterface(Callback callback){
        mInterface = callback;
    }

    private void setMonthLabel(){
        // Shows the full month name in the default locale followed by the year, so the label
        // tracks each month step.
        String month = mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + mCalendar.get(Calendar.YEAR);
        mTextViewMonth.setText(month);
    }

    private void setSelectedDateLabel(Calendar calendar){
        mTextViewYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        // Builds the short weekday, a comma, then the short month name and day number; the year
        // goes to its own label.
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ", " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DATE);
        mTextViewDate.setText(day);
    }

    /**
     * Returns 49 entries: seven nulls, then six weeks starting on a Sunday, with days outside the
     * browsed month blanked to null. Example: a 31-day month starting on a Wednesday keeps
     * positions 10 to 40 and nulls positions 7 to 9 and 41 to 48.
     */
    private ArrayList<Date> calendarFill(){
        ArrayList<Date> dates = new ArrayList<>();

        // Seven leading nulls fill the first grid row, so real dates start at position 7.
        dates.add(null);
        dates.add(null);
        dates.add(null);
        dates.add(null);
        dates.add(null);
        dates.add(null);
        dates.add(null);

        Calendar calendar = (Calendar) mCalendar.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday, so this steps back to the Sunday on or before the 1st; a
        // month starting on a Wednesday (4) steps back three days.
        calendar.add(Calendar.DAY_OF_MONTH, -(calendar.get(Calendar.DAY_OF_WEEK) - 1));
        // Stops at 49 entries: 7 nulls plus 42 consecutive dates.
        while (dates.size() < DISPLAY_DAYS + 7){
            dates.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        boolean gotFirst = false;
        boolean gotLast = false;

        // Dates before the first day 1 are nulled. A date followed by a smaller day number is the
        // month's last day, and every later date is nulled.
        for (int position = 7; position < dates.size(); position++){
            Date date = dates.get(position);
            if(date != null){
                if(date.getDate() > 1 && !gotFirst){
                    dates.set(position, null);
                }
                else if(date.getDate() == 1 && !gotFirst){
                    gotFirst = true;
                }
                else if(position < dates.size() - 1 && !gotLast && date.getDate() > dates.get(position + 1).getDate()){
                    gotLast = true;
                }
                else if(gotLast){
                    dates.set(position, null);
                }
            }
        }

        return dates;
    }

    /**
     * Returns day numbers as string keys mapped to 0; onItemClicked refuses any day whose adapter
     * label is a key here.
     */
    private Map<String, Integer> calendarFillNoRecordings(ArrayList<Date> dates){
        //dates in calendar without recordings
        Map<String, Integer> dates2 = new HashMap<>();
        // With no records, each shown day after the moment of the call becomes a key, as does any
        // day more than 365 days before it; today's day number is then removed.
        if(mRecords == null || mRecords.size() == 0){
            if(dates != null) {
                Date dateToday = new Date();
                Date aYearAgo = new Date();
                aYearAgo.setTime(dateToday.getTime() + TimeUnit.MILLISECONDS.convert(0, TimeUnit.DAYS));
                long timeInBetween;
                Calendar cDates = new GregorianCalendar();
                for (int i = 0, f = dates.size(); i < f; i++) {
                    Date date = dates.get(i);
                    if (date != null) {
                        if (date.after(aYearAgo)) {
                            cDates.setTime(date);
                            dates2.put(String.valueOf(cDates.get(Calendar.DAY_OF_MONTH)), 0);
                        } else {
                            timeInBetween = dateToday.getTime() - date.getTime();
                            if(TimeUnit.DAYS.convert(timeInBetween, TimeUnit.MILLISECONDS) > 365){
                                cDates.setTime(date);
                                dates2.put(String.valueOf(cDates.get(Calendar.DAY_OF_MONTH)), 0);
                            }
                        }
                    }
                }
            }
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.setTime(new Date());
            int today = calendarToday.get(Calendar.DAY_OF_MONTH);
            // Removal is by day number alone, so that day number is dropped in whichever month is
            // shown.
            dates2.remove(String.valueOf(today));
        }
        else{
            // With records, every shown day starts as a key, and each record starting in the
            // browsed month removes its start day, so only days without a recording remain.
            if (dates != null) {
                Calendar browsedCalendar = new GregorianCalendar();
                for (int i = 0, f = dates.size(); i < f; i++) {
                    Date date = dates.get(i);
                    if (date != null) {
                        browsedCalendar.setTime(date);
                        dates2.put(String.valueOf(browsedCalendar.get(Calendar.DAY_OF_MONTH)), 0);
                    }
                }
            }
            int browsedMonth = mCalendar.get(Calendar.MONTH);
            for(int i = 0, f = mRecords.size(); i < f; i++){
                NET_RECORDFILE_INFO info = mRecords.get(i);
                // dwMonth is 1-based and Calendar.MONTH is 0-based, so a record with dwMonth 3
                // matches browsedMonth 2 (March).
                int month = (int)info.starttime.dwMonth - 1;
                int day = (int)info.starttime.dwDay;
                if(browsedMonth == month){
                    dates2.remove(String.valueOf(day));
                }
            }
        }

        return dates2;
    }

    /**
     * Counts records per start day within the browsed month, keyed by day number as a string;
     * three records starting on day 5 give "5" -> 3. A null mRecords yields an empty map.
     */
    private Map<String, Integer> calendarFillRecordings(ArrayList<Date> dates){
        Map<String, Integer> dates2 = new HashMap<>();
        if(mRecords != null){
            int browsedMonth = mCalendar.get(Calendar.MONTH);
            for(int i = 0, f = mRecords.size(); i < f; i++){
                NET_RECORDFILE_INFO info = mRecords.get(i);
                int month = (int)info.starttime.dwMonth - 1;
                int day = (int)info.starttime.dwDay;
                if(browsedMonth == month){
                    Integer count = dates2.get(String.valueOf(day));
                    if(count != null){
                        count++;
                        dates2.put(String.valueOf(day), count);
                    }
                    else{
                        dates2.put(String.valueOf(day), 1);
                    }
                }
            }
        }
        return dates2;
    }

    /**
     * Builds a NET_TIME range covering the whole day of the given date, with the month converted
     * to 1-based; a date in March gives dwMonth 3.
     */
    private void setTimes(Date date){
        Calendar cDate = Calendar.getInstance();
        cDate.setTime(date);
        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = cDate.get(Calendar.YEAR);
        mTimeStart.dwMonth = cDate.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = cDate.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = (long)0;
        mTimeStart.dwMinute = (long)0;
        mTimeStart.dwSecond = (long)0;
        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = (long)23;
        mTimeEnd.dwMinute = (long)59;
        mTimeEnd.dwSecond = (long)59;
    }

    /**
     * Runs on the executor thread but reads no adapter data or views itself; it passes the check
     * and the view changes to the UI thread.
     */
    private void onItemClicked(WeakReference<DialogDatePicker> weakThis, WeakReference<FragmentActivity> weakActivity, View view, int position){
        DialogDatePicker dialogDatePicker;
        dialogDatePicker = weakThis.get();
        if(dialogDatePicker == null){
            return;
        }

        final int fPosition = position;
        //this runs on the executor thread, so the check and the UI update run on the main thread
        FragmentActivity activity = weakActivity.get();
        if(activity == null){
            return;
        }
        final WeakReference<View> weakView = new WeakReference<>(view);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogDatePicker dialogDatePicker = weakThis.get();
                if(dialogDatePicker == null){
                    return;
                }

                View v = weakView.get();
                if(v == null){
                    return;
                }
                // A tap is taken only on a cell that holds a date whose adapter label is not a key
                // in the no-recordings map; blank cells and days without recordings are ignored.
                if (dialogDatePicker.mAdapter.getItems().get(fPosition) != null && !dialogDatePicker.mAdapter.getMapDatesWithoutRecordings().containsKey(dialogDatePicker.mAdapter.getLabel(fPosition))) {
                    dialogDatePicker.setTimes(dialogDatePicker.mAdapter.getItems().get(fPosition));
                    dialogDatePicker.mSelectedDate = dialogDatePicker.mAdapter.getItems().get(fPosition);
                    dialogDatePicker.mAdapter.setSelectedPosition(fPosition);
                    dialogDatePicker.mAdapter.notifyDataSetChanged();
                    // Only the header labels change on a tap; the browsed month in mCalendar stays
                    // the same.
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(dialogDatePicker.mAdapter.getItems().get(fPosition));
                    dialogDatePicker.setSelectedDateLabel(calendar);
                }
            }
        });
    }

    /**
     * Read in onCreateView, so it shapes the first grid only if it is called before the view is
     * created.
     */
    public void setDate(Date date){
        mSelectedDate = date;
    }

    /**
     * Read in onCreateView to look up the camera, and saved across recreation.
     */
    public void setCameraId(int id){
        mCameraId = id;
    }

    /**
     * Read each time the day maps are rebuilt, on view creation and on every month change, so a
     * later call takes effect at the next month step.
     */
    public void setRecords(ArrayList<NET_RECORDFILE_INFO> records){
        mRecords = records;
    }

    /**
     * Hides the next button when the shown month has today's month number and a year no earlier
     * than today's; in every other case, including a null calendar that changes nothing, the
     * button stays or becomes visible.
     */
    private void hideShowMonthButon(Calendar calendar){
        if(calendar != null){
          Calendar todayCalendar = Calendar.getInstance();
          if(calendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && todayCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)){
              if(todayCalendar.get(Calendar.YEAR) > calendar.get(Calendar.YEAR)){
                  mImageButtonNext.setVisibility(View.VISIBLE);
              }
              else{
                  mImageButtonNext.setVisibility(View.GONE);
              }
          }
          else{
              mImageButtonNext.setVisibility(View.VISIBLE);
          }
        }
    }
}
