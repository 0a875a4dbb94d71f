/*
 * Feeds a list of notification sound names into rows that each have a label and a checkbox. The
 * checkbox is ticked only on the row matching the stored selected position. Clicking a checkbox
 * records that row as selected and forwards the click to the caller's listener. The selection can
 * also be set and read from outside.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

public class ListAdapterNotificationSound extends BaseAdapter 
{
	private LayoutInflater mLayoutInflater;
	private ArrayList<String> mArrayData;
	/**
	 * Defaults to 0, so the first row shows as checked until setSelectedSoundPosition is called.
	 */
	private int mSelectedPosition;
	private View.OnClickListener mOnClickListenerCheckBox;
	private DesignController mDesignController;

	public ListAdapterNotificationSound(Context context, ArrayList<String> arrayData, View.OnClickListener onClickListenerCheckBox)
	{
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mArrayData = arrayData;
		mOnClickListenerCheckBox = onClickListenerCheckBox;
		mDesignController = DesignController.getInstance(context);
	}
	
	@Override
	public int getCount() 
	{
		return mArrayData.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mArrayData.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// Recycled rows are reused, so every call below resets the text, the checked state and the
		// click listener instead of trusting what the row held before.
		if (convertView == null)
			convertView = mLayoutInflater.inflate(R.layout.listitem_notificationsound, parent, false);

		TextView textViewNotificationSoundListItem = (TextView) convertView.findViewById(R.id.textViewNotificationSoundListItem);
		CheckBox checkBoxNotificationSoundListItem = (CheckBox) convertView.findViewById(R.id.checkBoxNotificationSoundListItem);
		
		textViewNotificationSoundListItem.setText(mArrayData.get(position));
		if (mSelectedPosition == position)
			checkBoxNotificationSoundListItem.setChecked(true);
		else
			checkBoxNotificationSoundListItem.setChecked(false);

		checkBoxNotificationSoundListItem.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Only the stored position changes here. Other rows show the new selection the
				// next time getView binds them.
				mSelectedPosition = position;
				if (mOnClickListenerCheckBox != null)
					mOnClickListenerCheckBox.onClick(v);
			}
		});

		// The default design keeps the checkbox's own look.
		if (mDesignController != null && !(mDesignController instanceof DefaultDesignController))
			mDesignController.styleCheckBox(checkBoxNotificationSoundListItem);

		return convertView;
	}

	public void setSelectedSoundPosition(int selectedPosition)
	{
		mSelectedPosition = selectedPosition;
	}

	public int getSelectedSoundPosition()
	{
		return mSelectedPosition;
	}
	
}
