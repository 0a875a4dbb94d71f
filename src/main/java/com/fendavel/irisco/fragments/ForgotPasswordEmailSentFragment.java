/*
 * Shows the confirmation that a password-reset email was sent to the given address, and lets the
 * user close back to the login screen or ask for the email again. The address is kept in the
 * fragment arguments so it survives re-creation; onCreateView reads it back, fills in the message
 * and records the container's id. The resend link disables itself, shows a loading dialog and runs
 * ICAPI.passwordReset through ICAPI.execute. Every exit from that runnable dismisses the loading
 * dialog. On error an error dialog appears; on success a ResendVerificationEmailFragment is
 * stacked into the same container. Both outcomes re-enable the link.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.ResendVerificationEmailFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.PasswordReset;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * ForgotPasswordEmailSentFragment - Email sent to user after request to forget password
 * 
 */
public class ForgotPasswordEmailSentFragment extends Fragment {

	/**
	 * Set by the one-argument constructor and then overwritten from the arguments in onCreateView,
	 * so both constructors end with the same value.
	 */
	private String mEmail;
	private TextView mTextViewForgotPasswordEmailSent;
	private TextView mTextViewResendVerificationEmail;
	private Button mButtonClose;
	/**
	 * The id of the view group this fragment was placed in. It is used later so the resend screen
	 * is added to the same container.
	 */
	private int mLayoutContainerId;
	
	/**
	 * The framework re-creates fragments through the empty constructor; the email then comes back
	 * from the fragment arguments.
	 */
	public ForgotPasswordEmailSentFragment() {
		super();
	}
	
