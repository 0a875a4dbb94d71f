/*
 * Builds a shorter drawer list with no notifications, utility outputs or door locks. getMenuItems
 * appends cameras, home automation, video clips, settings and logout on every call. It adds
 * security, detectors and event history when hasSecurity is true, and inserts NVR and doorbell
 * entries after cameras when their flags are set. Each entry pairs an id with a label resolved
 * from string resources, an icon and the label's resource id.
 */
package com.fendavel.irisco.utils.navigation;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;

import java.util.ArrayList;

public class NavigationMenuControllerFeenstra {

	/**
	 * Ids here are numbered densely from 0 to 7, plus 12 for video clips, unlike the other
	 * builders in this package, so an id must be read against this table.
	 */
	public static class ID {
		public static final int SECURITY = 0;
		public static final int CAMERAS = 1;
		public static final int DETECTORS = 2;
		public static final int HOME_AUTOMATION = 3;
		public static final int EVENT_HISTORY = 4;
		public static final int SYSTEM_SETTINGS = 5;
		public static final int LOGOUT = 6;
		public static final int NVR = 7;
		public static final int VIDEO_CLIPS = 12;
	}

	/**
	 * The list size runs from five items with all flags false to ten with all flags true. For
	 * example, hasSecurity true alone gives security, cameras, detectors, home automation, event
	 * history, video clips, settings and logout.
	 */
	public static ArrayList<NavigationDrawerItem> getMenuItems(Context context,
			boolean hasSecurity, boolean hasNvr, boolean hasDoorbell) {
		ArrayList<NavigationDrawerItem> Menu = new ArrayList<NavigationDrawerItem>();

		if (hasSecurity) {
			Menu.add(new NavigationDrawerItem(ID.SECURITY, context
					.getString(R.string.nav_drawer_items),
					R.drawable.menu_security_icon, R.string.nav_drawer_items));
		}

		Menu.add(new NavigationDrawerItem(ID.CAMERAS, context
				.getString(R.string.nav_drawer_items_1),
				R.drawable.menu_cameras_icon, R.string.nav_drawer_items_1));

		if (hasNvr) {
			// NVR icon
			Menu.add(new NavigationDrawerItem(9, context
					.getString(R.string.menu_video_recorder),
					R.drawable.menu_nvr, R.string.menu_video_recorder));
		}
		
		if (hasDoorbell) {
			// Doorbell icon
			Menu.add(new NavigationDrawerItem(13, context
					.getString(R.string.menu_videodorrbell),
					R.drawable.video_door_bell, R.string.menu_videodorrbell));
		}

		if (hasSecurity) {
			Menu.add(new NavigationDrawerItem(ID.DETECTORS, context
					.getString(R.string.nav_drawer_items_2),
					R.drawable.menu_detectors_icon, R.string.nav_drawer_items_2));
		}

		Menu.add(new NavigationDrawerItem(ID.HOME_AUTOMATION, context
				.getString(R.string.home_automation),
				R.drawable.menu_home_automation_icon, R.string.home_automation));

		if (hasSecurity) {
			Menu.add(new NavigationDrawerItem(ID.EVENT_HISTORY, context
					.getString(R.string.nav_drawer_items_4),
					R.drawable.menu_event_history_icon,
					R.string.nav_drawer_items_4));
		}

		// Video View 
		Menu.add(new NavigationDrawerItem(ID.VIDEO_CLIPS, context
				.getString(R.string.video_clips),
				R.drawable.video_clip_icon,
				R.string.video_clips));

		Menu.add(new NavigationDrawerItem(ID.SYSTEM_SETTINGS, context
				.getString(R.string.nav_drawer_items_6),
				R.drawable.menu_settings_icon, R.string.nav_drawer_items_6));

		Menu.add(new NavigationDrawerItem(ID.LOGOUT, context
				.getString(R.string.nav_drawer_items_7),
				R.drawable.menu_logout_icon, R.string.nav_drawer_items_7));

		return Menu;
	}

}
