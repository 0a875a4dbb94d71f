/*
 * A full-screen dialog fragment that lets the user set a new password using a reset key passed in
 * through setKey, and shows the email passed in through setEmail. Both fields are checked by
 * validate: the two entries must match, and then the new one must pass
 * ConstantsRisco.validatePassword. If they pass, changePassword shows a loading dialog and sends
 * the request on a background thread via ICAPI.executeAsync. On success the result is posted back
 * to the UI thread, which opens a success dialog; its button logs out RGSystem and RGUser and
 * restarts the app at LoginActivity with a cleared task. Any edit clears the error labels, and the
 * fragment dismisses itself when paused.
 */
package com.fendavel.irisco.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.PasswordReset;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

public class DialogChangePassword extends DialogFragment {

	public static final String TAG = "DialogChangePassword";
	
	private ViewFlipper mViewFlipper;
	private ImageButton mButtonX;
	private TextView textViewEmail;
	private TextView mTextViewMessage;
	private EditText mEditTextNew;
	private EditText mEditTextConfirm;
	private Button mButtonChangePassword;
	private TextView textViewMsgPassword, textViewMsgConfirmPassword;
	
	private LinearLayout instructionLayout;
	private ImageView passwordInstructionIcon;
	
	private String mKey;
	private String email = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame plus this theme, together with the MATCH_PARENT layout set in onStart, makes
		// the dialog cover the whole screen.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View viewVG = inflater.inflate(R.layout.dialog_change_password, container, false);
		mViewFlipper = (ViewFlipper) viewVG.findViewById(R.id.view_flipper);
		mButtonX = (ImageButton) viewVG.findViewById(R.id.buttonXDialogChangePassword);
		mTextViewMessage = (TextView) viewVG.findViewById(R.id.textViewMessageDialogChangePassword);
		mEditTextNew = (EditText) viewVG.findViewById(R.id.editTextNewDialogChangePassword);
		mEditTextConfirm = (EditText) viewVG.findViewById(R.id.editTextConfirmDialogChangePassword);
		mButtonChangePassword = (Button) viewVG.findViewById(R.id.buttonPositiveDialogChangePassword);
		passwordInstructionIcon = (ImageView) viewVG.findViewById(R.id.password_instruction_button);
		textViewEmail = (TextView) viewVG.findViewById(R.id.textViewEmail);
		instructionLayout = (LinearLayout) viewVG.findViewById(R.id.instruction_layout);
		textViewMsgPassword = (TextView)viewVG.findViewById(R.id.textViewMsgPassword);
		textViewMsgConfirmPassword = (TextView)viewVG.findViewById(R.id.textViewMsgConfirmPassword);

