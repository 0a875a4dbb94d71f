/*
 * Turns a list of video clips into item and date-header models for the sticky-headers base
 * adapter. Each run of adjacent clips that share a day label (today, yesterday, or a date
 * formatted in the default locale) gets one header index, and each item records that index. A
 * closing row is appended under the last index.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.VideoClipItemViewModel;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import lannetor.stickyheaders.adapters.StickyHeadersDataProviderBase;

public class VideoClipDataProvider extends StickyHeadersDataProviderBase<VideoClipItemViewModel, HistoryHeaderViewModel> {

    private static final String TAG = "HistoryDataProvider";

    /**
     * Localized labels for the two relative days; they stay null when the constructor gets no
     * context.
     */
    private String today;
    private String yesterday;

    public static VideoClipDataProvider getInstance(Context context, ArrayList<VideoClipRowItemData> videoClips) {
        return new VideoClipDataProvider(context, videoClips);
    }

    /**
     * A null context returns before the labels load, so no items or headers are set.
     */
    public VideoClipDataProvider(Context context, ArrayList<VideoClipRowItemData> videoClips) {

        super();

        if(context == null) {
            return;
        }
        today = context.getString(R.string.today);
        yesterday = context.getString(R.string.yesterday);
        createData(videoClips);

    }

    public void createData(ArrayList<VideoClipRowItemData> videoClips) {

        // Both collections are built locally and passed to the base class only at the end, so the
        // early return below sets nothing.
        ArrayList<VideoClipItemViewModel> mItems = new ArrayList<>();
        SparseArray<HistoryHeaderViewModel> mSubItems = new SparseArray<>();

        RGSystem rgSystem = RGSystem.getInstance();
        if(rgSystem == null) {
            return;
        }

        Calendar calToday = Calendar.getInstance();
        Calendar calYesterday = Calendar.getInstance();
        // add also rolls the year back, so on the first day of a year, yesterday still matches a
        // clip from the previous year.
        calYesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar calDateRecord = new GregorianCalendar();
        String prevDateKey = null;
        int currHeaderIdx = 0;
        for(VideoClipRowItemData videoClip : videoClips) {

            calDateRecord.setTime(new Date(videoClip.getCreateTimestamp()));
            String leId = null;
            // Comparing year and day of year matches the calendar day in the default time zone,
            // whatever the time of day.
            if(calToday.get(Calendar.YEAR) == calDateRecord.get(Calendar.YEAR)
                    && (calToday.get(Calendar.DAY_OF_YEAR) == calDateRecord.get(Calendar.DAY_OF_YEAR))) {
                leId = today;
            } else if(calYesterday.get(Calendar.YEAR) == calDateRecord.get(Calendar.YEAR)
                    && (calYesterday.get(Calendar.DAY_OF_YEAR) == calDateRecord.get(Calendar.DAY_OF_YEAR))) {
                leId = yesterday;
            } else {
                leId = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(videoClip.getCreateTimestamp()));
            }

            // Worked example: clips labelled today, today, yesterday, today get header indexes 0,
            // 0, 1, 2; only a change from the previous clip's label opens a section, so same-day
            // clips that are not adjacent get separate sections.
            if((prevDateKey == null) || !(leId.equals(prevDateKey))) {
                if(prevDateKey != null) {
                    currHeaderIdx++;
                }
                prevDateKey = leId;

                // add new model-section
                mSubItems.put(currHeaderIdx, new HistoryHeaderViewModel(currHeaderIdx, prevDateKey));
            }
            mItems.add(new VideoClipItemViewModel(currHeaderIdx, videoClip));
        }
        // Writes the last header again under the same key; with no clips, this stores header 0
        // with a null label.
        mSubItems.put(currHeaderIdx, new HistoryHeaderViewModel(currHeaderIdx, prevDateKey));

        rgSystem.isHasMoreLogRecordsOnServer();
        // closing row after the last clip
        mItems.add(new VideoClipItemViewModel(currHeaderIdx, null, true, false));
        setItems(mItems);
        setHeaders(mSubItems);
    }

}
