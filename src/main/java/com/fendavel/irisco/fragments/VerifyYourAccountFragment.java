/*
 * Shows the account verification prompt with the number of days left before verification is
 * required, and lets the user start verification or postpone it. The static display method opens
 * it only for users who have a verification deadline. onCreateView works out the days left from
 * that deadline and uses the count to choose the text, its colour and whether the Later button
 * appears. A connectivity receiver, registered in onResume and unregistered in onPause, keeps
 * haveNetwork and an error label current, and both buttons check that flag before acting. Later is
 * reported through FragmentCallback, while Verify replaces this screen with
 * VerifyYourAccountEmailFragment.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class VerifyYourAccountFragment extends Fragment implements BackPressedHandler {
	/**
	 * Codes that identify a button to FragmentCallback.onClick; the Later handler passes
	 * WHICH_BUTTON_LATER.
	 */
	public static final int WHICH_BUTTON_VERIFY = 0;
	public static final int WHICH_BUTTON_LATER = 1;
	
	/**
	 * Set only by the one-argument constructor and not saved in arguments, so a re-created
	 * instance falls back to RGSystem's UserInfo in onCreateView.
	 */
	private UserInfo mUserInfo;
	private int mDaysLeft;
	
	private TextView mTextViewTitle, mTextViewUserName, mTextViewEmailSent;
	private TextView mTextViewDays;
	private Button mButtonVerify, mButtonLater;
	private Animation daysLeftAnimation;
	private int mLayoutContainerId;
	private FragmentCallback mFragmentCallback;

	private TextView mTextViewNetError;

	// Set true if there is a working internet connection
	private boolean haveNetwork = true;

    /**
     * Runs only while the fragment is resumed; it updates haveNetwork and shows the error label
     * whenever there is no active network that is connected or connecting.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*Check if the textview that informs the user there is no internet connection exists */
                if(mTextViewNetError == null)
                    return;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = null;

                if (connectivityManager != null) {
                    activeNetInfo = connectivityManager.getActiveNetworkInfo();
                }

                haveNetwork = activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();

                if(haveNetwork)
                    mTextViewNetError.setVisibility(View.INVISIBLE);
                else
                    mTextViewNetError.setVisibility(View.VISIBLE);
            }
        };

	
	public static final String TAG = "VerifyYourAccountFragment"; 
	
	public VerifyYourAccountFragment() {
		
	}
	
	public VerifyYourAccountFragment(UserInfo userInfo) {
		mUserInfo = userInfo;
	}
	
	/**
	 * Returns true only after committing; it returns false when the user has no verification
	 * deadline, or when the activity is finishing, destroyed or refused by ICAPI. Commit is the
	 * last step, so a built transaction is simply dropped on the false paths.
	 */
	public static boolean display(FragmentActivity activity, int layoutContainerId, UserInfo userInfo, boolean addToBackStack, FragmentCallback fragmentCallback) {
		if (userInfo.getUnverifiedUserAllowedUntil() != null) {
			VerifyYourAccountFragment verifyYourAccountFragment = new VerifyYourAccountFragment(userInfo);
			verifyYourAccountFragment.setFragmentCallback(fragmentCallback);
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(layoutContainerId, verifyYourAccountFragment);
			if (addToBackStack) {
				transaction.addToBackStack(null);
			}
			if (activity.isFinishing() || activity.isDestroyed() || !ICAPI.canReturnResponseToActivity()) {
				return false;
			}
			transaction.commit();
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_verify_your_account, container, false);
		// The container ID is kept so that Verify can replace this fragment within the same
		// container.
		mLayoutContainerId = container.getId();
		
		// Find all views
		ImageView imageViewLogo = (ImageView ) rootView.findViewById(R.id.imageViewLogoVerifyYourAccount);
		mTextViewTitle = (TextView ) rootView.findViewById(R.id.textViewTitleDialogVerifyYourAccount);
        mTextViewUserName = (TextView ) rootView.findViewById(R.id.textViewUserNameVerifyYourAccount);
        mTextViewEmailSent = (TextView ) rootView.findViewById(R.id.textViewVerificationEmailSentDialogVerifyYourAccount);
		mTextViewDays = (TextView ) rootView.findViewById(R.id.textViewDaysDialogVerifyYourAccount);
		mButtonVerify = (Button ) rootView.findViewById(R.id.buttonVerifyDialogVerifyYourAccount);
		mButtonLater = (Button ) rootView.findViewById(R.id.buttonLaterDialogVerifyYourAccount);
		mTextViewNetError = (TextView) rootView.findViewById(R.id.textViewNetError);
		// Hidden until the connectivity receiver reports that there is no network.
		mTextViewNetError.setVisibility(View.INVISIBLE);
        final FragmentActivity activity = getActivity();
		final VerifyYourAccountFragment fragment = this;

		// Hide the Action Bar
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		
		// Set fonts
		Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		mTextViewTitle.setTypeface(typefaceBold);
		mTextViewEmailSent.setTypeface(typefaceRegular);
		mTextViewDays.setTypeface(typefaceRegular);
		mButtonVerify.setTypeface(typefaceRegular);
		mButtonLater.setTypeface(typefaceRegular);
		
		
        // RGSystem may not be initialized yet, for example after process restart. For three
        // hard-coded package names, the default ARC number is used instead of the default
        // emergency number.
        if (RGSystem.getInstance() == null) {
        	String emergencyNum = getString(R.string.default_emergency_number);
        	String packageName = getActivity().getPackageName(); 
        	if (packageName.equals("com.falckalarmno") || packageName.equals("com.falckalarmdk") || packageName.equals("com.fendavel.falc.falclarm")) {
        		emergencyNum = getString(R.string.default_arc_number);
        	}
        	RGSystem.initialize(getActivity().getApplicationContext(), getString(R.string.elas_url), emergencyNum);
		}

		if (mUserInfo == null) {
			mUserInfo = RGSystem.getInstance().getUserInfo();
		}

		// daysLeft returns 0 for a null UserInfo, which leads to the blocking "verify before
		// proceeding" state below.
		mDaysLeft = daysLeft(mUserInfo);
		
		// Set the user name text
		if (mUserInfo != null && mUserInfo.getName() != null) {
			mTextViewUserName.setVisibility(View.VISIBLE);
            mTextViewUserName.setText(mUserInfo.getName());
		}
		
		// Set the days text
		if (mDaysLeft <= 0) {
			String daysText = getString(R.string.verify_before_proceeding);
			mTextViewDays.setText(daysText);
			mButtonLater.setVisibility(View.GONE);
            mTextViewDays.setTextColor(getResources().getColor(R.color.yellow));
            daysLeftAnimation = AnimationUtils.loadAnimation(activity, R.anim.days_left_animation);
		}
		else {
            String daysText = getString(R.string.you_have_days_to_verify, mDaysLeft);

            // Under a week is urgent: for example, 3 days shows red and 10 days shows yellow.
            if(mDaysLeft < 7)
                mTextViewDays.setTextColor(getResources().getColor(R.color.red));
            else
                mTextViewDays.setTextColor(getResources().getColor(R.color.yellow));

            mTextViewDays.setText(daysText);
            // The animation is only loaded here; onResume starts it and onPause cancels it.
            daysLeftAnimation = AnimationUtils.loadAnimation(activity, R.anim.days_left_animation);

		}

		// Show the Email Verification link already sent notice?
        if (mUserInfo != null && mUserInfo.isUserVerificationPending()) {
        	mTextViewEmailSent.setVisibility(View.VISIBLE);
        }
        
		// Set listeners 
		final WeakReference<VerifyYourAccountFragment> weakFragment = new WeakReference<VerifyYourAccountFragment>(this);
		mButtonVerify.setOnClickListener(v -> {
			final VerifyYourAccountFragment fragment1 = weakFragment.get();
			if (fragment1 == null) {
                return;
            }
			// Without a network an error dialog is shown and this screen stays in place.
			if(fragment.haveNetwork) {
                VerifyYourAccountEmailFragment fragmentVerifyYourAccountEmail = new VerifyYourAccountEmailFragment();
                FragmentManager fragmentManager = fragment1.getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replace this current fragment with a VerifyYourAccountEmailFragment
                transaction.replace(fragment.mLayoutContainerId, fragmentVerifyYourAccountEmail);
                transaction.addToBackStack(null);
                transaction.commit();
            }
			else
                DialogManager.getInstance().showErrorDialog(fragment1.getActivity(),fragment.getString(R.string.no_network_error),null);
		});		
		mButtonLater.setOnClickListener(v -> {
            final VerifyYourAccountFragment fragment12 = weakFragment.get();
            if (fragment12 == null) {
                return;
            }
            if(fragment.haveNetwork) {
                // Later does nothing more when no callback was set; the caller decides what
                // postponing means.
                if (fragment12.mFragmentCallback != null) {
                    fragment12.mFragmentCallback.onClick(fragment12, WHICH_BUTTON_LATER);
                }
            }else
                DialogManager.getInstance().showErrorDialog(fragment12.getActivity(),fragment.getString(R.string.no_network_error),null);

        });		
		
		// Display specific message if in Home Guard
		String appPackage = activity.getPackageName(); 
		// For this package the title ends with the app name in upper case, for example
		// "<welcome_to_the> <NAME_OF_APP>"; otherwise it ends with the new_iRisco string.
		if (appPackage.equals("com.homeguardapp")) {
			String title = getResources().getString(R.string.welcome_to_the) + String.valueOf(" " + getResources().getString(R.string.name_of_app)).toUpperCase(Locale.getDefault());
			mTextViewTitle.setText(title);
		}
		else {
			String title = getResources().getString(R.string.welcome_to_the) + " " + getString(R.string.new_iRisco);
			mTextViewTitle.setText(title);
		}
        
		// Set design
		DesignController design = DesignController.getInstance(getActivity());	
		// Styling applies only for a non-default design controller; Later gets the general text
		// colour, not button styling.
		if (design != null && !(design instanceof DefaultDesignController)) {
			design.setScreenBackground(rootView);	
			design.setImageLogo(imageViewLogo);
			design.styleRoundedCornerButton(mButtonVerify);
			
			design.setGeneralTextColor(mTextViewTitle);
			design.setGeneralTextColor(mButtonLater);
		}
		
		return rootView;

	}
	
	/**
	 * @param fragmentCallback Called when user chooses "Later" button
	 */
	public void setFragmentCallback(FragmentCallback fragmentCallback) {
		mFragmentCallback = fragmentCallback;
	}

	/**
     * Returns the number of days left to verify the account
     */
    private int daysLeft (UserInfo userInfo) {
    	if (userInfo != null) {
    		// Get the target day-time equivalent of user verification deadline
			Date unverifiedUserAllowedUntil = ICAPI.parseDate(userInfo.getUnverifiedUserAllowedUntil());
    		
    		//Date with local time zone
    		Date now = new Date();
    		// Shifts the current time by the device's UTC offset before comparing it with the
    		// parsed deadline. With an offset of +2 hours, for example, now is moved 2 hours
    		// later.
    		int timeOffset = java.util.TimeZone.getDefault().getOffset(now.getTime());        
    		Date nowUTC = new Date(now.getTime() + timeOffset);    		
    		
    		long diff = unverifiedUserAllowedUntil.getTime() - nowUTC.getTime();    		
    		return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    	}
    	else {
    		return 0;
    	}
    }

	/**
	 * Always returns true whatever the state, so every back press is reported as handled by this
	 * fragment.
	 */
	@Override
	public boolean onBackPressed() {
		return true;
	}

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on each resume and unregistered in onPause, so connectivity updates are
        // applied only while the fragment is visible.
        getActivity().registerReceiver(networkChangeReceiver,intentFilter);

		// isAdded guards against starting the animation on a view whose fragment is detached.
		if(daysLeftAnimation != null && mTextViewDays != null && this.isAdded())
			mTextViewDays.startAnimation(daysLeftAnimation);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(networkChangeReceiver);

		if(daysLeftAnimation != null)
			daysLeftAnimation.cancel();
    }

}
