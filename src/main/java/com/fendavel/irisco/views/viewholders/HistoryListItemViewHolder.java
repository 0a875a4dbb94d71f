/*
 * Binds one history event row: an icon for a video or share option, the event time, the event name
 * and an accessibility description of the event's day. The item's log time is parsed through
 * ICAPI.parseDate, then compared with today and yesterday by calendar year and day of year. A row
 * flagged as last returns before any view is changed, and initView must run before binding.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.iriscomodulelib.RGUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import lannetor.base.RecyclerViewHolderBase;

public class HistoryListItemViewHolder extends RecyclerViewHolderBase<HistoryItemViewModel> {

    private TextView eventTimeView;
    private TextView eventTextView;
    private ImageView cameraImage;
    private ImageView shareImage;
    /**
     * Month abbreviation, day and year in the default locale; used only for the description of
     * days other than today and yesterday.
     */
    private SimpleDateFormat mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private ProgressBar progressBar;

    public HistoryListItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void populateFrom(HistoryItemViewModel model, int position) {
        if(model.isLast())
            return;
        // At most one icon shows. The camera icon shows when the event has a viUID. Otherwise the
        // share icon shows when an on-demand setting exists, the event has an msd value and
        // isMSDExpiered returns false. In all other cases both are hidden.
        if (model.getItem().getViUID() != null) {
            cameraImage.setVisibility(View.VISIBLE);
            shareImage.setVisibility(View.GONE);
        } else if (RGUser.getInstance().getMSOnDemandSetting() != null && model.getItem().getMsd() != null && !RGUser.getInstance().isMSDExpiered(model.getItem())) {
            cameraImage.setVisibility(View.GONE);
            shareImage.setVisibility(View.VISIBLE);
        } else {
            cameraImage.setVisibility(View.GONE);
            shareImage.setVisibility(View.GONE);
        }
        // The progress bar is hidden on every bind that gets past the last-row check.
        progressBar.setVisibility(View.GONE);

        // HH:mm is a 24-hour time, so an event at 2:05 pm reads 14:05.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String time = mSimpleDateFormat.format(ICAPI.parseDate(model.getItem().getLogTime(), null));

        eventTimeView.setVisibility(View.VISIBLE);
        eventTimeView.setText(time);
        eventTextView.setText(model.getItem().getEventName());
        if (mSimpleDateFormatHeader == null)
            mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        Calendar currentCalendar = Calendar.getInstance();
        // Subtracting one day rolls back across month and year ends. On the first day of a year,
        // yesterday falls in the previous year, which is why each check compares YEAR as well as
        // DAY_OF_YEAR.
        Calendar yesterandayCalendar = Calendar.getInstance();
        yesterandayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        Calendar itemCalendar = new GregorianCalendar();
        itemCalendar.setTime(ICAPI.parseDate(model.getItem().getLogTime()));
        String headerItem = mSimpleDateFormatHeader.format(ICAPI.parseDate(model.getItem().getLogTime(), null));
        String headerContentDescription;
        // Today and yesterday give the localized words; any other day gives the formatted date, so
        // the description never includes the time.
        if (currentCalendar.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR) && currentCalendar.get(Calendar.DAY_OF_YEAR) == itemCalendar.get(Calendar.DAY_OF_YEAR)) {
            headerContentDescription = eventTextView.getContext().getString(R.string.today);
        } else if (yesterandayCalendar.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR) && yesterandayCalendar.get(Calendar.DAY_OF_YEAR) == itemCalendar.get(Calendar.DAY_OF_YEAR)) {
            headerContentDescription = eventTextView.getContext().getString(R.string.yesterday);
        } else {
            headerContentDescription = headerItem;
        }
        // The day goes only into the content description; the visible text stays the event name.
        eventTextView.setContentDescription(headerContentDescription );
    }

    @Override
    public void initView(View view) {
        cameraImage = view.findViewById(R.id.event_camera_icon);
        shareImage = view.findViewById(R.id.event_share_icon);
        eventTextView = view.findViewById(R.id.event_text);
        progressBar = view.findViewById(R.id.load_more_indicator);

        eventTimeView = view.findViewById(R.id.event_time);
    }
}
