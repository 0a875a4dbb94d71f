/*
 * Asks for a site's PIN code during biometrics setup and checks it with the server. On submit,
 * checkPinCode starts a login future on ICAPI's async executor. A single-thread executor then
 * waits for the result and posts it back to the UI thread, where onPinCodeResult handles it. A
 * correct PIN resets the site's attempt counter, saves the PIN locally and in RGSystem, and
 * notifies the callback and listener. A wrong PIN records an attempt and shows an error. Once ten
 * attempts are reached and the site is reported as locked, it closes the dialogs and shows
 * DialogSiteLocked once.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.SettingsFragment;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.ResponseState;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;
import com.fendavel.irisco.wuws.model.Result;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class DialogBiometricsSetup extends DialogPinCode
{
	/**
	 * Used both for the server login and as the storage key for the attempt counter and the saved
	 * PIN.
	 */
	private String mSiteId = null;
	private String mLabel = null;
	private Drawable mDrawableIcon = null;
	private Biometrics mBiometrics = null;

	private EditText mEditText = null;
	private TextView mTextViewError = null;
	private Button mButtonPositive = null;

	private DialogFragmentCallback mDialogFragmentCallback = null;
	private OnPINCodeEnterListener mOnPinCodeEnterListener = null;

	/**
	 * One executor per dialog, created in the constructor and shut down in onDestroy. Waits for
	 * results run one at a time, in submit order.
	 */
	private ExecutorService mExecutorService;
	/**
	 * An optional PIN dialog underneath this one. It is dismissed on success when a listener is
	 * set, and on lockout. It is null when the dialog is opened from settings.
	 */
	DialogPinCode mDialogPinCode;

	/**
	 * Makes sure DialogSiteLocked is shown at most once by this instance.
	 */
	AtomicBoolean isSiteLock = new AtomicBoolean(false);

	/**
	 * Both constants hold the same text, so they name the same stored preference.
	 */
	public static final String PREF_PINCODE_GLOBAL = "prefpincode";
	public static final String PREF_PINCODE = "prefpincode";

	public DialogBiometricsSetup(String aSiteId)
	{
		// The site ID goes to the base class as well as being kept here for the checks below.
		super(aSiteId);
		mSiteId = aSiteId;
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * The fragment argument is not kept. With mDialogPinCode null, success and lockout close only
	 * this dialog.
	 */
	public DialogBiometricsSetup(SettingsFragment fragment, String aSiteId, String aLabel, Drawable aDrawableIcon)
	{
		this(aSiteId);
		mLabel = aLabel;
		mDrawableIcon = aDrawableIcon;
		mDialogPinCode = null;
		isSiteLock.set(false);
	}

	public DialogBiometricsSetup(DialogPinCode dialogPinCode, String aSiteId, String aLabel, Drawable aDrawableIcon)
	{
		this(aSiteId);
		mLabel = aLabel;
		mDrawableIcon = aDrawableIcon;
		mDialogPinCode = dialogPinCode;
		isSiteLock.set(false);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_biometrics_setup, container, false);

		//get component references
		ImageButton imageButtonBack = view.findViewById(R.id.imageButtonBackBiometricsSetup);
		ImageView imageViewIcon = view.findViewById(R.id.imageViewIconBiometricsSetup);
		TextView textViewMessage = view.findViewById(R.id.textViewMessageBiometricsSetup);
		TextView textViewMessage2 = view.findViewById(R.id.textViewMessage2BiometricsSetup);
		TextView textViewMessage3 = view.findViewById(R.id.textViewMessage3BiometricsSetup);
		mEditText = view.findViewById(R.id.editTextBiometricsSetup);
		mTextViewError = view.findViewById(R.id.textViewErrorBiometricsSetup);
		mButtonPositive = view.findViewById(R.id.buttonPositiveBiometricsSetup);

		//create activity & weak activity and dialog references
		FragmentActivity activity = getActivity();
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
		final WeakReference<DialogBiometricsSetup> weakDialog = new WeakReference<>(DialogBiometricsSetup.this);

		//create biometrics
		mBiometrics = new Biometrics(activity);

		//set content
		if (mLabel != null)
		{
			textViewMessage.setText(mLabel);
		}
		if (mDrawableIcon != null)
		{
			imageViewIcon.setBackground(mDrawableIcon);
		}

		//set fonts
		Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
		Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
		textViewMessage.setTypeface(lato_bold);
		textViewMessage2.setTypeface(lato_regular);
		textViewMessage3.setTypeface(lato_regular);
		mEditText.setTypeface(lato_regular);
		mTextViewError.setTypeface(lato_regular);
		mButtonPositive.setTypeface(lato_regular);

		//get the styling from the prevailing Design Controller
		DesignController controller = DesignController.getInstance(activity);

		// With no controller, or the default one, the layout's styling is kept.
		if (controller != null & !(controller instanceof DefaultDesignController))
		{
			controller.setScreenBackground ((ViewGroup)view.findViewById(R.id.linearLayoutBackgroundDialogBiometricsSetup));
			controller.setIconColor(imageButtonBack.getDrawable());
			controller.setImageColor(imageViewIcon);
			controller.setGeneralTextColor(textViewMessage);
			controller.setGeneralTextColor(textViewMessage2);
			controller.setGeneralTextColor(textViewMessage3);

			controller.styleEditText(mEditText);

			controller.styleMainButton(mButtonPositive);
		}

		//set on click listeners
		(imageButtonBack).setOnClickListener((v) -> {
			FragmentActivity activity1 = weakActivity.get();
			if (activity1 == null) return;

			DialogBiometricsSetup self = weakDialog.get();
			if (self == null) return;

			self.dismiss();
			if (self.mDialogFragmentCallback != null)
			{
				self.mDialogFragmentCallback.onClick(self, 1);
			}
			if (self.mOnPinCodeEnterListener != null)
			{
				self.mOnPinCodeEnterListener.onPINCodeCancel();
			}
		});
		// The keyboard's Done key submits through the positive button. Returning false leaves the
		// default editor handling in place.
		mEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				DialogBiometricsSetup self = weakDialog.get();
				if (self == null) return false;

				self.mButtonPositive.callOnClick();
			}
			return false;
		});
		mButtonPositive.setOnClickListener((v) -> {
			FragmentActivity activity2 = weakActivity.get();
			if (activity2 == null) return;

			DialogBiometricsSetup self = weakDialog.get();
			if (self == null) return;

			//send check pin code request to server
			final Future<ResponseState> future = DialogBiometricsSetup.checkPinCode(self.mEditText.getText().toString(), self.mSiteId);
			DialogManager.getInstance().showLoadingDialog(getActivity(), getResources().getString(R.string.loading));
			// future.get() blocks, so the waiting happens on the dialog's own executor thread
			// rather than the UI thread.
			mExecutorService.execute(() -> {
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
				try
				{
					//wait for response
					final ResponseState responseState = future.get();

					FragmentActivity currentActivity = weakActivity.get();
					if (currentActivity == null) return;

					// Views may only be touched on the UI thread. Both references are checked
					// again because either may be gone after the wait.
					currentActivity.runOnUiThread(() -> {
						FragmentActivity activity3 = weakActivity.get();
						if (activity3 == null) return;

						DialogBiometricsSetup weakDialogObj = weakDialog.get();
						if (weakDialogObj == null) return;

						weakDialogObj.onPinCodeResult(responseState, weakDialogObj, activity3);
					});
				}
				catch (InterruptedException e)
				{
					// On interruption or a failed request, only the stack trace is printed and
					// onPinCodeResult is not called.
					e.printStackTrace();
				}
				catch (ExecutionException e)
				{
					e.printStackTrace();
				}
			});
		});

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		if (window != null)
		{
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// Back presses and outside taps are ignored, so the back button or a result must close the
		// dialog.
		setCancelable(false);
	}

	@Override
	public void onDestroy()
	{
		// shutdown lets a wait already queued finish but accepts no new tasks.
		mExecutorService.shutdown();
		super.onDestroy();
	}

	/**
	 * A non-null message shows the error line; null hides it and removes its space.
	 */
	private void setError(String aError)
	{
		if (aError != null)
		{
			mTextViewError.setText(aError);
			mTextViewError.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextViewError.setVisibility(View.GONE);
		}
	}

	private void onPinCodeResult(ResponseState aResponseState, DialogBiometricsSetup aDialog, FragmentActivity activity)
	{
		// Closes the loading dialog opened on submit.
		DialogManager.getInstance().dismissDialog();

		// This inherited flag is set here and reset to false only on the wrong-PIN path, so it
		// stays true after success or lockout.
		mHasBeenConsumed = true;

		String pincode = mEditText.getText().toString();
		mButtonPositive.setEnabled(true);

		// Any response ICAPI.isError does not flag counts as a correct PIN.
		if (!ICAPI.isError(null, aResponseState))
		{
			//reset the pin attempt counter
			DialogSiteLocked.clearPinCodeAttempts(activity, mSiteId);

			//save the pin code locally
			DataStorageManager aManager = new DataStorageManager(activity);
			aManager.saveFoggyData(PREF_PINCODE, pincode, mSiteId);
			// Two entries are stored under the same key: the PIN under the site ID, and the marker
			// "Yes" under the user name.
			aManager.saveFoggyData(PREF_PINCODE, "Yes", RGUser.getInstance().getUserName());

			//store the correct pin code in memory
			RGSystem.getInstance().setPinCode(pincode);
			if (mDialogFragmentCallback != null)
			{
				// The callback gets 0 for success, the same code the dialog otherwise uses only
				// for cancellation is 1.
				mDialogFragmentCallback.onClick(this, 0);
			}
			if (mOnPinCodeEnterListener != null)
			{
				// In the listener path, the enter time is refreshed and both dialogs are dismissed
				// before the listener learns the PIN was correct.
				RGSystem.getInstance().updatePINCodeEnterTime();
				if (mDialogPinCode != null)
				{
					mDialogPinCode.dismiss();
				}
				dismiss();
				mOnPinCodeEnterListener.onCorrectPINCodeEntered();
			}
		}
		else
		{
			// Records the failed attempt for this site before the lock check reads the count.
			DialogSiteLocked.addPinCodeAttempt(activity, mSiteId, false);
			//reset the last pin code enter time so that the interval check will fail henceforth and the pin code will be asked for
			RGSystem.getInstance().resetLastPinCodeEnterTime();

			//check if need to lock the site due to exceeding the max number of pin code attempts
			if ((DialogSiteLocked.getPinCodeAttempts(activity, mSiteId) >= 10L) && DialogSiteLocked.isSiteLocked(activity, mSiteId))
			{
				final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
				final FragmentActivity actualActivity = weakActivity.get();
				if (actualActivity == null) return;

				final WeakReference<DialogBiometricsSetup> weakDialog = new WeakReference<DialogBiometricsSetup>(aDialog);
				final DialogBiometricsSetup weakDialogObj = weakDialog.get();
				if (weakDialogObj == null) return;

				if (mDialogPinCode != null)
				{
					mDialogPinCode.dismiss();
				}

				// Lockout is reported as a cancel: code 1 to the callback and onPINCodeCancel to
				// the listener.
				if (weakDialogObj.mDialogFragmentCallback != null)
				{
					weakDialogObj.mDialogFragmentCallback.onClick(weakDialogObj, 1);
				}
				if (weakDialogObj.mOnPinCodeEnterListener != null)
				{
					weakDialogObj.mOnPinCodeEnterListener.onPINCodeCancel();
				}

				weakDialogObj.dismiss();
				// A second lockout result from the same instance closes the dialogs but does not
				// open another DialogSiteLocked.
				if(isSiteLock.get())
				{
					return;
				}
				DialogSiteLocked aDialogSiteLocked = new DialogSiteLocked(mSiteId);
				aDialogSiteLocked.show(actualActivity.getSupportFragmentManager(), null);
				isSiteLock.set(true);

				return;
			}
			//set an error message
			setError(activity.getString(R.string.wrong_pin));
			// Clearing the flag allows another attempt to be handled.
			mHasBeenConsumed = false;
		}
	}

	@Override
	public void setDialogFragmentCallback(DialogFragmentCallback aDialogFragmentCallback)
	{
		mDialogFragmentCallback = aDialogFragmentCallback;
	}

	@Override
	public void setOnPinCodeEnterListener(OnPINCodeEnterListener aOnPinCodeEnterListener)
	{
		mOnPinCodeEnterListener = aOnPinCodeEnterListener;
	}

	@Override
	public String getPinCode()
	{
		// Returns the field's current text, which may differ from what was last submitted.
		return mEditText.getText().toString();
	}

	/**
	 * Returns a future that is already running. Its task authenticates the API with the stored
	 * user name and password. If that fails, it returns a ResponseState marked Result.Error
	 * without trying the site login; otherwise it returns the response state of a site login that
	 * uses the user's token, the site ID, the PIN and the language code. Calling get() blocks
	 * until this is done.
	 */
	public static Future<ResponseState> checkPinCode(final String aPinCode, final String aSiteId)
	{
		Callable<ResponseState> callable = new Callable<ResponseState>()
		{
			@Override
			public ResponseState call() throws Exception
			{
				//reference rgsystem & riscoguser
				RGSystem rgSystem = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();

				ICAPI icAPI = new ICAPI();	//create API layer
				boolean bAPIAuth = icAPI.authenticateApi(null, rgUser.getUserName(), rgUser.getPassword());
				if (!bAPIAuth)
				{
					ResponseState responseStateError = new ResponseState();
					responseStateError.setResult(Result.Error);
					return responseStateError;
				}

				return icAPI.siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), aSiteId, aPinCode, rgUser.getLanguageCode(), 0).getResponseState();
			}
		};
		// FutureTask lets the caller hold the result while ICAPI.executeAsync runs the callable.
		FutureTask<ResponseState> future = new FutureTask<ResponseState>(callable);

		ICAPI.executeAsync(future);
		return future;
	}
}
