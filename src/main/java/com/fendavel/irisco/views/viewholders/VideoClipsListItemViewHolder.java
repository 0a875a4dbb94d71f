/*
 * Binds a video clip entry to a list row, showing its creation time, its file name and a share
 * icon only for MP4 files. It also sets the name's accessibility description to Today, Yesterday
 * or the formatted date. Click handlers are attached once in initView and read rowPosition and
 * filePath at click time, so each bind only updates those fields. A model flagged as last is
 * skipped, leaving the row as it was.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.VideoClipItemViewModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

import lannetor.base.RecyclerViewHolderBase;

public class VideoClipsListItemViewHolder extends RecyclerViewHolderBase<VideoClipItemViewModel> {
    private static final String TAG = "VideoClipsListItemViewHolder";
    private ImageView cameraImage;
    private ImageView shareImage;
    private TextView eventTextView;
    private ProgressBar progressBar;
    private TextView eventTimeView;
    private SimpleDateFormat mSimpleDateFormatHeader;
    private OnShareClickListener shareListener;
    private OnOpenClickListener openListener;
    private String filePath;
    /**
     * Stays -1 until the first ordinary bind; the text click ignores taps while it is still -1.
     */
    private int rowPosition = -1;

    public VideoClipsListItemViewHolder(View view,
                                        @NonNull OnOpenClickListener openListener,
                                        @NonNull OnShareClickListener shareListener) {
        super(view);
        this.shareListener = shareListener;
        this.openListener = openListener;
        this.mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    }

    @Override
    public void populateFrom(VideoClipItemViewModel model, int position) {
        // Returning here keeps rowPosition and filePath from the previous bind, so taps on a
        // recycled last row act on that earlier clip.
        if (model.isLast()) {
            return;
        }

        rowPosition = position;
        cameraImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        SimpleDateFormat isoFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The timestamp is read as milliseconds since the epoch and formatted in the device's
        // default time zone.
        String text = isoFormat.format(new Date(model.getItem().getCreateTimestamp()));
        eventTimeView.setVisibility(View.VISIBLE);
        eventTimeView.setText(text);
        eventTextView.setText(model.getItem().getFileName());
        filePath = model.getItem().getFullPath();
        String extension = FilenameUtils.getExtension(model.getItem().getFileName());
        // The test is a case-insensitive substring match on the extension. clip.MP4 gives mp4 and
        // shows the icon, while a name with no extension gives an empty string and hides it.
        shareImage.setVisibility((extension != null && extension.toLowerCase().contains("mp4")) ? View.VISIBLE : View.GONE);
        if (mSimpleDateFormatHeader == null)
            mSimpleDateFormatHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        Calendar calendarToday = Calendar.getInstance();
        Calendar calendarYesterday = Calendar.getInstance();
        // Calendar rolls the year back when needed, so on the first day of a year, yesterday falls
        // on the last day of the previous year. That is why both year and day of year are compared
        // below.
        calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);
        String headerDate;
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(model.getItem().getCreateTimestamp()));
        headerDate = mSimpleDateFormatHeader.format(new Date(model.getItem().getCreateTimestamp()));

        if (calendarToday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && calendarToday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
            headerDate = eventTextView.getContext().getString(R.string.today);

        } else if (calendarYesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && calendarYesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
            headerDate = eventTextView.getContext().getString(R.string.yesterday);
        }
        // The header date goes only into the content description; the visible text stays the file
        // name.
        eventTextView.setContentDescription(headerDate);
    }

    @Override
    public void initView(View view) {
        cameraImage = view.findViewById(R.id.event_camera_icon);
        shareImage = view.findViewById(R.id.event_share_icon);
        eventTextView = view.findViewById(R.id.event_text);
        progressBar = view.findViewById(R.id.load_more_indicator);
        eventTimeView = view.findViewById(R.id.event_time);

        eventTextView.setOnClickListener(v -> {
            if (rowPosition != -1 && openListener != null) {
                openListener.onOpen(rowPosition);
            }
        });

        eventTimeView.setOnClickListener(v -> {
            openListener.onOpen(rowPosition);
        });

        // Share fires only while the icon is visible; otherwise the tap opens the clip at the
        // bound position.
        shareImage.setOnClickListener(v -> {
            if (shareImage.getVisibility() == View.VISIBLE && shareListener != null) {
                shareListener.onShare(filePath);
            } else if (openListener != null) {
                openListener.onOpen(rowPosition);
            }
        });
    }


    public interface OnShareClickListener {
        void onShare(String path);
    }

    public interface OnOpenClickListener {
        void onOpen(int position);
    }

}
