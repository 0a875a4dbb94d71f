/*
 * Binds one door event into a list row. It shows a camera icon when the event has a nonzero video
 * timestamp, writes the event time as HH:mm:ss, and sets the event label from DoorEvent. It also
 * sets an accessibility description that reads today, yesterday or the formatted day. initView
 * must bind the views before populateFrom runs, because every bind calls methods on those fields.
 * Event times are read as seconds and turned into milliseconds for Date and Calendar.
 */
package com.fendavel.irisco.videodoorbell.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.irisco.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import lannetor.base.RecyclerViewHolderBase;

public class DoorEventListItemViewHolder extends RecyclerViewHolderBase<DoorEventItemViewModel> {
    private ImageView shareImage;
    private ImageView cameraImage;
    private TextView eventTextView;
    private TextView eventTimeView;
    private ProgressBar progressBar;
    /**
     * Reused across binds; renders an abbreviated month, a two-digit day and a four-digit year.
     */
    private SimpleDateFormat mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

    public DoorEventListItemViewHolder(View itemView) {
        super(itemView);
        // The header formatter renders in the device default zone, the same zone that itemCalendar uses below.
        mSimpleDateFormatHeader.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public void populateFrom(DoorEventItemViewModel viewModel, int position) {
        // Rows flagged as last are left untouched, so nothing below runs for them.
        if (viewModel.isLast())
            return;

        // A zero video timestamp selects the branch that hides the camera icon; the share icon is
        // hidden in both branches.
        if (viewModel.getItem().getVideoInfoTimestamp() != 0) {
            cameraImage.setVisibility(View.VISIBLE);
            shareImage.setVisibility(View.GONE);
        } else {
            cameraImage.setVisibility(View.GONE);
            shareImage.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.GONE);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Multiplying by 1000L turns seconds into milliseconds in long arithmetic, e.g.
        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
        String time = formatter.format(new Date(viewModel.getItem().getEventTime() * 1000L));
        eventTimeView.setVisibility(View.VISIBLE);
        eventTimeView.setText(time);
        String type = DoorEvent.getLabel(eventTextView.getContext(), viewModel.getItem().getEventType());
        eventTextView.setText(type);

        if (mSimpleDateFormatHeader == null) {
            mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        }

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Subtracting a day also rolls the year back, so on the first day of a year yesterday
        // holds the previous year's last day. That is why both YEAR and DAY_OF_YEAR are compared
        // below.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar itemCalendar = new GregorianCalendar();
        itemCalendar.setTimeZone(TimeZone.getDefault());
        itemCalendar.setTime(new Date(viewModel.getItem().getEventTime() * 1000L));

        String headerText = mSimpleDateFormatHeader.format(new Date(viewModel.getItem().getEventTime() * 1000L));

        if (today.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == itemCalendar.get(Calendar.DAY_OF_YEAR)) {
            headerText = eventTextView.getContext().getString(R.string.today);
        } else if (yesterday.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == itemCalendar.get(Calendar.DAY_OF_YEAR)) {
            headerText = eventTextView.getContext().getString(R.string.yesterday);
        }

        // The chosen header text is used here only as the content description, not as visible
        // text.
        eventTextView.setContentDescription(headerText);
    }

    @Override
    public void initView(View view) {
        // Resolves the row's views once; populateFrom calls methods on all of them except
        // shareImage and cameraImage when the item is last.
        cameraImage = view.findViewById(R.id.event_camera_icon);
        shareImage = view.findViewById(R.id.event_share_icon);
        eventTextView = view.findViewById(R.id.event_text);
        progressBar = view.findViewById(R.id.load_more_indicator);
        eventTimeView = view.findViewById(R.id.event_time);
    }
}
