/*
 * Lets the user enter an email, asks the server whether it can be registered, and routes the
 * answer either to a welcome dialog (leading to a verification-code dialog and the camera scanner)
 * or back to the target fragment with the email. onCreateView builds the screen, turns the tail of
 * the terms label into a link, and wires the close and Next buttons. The Next handler runs the
 * network call through ICAPI.execute and picks the next step from the response status. Callbacks
 * reach the activity and fragment through weak references and re-check them, together with ICAPI's
 * canReturnResponse checks, before touching the UI. Camera permission is requested with a retry
 * runnable parked in SharedState under the same request code.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.ScannerActivity;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogVerificationCode;
import com.fendavel.irisco.dialogs.DialogWelcome;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

/**
 * EmailVerificationFragment - Email Verification screen
 * 
 */
public class EmailVerificationFragment extends Fragment {
	
	public static final String TAG = "EmailVerificationFragment";

	private ImageButton mImageButtonX;
	private TextView mTextViewLabel;
	private EditText mEditTextEmail;
	private TextView mTextViewTerms;
	private Button mButtonNext;
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = layoutInflater.inflate(R.layout.fragment_email_verification, container, false);
	    
	    mImageButtonX = (ImageButton) view.findViewById(R.id.imageButtonXEmailVerification);
	    mTextViewLabel = (TextView) view.findViewById(R.id.textViewLabelEmailVerification);
	    mEditTextEmail = (EditText) view.findViewById(R.id.editTextEmailEmailVerification);
	    mTextViewTerms = (TextView) view.findViewById(R.id.textViewTermsEmailVerification);
	    mButtonNext = (Button) view.findViewById(R.id.buttonNextEmailVerification);
	    
	    Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
	    Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
	    
	    mTextViewLabel.setTypeface(typefaceLatoBold);
	    mEditTextEmail.setTypeface(typefaceLatoRegular);
	    mTextViewTerms.setTypeface(typefaceLatoRegular);
	    mButtonNext.setTypeface(typefaceLatoRegular);
	    
	    // The label must contain the terms_of_use string, because its index starts both spans and
	    // indexOf gives -1 when it is absent. For example, a 40-character label whose terms phrase
	    // starts at index 28 gets its underline and link on indices 28 to 40, so the link runs to
	    // the end of the label.
	    final String text = mTextViewTerms.getText().toString();
	    final int start = text.indexOf(getResources().getText(R.string.terms_of_use).toString());

