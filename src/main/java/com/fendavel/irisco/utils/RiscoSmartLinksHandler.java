/*
 * Recognises invitation redirector links and hands them to the smart-link screen. The activity
 * that received the link is kept in static state, and finish() clears it.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.fragments.RiscoSmartLinkFragmentActivity;

public class RiscoSmartLinksHandler {
	
	private static String action;
	public static final String RISCO_SMART_TAG = "RiscoSmartLinksHandler";
	
	private static Object owner;
	
	private static Uri uri;
	
	private static RegisterModule registerModule;
	
	private static Activity triggerActivity;
	
	public static boolean isSmartLink(Intent intent){
		if(intent == null){
			return false;
		}
		
		Uri uri = intent.getData();
		String action = intent.getAction();
		
		// An intent with no action is still checked, but any action other than VIEW is rejected.
		if(action != null && !Intent.ACTION_VIEW.equals(action)){
			return false;
		}
		
		if(uri == null) {
			return false;
		}
		
		String verification = uri.getQueryParameter("v");
		String typeString = uri.getQueryParameter("t");
		String path = uri.getPath();
		
		// The path must match exactly and the t parameter must be 14, 12, 4, 5 or 6, compared
		// without case. For example, "/ICAPI/api/ic/invitation/redirector?t=6" matches, while t=7
		// or a different path does not.
		if("/ICAPI/api/ic/invitation/redirector".equals(path)
				&& ("14".equalsIgnoreCase(typeString)
						|| "12".equalsIgnoreCase(typeString)
						|| "4".equalsIgnoreCase(typeString) 
						|| "5".equalsIgnoreCase(typeString))){
			return true;
		}
		
		if("/ICAPI/api/ic/invitation/redirector".equals(path) && "6".equalsIgnoreCase(typeString)){
			return true;
		}
		
		return false;
	}
	
	/** Opens the smart link screen with the intent's action and data and closes the current activity. */
	public static void handleSmartLink(Activity currentActivity, Intent intent){
		// The finished activity stays reachable through getTriggerActivity until finish() is
		// called.
		triggerActivity = currentActivity;
		RiscoApplication.getCurrentInstance().getCurrentActivity();
		
		Intent i = new Intent(currentActivity, RiscoSmartLinkFragmentActivity.class);
		i.setAction(intent.getAction());
		i.setData(intent.getData());
		currentActivity.startActivity(i);	
		currentActivity.finish();
		
	}
	
	public static Activity getTriggerActivity(){
		return triggerActivity;
	}
	
	/**
	 * Resets every static field to null, including the trigger activity.
	 */
	public static void finish(){
		owner = null;
		uri = null;
		action = null;
		triggerActivity = null;
	}
}
