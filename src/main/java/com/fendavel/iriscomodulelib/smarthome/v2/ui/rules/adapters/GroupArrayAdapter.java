/*
 * Supplies group names to a spinner from an array of protobuf groups, in the same way as the
 * device adapter. The closed view is a reused or newly inflated simple_spinner_item TextView
 * showing the group name. Drop-down rows come from the base adapter, take the screen background
 * when the design controller is not the default one, and show the same name.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.homeguard.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;

public class GroupArrayAdapter extends ArrayAdapter<RiscoProtoBuffer.Group> {

	/**
	 * An Activity is required because getView casts the context back to one for its layout
	 * inflater; the resource id is kept by the base adapter for drop-down rows.
	 */
	public GroupArrayAdapter(@NonNull Activity context, int resource, @NonNull RiscoProtoBuffer.Group[] objects) {
		super(context, resource, objects);
	}
	
	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		TextView textView = null;
		if(convertView == null) {
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			// The inflated root is cast to TextView here and in the reuse branch, so the layout
			// must be a bare TextView.
			convertView = inflater.inflate(R.layout.simple_spinner_item, parent, false);
			textView = (TextView) convertView;
		} else {
			textView = (TextView) convertView;
		}
		RiscoProtoBuffer.Group group = getItem(position);
		String name = group.getName();
		textView.setText(name);

		return textView;
	}
	
	@Override
	public View getDropDownView(int position, @Nullable View convertView,
			@NonNull ViewGroup parent) {
		// Passing null forces the base adapter to inflate a fresh row for every position instead
		// of recycling convertView.
		View row = super.getDropDownView(position, null, parent);
		TextView textView = (TextView) row;
		DesignController dc = DesignController.getInstance(getContext());
		if(!(dc instanceof DefaultDesignController)) {
			dc.setScreenBackground(row);
		}
		RiscoProtoBuffer.Group group = getItem(position);
		String name = group.getName();
		textView.setText(name);

		return row;
	}
}
