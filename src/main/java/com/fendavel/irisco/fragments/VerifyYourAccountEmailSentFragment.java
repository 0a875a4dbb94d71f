/*
 * Shows the screen telling the user that a verification email was sent to their address, and
 * offers two actions. Close unregisters push notifications in the background, marks verification
 * as pending, logs the user out and restarts at AppLaunchActivity. Resend calls the verify
 * endpoint off the UI thread and, on HTTP 200, stacks a ResendVerificationEmailFragment into the
 * same container. The container ID captured in onCreateView is shared state that every later
 * fragment transaction here depends on, so onCreateView must run before any button handler or
 * helper.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.ResendVerificationEmailFragment;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VerifyYourAccountEmailSentFragment extends Fragment {
	public static final String TAG = "VerifyYourAccountEmailSentFragment";
	
	/**
	 * Address shown on screen and sent with the resend request; onCreateView reloads it from the
	 * fragment arguments.
	 */
	private String mEmail;
	private TextView mTextViewEmail;
	private Button mButtonClose;
	private Button mButtonResend;
	/**
	 * ID of the parent container, recorded in onCreateView so later fragments are added into the
	 * same container as this one.
	 */
	private int mLayoutContainerId;
	
	public VerifyYourAccountEmailSentFragment() {
		
	}

	/**
	 * The email is kept in the fragment arguments too, so an instance the framework re-creates
	 * through the no-argument constructor still shows it and resends to it.
	 */
	public VerifyYourAccountEmailSentFragment(String email) {
		super();
		mEmail = email;
		Bundle arguments = new Bundle();
		arguments.putString("email", email);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_verify_your_account_emailsent, container, false);
		// The container must be non-null here; its ID is the target for every transaction this
		// fragment starts later.
		mLayoutContainerId = container.getId();
		
		// Find all views
		TextView textViewHeader1 = (TextView ) rootView.findViewById(R.id.textView1VerifyYourAccount);
		TextView textViewHeader2 = (TextView ) rootView.findViewById(R.id.textView2VerifyYourAccount);
		TextView textViewHeader3 = (TextView ) rootView.findViewById(R.id.textView3VerifyYourAccount);
		mTextViewEmail = (TextView ) rootView.findViewById(R.id.textViewEmailVerifyYourAccount);
		mButtonClose = (Button ) rootView.findViewById(R.id.buttonCloseVerifyYourAccount);
		mButtonResend = (Button ) rootView.findViewById(R.id.buttonResendVerifyYourAccount);
		
		// Set fonts
		Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		textViewHeader1.setTypeface(typefaceBold);
		textViewHeader2.setTypeface(typefaceRegular);
		textViewHeader3.setTypeface(typefaceRegular);
		mTextViewEmail.setTypeface(typefaceRegular);
		mButtonClose.setTypeface(typefaceRegular);
		mButtonResend.setTypeface(typefaceRegular);
		
		// Hide the Action Bar
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		
        // Set the email text
        mEmail = getArguments().getString("email");
        mTextViewEmail.setText(mEmail);
		
        // Set listeners
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity is resolved once, before any work, so a destroyed activity skips
				// both the unregister and the logout.
				final FragmentActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}				
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					
					RGUser user = RGUser.getInstance();
					
					// Token and URL are read on the UI thread before logout clears the user, and
					// the background task only sees these final copies.
					final String authorizationTokenType = user.getAuthorizationTokenType(user.getUserName());
					final String authorizationToken = user.getAuthorizationToken(user.getUserName());
					final String url = RGSystem.getInstance().getElasURL();
					// Used when no push type is known
					int pushType = 2;
										
					if(null != user.getPushType())
					{
						if(user.getPushType().equalsIgnoreCase(RGUser.PushType.GCM.value) == true)
						{
							pushType = RGUser.PushType.GCM.ordinal();
						}
						else
						{
							pushType = RGUser.PushType.JPUSH.ordinal();
						}
					}
					
					
					final String pushRegistrationId = user.getRegistrationIdForSending();
					final String soundFile = prefs.getString("prefnotificationsoundfile", null);
					final String language = RGUser.getInstance().getLanguageCode();
					
					// A new single-thread executor is created for this one fire-and-forget
					// request; its result and any exception are ignored, and logout does not wait
					// for it.
					ExecutorService executor = Executors.newSingleThreadExecutor();
					
					final int finalPushType = pushType;
					executor.execute(new Runnable () {
						public void run() {
							ICAPI api;
							try {
								api = new ICAPI();
								
								api.notificationUnRegisterAll(url, authorizationTokenType, authorizationToken, finalPushType, pushRegistrationId, RiscoApplication.getCurrentInstance().getPackageName(), soundFile, language);
							}
							catch (Exception e) {
								
							}
						}						
					});
				}
				catch (Exception e) {
					// Not feeling critical, continue.
				}
				
				// Get the UserInfo object
				UserInfo userInfo = RGSystem.getInstance().getUserInfo();
				// In case it doesn't exist somehow, go to AppLaunchActivity
				if (userInfo == null) {
					startActivity(new Intent(activity, AppLaunchActivity.class));
					activity.finish();
					return;
				}

				// Set verification pending to true
				userInfo.setUserVerificationPending(true);
				
				// Both logouts share one try block, so if RGSystem logout throws, RGUser logout is
				// skipped, but the password removal below still runs.
				try {
					RGSystem.getInstance().logout();
					RGUser.getInstance().logout();
				} catch (Exception e) {

				}
				RGUser.getInstance().removePassword();
				
				// Go to AppLaunchActivity
				startActivity(new Intent(activity, AppLaunchActivity.class));
				activity.finish();
			}
		});
		// Resend calls resend() through the outer instance; it needs mEmail and
		// mLayoutContainerId, which onCreateView has already set.
		mButtonResend.setOnClickListener((v) -> VerifyYourAccountEmailSentFragment.this.resend());
		
		// Set design
		DesignController design = DesignController.getInstance(getActivity());
		// Custom styling is applied only for a non-default design controller; otherwise the
		// layout's own colours stay.
		if (design != null && !(design instanceof DefaultDesignController)) {
			design.setScreenBackground(rootView);
			design.styleMainButton(mButtonClose);

			design.setGeneralTextColor(textViewHeader1);
			design.setGeneralTextColor(textViewHeader2);
			design.setGeneralTextColor(textViewHeader3);
			
			// Main button colors
			ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonFontColor");
			// The Resend text first gets the main button font colour; if a highlight colour is
			// defined, the lines below overwrite it, so the highlight wins.
			if (complexColor != null) {
				mButtonResend.setTextColor(complexColor.getHexColor());
			}

			// Highlighted color for the email text and the Resend button
			design.styleMainButton(mButtonClose);
			ComplexColor complexHighlightedTextColor = RGColorMap.getInstance().getColor("highlitedVerificationEmailTextColor");
			if (complexHighlightedTextColor != null) {
				mTextViewEmail.setTextColor(complexHighlightedTextColor.getHexColor());
				mButtonResend.setTextColor(complexHighlightedTextColor.getHexColor());
			}
		}
		
		
		return rootView;
	}

	/**
	 * Opens the sites screen on the UI thread
	 */
	private void openSitesScreen() {
		// Posts to the UI thread so it can be called from a background callback; the fragment is
		// added on top of the current one and pushed onto the back stack.
		final FragmentActivity activityOpenSitesScreen = getActivity();
		final WeakReference<FragmentActivity> weakActivityOpenSitesScreen = new WeakReference<FragmentActivity>(activityOpenSitesScreen);			
		activityOpenSitesScreen.runOnUiThread(new Runnable () {
			
			public void run() {
				final FragmentActivity activity = weakActivityOpenSitesScreen.get();
				if (activity == null) {
					return;
				}				
				DialogManager.getInstance().dismissDialog();

				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				Fragment sites = new SitesFragment();
				fragmentManager.beginTransaction()
					.add(mLayoutContainerId, sites)	.addToBackStack(null).commit();				
			}
			
		});
	}
	
	/**
	 * Shows a loading dialog on the UI thread, then asks SitesFragment to log in to the given
	 * site; on success the main screen is opened for the same activity, and no failure handler is
	 * passed.
	 */
	private void loginSite(final FragmentActivity activity, final Site aSite) {
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);			
		activity.runOnUiThread(new Runnable () {
			
			public void run() {
				final FragmentActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}				
				final DialogManager dialogManager = DialogManager.getInstance();
				dialogManager.showLoadingDialog(getActivity(), null);						
				
				
				SitesFragment.loginSite(aSite, activity, new Runnable () { //Login succeeded runnable
					
					@Override
					public void run() {
						final FragmentActivity activity = weakActivity.get();
						if (activity == null) {
							return;
						}						
						//Opening iRisco main screen						
						RiscoPayNavigation.getNavigation().openMainScreen(activity);
					}
				}, null);					
			}
			
		});
		
	}
	
	private void resend() {
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
		// Weak references let the request finish without keeping this fragment or its activity
		// alive; each is checked again inside the task.
		final WeakReference<VerifyYourAccountEmailSentFragment> weakThis = new WeakReference<VerifyYourAccountEmailSentFragment>(this);
		
    	// The loading dialog is shown before the request starts and is dismissed only on the path
    	// that passes the attachment checks below.
    	DialogManager dialogManager = DialogManager.getInstance();
    	dialogManager.showLoadingDialog(getActivity(), getString(R.string.loading));
		
		ICAPI.execute(new Runnable () {
			
			@Override
			public void run() {
				final FragmentActivity activity = weakActivity.get();
				if (activity == null) {
					return;
				}				
				final VerifyYourAccountEmailSentFragment strongThis = weakThis.get();
				if (strongThis == null) {
					return;
				}
				RGSystem system = RGSystem.getInstance();
				ICAPI api = new ICAPI();
				
				RGUser user = RGUser.getInstance();

				// Perform the APIs communication
				ResponseJson response = 
						api.userVerifyPUT(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), 
								user.getAuthorizationToken(user.getUserName()), 
								strongThis.mEmail);
				
		        // If the fragment is still attached and visible
				if (!ICAPI.canReturnResponseToFragment((Fragment ) weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
					return;
				}
		        
		        // Dismiss the "Loading..." Dialog
		        DialogManager.getInstance().dismissDialogOnUiThread();

		        // If it is not an error...
		        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
				            
		            // Display success Dialog
				    activity.runOnUiThread(new Runnable () {
						
				    		public void run() {
				    				// Open the relevant Resend Success dialog fragment
				    				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				    				Fragment fragment = new ResendVerificationEmailFragment();
				    				// Open the fragment
				    				FragmentTransaction transaction = fragmentManager.beginTransaction();
				    				transaction.add(mLayoutContainerId, fragment, null);
				    				transaction.addToBackStack(null);
				    				transaction.commit();
				    		}					
				    });
		        }
		        	        
			}//run		
		});		
		
	}

}
