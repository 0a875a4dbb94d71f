/*
 * Groups door events into day-labelled sections for a sticky-header list. Each event becomes an
 * item row tagged with a header id, and adjacent events that share a date label share one header.
 * A final "load more" row is added at the end. The constructor reads the "today" and "yesterday"
 * labels first, and createData then passes the finished items and headers to the base class.
 */
package com.fendavel.irisco.videodoorbell.adapters;

import android.content.Context;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.videodoorbell.model.DoorEvent;
import com.fendavel.irisco.videodoorbell.model.DoorEventItemViewModel;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import lannetor.stickyheaders.adapters.StickyHeadersDataProviderBase;

public class DoorEventDataProvider extends StickyHeadersDataProviderBase<DoorEventItemViewModel, HistoryHeaderViewModel> {

  private String today;
  private String yesterday;

  /**
   * With a null context the constructor returns before loading labels or building data, so the
   * provider ends up with no items or headers.
   */
  public DoorEventDataProvider(Context context, ArrayList<DoorEvent> eventList) {
    if (context == null) {
      return;
    }

    this.today = context.getString(R.string.today);
    this.yesterday = context.getString(R.string.yesterday);

    createData(eventList);
  }

  /**
   * Rebuilds the items and headers from scratch. A new header starts whenever the date label
   * differs from the previous event's label, so events must be ordered with same-day events
   * adjacent. Nothing is set if RGSystem has no instance.
   */
  public void createData(ArrayList<DoorEvent> events) {

    ArrayList<DoorEventItemViewModel> items = new ArrayList<>();
    SparseArray<HistoryHeaderViewModel> headers = new SparseArray<>();

    RGSystem rgSystem = RGSystem.getInstance();
    if (rgSystem == null) {
      return;
    }

    int headerId = 0;
    String headerStr = null;
    Calendar currentDate = Calendar.getInstance();
    Calendar yesterdayDate = Calendar.getInstance();
    // Going back one day of year also rolls the year, so on the first day of a year yesterdayDate
    // falls in the previous year.
    yesterdayDate.add(Calendar.DAY_OF_YEAR, -1);
    Calendar utcCalendar = new GregorianCalendar();
    utcCalendar.setTimeZone(TimeZone.getDefault());
    Date date = new Date();
    // Offset of the default zone from GMT in seconds, taken once at the current instant; for
    // example 3600 for a zone one hour ahead.
    int timeRelativeToGMT = TimeZone.getDefault().getOffset(date.getTime()) / 1000;

    for (DoorEvent event : events) {
      // Event times are epoch seconds, and Date expects milliseconds.
      Date eventDate = new Date(event.getEventTime() * 1000L);
      utcCalendar.setTime(eventDate);

      String dateStr;
      int currentYear = currentDate.get(Calendar.YEAR);
      int currentDay = currentDate.get(Calendar.DAY_OF_YEAR);
      int yesterdayYear = yesterdayDate.get(Calendar.YEAR);
      int yesterdayDay = yesterdayDate.get(Calendar.DAY_OF_YEAR);
      // Both year and day-of-year must match, so the same day number in a different year does not
      // count as today.
      if (currentYear == utcCalendar.get(Calendar.YEAR) && currentDay == utcCalendar.get(Calendar.DAY_OF_YEAR)) {
        dateStr = today;
      } else if (yesterdayYear == utcCalendar.get(Calendar.YEAR) && yesterdayDay == utcCalendar.get(Calendar.DAY_OF_YEAR)) {
        dateStr = yesterday;
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Adding the zone offset to the epoch seconds and formatting in GMT prints the local
        // calendar date. For example, with an offset of 3600, event time 1000 is formatted as GMT
        // second 4600.
        dateStr = sdf.format(new Date((event.getEventTime() + timeRelativeToGMT) * 1000L));
      }

      // Header ids start at 0 and grow by one only when the label changes after the first event.
      // For example, labels Today, Today, Yesterday give ids 0, 0, 1.
      if (headerStr == null || !dateStr.equals(headerStr)) {
        if (headerStr != null) {
          headerId++;
        }

        headers.put(headerId, new HistoryHeaderViewModel(headerId, dateStr));
        headerStr = dateStr;
      }

      items.add(new DoorEventItemViewModel(headerId, event));
    }

    // Re-puts the last header with the same id and title. With an empty event list, headerStr is
    // still null, so header 0 gets a null title and only the load-more row exists.
    headers.put(headerId, new HistoryHeaderViewModel(headerId, headerStr));
    // The last row is the "load more" row.
    items.add(new DoorEventItemViewModel(headerId, null, true, false));

    setItems(items);
    setHeaders(headers);
  }
}
