/*
 * A non-cancellable dialog fragment that collects the old, new and confirm passwords but sends
 * nothing itself; it passes the results to a DialogFragmentCallback. On the change button, each
 * field is checked in turn for being non-empty, then new and confirm must be equal; the first
 * failing check shows its error label and stops. When all checks pass, the old and confirm values
 * are stored for the getters and the callback gets WHICH_POSITIVE. The forgot-password link calls
 * the callback with WHICH_OTHER. Views are bound and styled in onActivityCreated, with extra
 * theming from DesignController when it is not the default one.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class DialogChangePasswordEditor extends DialogFragment {
	
	/**
	 * Passed as the second argument of the callback's onClick: POSITIVE after a validated submit,
	 * OTHER for the forgot-password link.
	 */
	public static final int WHICH_POSITIVE = 0;
	public static final int WHICH_OTHER = 1;
	
	private Button buttonChangePassword;
	private EditText editTextOldPassword;
	private EditText editTextConfirmPassword;
	private EditText editTextNewPassword;
	/**
	 * Both values stay null until a submit passes validation; changePassword then holds the
	 * confirm text, which equals the new password at that point.
	 */
	private String oldPassword;
	private String changePassword;
	private TextView textViewOldPasswordError;
	private TextView textViewNewPasswordError;
	private TextView textViewForgotPassword;
	private TextView textViewTitleDialogChangePasswodEditor;
	private TextView textViewConfirmPasswordError;
	private View relativeLayoutDialogChangePasswordEditor;
	private DialogFragmentCallback mDialogFragmentCallback;
	/**
	 * One listener serves both the change button and the forgot link, and onClick tells them apart
	 * by view id.
	 */
	private OnClickListenerImpl onClickListener = new OnClickListenerImpl();
	
	public String getOldPassword() {
		return oldPassword;
	}

	public String getChangePassword() {
		return changePassword;
	}

	/**
	 * If this is never set, pressing the change button does nothing, not even validation.
	 */
	public void setmDialogFragmentCallback(
			DialogFragmentCallback mDialogFragmentCallback) {
		this.mDialogFragmentCallback = mDialogFragmentCallback;
	}	


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);

	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Dialog dialog = getDialog();
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    // Not cancellable, so back presses and outside taps do not close it; it closes only when
	    // code calls dismiss.
	    setCancelable(false);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_change_password_editor, container, false);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
		// Views are bound here, not in onCreateView, so every field stays null until
		// onActivityCreated has run.
		relativeLayoutDialogChangePasswordEditor = getView().findViewById(R.id.relativeLayoutDialogChangePasswordEditor);
		textViewTitleDialogChangePasswodEditor = (TextView) getView().findViewById(R.id.textViewTitleDialogChangePasswodEditor);
		textViewNewPasswordError = (TextView) getView().findViewById(R.id.textViewNewPasswordError);
		textViewForgotPassword = (TextView) getView().findViewById(R.id.textViewForgotPassword);
		textViewOldPasswordError = (TextView) getView().findViewById(R.id.textViewOldPasswordError);
		textViewConfirmPasswordError = (TextView) getView().findViewById(R.id.textViewConfirmPasswordError);
		buttonChangePassword = (Button) getView().findViewById(R.id.buttonChangePassword);
		
		editTextOldPassword= (EditText) getView().findViewById(R.id.editTextOldPassword);
		editTextConfirmPassword = (EditText) getView().findViewById(R.id.editTextConfirmPassword);
		editTextNewPassword = (EditText) getView().findViewById(R.id.editTextNewPassword);
		
		buttonChangePassword.setOnClickListener(onClickListener);
		textViewForgotPassword.setOnClickListener(onClickListener);
		
		Typeface latoRegularFont = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface latoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		
		textViewTitleDialogChangePasswodEditor.setTypeface(latoBold);
		textViewForgotPassword.setTypeface(latoRegularFont);
		textViewOldPasswordError.setTypeface(latoRegularFont);
		textViewConfirmPasswordError.setTypeface(latoRegularFont);
		textViewForgotPassword.setTypeface(latoRegularFont);
		// ORs in the underline flag so the paint flags already set on the link are kept.
		textViewForgotPassword.setPaintFlags(textViewForgotPassword.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		editTextOldPassword.setTypeface(latoRegularFont);
		editTextConfirmPassword.setTypeface(latoRegularFont);
		editTextNewPassword.setTypeface(latoRegularFont);
		
		// Each watcher is tied to one error label and hides only that label.
		editTextOldPassword.addTextChangedListener(new TextWatcherImpl(textViewOldPasswordError));
		editTextNewPassword.addTextChangedListener(new TextWatcherImpl(textViewNewPasswordError));
		editTextConfirmPassword.addTextChangedListener(new TextWatcherImpl(textViewConfirmPasswordError));
		
		buttonChangePassword.setTypeface(latoRegularFont);
		
		DesignController designController = DesignController.getInstance(getActivity());
		// The default controller keeps the layout XML styling; any other controller recolours the
		// background, texts, inputs and button.
		if (!(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground(relativeLayoutDialogChangePasswordEditor);
			designController.setGeneralTextColor(textViewTitleDialogChangePasswodEditor);
			designController.setGeneralTextColor(textViewForgotPassword);
			designController.setGeneralTextColor(textViewOldPasswordError);
			designController.setGeneralTextColor(textViewConfirmPasswordError);
			designController.setGeneralTextColor(textViewNewPasswordError);
			designController.setEditTextBackground(editTextOldPassword);
			designController.setEditTextBackground(editTextConfirmPassword);
			designController.setEditTextBackground(editTextNewPassword);
			designController.styleMainButton(buttonChangePassword);
		}
	}
	
	private class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonChangePassword:
				if(mDialogFragmentCallback != null){
					String oldPassword = editTextOldPassword.getText().toString();
					
					// Fields are checked top-down and break at the first empty one. For example,
					// an empty old password shows only its label, and the new and confirm labels
					// keep whatever state they had before.
					if(oldPassword == null || oldPassword.isEmpty()){
						textViewOldPasswordError.setVisibility(View.VISIBLE);
						textViewOldPasswordError.setText(getResources().getText(R.string.enter_correct_password));
						break;
					}else{
						textViewOldPasswordError.setVisibility(View.GONE);
					}
					
					String newPassword = editTextNewPassword.getText().toString();
					
					if(newPassword == null || newPassword.isEmpty()){
						textViewNewPasswordError.setVisibility(View.VISIBLE);
						textViewNewPasswordError.setText(getResources().getText(R.string.enter_correct_password));
						break;
					}else{
						textViewNewPasswordError.setVisibility(View.GONE);
					}
					
					String confirmPassword = editTextConfirmPassword.getText().toString();
					
					if(confirmPassword == null || confirmPassword.isEmpty()){
						textViewConfirmPasswordError.setVisibility(View.VISIBLE);
						textViewConfirmPasswordError.setText(getResources().getText(R.string.enter_correct_password));
						break;
					}else{
						textViewConfirmPasswordError.setVisibility(View.GONE);
					}
					
					// Runs only once all three fields are non-empty; it reuses the confirm label
					// with the mismatch message, for example for "pass1" vs "pass2".
					if(!newPassword.equals(confirmPassword)){
						textViewConfirmPasswordError.setVisibility(View.VISIBLE);
						textViewConfirmPasswordError.setText(getResources().getText(R.string.password_not_match));
						break;
					}else{
						textViewConfirmPasswordError.setVisibility(View.GONE);
					}
					
					DialogChangePasswordEditor.this.oldPassword = oldPassword;
					DialogChangePasswordEditor.this.changePassword = confirmPassword;
					// The callback receives this fragment, so it can read getOldPassword and
					// getChangePassword.
					mDialogFragmentCallback.onClick(DialogChangePasswordEditor.this, WHICH_POSITIVE);
				}
				
				break;	
			
			case R.id.textViewForgotPassword:
				mDialogFragmentCallback.onClick(DialogChangePasswordEditor.this, WHICH_OTHER);
				break;
			}
		}
		
	}
	
	private class TextWatcherImpl implements TextWatcher {
		private TextView error;
		
		public TextWatcherImpl(TextView error) {
			this.error = error;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only hides the label once text is non-empty; clearing a field does not show the
			// error again, since that happens only on the next button press.
			if (!s.toString().isEmpty()) error.setVisibility(View.GONE);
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
	

}
