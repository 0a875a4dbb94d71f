/*
 * Fills the recycler grid of a date picker. The first seven cells show weekday initials and the
 * rest show the day of month of each date. A cell whose label is a key in the without-recordings
 * map is drawn in the 151 grey, and other cells in the 228 grey. The cell at the selected position
 * shows a selection image, and clicks are passed to an item click listener together with the
 * position the cell was bound at.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import lannetor.listeners.RecyclerItemClickListener.OnItemClickListener;

public class DialogDatePickerAdapter extends RecyclerView.Adapter<DialogDatePickerViewHolder> {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Date> mData;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Keys are cell labels, that is day numbers written as strings, compared directly with
     * getLabel.
     */
    private Map<String, Integer> mMapDatesWithoutRecordings;
    private Map<String, Integer> mMapDatesWithRecordings;
    /**
     * One calendar shared by both label methods; it is set to each date before the day is read.
     */
    private Calendar mCalendar;
    private String[] mWeekDays;
    /**
     * -1 means no cell shows the selection image.
     */
    private int mSelectedPosition = -1;

    private int mColorWithRecordings;
    private int mColorWithoutRecordings;

    public DialogDatePickerAdapter(Context context, ArrayList<Date> mData, OnItemClickListener onItemClickListener, Map<String, Integer> mapDatesWithoutRecordings) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mData = mData;
        mOnItemClickListener = onItemClickListener;
        mMapDatesWithoutRecordings = mapDatesWithoutRecordings;
        mCalendar = new GregorianCalendar();

        // The seven header labels in cell order; the s and t strings each appear twice.
        mWeekDays = new String[7];
        mWeekDays[0] = context.getString(R.string.s);
        mWeekDays[1] = context.getString(R.string.m);
        mWeekDays[2] = context.getString(R.string.t);
        mWeekDays[3] = context.getString(R.string.w);
        mWeekDays[4] = context.getString(R.string.t);
        mWeekDays[5] = context.getString(R.string.f);
        mWeekDays[6] = context.getString(R.string.s);

        mColorWithRecordings = ResourcesCompat.getColor(context.getResources(), R.color.grey_228_228_228, context.getTheme());
        mColorWithoutRecordings = ResourcesCompat.getColor(context.getResources(), R.color.grey_151_151_151, context.getTheme());
    }

    @Override
    public DialogDatePickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.listitem_riscodatepicker, viewGroup, false);
        return new DialogDatePickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DialogDatePickerViewHolder viewHolder, final int position) {
        String label = getLabel(position);
        viewHolder.textView.setText(label);
        // The lookup uses the visible label, so a date is greyed out when its day number is a key
        // in the map.
        if (mMapDatesWithoutRecordings.containsKey(label)) {
            viewHolder.textView.setTextColor(mColorWithoutRecordings);
        } else {
            viewHolder.textView.setTextColor(mColorWithRecordings);
        }
        // The weak reference stops the cell's click handler from keeping the listener alive; once
        // the listener is collected, clicks are ignored.
        final WeakReference<OnItemClickListener> weakOnItemClick = new WeakReference<>(mOnItemClickListener);
        viewHolder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnItemClickListener clickListener = weakOnItemClick.get();
                if (clickListener == null) return;
                clickListener.onItemClick(v, position);
            }
        });
        // Both branches are needed because a recycled holder keeps the visibility from the cell it
        // showed before.
        if (mSelectedPosition == position){
            viewHolder.imageViewSelected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageViewSelected.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Positions 0 to 6 always give weekday initials, whatever date is stored there, and a null
     * date after them gives an empty label. Example: position 10 holding the 14th of a month gives
     * "14".
     */
    public String getLabel(int position) {
        Date date = mData.get(position);
        String label = "";
        if (position < 7) {
            label = mWeekDays[position];
        } else if (date != null) {
            mCalendar.setTime(date);
            label = String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH));
        }

        return label;
    }

    /**
     * Looks up the day number in the with-recordings map, which setDatesWithRecordings must have
     * set first; days not in the map give an empty string. The first seven positions are not
     * treated separately here.
     */
    public String getLabelRecordings(int position) {
        String label = "";
        Date date = mData.get(position);
        if (date != null) {
            mCalendar.setTime(date);
            Integer recordings = mMapDatesWithRecordings.get(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)));
            if (recordings != null) {
                label = recordings.toString();
            }
        }

        return label;
    }

    /**
     * Replacing the list does not notify RecyclerView; the caller has to call
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<Date> items) {
        mData = items;
    }

    public ArrayList<Date> getItems() {
        return mData;
    }

    public void setMapDatesWithoutRecordings(Map<String, Integer> mapDatesWithoutRecordings) {
        mMapDatesWithoutRecordings = mapDatesWithoutRecordings;
    }

    public void setDatesWithRecordings(Map<String, Integer> mapDatesWithRecordings) {
        mMapDatesWithRecordings = mapDatesWithRecordings;
    }

    public Map<String, Integer> getMapDatesWithoutRecordings() {
        return mMapDatesWithoutRecordings;
    }

    public void setOnClickListener(OnItemClickListener onClickListener) {
        mOnItemClickListener = onClickListener;
    }

    /**
     * Only stores the index; the image changes once the affected rows are bound again.
     */
    public void setSelectedPosition(int position){
        mSelectedPosition = position;
    }
}
