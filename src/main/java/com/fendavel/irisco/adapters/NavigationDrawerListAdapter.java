/*
 * Feeds navigation drawer entries into a list, inflating a row per entry that shows its icon and
 * upper-cased title. The design controller then styles the row background and icon tint. The icon
 * gets the default menu tint first and keeps it unless the design settings define an icon color.
 */
package com.fendavel.irisco.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationDrawerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<NavigationDrawerItem> navDrawerItems;
	private DesignController controller;

	public NavigationDrawerListAdapter(Context context, ArrayList<NavigationDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		this.controller = DesignController.getInstance(context);
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id follows its entry only while the list is not reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the list supplies the row's layout parameters instead
			// of the row's own root.
			convertView = mInflater.inflate(R.layout.drawer_list_item, null);
		}
		
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		imgIcon.setColorFilter(context.getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.SRC_IN);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
		// Upper-cased with the device default locale, so case mapping follows the user's language.
		txtTitle.setText(navDrawerItems.get(position).getTitle().toUpperCase(Locale.getDefault()));
		
		controller.setNavigationBarItemBackground(convertView);
		
		if( controller != null ){
			int setColor = DesignController.getColor("iconColor", -1);
			// -1 is the fallback passed to getColor and means no icon color is configured. In that
			// case the default tint is reapplied; otherwise the controller tints the icon.
			if( setColor == -1 ){
				imgIcon.setColorFilter(context.getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.SRC_IN);
			} else {
				controller.setNavigationBarImageColor(imgIcon);
			}
		}
	
		return convertView;
	}
}
