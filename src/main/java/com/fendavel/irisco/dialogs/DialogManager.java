/*
 * Manages the app's dialogs through one singleton that keeps at most one dialog of each kind in
 * its fields: loading indicators (a fragment, a progress dialog, an optional animated image and a
 * separate site-switch progress dialog) plus alert, error, confirm and delete dialogs. Each show
 * method holds the activity in a WeakReference and moves to the UI thread with runOnUiThread. Most
 * of them first clear earlier dialogs through dismissDialog, then check the activity's state and
 * store the new dialog in a field. The dismiss methods read and null those same fields, and repost
 * themselves to a looper when called from another thread. initialize must run once before
 * getInstance returns a usable manager.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DialogManager {

	private static final String TAG = "DialogManager";
	private DialogLoading mDialogLoading;
	private ImageView mImageViewLoading;
	private RiscoAlertDialog alertDialog;
	/**
	 * Bound to the looper of the thread that constructs the manager, not necessarily the main one;
	 * dismissDialog(true) posts its off-thread work here.
	 */
	private Handler mainHandler = new Handler(Looper.myLooper());

	private AlertDialog mAlertDialogErrorMessage, mAlertDialogErrorMessageWithCancel, mAlertConfirmDialog;

	/**
	 * Set only by initialize; getInstance returns null until then.
	 */
	private static DialogManager MANAGER;
	private RiscoLoadingDialog loadingDialog;

	/**
	 * Kept apart from loadingDialog: dismissDialog never touches it, so a site-switch spinner
	 * survives other dialogs and is closed only by dismissSiteSwitchDialogLoading or
	 * dismissDialogLoading.
	 */
	private RiscoLoadingDialog siteSwitchloadingDialog =null;

	private DialogManager()
	{
		// Makes a second initialize call throw, because MANAGER is already set when the
		// constructor runs again.
		if( MANAGER != null)
		{
			throw new IllegalStateException("Instance of DialogManager already exists");
		}
	}

	public static void initialize()
	{
		MANAGER = new DialogManager();
	}

	public static DialogManager getInstance()
	{
		return MANAGER;
	}

	/*
	 * Show loading dialog.
	 */
	public void showLoadingDialog(Activity activity) {
		// The lambda reads the activity back through the weak reference and quits if it was
		// collected before the UI thread ran it.
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
		final DialogManager _thisInnerClassInstance = this; 
		activity.runOnUiThread(() -> {
			// Clears every tracked dialog before building the new one, so only one loading
			// fragment is tracked at a time.
			_thisInnerClassInstance.dismissDialog();

			Activity activity1 = weakActivity.get();
			if(activity1 == null) return;
			// The dialog is skipped whenever isActivityLive reports true for this activity.
			if(RiscoApplication.getCurrentInstance().isActivityLive(activity1))
				return;

			_thisInnerClassInstance.mDialogLoading = new DialogLoading();
			// The cast requires a FragmentActivity, because DialogLoading is shown through the
			// support FragmentManager.
			final FragmentManager supportFragmentManager = ((FragmentActivity) activity1).getSupportFragmentManager();
			_thisInnerClassInstance.mDialogLoading.show(supportFragmentManager,null);
		});
	}

	/*
	 * Show loading dialog with a text; falls back to the default loading text.
	 */
	public void showLoadingDialog(Activity activity, String text) {
		// Read eagerly on the calling thread, while the strong activity reference is still at
		// hand.
		final String defaultMsg = activity.getString(R.string.loading);
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
		final DialogManager _thisInnerClassInstance = this;
		( activity).runOnUiThread(() -> {
			String finalText = text;
			_thisInnerClassInstance.dismissDialog();
			// Null and "" both fall back to the default text; a blank string such as " " is shown
			// as is.
			if(finalText == null || finalText.equals("")) finalText = defaultMsg;
			Activity activity1 = weakActivity.get();
			if(activity1 == null || activity1.isFinishing()) return;

			_thisInnerClassInstance.loadingDialog = new RiscoLoadingDialog(activity1, finalText);
			_thisInnerClassInstance.loadingDialog.show();
		});
	}

	/*
	 * Show site switch loading dialog; an existing one is reused.
	 */
	public void showLoadingDialogSiteSwitch(Activity activity, String text) {
		// A null activity makes the call do nothing.
		if(activity != null) {

			final String defaultMsg = activity.getString(R.string.loading);
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
		final DialogManager _thisInnerClassInstance = this;
		(activity).runOnUiThread(() -> {
			String finalText = text;
			// dismissDialog leaves siteSwitchloadingDialog alone, so an existing site-switch
			// dialog is still set when the next check runs.
			_thisInnerClassInstance.dismissDialog();
			if (finalText == null || finalText.equals("")) finalText = defaultMsg;
			Activity activity1 = weakActivity.get();
			if (activity1 == null || activity1.isFinishing()) return;

			// Reuse keeps the first dialog with its original text; a later call only calls show on
			// it again and ignores its own text.
			if(_thisInnerClassInstance.siteSwitchloadingDialog ==null)
			_thisInnerClassInstance.siteSwitchloadingDialog = new RiscoLoadingDialog(activity1, finalText);
			_thisInnerClassInstance.siteSwitchloadingDialog.show();
		});
	}
	}

	public void showAnimatedLoaderDialog(Activity activity) {
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
		final DialogManager _thisInnerClassInstance = this;
		activity.runOnUiThread(()->{
			_thisInnerClassInstance.dismissDialog();
			Activity _activity = weakActivity.get();
			if(_activity==null || _activity.isFinishing())
				return;

			if(RiscoApplication.getCurrentInstance().isActivityLive(_activity))
				return;

			// The true flag selects the RiscoAlertDialog constructor used for the animated loader;
			// it is kept in alertDialog, so dismissDialog closes it.
			_thisInnerClassInstance.alertDialog = new RiscoAlertDialog(_activity,true);
			_thisInnerClassInstance.alertDialog.show();
		});
	}

	public void showLoadingDialog(Activity activity, String text, ImageView imageviewAnim) {
		// Both the view and the activity are held weakly; if the view was collected, only the
		// fragment dialog is shown.
		WeakReference<ImageView> weakImageView = new WeakReference<>(imageviewAnim);
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
		final DialogManager _thisInnerClassInstance = this;

		activity.runOnUiThread(() -> {
			_thisInnerClassInstance.dismissDialog();

			Activity activity1 = weakActivity.get();
			if(activity1 == null) return;

			if(RiscoApplication.getCurrentInstance().isActivityLive(activity1))
				return;
			_thisInnerClassInstance.mImageViewLoading = weakImageView.get();
			if (_thisInnerClassInstance.mImageViewLoading != null) {
				_thisInnerClassInstance.mImageViewLoading.setVisibility(View.VISIBLE);
				// The cast requires the view's background to be an AnimationDrawable;
				// dismissDialog later sets the view to GONE and drops the reference.
				AnimationDrawable anim = (AnimationDrawable) _thisInnerClassInstance.mImageViewLoading.getBackground();
				anim.start();
			}

			_thisInnerClassInstance.mDialogLoading = new DialogLoading();
			final FragmentManager supportFragmentManager = ((FragmentActivity) activity1).getSupportFragmentManager();
			_thisInnerClassInstance.mDialogLoading.show(supportFragmentManager,null);
		});
	}

	/**
	 * Called to notify that system is not ready.<br>
	 * Possible reasons for that are: open zone ("zone" argument is not null and has one element), TROUBLE/NOT-READY state
	 * or more than one zone is open. (cannot use "zone" argument).
	 * <br>
	 * @param activity Calling activity
	 * @param zone the open zone <br>
	 *             <b>NOTE:</b>"zone" is not null and has only 1 element only in the case there is exactly 1 open zone
	 * @param listener Dialog's buttons callback handler
	 */
	public void showSystemNotReadyDialog(Activity activity, ArrayList<Zone> zone, RiscoAlertDialog.OnButtonPressedListener listener) {
		String title = activity.getString(R.string.system_is_not_ready);
		String message;
		String button;

		// If there are no zones that interfere arming (i.e. trouble)
		if(zone == null || zone.size() == 0) {
			message = activity.getString(R.string.system_not_ready_general_message);
			button = activity.getString(R.string.ok);

		// If there is more than 1 open zone (bypass not allowed in that case)
		} else if(zone.size() > 1) {
			message = activity.getString(R.string.multiple_zones_open_message);
			button = activity.getString(R.string.ok);

		// If one zone is open
		} else {
			// Example: exactly one zone fills the bypass message with that zone's name and labels
			// the button with the bypass text.
			message = activity.getString(R.string.bypass_message_on_arm, zone.get(0).getZoneName());
			button = activity.getString(R.string.bypass);
		}

		final WeakReference<Activity> _activity = new WeakReference<Activity>(activity);
		final DialogManager _thisInnerClassInstance = this;
		final String msg = message;
		final String btn = button;

		activity.runOnUiThread(() -> {
			Activity activity1 = _activity.get();
			if(activity1 == null) return;
			_thisInnerClassInstance.dismissDialog();
			if(RiscoApplication.getCurrentInstance().isActivityLive(activity1))
				return;
			// Neutral button only when there isn't exactly one bypassable zone and the listener handles its click
			boolean shouldAddNeutralButton1 = (zone == null || zone.size() != 1) &&
					(listener instanceof RiscoAlertDialog.OnButtonClickListener);
			// The last argument is true whenever at least one zone was passed, so it is true for
			// both the one-zone and the many-zones cases.
			_thisInnerClassInstance.alertDialog = new RiscoAlertDialog(activity1, shouldAddNeutralButton1, title, msg, btn,(zone!=null && zone.size()!=0));
			_thisInnerClassInstance.alertDialog.setButtonListener(listener);
			_thisInnerClassInstance.alertDialog.show();
		});
	}

	/*
	 * Dismiss any appropriate dialog.
	 */
	public void dismissDialog() {
		// Defaults to checking the thread, so calls from worker threads are rerouted instead of
		// touching views directly.
		dismissDialog(true);
	}

	public void dismissDialog(boolean checkThread) {
		// The thread IDs are compared, so the branch is taken on any thread other than the main
		// looper's.
		if (checkThread && (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId())) {
			final DialogManager _thisInnerClassInstance = this;
			// The posted call passes false, so it runs the dismiss body at once instead of posting
			// again.
			mainHandler.post(() -> {
                try {
                    _thisInnerClassInstance.dismissDialog(false);
                } catch (Exception e) {
                    Log.e(TAG, "ER: 5");
                }
            });
        }
        else {
			// Regular Alert Dialog
			if (alertDialog != null) {
				// The field is nulled only when dismiss succeeds; if it throws, the reference
				// stays and is tried again on the next call.
				try {
					alertDialog.dismiss();
					alertDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (mAlertDialogErrorMessage != null) {
				try {
					if (mAlertDialogErrorMessage.isShowing())
						mAlertDialogErrorMessage.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The error dialogs below are nulled in finally, so a failed dismiss still
					// drops the reference.
					mAlertDialogErrorMessage = null;
				}
			}

			if (mAlertDialogErrorMessageWithCancel != null) {
				try {
					if (mAlertDialogErrorMessageWithCancel.isShowing())
						mAlertDialogErrorMessageWithCancel.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mAlertDialogErrorMessageWithCancel = null;
				}
			}

			if (mAlertConfirmDialog != null) {
				try {
					if (mAlertConfirmDialog.isShowing())
						mAlertConfirmDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mAlertConfirmDialog = null;
				}
			}

			// Loading dialogs
			if (mDialogLoading != null) {
				try {
					mDialogLoading.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mDialogLoading = null;
				}
			}

			if (mImageViewLoading != null) {
				// Hides the animated image started by the image-view variant of showLoadingDialog.
				mImageViewLoading.setVisibility(View.GONE);
				mImageViewLoading = null;
			}

			if (loadingDialog != null) {
                try {
                    if(loadingDialog.isShowing())
                        loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    loadingDialog = null;
                	}
            	}

		}
	}

	/**
	 * Unlike dismissDialog, this path builds its own handler on the main looper and holds the
	 * manager only weakly while the post is queued.
	 */
	public void dismissDialogOnUiThread() {
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			final WeakReference<DialogManager> weakReference = new WeakReference<DialogManager>(this);
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(() -> {
				DialogManager _thisInnerClassInstance = weakReference.get();
				if(_thisInnerClassInstance == null) return;
				_thisInnerClassInstance.dismissDialog();
			});
		}
		else{
			//code that runs in main
			dismissDialog();
		}
	}

	/*
	 * Dismiss only loading dialog.
	 */
	public void dismissDialogLoading() {
		// Runs on every call, including the reposted one, so the site-switch dialog goes through
		// its own thread check as well.
		getInstance().dismissSiteSwitchDialogLoading();
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			final WeakReference<DialogManager> weakReference = new WeakReference<DialogManager>(this);
			new Handler(Looper.getMainLooper()).post(() -> {
				DialogManager _thisInnerClassInstance = weakReference.get();
				if(_thisInnerClassInstance == null) return;
				_thisInnerClassInstance.dismissDialogLoading();
			});
		}
		else {
			// Only loading indicators are closed here; alert, error and confirm dialogs stay up.
			if (mDialogLoading != null) {
				try {
					mDialogLoading.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mDialogLoading = null;
				}
			}

			if (mImageViewLoading != null) {
				mImageViewLoading.setVisibility(View.GONE);
				mImageViewLoading = null;
			}

			if (loadingDialog != null) {
				try {
					if(loadingDialog.isShowing())
						loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loadingDialog = null;
				}
			}
		}
	}

	/*
	 * Dismiss site switch loading dialog.
	 */
	public void dismissSiteSwitchDialogLoading() {
		// Same repost-to-main pattern as dismissDialogLoading, limited to the site-switch dialog.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			final WeakReference<DialogManager> weakReference = new WeakReference<DialogManager>(this);
			new Handler(Looper.getMainLooper()).post(() -> {
				DialogManager _thisInnerClassInstance = weakReference.get();
				if(_thisInnerClassInstance == null) return;
				_thisInnerClassInstance.dismissSiteSwitchDialogLoading();
			});
		}
		else {
				if (siteSwitchloadingDialog != null) {
					try {
						if(siteSwitchloadingDialog.isShowing())
								siteSwitchloadingDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						siteSwitchloadingDialog = null;
					}
				}
			}
	}



	public void showErrorDialog(Activity activity, int errEnum, String defaultMessage)
	{
		// Turns the numeric error code into text with GeneralMethods.stringFromTASError and passes
		// it on as the message.
		showErrorDialog(activity, GeneralMethods.stringFromTASError(activity,errEnum), defaultMessage);
	}

	public void showErrorDialog(String defaultMessage, String sessionId)
	{
		RiscoApplication app = RiscoApplication.getCurrentInstance();

		// Shows on whatever activity the application reports as current, with sessionId passed as
		// the title.
		showErrorDialog(app.getCurrentActivity(), defaultMessage, sessionId);
	}

	public void showErrorDialog(Activity activity, int errEnum, String defaultMessage, DialogInterface.OnClickListener onDismiss)
	{
		showErrorDialog(activity, GeneralMethods.stringFromTASError(activity,errEnum), defaultMessage, onDismiss);
	}

	/*
	 * Show error dialog with a button callback.
	 */
	public void showErrorDialog(Activity activity, String errorMessage, String errorTitle, DialogInterface.OnClickListener onDismiss) {
		// A null button text later defaults to the OK label.
		showErrorDialog(activity, errorMessage, errorTitle, null, onDismiss);
	}

	/*
	 * Show error dialog, there will be no callback specified when dismissing this dialog
	 */
	public void showErrorDialog(Activity activity, String errorMessage, String errorTitle) {
		showErrorDialog(activity, errorMessage, errorTitle, null, null);
	}

	/*
	 * Show error dialog with a custom button text and a button callback.
	 */
	public void showErrorDialog(Activity activity, String errorMessage, String errorTitle, String sendErrLog, DialogInterface.OnClickListener onDismiss) {
		showErrorDialog(activity, errorMessage, errorTitle, sendErrLog, null, onDismiss);
	}

	/*
	 * Show error dialog with a custom button text, icon and button callback.
	 */
	public void showErrorDialog(final Activity activity, final String errorMessage, final String errorTitle, final String sendErrLog, final Drawable icon, final DialogInterface.OnClickListener onDismiss) {

		// A null activity shows nothing and raises no error.
		if(activity != null) {
			final WeakReference<Activity> thisActivity = new WeakReference<Activity>(activity);
			final DialogManager _thisInnerClassInstance = this;
			activity.runOnUiThread(() -> {
				try {
					Activity activity1 = thisActivity.get();
					// Like the other show methods, this returns early when isActivityLive reports
					// true.
					if(RiscoApplication.getCurrentInstance().isActivityLive(activity1))
                        return;
                    if (activity1 == null) return;
					_thisInnerClassInstance.dismissDialog();
					
					String errTitle = errorTitle;
					if (errTitle == null || errTitle.equals("")) {
						errTitle = activity1.getString(R.string.general_error);
					}
					String errMsg = errorMessage;
					// An empty message is replaced by the offline text when the panel is offline,
					// otherwise by the generic unknown-error text.
					if(errMsg ==null || errMsg.equals("")){
						if (!RGSystem.getInstance().isPanelOnline()){
							errMsg = activity1.getString(R.string.panel_offline_error);
						}else{
							errMsg = activity1.getString(R.string.unknown_error_message);
						}
					}else if (errMsg.contains("The Email field is not a valid e-mail address")) {
						errMsg = activity1.getString(R.string.invalid_entry_try_again);
					}else if(errMsg.contains("User with this email already exists!")) {
						errMsg = activity1.getString(R.string.invalid_entry_try_again);
					}else if(errMsg.contains("ECONNRESET")) {
						errMsg = activity1.getString(R.string.econnreset_error_message);
					}else if(errMsg.contains("No authentication challenges found") || errMsg.contains("HTTP request failed, HTTP status: 401")) {
						errMsg = activity1.getString(R.string.please_re_login_to_verify_your_password);
					}else if(errMsg.equalsIgnoreCase(activity1.getString(R.string.unknown_error_message))){
						if (!RGSystem.getInstance().isPanelOnline())
							errMsg = activity1.getResources().getString(R.string.panel_offline_error);
					}
					
					String sendBtn = sendErrLog;
					// Only null falls back to OK; an empty string gives a button with no label.
					if (sendBtn == null) {
						sendBtn = activity1.getString(R.string.ok);
					}
					
					// Built on the original activity argument, not the weak copy, so the dialog is
					// attached to the caller's window.
					_thisInnerClassInstance.mAlertDialogErrorMessage = DialogUI.dialogErrorMessage(activity, null, errTitle, errMsg, sendBtn, icon, onDismiss);

					// Showing on a destroyed activity would crash
					if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
						try {
							_thisInnerClassInstance.mAlertDialogErrorMessage.show();
						} catch (WindowManager.BadTokenException exception) { }
					}
					
					
					if(activity1 instanceof MainScreen){
						// On MainScreen the retry happens only when isActivityLive reports true
						// for the activity; on other activities it is unconditional.
						if(!_thisInnerClassInstance.mAlertDialogErrorMessage.isShowing() && RiscoApplication.getCurrentInstance().isActivityLive(activity)){
							_thisInnerClassInstance.mAlertDialogErrorMessage = DialogUI.dialogErrorMessage(activity, null, errTitle, errMsg, sendBtn, icon, onDismiss);
							_thisInnerClassInstance.mAlertDialogErrorMessage.show();
						}
					}
					else{
						if(!_thisInnerClassInstance.mAlertDialogErrorMessage.isShowing()){
							_thisInnerClassInstance.mAlertDialogErrorMessage = DialogUI.dialogErrorMessage(activity, null, errTitle, errMsg, sendBtn, icon, onDismiss);
							_thisInnerClassInstance.mAlertDialogErrorMessage.show();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}

	}

	/*
	 * Show error dialog with cancel option
	 */
	public void showErrorDialogWithCancel(Activity activity, String errorMessage, String errorTitle, String sendErrLog, Drawable icon, DialogInterface.OnClickListener onClickListener) {
		if(activity != null) {
			final WeakReference<Activity> weakThisActivity = new WeakReference<Activity>(activity);
			final DialogManager _thisInnerClassInstance = this;
			activity.runOnUiThread(() -> {
				Activity activity1 = weakThisActivity.get();
				if(activity1 == null) return;
				// Existing dialogs are cleared before the activity checks, so they close even when
				// nothing new is shown.
				_thisInnerClassInstance.dismissDialog();
				if(RiscoApplication.getCurrentInstance().isActivityLive(activity1))
					return;

				if(!activity1.isFinishing()) {
					_thisInnerClassInstance.mAlertDialogErrorMessageWithCancel = DialogUI.dialogErrorMessageWithCancel(activity, null, errorTitle, errorMessage, sendErrLog, icon, onClickListener);
					_thisInnerClassInstance.mAlertDialogErrorMessageWithCancel.show();
				}
			});
		}
	}

	/**
	 * Same as the String overload, but accepts a CharSequence so styled message text can be passed
	 * through.
	 */
	public void showErrorDialogWithCancel(Activity activity, CharSequence errorMessage, String errorTitle, String sendErrLog, Drawable icon, DialogInterface.OnClickListener onClickListener){
		if(activity != null) {
			final WeakReference<Activity> weakThisActivity = new WeakReference<Activity>(activity);
			final DialogManager _thisInnerClassInstance = this;
			activity.runOnUiThread(() -> {
				Activity activity1 = weakThisActivity.get();
				if(activity1 == null) return;
				_thisInnerClassInstance.dismissDialog();
				if(RiscoApplication.getCurrentInstance().isActivityLive(activity1))
					return;

				if(!activity1.isFinishing()) {
					_thisInnerClassInstance.mAlertDialogErrorMessageWithCancel = DialogUI.dialogErrorMessageWithCancel(activity, null, errorTitle, errorMessage, sendErrLog, icon, onClickListener);
					_thisInnerClassInstance.mAlertDialogErrorMessageWithCancel.show();
				}
			});
		}
	}

	/*
	 * Show confirm dialog; a button click dismisses it and forwards the click to onClickListener.
	 */
	public void showConfirmDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onClickListener) {
		if(activity != null) {
			final WeakReference<Activity> weakThisActivity = new WeakReference<Activity>(activity);
			// The click is forwarded only while the listener object is still referenced elsewhere,
			// since this code keeps only a weak reference to it.
			final WeakReference<DialogInterface.OnClickListener> weakListener = new WeakReference<DialogInterface.OnClickListener>(onClickListener);
			final DialogManager _thisInnerClassInstance = this;

			activity.runOnUiThread(() -> {
				Activity activity1 = weakThisActivity.get();
				if(activity1 == null) return;
				
				// No dismissDialog call here, so other tracked dialogs stay open behind the
				// confirm dialog.
				if(RiscoApplication.getCurrentInstance().isActivityLive(activity1))
					return;
				
				if(!activity1.isFinishing()) {
					_thisInnerClassInstance.mAlertConfirmDialog = DialogUI.dialogTwoButtons(activity1, null, message, (dialog, which) -> {
						// Any button first closes the dialog, then hands the same dialog and
						// button index to the caller.
						if (_thisInnerClassInstance.mAlertConfirmDialog != null) {
							_thisInnerClassInstance.mAlertConfirmDialog.dismiss();
						}

						if (weakListener != null) {
							if (weakListener.get() != null) {
								weakListener.get().onClick(dialog, which);
							}
						}
					});
					_thisInnerClassInstance.mAlertConfirmDialog.show();
				}
			});
		}
	}

	/*
	 * Show confirm dialog used for deleting an item.
	 */
	public void showDialogDelete(Activity activity, String title, String message, String confirmText, DialogInterface.OnClickListener onClickListener) {

		if(activity == null)
		{
			return;
		}

		final WeakReference<Activity> weakThisActivity = new WeakReference<Activity>(activity);
		// The manager is held weakly too; if it was collected before the UI thread ran, nothing is
		// shown.
		final WeakReference<DialogManager> weakThisDialogManager = new WeakReference<DialogManager>(this);


		activity.runOnUiThread(() -> {
			DialogManager _thisInnerClassInstance = weakThisDialogManager.get();
			if(_thisInnerClassInstance == null)
			{
				return;
			}
			Activity activity1 = weakThisActivity.get();
			if(activity1 == null)
			{
				return;
			}
			_thisInnerClassInstance.dismissDialog();
			if(RiscoApplication.getCurrentInstance().isActivityLive(activity1)) {
				return;
			}
			if(!activity1.isFinishing()) {
				// Reuses mAlertConfirmDialog, so dismissDialog closes a delete dialog the same way
				// as a confirm dialog.
				_thisInnerClassInstance.mAlertConfirmDialog = DialogUI.dialogDelete(activity1, null, title, message, confirmText, onClickListener);
				_thisInnerClassInstance.mAlertConfirmDialog.show();
			}
		});
	}

	public boolean isAlertDialog() {
		// Reports only the RiscoAlertDialog field; error, confirm and delete dialogs are not
		// counted.
		return alertDialog!=null && alertDialog.isShowing();
	}

	public boolean isLoadingDialog() {
		// Reports only loadingDialog, not the fragment loader or the site-switch dialog.
		return loadingDialog!=null && loadingDialog.isShowing();
	}

	public void showSuccessDialog(Activity activity, String title, String msg) {
		if(activity != null) {
			final DialogManager _thisInnerClassInstance = this;
			activity.runOnUiThread(() -> {
				_thisInnerClassInstance.dismissDialog();
				if(RiscoApplication.getCurrentInstance().isActivityLive(activity))
					return;

				// A null title or message becomes an empty string before it reaches the dialog
				// constructor.
				String finalMsg = msg == null ? "" : msg;
				String finalTitle = title == null ? "" : title;
				String btnMsg = activity.getString(R.string.ok);
				_thisInnerClassInstance.alertDialog = new RiscoAlertDialog(activity, finalMsg, finalTitle, btnMsg, false, true);

				// The dialog is built even for a finishing activity but is shown only if the
				// activity is not finishing.
				if(!activity.isFinishing())
					_thisInnerClassInstance.alertDialog.show();
			});
		}
	}

}