		Typeface typeface = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());

		mTextViewMessage.setTypeface(typeface);
		mEditTextNew.setTypeface(typeface);
		mEditTextConfirm.setTypeface(typeface);
		mButtonChangePassword.setTypeface(typeface);
		textViewEmail.setTypeface(typeface);
		textViewMsgPassword.setTypeface(typeface);
		textViewMsgConfirmPassword.setTypeface(typeface);
		
		// setEmail must be called before this view is inflated for the label to show it; a null
		// from setEmail leaves the label's layout text in place.
		if (email != null){
			textViewEmail.setText(email);
		}
		
		// Both fields get the same watcher behaviour, so typing in either one clears both error
		// labels at once.
		mEditTextNew.addTextChangedListener(new TextWatcherImpl());
		mEditTextConfirm.addTextChangedListener(new TextWatcherImpl());
		
		// Toggles the password rules panel; showErrorMessage collapses it again on every error or
		// edit.
		passwordInstructionIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (instructionLayout.getVisibility()==View.VISIBLE){
					instructionLayout.setVisibility(View.GONE);
				}else{
					instructionLayout.setVisibility(View.VISIBLE);
				}
			}
		});
				
		// The keyboard's Done action on the confirm field submits just like the button. Returning
		// false in every case leaves the text view's own Done handling in place.
		mEditTextConfirm.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					if (!validate()) 
							return false;
					String newPassword = mEditTextNew.getText().toString();
					changePassword(newPassword);
				}
				return false;
			}
		});
		
		mButtonX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mButtonChangePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!validate()) return;
				String newPassword = mEditTextNew.getText().toString();
				changePassword(newPassword);
			}
		});
		
		return viewVG;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog d = getDialog();
		if (d != null) {
			// getDialog is null when the fragment is not hosted as a dialog, so the guard skips
			// resizing in that case.
			d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Removes the title bar and makes the window background transparent so only the inflated
		// layout is visible.
		Window window = getDialog().getWindow();
		if (window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
	/**
	 * The reset key sent with the new password; it must be set before the user submits.
	 */
	public void setKey(String key) {
		mKey = key;
	}
	
	public void setEmail(String email){
		this.email = email;
	}

	/**
	 * Checks run in order, so only the first failure is reported. For example, "abc1" vs "abc2"
	 * shows the mismatch text under the confirm field even if "abc1" would also fail the criteria.
	 * A matching pair that fails the criteria shows its message under the password field.
	 */
	private boolean validate(){
		String newPassword = mEditTextNew.getText().toString();
		String confirmPassword = mEditTextConfirm.getText().toString(); 
		if(!newPassword.equals(confirmPassword)){
			String errorMessage = getResources().getString(R.string.password_did_not_match_with_confirm_password); 
			showErrorMessage(textViewMsgConfirmPassword, errorMessage);
			return false;
		}
		if(!ConstantsRisco.validatePassword(newPassword)){
			showErrorMessage(textViewMsgPassword,getString(R.string.password_criteria_failed));
			return false;
		}
		return true;
	}	
	
	private class TextWatcherImpl implements TextWatcher{

		@Override
		public void afterTextChanged(Editable arg0) {
			showErrorMessage(textViewMsgPassword,"");
			showErrorMessage(textViewMsgConfirmPassword,"");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	/**
	 * Each error shown, and each clearing with "" from the watcher, also hides the instruction
	 * panel.
	 */
	private void showErrorMessage(TextView textView, String message){
		textView.setText(message);
		instructionLayout.setVisibility(View.GONE);
	}

	private void changePassword(String password) {
		// Weak references keep the background task from holding the fragment or activity alive
		// after they are destroyed.
		final WeakReference<DialogChangePassword> wr_this = new WeakReference<>(this);
		final WeakReference<FragmentActivity> wr_activity = new WeakReference<>(getActivity());
		DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
		ICAPI.executeAsync(() -> {
			RGSystem system = RGSystem.getInstance();
			// Runs off the UI thread: the system's Elas URL, mKey and the new password go to the
			// reset call.
			PasswordReset passwordReset = new ICAPI().passwordResetSetPassword(system.getElasURL(), mKey, password);
			// On a failed response state, the server's error text is shown through DialogManager,
			// but only if ICAPI still allows responses to reach the activity.
			if (ICAPI.isError(null, passwordReset.getResponseState())) {
				if (!ICAPI.canReturnResponseToActivity()) return;
				DialogManager.getInstance().showErrorDialog(getActivity(), passwordReset.getErrorText(), null);
			} else {
				FragmentActivity activity = wr_activity.get();
				if (activity == null) return;
				if (!ICAPI.canReturnResponseToActivity()) return;
				// Both references are read again inside the UI runnable, because the fragment or
				// activity can be collected between posting and running.
				activity.runOnUiThread(() -> {
					DialogChangePassword this2 = wr_this.get();
					if (this2 == null) return;
					FragmentActivity act2 = wr_activity.get();
					if (act2 == null) return;
					DialogManager.getInstance().dismissDialog();
					showSuccessMessage(act2);
				});
			}
		});
	}
	
	/**
	 * Skips showing the success dialog when the activity is gone or already finishing, since
	 * showing a dialog on it would not be valid.
	 */
	private void showSuccessMessage(FragmentActivity activity) {
		if (activity == null)
			return;
		if (activity.isFinishing())
			return;
		final WeakReference<FragmentActivity> wr_activity = new WeakReference<>(activity);
		final WeakReference<DialogChangePassword> wr_this = new WeakReference<>(this);
		// The success button logs out both the system and user singletons, dismisses this
		// fragment, then starts LoginActivity with NEW_TASK|CLEAR_TASK so the old back stack is
		// dropped, and finishes the current activity.
		AlertDialog dialog = DialogUI.dialogPasswordSuccessfullyChanged(getActivity(), null, view -> {
			FragmentActivity act = wr_activity.get();
			if (act == null) return;
			DialogChangePassword d = wr_this.get();
			if (d == null) return;
			RGSystem.getInstance().logout();
			RGUser.getInstance().logout();
			if (!ICAPI.canReturnResponseToActivity()) return;
			d.dismiss();
			Intent intent = new Intent(act, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			act.startActivity(intent);
			act.finish();
		});
		// An outside tap cannot close the success dialog, so the user has to use its button to
		// reach the logout path.
		dialog.setCanceledOnTouchOutside(false);
		if (!ICAPI.canReturnResponseToActivity()) return;
		dialog.show();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing, for example by leaving the app, always closes the dialog, and any typed
		// passwords are discarded.
		dismiss();
	}
}