	/**
	 * The email is kept in the fragment arguments too, so a re-created fragment still has it.
	 */
	public ForgotPasswordEmailSentFragment(String email) {
		super();

		mEmail = email;
		Bundle arguments = new Bundle();
		arguments.putString("email", email);
		setArguments(arguments);
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, final ViewGroup container, Bundle savedInstanceState) {
	    View view = layoutInflater.inflate(R.layout.fragment_forgot_password_emailsent, container, false);

	    // save container id
	    mLayoutContainerId = container.getId();
	    
	    ImageView imageViewEnvelope = (ImageView) view.findViewById(R.id.imageViewEnvelopeForgotPasswordEmailSent);
	    TextView textView1 = (TextView) view.findViewById(R.id.textView1ForgotPasswordEmailSent);
	    mTextViewForgotPasswordEmailSent = (TextView) view.findViewById(R.id.textViewForgotPasswordEmailSent);
	    TextView textView2 = (TextView) view.findViewById(R.id.textView2ForgotPasswordEmailSent);
	    TextView textViewDidNotReceiveEmail = (TextView) view.findViewById(R.id.textViewDidNotReceiveEmail);
	    mTextViewResendVerificationEmail = (TextView) view.findViewById(R.id.textViewResendVerificationEmail);
	    mButtonClose = (Button) view.findViewById(R.id.buttonCloseForgotPasswordEmailSent);
	    
	    Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
	    Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

	    textView1.setTypeface(typefaceLatoBold);
	    textViewDidNotReceiveEmail.setTypeface(typefaceLatoRegular);
	    mTextViewResendVerificationEmail.setTypeface(typefaceLatoRegular);
	    mTextViewForgotPasswordEmailSent.setTypeface(typefaceLatoRegular);
	    textView2.setTypeface(typefaceLatoRegular);
	    mButtonClose.setTypeface(typefaceLatoRegular);

	    // hide action bar
	    ActionBar actionBar = getActivity().getActionBar();
	    if (actionBar != null)
	    	actionBar.hide();
	    
	    // format text view
	    mEmail = getArguments().getString("email");
	    String format = getString(R.string.email_verification_1);
	    // The address fills the placeholder in the email_verification_1 format string.
	    String email = String.format(format, mEmail);
		mTextViewForgotPasswordEmailSent.setText(email);
	    
	    final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
	    
	    mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity fragmentActivity = weakActivity.get();
				if (fragmentActivity == null)
					return;
				
				LoginFragment loginFragment = new LoginFragment();
				
				FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// The login screen replaces whatever is in relativeLayoutRootLogin. No back-stack
				// entry is added, so Back does not return to this screen.
				fragmentTransaction.replace(R.id.relativeLayoutRootLogin, loginFragment);
				fragmentTransaction.commit();
			}
		});
	    
	    // Resend verification link
	    mTextViewResendVerificationEmail.setOnClickListener(new View.OnClickListener() {
	           
			@Override
	        public void onClick(View view) {
				resend();
	        }
	    });
	    
	  //update design 
  		ImageView imageView = imageViewEnvelope;
  		// The envelope's tint is cleared for every design, not only custom ones, so the drawable
  		// shows its own colours unless it is restyled later.
  		imageView.getBackground().clearColorFilter();
  		DesignController designController = DesignController.getInstance(getActivity());
  		if (designController != null && designController instanceof DefaultDesignController == false) {
  			designController.setScreenBackground(view.findViewById(R.id.linearLayoutBackgroundForgotPasswordEmailSent)); // set screen background color
  			
  			designController.styleMainButton(mButtonClose);
  			
  			designController.setGeneralTextColor(textView1);
  			designController.setGeneralTextColor(textViewDidNotReceiveEmail);
  			designController.setGeneralTextColor(mTextViewForgotPasswordEmailSent);
  			designController.setGeneralTextColor(textView2);
  			
  			// The resend link uses the main button's font colour, when the colour map has one, so
  			// it reads as an action rather than body text.
  			ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonFontColor");
  			if (complexColor != null)
  				mTextViewResendVerificationEmail.setTextColor(complexColor.getHexColor());
  			
  			designController.styleMainButton(mButtonClose);	// main button
  		}

	    return view;
	}
	
	/**
	 * Posts the change to the UI thread so it can be called from inside the ICAPI.execute
	 * runnable. It needs the fragment to still be attached, because it calls getActivity().
	 */
	private void enableSend(final boolean value) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTextViewResendVerificationEmail.setEnabled(value);
			}
		});
	}
	
	// Resend verification link
	private void resend()
	{
		// update UI
		enableSend(false);
						
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
		final WeakReference<ForgotPasswordEmailSentFragment> weakThis = new WeakReference<ForgotPasswordEmailSentFragment>(this);
		
		// show loading dialog
		DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
		
		ICAPI.execute(new Runnable() {	
			@Override
			public void run() {
				FragmentActivity fragmentActivity = weakActivity.get();
				if (fragmentActivity == null) {
					DialogManager.getInstance().dismissDialogOnUiThread();
					return;
				}
				
				ForgotPasswordEmailSentFragment forgotPasswordEmailSentFragment = weakThis.get();
				if (forgotPasswordEmailSentFragment == null) {
					DialogManager.getInstance().dismissDialogOnUiThread();
					return;
				}
				
    			String email = mEmail;	 
    			// Only the language part of the default locale is sent, e.g. "en" for English
    			// (United States).
    			String locale = Locale.getDefault().getLanguage();	
    			
    			// get External WUWS API URL
			    RGSystem system = RGSystem.getInstance();
				String url = system.getElasURL();
				
				ICAPI icapi = new ICAPI();
				// The attachment checks run both before and after the blocking passwordReset call,
				// because the fragment or activity can go away while the request is in flight.
				if (ICAPI.canReturnResponseToFragment(weakThis.get()) == false || ICAPI.canReturnResponseToActivity() == false) {
					DialogManager.getInstance().dismissDialogOnUiThread();
					return;
	    		}
				
	    		PasswordReset passwordReset = icapi.passwordReset(url, email, locale);
	    		
	    		if (ICAPI.canReturnResponseToFragment(weakThis.get()) == false || ICAPI.canReturnResponseToActivity() == false) {
					DialogManager.getInstance().dismissDialogOnUiThread();
					return;
	    		}

	    		// isError is used only as a branch test here, with no activity passed. The error
	    		// dialog is built separately below from ICAPI.getErrors.
	    		if (ICAPI.isError(null, passwordReset.getResponseState()))
	    		{
	    			DialogManager.getInstance().dismissDialogOnUiThread();

	    			if (ICAPI.canReturnResponseToFragment(weakThis.get()) == false || ICAPI.canReturnResponseToActivity() == false) {
						DialogManager.getInstance().dismissDialogOnUiThread();
						return;
		    		}
	    			
	    			// show error dialog
					DialogManager.getInstance().showErrorDialog(getActivity(), ICAPI.getErrors(passwordReset.getResponseState()), null);
	    			
	    			// The fragment was just confirmed by canReturnResponseToFragment, and its
	    			// re-enable is itself posted to the UI thread.
	    			weakThis.get().enableSend(true);
	    		}
	    		else {
	    			DialogManager.getInstance().dismissDialogOnUiThread();
	    			
	    			// create fragment manager
					FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
			    			
					// create fragment
					ResendVerificationEmailFragment resendVerificationEmailFragment = new ResendVerificationEmailFragment();
	    			    	    
	    			// create fragment transaction
	    			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();	
	    			
	    			// The resend screen is added on top in the same container, not swapped in. The
	    			// back-stack entry makes Back remove it and reveal this screen again.
	    			fragmentTransaction.add(mLayoutContainerId, resendVerificationEmailFragment, null);
	    			fragmentTransaction.addToBackStack(null); 
	    			fragmentTransaction.commit();
	    			
	    			weakThis.get().enableSend(true);
	    		}
			}
		});
	}
}
