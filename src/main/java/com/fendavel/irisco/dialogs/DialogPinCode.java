/*
 * Shows a site PIN code prompt as a dialog fragment that the user cannot cancel, or a Wi-Fi
 * password prompt when the static isWifi flag is set. The newINSTANCE factories choose between
 * this class and DialogPinCodeBiometrics from stored preferences and fingerprint availability.
 * They also set the static site name, site id and mode, which all instances share. onCreateView
 * builds the views and wires the X, positive, keyboard Done and Touch ID handlers. onResume either
 * hands over to DialogSiteLocked or arms a close timer, and onPause reports a cancel when no user
 * action has consumed the dialog.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.utils.AsteriskTransformationMethod;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class DialogPinCode extends DialogFragment {
	/**
	 * WHICH_POSITIVE and WHICH_CANCEL are the codes passed to DialogFragmentCallback.onClick.
	 * PINCODE_TIMEOUT is the idle close delay in milliseconds, so 45000 means 45 seconds.
	 */
	public final static int INVALID_PIN_CODE = 2;
	public static final int WHICH_POSITIVE = 0;
	public static final int WHICH_CANCEL = 1;
	public static final int PINCODE_TIMEOUT = 45000;
	/**
	 * The factories set this and onCreateView reads it, so the latest factory call decides the
	 * title of any dialog built after it.
	 */
	public static String siteNameTemp;
	// Fields
	protected static String mSiteId;
	protected DialogFragmentCallback mDialogFragmentCallback;
	protected OnPINCodeEnterListener mOnPinCodeEnterListener;
	/**
	 * Set to true as soon as the user acts. onPause reports a cancel only while it is still false,
	 * and a wrong PIN sets it back to false.
	 */
	protected boolean mHasBeenConsumed;
	private ImageButton mButtonX;
	private EditText mEditTextPinCode;
	private TextView mTextViewError;
	private Biometrics mBiometrics;
	private Button mButtonTouchId;
	private Button mButtonFaceId;
	private Handler mHandlerClose;
	private Runnable mRunnableClose;
	private boolean mShouldHideBiometrics; // for hiding the biometrics button and options

	/**
	 * Static, so it switches every instance between PIN mode and password mode. The one-argument
	 * factories reset it to false and the two-argument factory sets it from isPWD.
	 */
	static AtomicBoolean isWifi = new AtomicBoolean(false);

	/**
	 * Writes the static mSiteId, so the most recently constructed dialog, or setSiteId, decides
	 * which site every PIN check and attempt counter uses.
	 */
	public DialogPinCode(String siteId) {
		super();
		DialogPinCode.mSiteId = siteId;
	}

	/**
	 * Returns the biometric variant only when a site PIN is stored and the user's preference is
	 * non-empty. For example, a stored PIN "1234" with no preference and enrolled fingerprints
	 * saves "Yes" and returns DialogPinCodeBiometrics. The same case on Android M+ with no
	 * enrolled fingerprint clears systemPinCode to "" and returns a plain DialogPinCode, as does
	 * an unknown site.
	 */
	public static DialogPinCode newINSTANCE(String mSiteID) {
		isWifi.set(false);
		DialogPinCode instance = null;
		Site site = RGSystem.getInstance().getSite(mSiteID);
		String systemPinCode = null;
		String userBiometrics = null;
		if (site != null) {
			siteNameTemp = site.getName();
			String siteId = String.valueOf(site.getId());
			DataStorageManager dsm = new DataStorageManager(ConstantsRisco.getActivity());
			systemPinCode = dsm.getFoggyData("prefpincode", siteId);
			// The user's preference is read under the same "prefpincode" prefix, keyed by user
			// name instead of site id.
			userBiometrics = dsm.getFoggyData("prefpincode", RGUser.getInstance().getUserName());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On Android M+, fingerprint hardware and enrolled fingerprints are required
				FingerprintManager fingerprintManager = (FingerprintManager) RiscoApplication.getCurrentInstance().getSystemService(Context.FINGERPRINT_SERVICE);
				if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
					systemPinCode = "";
				}
			}

		}

		// A stored site PIN with no saved preference defaults the preference to "Yes" and persists
		// it, so later calls find it already set.
		if (!TextUtils.isEmpty(systemPinCode) && userBiometrics == null) {
			userBiometrics = "Yes";
			DataStorageManager dsm = new DataStorageManager(ConstantsRisco.getActivity());
			dsm.saveFoggyData("prefpincode", userBiometrics, RGUser.getInstance().getUserName());
		}

		if (!TextUtils.isEmpty(systemPinCode) && !TextUtils.isEmpty(userBiometrics)) {
			instance = new DialogPinCodeBiometrics(mSiteID);
		} else {
			instance = new DialogPinCode(mSiteID);
		}
		return instance;
	}

	/**
	 * Makes the same choice as the site-id overload but without the fingerprint hardware check.
	 * After the site PIN is read, siteId is reused to hold the user's stored preference. The
	 * constructors therefore take the site's id again from site.getId().
	 */
	public static DialogPinCode newINSTANCE(Site site) {
		isWifi.set(false);
		DialogPinCode instance = null;
		siteNameTemp = site.getName();
		String systemPinCode = null;
		String siteId = null;
		if (site != null) {
			siteId = String.valueOf(site.getId());
			DataStorageManager dsm = new DataStorageManager(ConstantsRisco.getActivity());
			systemPinCode = dsm.getFoggyData("prefpincode", siteId);
			siteId = dsm.getFoggyData("prefpincode", RGUser.getInstance().getUserName());
		}

		if (!TextUtils.isEmpty(systemPinCode) && siteId == null) {
			siteId = "Yes";
			DataStorageManager dsm = new DataStorageManager(ConstantsRisco.getActivity());
			dsm.saveFoggyData("prefpincode", siteId, RGUser.getInstance().getUserName());
		}

		if (!TextUtils.isEmpty(systemPinCode) && !TextUtils.isEmpty(siteId)) {
			instance = new DialogPinCodeBiometrics(String.valueOf(site.getId()));
		} else {
			instance = new DialogPinCode(String.valueOf(site.getId()));
		}
		return instance;
	}

	/**
	 * Skips all stored-data lookups and always returns the plain dialog. With isPWD true, the
	 * siteId is what password mode shows as the heading.
	 */
	public static DialogPinCode newINSTANCE(String siteId, boolean isPWD) {
		isWifi.set(isPWD);

		return new DialogPinCode(siteId);
	}

	/**
	 * Returns the first fragment that is a DialogPinCode, including the biometric subclass, or
	 * null if the manager holds none.
	 */
	public static DialogPinCode findInLayout(FragmentManager fragmentManager) {
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment instanceof DialogPinCode) {
				return (DialogPinCode) fragment;
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_pincode, container, false);

		TextView siteName = v.findViewById(R.id.siteName);
		siteName.setText(siteNameTemp);

		mButtonX = v.findViewById(R.id.buttonXDialogPinCode);

		TextView textViewMessage = v.findViewById(R.id.textViewMessageDialogPinCode);
		mEditTextPinCode = v.findViewById(R.id.editTextDialogPinCode);
		mTextViewError = v.findViewById(R.id.textViewErrorDialogPinCode);

		Button buttonPositive = v.findViewById(R.id.buttonPositiveDialogPinCode);

		LinearLayout linearLayoutBiometrics = v.findViewById(R.id.linearLayoutBiometricsDialogPinCode);
		ImageView imageViewLineBiometricsLeft = v.findViewById(R.id.imageViewLineBiometricsDialogPinCodeLeft);
		ImageView imageViewLineBiometricsRight = v.findViewById(R.id.imageViewLineBiometricsDialogPinCodeRight);
		TextView textViewOrBiometrics = v.findViewById(R.id.textViewOrBiometricsDialogPinCode);
		RelativeLayout relativeLayoutBiometrics = v.findViewById(R.id.relativeLayoutBiometricsDialogPinCode);
		mButtonTouchId = v.findViewById(R.id.buttonTouchIdDialogPinCode);
		mButtonFaceId = v.findViewById(R.id.buttonFaceIdDialogPinCode);

		FragmentActivity activity = getActivity();

		// Set typefaces
		Typeface tfLatoRegular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
		textViewMessage.setTypeface(tfLatoRegular);
		mEditTextPinCode.setTypeface(tfLatoRegular);
		buttonPositive.setTypeface(tfLatoRegular);

		mBiometrics = new Biometrics(activity);
		// Password mode limits input to 20 characters. PIN mode adds no filter here.
		if (isWifi.get()) {
			mEditTextPinCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		}

		// The Touch ID label and green icon are set only when there is fingerprint hardware, a
		// secure keyguard and at least one enrolled fingerprint.
		if (mBiometrics.hasFingerprintHardware() && mBiometrics.getKeyguardManager().isKeyguardSecure() && mBiometrics.hasEnrolledFingerprints()) {
			mButtonTouchId.setText(R.string.touch_id);
			mButtonTouchId.setCompoundDrawablesWithIntrinsicBounds(R.drawable.touch_id_green, 0, 0, 0);
		}

		// The listeners capture only weak references, and each handler returns early once the
		// dialog or activity has been collected.
		WeakReference<DialogPinCode> weakReferenceThis = new WeakReference<>(this);
		WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(activity);

		mButtonX.setOnClickListener(view -> {
			DialogPinCode reference = weakReferenceThis.get();
			if (reference == null) {
				return;
			}

			// Marked consumed before dismiss so that the onPause triggered by dismissal does not
			// report a second cancel.
			reference.mHasBeenConsumed = true;
			reference.dismiss();

			if (reference.mDialogFragmentCallback != null) {
				reference.mDialogFragmentCallback.onClick(reference, WHICH_CANCEL);
			}
			if (reference.mOnPinCodeEnterListener != null) {
				reference.mOnPinCodeEnterListener.onPINCodeCancel();
			}
		});

		DialogPinCode self = this;

		buttonPositive.setOnClickListener(view -> {
			FragmentActivity mActivity = weakReferenceActivity.get();
			if (mActivity == null) {
				return;
			}

			DialogPinCode reference = weakReferenceThis.get();
			if (reference == null) {
				return;
			}
			reference.mHasBeenConsumed = true;


			// Password mode accepts only input that is non-blank after trimming, and the callback
			// can then read it through getPinCode. Blank input shows an error and keeps the dialog
			// open.
			if (isWifi.get()) {
				if (self.mEditTextPinCode.getText().toString().trim().length() != 0) {
					reference.dismiss();
					if (reference.mDialogFragmentCallback != null) {
						reference.mDialogFragmentCallback.onClick(reference, WHICH_POSITIVE);
					}
				} else {
					reference.setError(true, reference.getString(R.string.wifi_empty_pwd));
				}
			} else {

				// In PIN mode the callback receives WHICH_POSITIVE before validation and whatever
				// the result; only the listener depends on whether the PIN matched.
				if (reference.mDialogFragmentCallback != null) {
					reference.mDialogFragmentCallback.onClick(reference, WHICH_POSITIVE);
				}
				if (reference.mOnPinCodeEnterListener != null) {
					// On a correct PIN the site's attempt counter is cleared and the entry time
					// refreshed, then the dialog is dismissed before the listener is told.
					if (isPinCodeValid(reference.mEditTextPinCode.getText().toString(), mActivity)) {
						DialogSiteLocked.clearPinCodeAttempts(mActivity, mSiteId);
						RGSystem.getInstance().updatePINCodeEnterTime();
						reference.dismiss();
						reference.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
					} else {
						// A wrong PIN is counted. Once the count reaches PINCODE_ATTEMPTS_LIMIT,
						// the X handler runs and reports a cancel. Otherwise the error is shown
						// and the consumed flag is reset, so leaving the screen still reports a
						// cancel.
						DialogSiteLocked.addPinCodeAttempt(mActivity, mSiteId);
						if (DialogSiteLocked.getPinCodeAttempts(mActivity, mSiteId) >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT) {
							reference.mButtonX.callOnClick();
						} else {
							reference.setError(true, reference.getString(R.string.wrong_pin));
							reference.mHasBeenConsumed = false;
						}

					}
				}
			}
		});

		// The keyboard's Done action repeats the positive-button logic. Returning false leaves the
		// IME's default handling of the action in place.
		mEditTextPinCode.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				FragmentActivity mActivity = weakReferenceActivity.get();
				if (mActivity == null) {
					return false;
				}

				DialogPinCode reference = weakReferenceThis.get();
				if (reference == null) {
					return false;
				}

				reference.mHasBeenConsumed = true;

				if (isWifi.get()) {
					if (self.mEditTextPinCode.getText().toString().trim().length() != 0) {
						reference.dismiss();
						if (reference.mDialogFragmentCallback != null) {
							reference.mDialogFragmentCallback.onClick(reference, WHICH_POSITIVE);
						}
					} else {
						reference.setError(true, reference.getString(R.string.wifi_empty_pwd));
					}
				} else {
					if (reference.mDialogFragmentCallback != null) {
						reference.mDialogFragmentCallback.onClick(reference, WHICH_POSITIVE);
					}
					if (reference.mOnPinCodeEnterListener != null) {
						if (isPinCodeValid(reference.mEditTextPinCode.getText().toString(), mActivity)) {
							DialogSiteLocked.clearPinCodeAttempts(mActivity, mSiteId);
							RGSystem.getInstance().updatePINCodeEnterTime();
							reference.dismiss();
							reference.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
						} else {
							DialogSiteLocked.addPinCodeAttempt(mActivity, mSiteId);
							if (DialogSiteLocked.getPinCodeAttempts(mActivity, mSiteId) >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT) {
								reference.mButtonX.callOnClick();
							} else {
								reference.setError(true, reference.getString(R.string.wrong_pin));
								reference.mHasBeenConsumed = false;
							}

						}
					}
				}
			}
			return false;
		});

		mButtonTouchId.setOnClickListener(view -> {
			FragmentActivity mActivity = weakReferenceActivity.get();
			if (mActivity == null) {
				return;
			}

			DialogPinCode reference = weakReferenceThis.get();
			if (reference == null) {
				return;
			}

			reference.mHasBeenConsumed = true;

			// Dismissed first. Each path below then either shows DialogBiometricsSetup or cancels
			// through the X handler, or stops when hasPermissions returns false.
			reference.dismiss();

			// Handed to hasPermissions. When run, it replays this whole click through
			// mButtonTouchId if the dialog and activity still exist.
			Runnable okRunnable = () -> {
				FragmentActivity mActivity1 = weakReferenceActivity.get();
				if (mActivity1 == null) {
					return;
				}

				DialogPinCode reference1 = weakReferenceThis.get();
				if (reference1 == null) {
					return;
				}

				reference1.mButtonTouchId.callOnClick();
			};

			if (!reference.mBiometrics.hasPermissions(mActivity, okRunnable)) {
				return;
			}
			// Without a secure lock screen or an enrolled fingerprint, the X handler runs and
			// reports a cancel.
			if (!reference.mBiometrics.isKeyguardSecure(mActivity)) {
				reference.mButtonX.callOnClick();
				return;
			}
			if (!reference.mBiometrics.hasEnrolledFingerprints(mActivity)) {
				reference.mButtonX.callOnClick();
				return;
			}

			FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
			String title = reference.getString(R.string.use_touch_id);
			Drawable drawable = reference.getResources().getDrawable(R.drawable.touch_id, mActivity.getTheme());
			// The setup dialog gets this dialog, the site id, the title and the icon, and inherits
			// both listeners so its result reaches the same receivers.
			DialogBiometricsSetup dialogBiometricsSetup = new DialogBiometricsSetup(reference, mSiteId, title, drawable);
			dialogBiometricsSetup.setDialogFragmentCallback(reference.mDialogFragmentCallback);
			dialogBiometricsSetup.setOnPinCodeEnterListener(reference.mOnPinCodeEnterListener);
			dialogBiometricsSetup.show(fragmentManager, null);
		});

		mButtonFaceId.setOnClickListener(view -> {
		});

		// The biometrics row shows only when the fingerprint API is supported, hardware exists and
		// setShouldHideBiometrics has not asked to hide it. The flag must therefore be set before
		// onCreateView. Password mode hides the row again below.
		if (!mBiometrics.isFingerprintApiSupported() || !mBiometrics.hasFingerprintHardware() || mShouldHideBiometrics) {
			relativeLayoutBiometrics.setVisibility(View.GONE);
			linearLayoutBiometrics.setVisibility(View.GONE);
		} else {
			relativeLayoutBiometrics.setVisibility(View.VISIBLE);
			linearLayoutBiometrics.setVisibility(View.VISIBLE);
		}

		// Set design
		DesignController designController = DesignController.getInstance(getActivity());
		// The default controller leaves the layout's own styling; any other controller restyles
		// the views.
		if (designController != null && !(designController instanceof DefaultDesignController)) {
			ViewGroup linearLayoutBackground = v.findViewById(R.id.linearLayoutBackgroundDialogPinCode);
			ImageView imageViewIcon = v.findViewById(R.id.imageViewIconDialogPinCode);

			designController.setScreenBackground(linearLayoutBackground);
			designController.styleMainButton(buttonPositive);
			designController.setIconColor(imageViewIcon.getBackground());
			designController.styleEditText(mEditTextPinCode);
			designController.setGeneralTextColor(textViewMessage);
			designController.setImageColor(imageViewLineBiometricsLeft);
			designController.setImageColor(imageViewLineBiometricsRight);
			designController.setGeneralTextColor(textViewOrBiometrics);
			designController.styleMainButton(mButtonTouchId);
			designController.styleMainButton(mButtonFaceId);

			// -1 marks a missing "iconColor", which gives the site name the green resource.
			// Otherwise the name takes mainButtonColor, or mainButtonFontColor when the main
			// button's stored color equals one fixed hex value.
			int iconColor = DesignController.getColor("iconColor", -1);
			if (iconColor == -1) {
				siteName.setTextColor(ContextCompat.getColor(getContext(), R.color.green_70_209_129));
			} else {
				ComplexColor mainButtonColor = RGColorMap.getInstance().getColor("mainButtonColor");
				iconColor = DesignController.getColor("mainButtonColor", -1);
				if (mainButtonColor != null && mainButtonColor.getHexColor() == -14272954) {
					iconColor = DesignController.getColor("mainButtonFontColor", -1);
				}
				siteName.setTextColor(iconColor);
			}
		}

		//////////////
		// If this is for password
		//////////////

		if (isWifi.get()) {
			// Turns the PIN layout into a network password form. The heading shows mSiteId, the
			// icon becomes the Wi-Fi drawable, texts and hint change, text input is masked, and
			// the biometrics row is hidden.
			FragmentActivity mActivity = weakReferenceActivity.get();
			if (mActivity != null) {
				Resources res = getResources();
				Theme theme = getActivity().getTheme();
				Drawable eyeOpenDraw = ResourcesCompat.getDrawable(res, R.drawable.icon_password_hidden, theme);
				Drawable eyeClosedDraw = ResourcesCompat.getDrawable(res, R.drawable.icon_password_shown, theme);

				ImageView imageForPasswordHideOrShow = v.findViewById(R.id.imageButtonPasswordLoginFragment);
				imageForPasswordHideOrShow.setVisibility(View.VISIBLE);
				imageForPasswordHideOrShow.setImageDrawable(eyeOpenDraw);

				ImageView wifiLock = v.findViewById(R.id.imageViewIconDialogPinCode);
				textViewMessage.setAllCaps(false);
				siteName.setText(mSiteId);
				Drawable wifiIcon = mActivity.getDrawable(R.drawable.np_wifi_dialog);
				wifiLock.setBackground(wifiIcon);
				textViewMessage.setText(mActivity.getString(R.string.enter_network_password));
				mEditTextPinCode.setHint(mActivity.getString(R.string.enter_password));
				mEditTextPinCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				buttonPositive.setText(mActivity.getString(R.string.connect));
				linearLayoutBiometrics.setVisibility(View.GONE);
				relativeLayoutBiometrics.setVisibility(View.GONE);

				// The drawable currently shown, compared with eyeOpenDraw, tells the state. A tap
				// while eyeOpenDraw is shown reveals the text as a visible password with no
				// transformation. The next tap restores the password type and the asterisk
				// transformation.
				imageForPasswordHideOrShow.setOnClickListener(v1 -> {
					boolean wasVisible = true;
					if (imageForPasswordHideOrShow.getDrawable().equals(eyeOpenDraw)) {
						imageForPasswordHideOrShow.setImageDrawable(eyeClosedDraw);
						self.mEditTextPinCode.setTransformationMethod(null);
					} else {
						wasVisible = false;
						imageForPasswordHideOrShow.setImageDrawable(eyeOpenDraw);
					}
					int inputType;
					if (wasVisible) {
						inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
					} else {
						inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
					}
					self.mEditTextPinCode.setInputType(inputType);
					if (!wasVisible) {
						self.mEditTextPinCode.setTransformationMethod(new AsteriskTransformationMethod());
					}
					// Puts the caret after the last character once the input type has changed.
					self.mEditTextPinCode.setSelection(self.mEditTextPinCode.getText().length());
				});
			}
		}

		v.bringToFront();
		return v;
	}


	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The transparent window background lets the layout's own background define the dialog's
		// look.
		Window window = getDialog().getWindow();
		if (window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		// The back key and outside taps do not close the dialog. It closes only through X, the
		// positive path, Touch ID, the timeout or a pause.
		setCancelable(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The biometric variant skips the lock check, the close timer and the keyboard request.
		if (this instanceof DialogPinCodeBiometrics) {
			return;
		}

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// When the attempt count has reached the limit and the site is still locked, this dialog
		// is replaced by DialogSiteLocked.
		if (DialogSiteLocked.getPinCodeAttempts(activity, mSiteId) >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT && DialogSiteLocked.isSiteLocked(activity, mSiteId)) {
			DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
			this.dismiss();
			dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
			return;
		}

		WeakReference<DialogPinCode> weakDialog = new WeakReference<>(this);
		WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

		// Any pending close runnable is removed before a new one is posted, so each resume
		// restarts the 45-second count instead of stacking timers.
		if (mHandlerClose != null) {
			mHandlerClose.removeCallbacks(mRunnableClose);
		} else {
			mHandlerClose = new Handler(Looper.getMainLooper());
		}

		// On timeout the X handler runs, so the result is the same cancel as a manual close.
		mRunnableClose = () -> {
			if (weakDialog != null) {
				DialogPinCode reference = weakDialog.get();
				if (reference == null) {
					return;
				}

				if (reference.mButtonX != null) {
					reference.mButtonX.callOnClick();
				}
			}
		};

		mHandlerClose.postDelayed(mRunnableClose, PINCODE_TIMEOUT);

		if (mEditTextPinCode != null) {
			DialogPinCode self = this;
			// Posted to the edit text's queue so focus and the soft keyboard are requested after
			// the view has been attached and laid out.
			mEditTextPinCode.post(() -> {
				FragmentActivity mActivity = weakActivity.get();
				if (mActivity == null) {
					return;
				}

				self.mEditTextPinCode.requestFocus();
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(self.mEditTextPinCode, 0);
				}
			});

		}
	}

	public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
		this.mDialogFragmentCallback = dialogFragmentCallback;
	}

	public void setOnPinCodeEnterListener(OnPINCodeEnterListener onPinCodeEnterListener) {
		this.mOnPinCodeEnterListener = onPinCodeEnterListener;
	}

	public String getPinCode() {
		return mEditTextPinCode.getText().toString();
	}

	/**
	 * When active, the error view becomes visible. The message text is written only in password
	 * mode; PIN mode sets only the TextView's error indicator, and a null message changes nothing.
	 * When inactive, the view is hidden.
	 */
	public void setError(boolean active, String message) {
		if (active) {
			mTextViewError.setVisibility(View.VISIBLE);
			if (message != null) {
				if (isWifi.get()) {
					mTextViewError.setText(message);
				}
				mTextViewError.setError(message);
			}
		} else {
			mTextViewError.setVisibility(View.GONE);
		}
	}

	/**
	 * Accepts the PIN stored for the current static mSiteId, or else the PIN held by RGSystem, and
	 * rejects null. For example, with "1234" stored and "0000" in RGSystem, both inputs pass.
	 */
	public static boolean isPinCodeValid(String pinCode, FragmentActivity mActivity) {
		DataStorageManager dsm = new DataStorageManager(mActivity);
		String systemPinCode = dsm.getFoggyData("prefpincode", mSiteId);
		if (pinCode != null && pinCode.equals(systemPinCode)) {
			return true;
		}

		return ((pinCode != null) && pinCode.equals(RGSystem.getInstance().getPinCode()));
	}

	@Override
	public void onPause() {
		super.onPause();

		// A pause with no prior user action reports a cancel, once; the dialog is then dismissed
		// whatever happened.
		if (!mHasBeenConsumed) {
			mHasBeenConsumed = true;
			if (mDialogFragmentCallback != null) {
				mDialogFragmentCallback.onClick(this, WHICH_CANCEL);
			}
			if (mOnPinCodeEnterListener != null) {
				mOnPinCodeEnterListener.onPINCodeCancel();
			}
		}

		// The timer is cancelled and the dialog dismissed on every pause, so the prompt never
		// survives the app going to the background.
		if (mHandlerClose != null) {
			mHandlerClose.removeCallbacks(mRunnableClose);
		}
		this.dismiss();
	}

	/**
	 * Changes the static site id, which affects every instance, not only this one.
	 */
	public void setSiteId(String siteId) {
		DialogPinCode.mSiteId = siteId;
	}

	public void setShouldHideBiometrics(boolean shouldHideBiometrics) {
		mShouldHideBiometrics = shouldHideBiometrics;
	}

	/**
	 * commitAllowingStateLoss lets the dialog be shown after the activity has saved its state
	 * without throwing. The transaction may then be lost if that state is restored.
	 */
	@Override
	public void show(@NonNull FragmentManager manager, @Nullable String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
}
