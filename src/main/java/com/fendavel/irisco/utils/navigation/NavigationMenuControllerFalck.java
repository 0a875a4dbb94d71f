/*
 * Builds the ordered drawer entries for a variant that adds door lock and advice entries and makes
 * two entries depend on the running app's package name. getMenuItems reads the package name once
 * from the context, then appends entries in a fixed order, gating some on hasSecurity, hasNvr and
 * hasDoorbell and some on that name. Each entry carries its ID, a label resolved from resources at
 * call time, an icon and the label's resource id. A fresh list is built on each call.
 */
package com.fendavel.irisco.utils.navigation;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;

import java.util.ArrayList;

public class NavigationMenuControllerFalck {

	/**
	 * These ids differ from the other menu builders in this package (here EVENT_HISTORY is 6 and
	 * LOGOUT is 10), so an id only has meaning against this class's own ID table.
	 */
	public static class ID {
		public static final int SECURITY = 0;
		public static final int CAMERAS = 1;
		public static final int DETECTORS = 2;
		public static final int AUTOMATION = 3;
		public static final int HOME_AUTOMATION = 4;
		public static final int DOOR_LOCK = 5;
		public static final int EVENT_HISTORY = 6;
		public static final int GOOD_ADVICE = 7;
		public static final int NOTIFICATIONS = 8;
		public static final int SYSTEM_SETTINGS = 9;
		public static final int LOGOUT = 10;
		public static final int NVR = 11;
		public static final int VIDEO_CLIPS = 12;
		public static final int VIDEO_DOORBELL = 13; 
	}

	public static ArrayList<NavigationDrawerItem> getMenuItems(Context context,
			boolean hasSecurity, boolean hasNvr, boolean hasDoorbell) {
		String packageName = context.getPackageName();
		
		ArrayList<NavigationDrawerItem> Menu = new ArrayList<NavigationDrawerItem>();

		if (hasSecurity) {
			Menu.add(new NavigationDrawerItem(ID.SECURITY, context
					.getString(R.string.nav_drawer_items),
					R.drawable.menu_security_icon, R.string.nav_drawer_items));
		}

		Menu.add(new NavigationDrawerItem(ID.CAMERAS, context
				.getString(R.string.nav_drawer_items_1),
				R.drawable.menu_cameras_icon, R.string.nav_drawer_items_1));

		// The literal 11 used below equals ID.NVR.
		if (hasNvr) {
			//  nvr icon 
			Menu.add(new NavigationDrawerItem(11, context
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
					R.drawable.menu_automation_icon, 
					R.string.utility_outputs));
		}


		// Home automation appears only when the package name matches this exact string; any other
		// package omits it, whatever the flags are.
		if(packageName.equals("com.fendavel.falc.falclarm")) {
			Menu.add(new NavigationDrawerItem(ID.HOME_AUTOMATION, context
					.getString(R.string.home_automation),
					R.drawable.menu_home_automation_icon, R.string.home_automation));
		}

		if (hasSecurity) {
			// Inside the security block, door locks are skipped only for this one package name,
			// while event history is still added.
			if(!packageName.equals("com.falckalarmdk")) {
			Menu.add(new NavigationDrawerItem(ID.DOOR_LOCK, context
					.getString(R.string.door_locks),
					R.drawable.menu_door_locks, R.string.door_locks));
			}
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

		// The advice entry is unconditional, so with all flags false and neither package name
		// matching, the list is cameras, video clips, advice, settings and logout: five items.
		Menu.add(new NavigationDrawerItem(ID.GOOD_ADVICE, context
				.getString(R.string.good_advices),
				R.drawable.menu_good_advice_icon, R.string.good_advices));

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
