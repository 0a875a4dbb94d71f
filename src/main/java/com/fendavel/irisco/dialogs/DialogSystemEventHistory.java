/*
 * Shows a dialog that cannot be cancelled and whose title reports a failed arming for the event
 * name set beforehand. Its message holds a tappable link that opens the history screen in the host
 * MainScreen. onCreateView inflates the layout, wires the X button, the positive button and the
 * link span, and applies a non-default DesignController's styling. onViewCreated then removes the
 * window title and sets the title text. The X button, the positive button and the link all set
 * mHasBeenConsumed, which onPause reads: if the dialog pauses while it is still unconsumed, the
 * registered listeners are told it was cancelled, and the dialog is dismissed on every pause.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.HistoryFragment;
import com.fendavel.irisco.model.NavigationDrawerItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class DialogSystemEventHistory  extends DialogFragment {

	/**
	 * Result codes passed as the second argument of DialogFragmentCallback.onClick; within this
	 * class only WHICH_CANCEL is ever sent.
	 */
	public static final int WHICH_POSITIVE = 0, WHICH_CANCEL = 1, PINCODE_TIMEOUT = 45000;
	private ImageButton mButtonX;
	protected  OnPINCodeEnterListener mOnPinCodeEnterListener;
	/**
	 * This is the actual interface provided to user which the method 'onClick' is called
	 * back on click action in {@link #mButtonX}
	 */
	protected DialogFragmentCallback mDialogFragmentCallback;
	/**
	 * Set by the X button, the positive button and the link before they dismiss; onPause reports a
	 * cancel only while this is still false.
	 */
	protected boolean mHasBeenConsumed;
	protected String mSiteId;

	private Handler mHandlerClose;
	private Runnable mRunnableClose;
	private LinearLayout rootDataView;
	private TextView textViewDialogTitle;
	private TextView textViewGeneralMsg;
	/**
	 * Defaults to empty, so setEventName must be called before onViewCreated formats the title, or
	 * the title is formatted with an empty string.
	 */
	private String eventName = "";

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	/**
	 * Static, so the site name from the latest newINSTANCE call is shared by every instance of
	 * this class.
	 */
	public static String siteNameTemp;
	/**
	 * Uses the argument as the key for RGSystem.getSite, stores that site's name in the static
	 * field, and passes the same argument on as mSiteId.
	 */
	public static DialogSystemEventHistory newINSTANCE(String siteNameTemp) {
		DialogSystemEventHistory.siteNameTemp = RGSystem.getInstance().getSite(siteNameTemp).getName();

		return new DialogSystemEventHistory(siteNameTemp);
	}

	/**
	 * 
	 * @param siteId id of the site this dialog refers to
	 */
	public DialogSystemEventHistory(String siteId){
		super();
		mSiteId = siteId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(@NonNull android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_system_event_history, container, false);

		mButtonX = (ImageButton)view.findViewById(R.id.buttonXDialog);
		Button button = (Button)view.findViewById(R.id.buttonPositive);
		textViewDialogTitle = view.findViewById(R.id.textViewDialogTitle);
		textViewGeneralMsg = view.findViewById(R.id.textViewGeneralMsg);
		rootDataView = view.findViewById(R.id.root_data_view);
		final  FragmentActivity activity = getActivity();
		button.setTypeface(ConstantsRisco.getTypefaceLatoRegular(activity.getAssets()));
		// The listeners below reach the fragment only through this weak reference and return early
		// once it has been cleared.
		WeakReference weakThis = new WeakReference(this);
		WeakReference weakActivity = new WeakReference(activity);

		mButtonX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogSystemEventHistory thiz = (DialogSystemEventHistory)weakThis.get();
				if (thiz == null) {
					return;
				}

				// Closing through the X button consumes the dialog
				thiz.mHasBeenConsumed = true;

				// The dialog dismisses first, then sends WHICH_CANCEL to the callback and
				// onPINCodeCancel to the PIN listener; because the flag is already set, onPause
				// will not send these a second time.
				thiz.dismiss();					
				if(thiz.mDialogFragmentCallback != null) {
					thiz.mDialogFragmentCallback.onClick(thiz, DialogSystemEventHistory.WHICH_CANCEL);
				}
				if (thiz.mOnPinCodeEnterListener != null) {
					thiz.mOnPinCodeEnterListener.onPINCodeCancel();
				}		
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogSystemEventHistory thiz = (DialogSystemEventHistory)weakThis.get();
				if (thiz == null) {
					return;
				}
				// The positive button consumes and dismisses without notifying either listener.
				thiz.mHasBeenConsumed = true;
				thiz.dismiss();
			}

		});

		SpannableStringBuilder text = new SpannableStringBuilder();
		String checkEventHistory = RiscoApplication.getCurrentInstance().getString(R.string.check_event_history);
		// The <ct> and </ct> markers delimit the link text; for "See <ct>history</ct>." start is 4
		// and the closing marker is found at 15.
		int start = checkEventHistory.indexOf("<ct>");
		int end = checkEventHistory.lastIndexOf("</ct>");
		checkEventHistory = checkEventHistory.replace("<ct>","").replace("</ct>","");
		// For Hebrew the letter 'n' is stripped from the text
		String language = Locale.getDefault().getLanguage();
		if(language.equalsIgnoreCase("he") || language.equalsIgnoreCase("iw")){
			checkEventHistory = checkEventHistory.replace("n", "");
		}
		// Once both markers are removed, the closing index moves left by the opening marker's
		// length: 15 - 4 = 11, so the span covers "history" at offsets 4 to 10 of "See history.".
		end = end - "<ct>".length();
		text.append(checkEventHistory);
		text.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				DialogSystemEventHistory thiz = (DialogSystemEventHistory)weakThis.get();
				if (thiz == null) {
					return;
				}
				thiz.mHasBeenConsumed = true;

				// Requires the host to be MainScreen. The first drawer item whose title matches
				// nav_drawer_items_4, ignoring case, gets the HistoryFragment at its index. If no
				// item matches, the dialog still dismisses without navigating.
				ArrayList<NavigationDrawerItem> navDrawerItems = ((MainScreen) getActivity()).navDrawerItems;
				for (int i = 0; i < navDrawerItems.size(); i++) {
					if (navDrawerItems.get(i).getTitle().equalsIgnoreCase(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_4))) {
						getActivity().setTitle(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_4));
						SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_4);
						HistoryFragment historyFragment = new HistoryFragment();
						((MainScreen) getActivity()).applyFragmentDialog(historyFragment, i);
						break;
					}
				}

				thiz.dismiss();
			}

			@Override
			public void updateDrawState(TextPaint ds) {

				// A non-default design controller supplies secondaryButtonColor, with -1 meaning
				// unset and falling back to the platform link colour; the underline is removed in
				// every case.
				DesignController currentDesignController = DesignController.getInstance(activity);
				if (currentDesignController != null && !(currentDesignController instanceof DefaultDesignController)) {
					int color = DesignController.getColor("secondaryButtonColor",-1);

					if (color != -1) {
						ds.setColor(color);
					} else {
						ds.setColor(ds.linkColor);
					}
				} else {
					ds.setColor(ds.linkColor);
				}

				ds.setUnderlineText(false);

			}
		},start,end, 0);
		// LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
		textViewGeneralMsg.setMovementMethod(LinkMovementMethod.getInstance());
		textViewGeneralMsg.setText(text, TextView.BufferType.SPANNABLE);


		// Only a non-default design controller restyles the dialog background and the positive
		// button; otherwise the inflated styling stays.
		DesignController currentDesignController = DesignController.getInstance(getActivity());
		if (currentDesignController != null && !(currentDesignController instanceof DefaultDesignController)) {
			ViewGroup rootLayout = (ViewGroup) view.findViewById(R.id.linearLayoutBackgroundDialog);
			currentDesignController.setScreenBackground(rootLayout);
			currentDesignController.styleMainButton(button);
		}

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
		// Requesting no title and a transparent window background lets the layout's own background
		// define the dialog's look.
		Window window = getDialog().getWindow();

		if(window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		// Back presses and outside touches cannot close the dialog, which leaves the buttons, the
		// link and onPause as the only ways out.
		setCancelable(false);

		textViewDialogTitle.setText(String.format(getResources().getString(R.string.system_armed_failed),eventName));



	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setDialogFragmentCallback(DialogFragmentCallback pinEnterListener) {
		mDialogFragmentCallback = pinEnterListener;
	}

	@Override
	public void onPause() {

		super.onPause();
		if(this.mHasBeenConsumed == false) {
			// Paused without having been consumed: report it as cancelled
			if(this.mDialogFragmentCallback != null) {
				this.mDialogFragmentCallback.onClick(this, DialogSystemEventHistory.WHICH_CANCEL);
			}

			if (this.mOnPinCodeEnterListener != null) {
				this.mOnPinCodeEnterListener.onPINCodeCancel();
			}

		}

		// Removes any pending close runnable when a handler is set, then dismisses, so the dialog
		// is closed after every pause.
		if (mHandlerClose != null) {
			mHandlerClose.removeCallbacks(this.mRunnableClose);
		}
		dismiss();
	}

	public void setSiteId(String mSiteId) {
		this.mSiteId = mSiteId;
	}
}