	    SpannableStringBuilder spannable = new SpannableStringBuilder(text);
	    spannable.setSpan(new UnderlineSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    // The colour is resolved once and captured by the span. updateDrawState sets linkColor
	    // before calling super, which paints the link text in that colour and underlines it.
	    final int color = ResourcesCompat.getColor(getResources(), R.color.white_128_opacity, getActivity().getTheme());
	    ClickableSpan clickableSpan = new ClickableSpan() {
		  @Override
		  public void onClick(View view) {
		    String url = EmailVerificationFragment.this.getString(R.string.terms_and_conditions_web_site);
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    EmailVerificationFragment.this.startActivity(intent);
		  }
		  
		  @Override
		  public void updateDrawState(TextPaint textPaint)
		  {
		    textPaint.linkColor = color;
		    super.updateDrawState(textPaint);
		  }
	    };

	    spannable.setSpan(clickableSpan, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	    // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan's
	    // onClick.
	    mTextViewTerms.setMovementMethod(LinkMovementMethod.getInstance());
	    mTextViewTerms.setText(spannable);

	    ActionBar actionBar = getActivity().getActionBar();
	    if (actionBar != null)
	    	actionBar.hide();
	    
	    // The listeners and runnables below outlive this call. Weak references keep them from
	    // holding the activity and container alive, and each callback returns early once a
	    // reference has been cleared.
	    final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
	    final WeakReference<ViewGroup> weakViewGroup = new WeakReference<ViewGroup>(container);
	    
	    // close button listener
	    mImageButtonX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity fragmentActivity = weakActivity.get();
				if (fragmentActivity == null)
					return;

				fragmentActivity.onBackPressed();
			}
	    });
	    
	    // Next button listener
	    mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				FragmentActivity fragmentActivity = weakActivity.get();
				if (fragmentActivity == null)
					return;

				// Only an empty field is rejected here; any non-empty text, even "a", goes to the
				// server, which decides whether it is acceptable.
				boolean invalidEmail = mEditTextEmail.getText().toString().length() == 0;
				if (invalidEmail)
					mEditTextEmail.setError("Enter valid email");
				else {
					// validate email
					
					// show loading 
					DialogManager.getInstance().showLoadingDialog(fragmentActivity, fragmentActivity.getString(R.string.loading));
					
					// The loading dialog shown above is dismissed inside this runnable once
					// registerCheckEmail returns. The early returns before that call leave the
					// dialog up.
					ICAPI.execute(new Runnable() {
						@Override
						public void run() {
							FragmentActivity fragmentActivity = weakActivity.get();
							if (fragmentActivity == null)
								return;
							 
							// get External WUWS API URL
							RGSystem system = RGSystem.getInstance();
							String url = system.getElasURL();
							
			        		// call WUWS API
							ICAPI icApi = new ICAPI();
							if (ICAPI.canReturnResponseToActivity() == false)
								return;
							
							// The email is read from the EditText when the runnable runs, not when
							// Next was tapped.
							ResponseJson responseJson = icApi.registerCheckEmail(url, mEditTextEmail.getText().toString());							
							
			                // dismiss loading
				            DialogManager.getInstance().dismissDialogOnUiThread();

			            	// email is OK - show Welcome dialog
			        		if (responseJson.getStatus() == 200)
			        			showDialogWelcome(fragmentActivity, weakViewGroup.get());
			        		else if (responseJson.getStatus() == 422 && responseJson.getErrorTextCodeID() != null && responseJson.getErrorTextCodeID().equals("37") == false) {
			        			if (ICAPI.canReturnResponseToActivity() == false)
			        				return;
			        			
			        			fragmentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										FragmentActivity fragmentActivity = weakActivity.get();
										if (fragmentActivity == null)
											return;

										// The immediate pop removes this fragment first. Then the
										// email is passed to the fragment set as target, with
										// request code 101 and RESULT_OK, and that fragment's
										// onActivityResult reads it from the "email" extra.
										fragmentActivity.getSupportFragmentManager().popBackStackImmediate();
										Intent intent = new Intent(fragmentActivity, LoginFragment.class);
										intent.putExtra("email", mEditTextEmail.getText().toString());
										getTargetFragment().onActivityResult(101, Activity.RESULT_OK, intent);
									}
			        			});
			        		}
			        		else
			        			ICAPI.isError(fragmentActivity, responseJson.getResponseState(), responseJson.getErrorText());
						}
					});			        
	            }
	        }
	    });
	    
	    // update design 
  		DesignController designController = DesignController.getInstance(getActivity());
  		// Custom styling applies only when a DesignController exists and is not the default one;
  		// otherwise the layout's own colours remain.
  		if (designController != null && designController instanceof DefaultDesignController == false) {
  			designController.setScreenBackground(view);  // set screen background color
  			
  			designController.styleMainButton(mButtonNext); // set main button background and text color
  			
  			// The close button gets a state-list drawable built from the named colour keys: the
  			// highlighted key for the pressed state and mainButtonColor for the others.
  			DesignController.setStateListDrawable(mImageButtonX, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
  			
  			designController.setGeneralTextColor(mTextViewTerms); // set terms text color
  			designController.setGeneralTextColor(mTextViewLabel); // set label text color
  			
  			designController.styleEditText(mEditTextEmail); // set email EditText 
  		}

  		
	    return view;
	}
	
	/**
	 * Shows the welcome dialog, whose button leads to a verification-code dialog. That dialog's
	 * first button starts scan, and its other two buttons dismiss it. Every callback re-reads the
	 * weak references and ICAPI's return checks first, so nothing is shown once the activity or
	 * this fragment is gone.
	 */
	private void showDialogWelcome(final FragmentActivity fragmentActivity, final ViewGroup container) {
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(fragmentActivity);
		final WeakReference<ViewGroup> weakContainer = new WeakReference<ViewGroup>(container);
		final WeakReference<EmailVerificationFragment> weakThis = new WeakReference<EmailVerificationFragment>(this);
		
		// show Welcome back dialog
	    DialogWelcome dialogWelcome = new DialogWelcome();
	    dialogWelcome.setDialogFragmentCallback(new DialogFragmentCallback() {
	    	
			@Override
			public void onClick(final DialogFragment dialogFragment, int which) {
				final FragmentActivity fragmentActivity = weakActivity.get();
				if (fragmentActivity == null)
					return;
				
				if (ICAPI.canReturnResponseToFragment(weakThis.get()) == false || ICAPI.canReturnResponseToActivity() == false)
					return;
				
				// The welcome dialog is dismissed before the code dialog is created, so the two
				// are never on screen together.
				dialogFragment.dismiss();
				
				String message;
		    	
		        // 0 - account created by installer, otherwise self-created account
		        if (which == 0)
		        	message = "Please enter the code you received from installer to activate your account";
		        else
		        	message = "Please enter the code you received via email to activate your account";
		        	
		        // show dialog verification code
		        DialogVerificationCode dialogVerificationCode = new DialogVerificationCode();
		        dialogVerificationCode.setMessage(message);
		        dialogVerificationCode.setDialogFragmentCallback(new DialogFragmentCallback() {
	    	    	
	    			@Override
	    			public void onClick(final DialogFragment dialogFragment, int which) {
	    				FragmentActivity fragmentActivity = weakActivity.get();
	    				if (fragmentActivity == null)
	    					return;
	    				
	    				final EmailVerificationFragment emailVerificationFragment = weakThis.get();
	    				if (emailVerificationFragment == null)
							return;
	    				
	    				if (ICAPI.canReturnResponseToFragment(weakThis.get()) == false || ICAPI.canReturnResponseToActivity() == false)
		    				return;
	    				
	    				// Button 0 starts the camera scan and leaves the code dialog open; buttons
	    				// 1 and 2 both just dismiss it; any other index does nothing.
	    				if (which == 0)
	    				  emailVerificationFragment.scan();
	    				else if (which == 1)
	    					dialogFragment.dismiss();
	    				else if (which == 2)
	    					dialogFragment.dismiss();
	    			}
		        });
		        
		        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
		        
		        // The checks are repeated right before show, because the dialog must not be
		        // attached to a fragment manager whose activity or fragment can no longer take
		        // results.
		        if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity())
		        	dialogVerificationCode.show(fragmentManager, "DialogVerificationCode");
			}
	    });
	    
	    FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
	    
	    if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity())
	    	dialogWelcome.show(fragmentManager, null);
	}
	
	/**
	 * Builds the same verification-code dialog as showDialogWelcome, with a fixed "Invalid code"
	 * error line added. Unlike that path, it dismisses the dialog before acting on the button, so
	 * button 0 closes it and then scans. The container parameter is not read.
	 */
	private void showDialogVerificationCodeError(FragmentActivity fragmentActivity, ViewGroup container, String message) {		
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(fragmentActivity);
		final WeakReference<EmailVerificationFragment> weakThis = new WeakReference<EmailVerificationFragment>(this);
		
		// show error code dialog
        DialogVerificationCode dialogVerificationCode = new DialogVerificationCode();
        dialogVerificationCode.setMessage(message);
        dialogVerificationCode.setErrorMessage("Invalid code. Please try again later");
        dialogVerificationCode.setDialogFragmentCallback(new DialogFragmentCallback() {
    	    	
			@Override
			public void onClick(final DialogFragment dialogFragment, int which) {
				FragmentActivity fragmentActivity = weakActivity.get();
				if (fragmentActivity == null)
					return;
				
				final EmailVerificationFragment emailVerificationFragment = weakThis.get();
				if (emailVerificationFragment == null)
					return;
				
				if (ICAPI.canReturnResponseToFragment(weakThis.get()) == false || ICAPI.canReturnResponseToActivity() == false)
    				return;
				
				dialogFragment.dismiss();
				
				if (which == 0)
					emailVerificationFragment.scan();
				else if (which == 1)
					dialogFragment.dismiss();
				else if (which == 2)
					dialogFragment.dismiss();
			}
		});
        
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        
        if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity())
        	dialogVerificationCode.show(fragmentManager, null);
	}
	
	/**
	 * Opens the barcode scanner, asking for camera permission first when needed. The runnable
	 * stored in SharedState calls scan again, so running it after the permission request repeats
	 * the check and opens the scanner once permission is granted.
	 */
	private void scan()	{
		FragmentActivity fragmentActivity = getActivity();
		// Leaves without doing anything when the fragment is detached or its activity is
		// finishing, since both the permission request and the scanner need a live activity.
		if (fragmentActivity == null || fragmentActivity.isFinishing())
			return;
		
		// permission - CAMERA
		int result = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.CAMERA);

		if (result != PackageManager.PERMISSION_GRANTED) {
			final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(fragmentActivity);
		    final WeakReference<EmailVerificationFragment> weakThis = new WeakReference<EmailVerificationFragment>(this);
		    
			SharedState sharedState = SharedState.getInstance();
			
			Runnable runnableCamera = new Runnable() {
			    @Override 
				public void run() {
			       FragmentActivity fragmentActivity = weakActivity.get();
			       if (fragmentActivity == null)
			           return;
			       
			       EmailVerificationFragment emailVerificationFragment = weakThis.get();
			       if (emailVerificationFragment == null)
			    	   return;
			       
			       emailVerificationFragment.scan();
			    }
			};
			
			// The runnable is stored under the same key as the request code passed to
			// requestPermissions, so the permission result can be matched to this retry.
			sharedState.setMapRunnable(ConstantsRisco.PERMISSION_CAMERA, runnableCamera);

			ActivityCompat.requestPermissions(fragmentActivity, new String[] {Manifest.permission.CAMERA}, ConstantsRisco.PERMISSION_CAMERA);
		}
		else {
			// The scanner is started from the activity, not the fragment, so the result for
			// request code 102 is delivered to the activity's onActivityResult.
			Intent scanner = new Intent(fragmentActivity, ScannerActivity.class);
			if (ICAPI.canReturnResponseToActivity() == false)
				return;
			
			// start scanner bar code activity
			fragmentActivity.startActivityForResult(scanner, 102);
		}
	}
	
}
