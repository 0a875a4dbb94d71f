/*
 * Turns control panel events into rows and day headers for a sticky-header list. Each event is
 * skipped if its string form was already seen. Its log time is then matched against today and
 * yesterday, and consecutive events that share a day label go under one section id, whose header
 * is kept in a sparse array. A trailing row with no event is appended under the last section, and
 * both collections are handed to the base class.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.util.SparseArray;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import lannetor.stickyheaders.adapters.StickyHeadersDataProviderBase;

public class HistoryDataProvider extends StickyHeadersDataProviderBase<HistoryItemViewModel, HistoryHeaderViewModel> {
	private static final String TAG = "HistoryDataProvider";
	
	private String today;
	private String yesterday;
	
	public HistoryDataProvider(final Context context, ArrayList<ControlPanelEvent> eventsList) {
		super();
		// Without a context the day labels cannot be loaded, so no data is built and the provider
		// stays empty.
		if( context == null ){
			return;
		}
		today = context.getString(R.string.today);
		yesterday = context.getString(R.string.yesterday);
		createData(eventsList);
	}
	
	public void createData(ArrayList<ControlPanelEvent> eventsList){		
		final ArrayList<HistoryItemViewModel> items = new ArrayList<HistoryItemViewModel>();
		final SparseArray<HistoryHeaderViewModel> headers = new SparseArray<HistoryHeaderViewModel>();

		// Returns before setItems, so the provider gets neither rows nor headers.
		if( RGSystem.getInstance() == null ){
			return;
		}

		Calendar c = Calendar.getInstance(); 

		Calendar yesterdayCalendar = Calendar.getInstance();
		yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
		
		int sectionId = 0;
		String lastSection = null;
		String sectionName = null;
		Calendar historyDate = new GregorianCalendar();
		
		// Used to skip duplicate events
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		
		for (ControlPanelEvent event : eventsList) {
			if( hashtable.containsKey(event.toString()) ){
				continue;
			}
			hashtable.put(event.toString(), "1");
			historyDate.setTime(ICAPI.parseDate(event.getLogTime(), null));
			if( c.get(Calendar.YEAR) == historyDate.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == historyDate.get(Calendar.DAY_OF_YEAR) ){
				sectionName = today;
			} else if( yesterdayCalendar.get(Calendar.YEAR) == historyDate.get(Calendar.YEAR) && yesterdayCalendar.get(Calendar.DAY_OF_YEAR) == historyDate.get(Calendar.DAY_OF_YEAR) ){
				sectionName = yesterday;
			} else {
				sectionName = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(ICAPI.parseDate(event.getLogTime(), null));
			}
			// Section ids only rise when the label differs from the previous event's, so grouping
			// relies on events arriving ordered by day. For example, today, today, yesterday,
			// older gives ids 0, 0, 1, 2, while a day that reappears later gets a new id.
			if( lastSection == null || !sectionName.equals(lastSection) ){
				if( lastSection != null ){
					sectionId++;
				}
				headers.put(sectionId, new HistoryHeaderViewModel(sectionId,sectionName));
				lastSection = sectionName;
			}
			items.add(new HistoryItemViewModel(sectionId, event));
		}
		
		// Puts the header for the final section again. With an empty event list this creates
		// section 0 with a null label.
		headers.put(sectionId, new HistoryHeaderViewModel(sectionId, lastSection));
		
		HistoryItemViewModel lastItem = new HistoryItemViewModel(sectionId,null,true,false);
		items.add(lastItem);
		
		setItems(items);
		setHeaders(headers);
		
		hashtable.clear();
	}
	
	public static HistoryDataProvider getInstance(Context context,ArrayList<ControlPanelEvent> eventsList) {
		return new HistoryDataProvider(context,eventsList);
	}
	
}
