/*
 * Builds the ordered list of navigation drawer entries, each pairing an ID constant with a label
 * resolved from string resources, an icon drawable and the label's string resource id.
 * getMenuItems starts from five entries that are always present and inserts the security-only, NVR
 * and doorbell entries in fixed slots, so the list order is the drawer order. A new list is built
 * on each call and no state is shared.
 */
package com.fendavel.irisco.utils.navigation;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;

import java.util.ArrayList;

public class NavigationMenuController {

	/**
	 * Item ids handed to each NavigationDrawerItem; they are identifiers, not list positions,
	 * because conditional entries shift everything that follows them.
	 */
	public static class ID {
		public static final int SECURITY = 0;
		public static final int CAMERAS = 1;
		public static final int DETECTORS = 2;
		public static final int AUTOMATION = 3;
		public static final int HOME_AUTOMATION = 4;
		public static final int EVENT_HISTORY = 5;
		public static final int NOTIFICATIONS = 6;
		public static final int SYSTEM_SETTINGS = 7;
		public static final int LOGOUT = 8;
		public static final int NVR = 9;
		public static final int VIDEO_CLIPS = 12;
		public static final int VIDEO_DOORBELL = 13; 
	}

	/**
	 * Appends entries in drawer order and resolves each label through context.getString at call
	 * time, so a null context throws on the first add. With all flags false the list holds five
	 * items (cameras, home automation, video clips, settings, logout); with all flags true it
	 * holds twelve.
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

		// Example: with hasSecurity false and hasNvr true, cameras sits at index 0 and NVR at
		// index 1, even though their ids are 1 and 9.
		if (hasNvr) {
			// nvr icon
			Menu.add(new NavigationDrawerItem(ID.NVR, context
					.getString(R.string.menu_video_recorder),
					R.drawable.menu_nvr, R.string.menu_video_recorder));
		}
		
		if (hasDoorbell) {
			// doorbell icon
			Menu.add(new NavigationDrawerItem(ID.VIDEO_DOORBELL, context
					.getString(R.string.menu_videodorrbell),
					R.drawable.video_door_bell, R.string.menu_videodorrbell));
		}

		if (hasSecurity) {
			Menu.add(new NavigationDrawerItem(ID.DETECTORS, context
					.getString(R.string.nav_drawer_items_2),
					R.drawable.menu_detectors_icon, R.string.nav_drawer_items_2));

			Menu.add(new NavigationDrawerItem(ID.AUTOMATION, context
					.getString(R.string.utility_outputs),
					R.drawable.menu_utility_outputs, R.string.utility_outputs));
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

		if (hasSecurity) {
			Menu.add(new NavigationDrawerItem(ID.NOTIFICATIONS, context
					.getString(R.string.nav_drawer_items_5),
					R.drawable.menu_notification_icon,
					R.string.nav_drawer_items_5));

		}

		Menu.add(new NavigationDrawerItem(ID.SYSTEM_SETTINGS, context
				.getString(R.string.nav_drawer_items_6),
				R.drawable.menu_settings_icon, R.string.nav_drawer_items_6));

		Menu.add(new NavigationDrawerItem(ID.LOGOUT, context
				.getString(R.string.nav_drawer_items_7),
				R.drawable.menu_logout_icon, R.string.nav_drawer_items_7));
		return Menu;

	}
}
