/*
 * Builds the drawer entry list for another variant that uses the same id numbering as the first
 * builder in this package. getMenuItems appends five entries on every call (cameras, home
 * automation, video clips, settings, logout), adds five more when hasSecurity is true, and adds an
 * NVR entry after cameras when hasNvr is true. Labels are resolved through context.getString while
 * the list is built, and a new list is returned each time.
 */
package com.fendavel.irisco.utils.navigation;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;

import java.util.ArrayList;

public class NavigationMenuControllerFreeControl {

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
	 * Order matters because list order is drawer order: security-only entries are interleaved with
	 * the fixed ones rather than grouped. With hasSecurity and hasNvr both true the list holds
	 * eleven items, with the NVR entry at index 2.
	 */
	public static ArrayList<NavigationDrawerItem> getMenuItems(Context context,
			boolean hasSecurity, boolean hasNvr, boolean hasDoorbell) {
		ArrayList<NavigationDrawerItem> items = new ArrayList<NavigationDrawerItem>();


		if (hasSecurity) {
			items.add(new NavigationDrawerItem(ID.SECURITY, context
					.getString(R.string.nav_drawer_items),
					R.drawable.menu_security_icon, R.string.nav_drawer_items));
		}

		items.add(new NavigationDrawerItem(ID.CAMERAS, context
				.getString(R.string.nav_drawer_items_1),
				R.drawable.menu_cameras_icon, R.string.nav_drawer_items_1));

		if ( hasNvr ) {
			// NVR
			items.add(new NavigationDrawerItem(ID.NVR, context
					.getString(R.string.menu_video_recorder),
					R.drawable.menu_nvr, R.string.menu_video_recorder));
		}

		if (hasSecurity) {
			items.add(new NavigationDrawerItem(ID.DETECTORS, context
					.getString(R.string.nav_drawer_items_2),
					R.drawable.menu_detectors_icon, R.string.nav_drawer_items_2));

			items.add(new NavigationDrawerItem(ID.AUTOMATION, context
					.getString(R.string.utility_outputs),
					R.drawable.menu_utility_outputs, R.string.utility_outputs));
		}

		items.add(new NavigationDrawerItem(ID.HOME_AUTOMATION, context
				.getString(R.string.home_automation),
				R.drawable.menu_home_automation_icon, R.string.home_automation));

		if (hasSecurity) {
			items.add(new NavigationDrawerItem(ID.EVENT_HISTORY, context
					.getString(R.string.nav_drawer_items_4),
					R.drawable.menu_event_history_icon,
					R.string.nav_drawer_items_4));

		}
		// Video View 
		items.add(new NavigationDrawerItem(ID.VIDEO_CLIPS, context
				.getString(R.string.video_clips),
				R.drawable.video_clip_icon,
				R.string.video_clips));

		// Notifications sit after video clips and before settings; with hasSecurity false, this
		// block and the other security-only blocks are skipped, leaving settings directly after
		// video clips.
		if (hasSecurity) {
			items.add(new NavigationDrawerItem(ID.NOTIFICATIONS, context
					.getString(R.string.nav_drawer_items_5),
					R.drawable.menu_notification_icon,
					R.string.nav_drawer_items_5));

		}

		items.add(new NavigationDrawerItem(ID.SYSTEM_SETTINGS, context
				.getString(R.string.nav_drawer_items_6),
				R.drawable.menu_settings_icon, R.string.nav_drawer_items_6));

		items.add(new NavigationDrawerItem(ID.LOGOUT, context
				.getString(R.string.nav_drawer_items_7),
				R.drawable.menu_logout_icon, R.string.nav_drawer_items_7));

		return items;
	}

}
