/*
 * Shows a dialog that cannot be cancelled and reports a failed arming for a given event. It lists
 * each open zone passed in through setOpenZoneData and offers a link to the detectors screen of
 * the host MainScreen. onCreateView inflates the layout and wires the X button, the positive
 * button and the link span. onViewCreated then removes the window title and calls
 * populateFailReason, which sets the title and builds one section per zone. mHasBeenConsumed is
 * shared between the buttons and onPause: pausing while it is false reports a cancel to the
 * registered listeners, and the dialog is dismissed on every pause.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.DetectorsFragment;
import com.fendavel.irisco.model.NavigationDrawerItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogSystemOpenZone extends DialogFragment {

	/**
	 * Result codes for DialogFragmentCallback.onClick; this class only ever sends WHICH_CANCEL.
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
	 * Set true by the X and positive buttons before they dismiss; onPause reports a cancel only
	 * while it is still false.
	 */
	protected boolean mHasBeenConsumed;
	protected String mSiteId;

	private Handler mHandlerClose;
	private Runnable mRunnableClose;
	/**
	 * Kept by reference from setOpenZoneData and read once by populateFailReason, so it must be
	 * set before onViewCreated runs.
	 */
	private List<Zone> openZoneList;
	private LinearLayout rootDataView;
	private TextView textViewDialogTitle;
	private TextView textViewGeneralMsg;
	private String eventName = "";

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setOpenZoneData(ArrayList<Zone> openZoneList) {
		this.openZoneList = openZoneList;
	}

	/**
	 * Static, so the site name from the most recent newINSTANCE call is shared by all instances.
	 */
	public static String siteNameTemp;
	/**
	 * Passes the argument to RGSystem.getSite to store that site's name statically, and also hands
	 * it to the constructor as mSiteId.
	 */
	public static DialogSystemOpenZone newINSTANCE(String siteNameTemp) {
		DialogSystemOpenZone.siteNameTemp = RGSystem.getInstance().getSite(siteNameTemp).getName();

		return new DialogSystemOpenZone(siteNameTemp);
	}

	/**
	 * 
	 * @param siteId id of the site this dialog refers to
	 */
	public DialogSystemOpenZone(String siteId){
		super();
		mSiteId = siteId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);


	}
	/**
	 * Binds a list of strings to rows inflated from arm_failed_reason_section_item, one row per
	 * string, with the item count equal to the list size.
	 */
	private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

		private List<String> reasonCodes = new ArrayList<>();
		private LayoutInflater mInflater;
		RecyclerViewAdapter(Context context, List<String> data) {
			this.mInflater = LayoutInflater.from(context);
			// The empty default list is replaced by the given one, which is kept by reference.
			this.reasonCodes = data;
		}

		@Override
		@NonNull
		public RecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.arm_failed_reason_section_item, parent, false);
			return new RecyclerViewAdapter.ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerViewAdapter.ViewHolder holder, int position) {
			String reasonCode = reasonCodes.get(position);
			holder.reasonTextView.setText(reasonCode);
		}

		@Override
		public int getItemCount() {
			return reasonCodes.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			private TextView reasonTextView;

			ViewHolder(View itemView) {
				super(itemView);
				reasonTextView = itemView.findViewById(R.id.reason_text_view);
				// Each row registers its holder as its click listener, and that onClick has an
				// empty body, so tapping a row has no effect.
				itemView.setOnClickListener(this);
			}



			@Override
			public void onClick(View view) {

			}
		}
	}

	@Override
	public View onCreateView(@NonNull android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.dialog_system_open_zone, container, false);
		mButtonX = (ImageButton)view.findViewById(R.id.buttonXDialog);
		Button button = (Button)view.findViewById(R.id.buttonPositive);
		textViewDialogTitle = view.findViewById(R.id.textViewDialogTitle);
		textViewGeneralMsg = view.findViewById(R.id.textViewGeneralMsg);
		rootDataView = view.findViewById(R.id.root_data_view);
		final FragmentActivity activity = getActivity();
		button.setTypeface(ConstantsRisco.getTypefaceLatoRegular(activity.getAssets()));
		// The click handlers reach the fragment only through this weak reference and do nothing
		// once it has been cleared.
		WeakReference weakThis = new WeakReference(this);
		WeakReference weakActivity = new WeakReference(activity);

		mButtonX.setOnClickListener(v -> {

			DialogSystemOpenZone thiz = (DialogSystemOpenZone)weakThis.get();
			if (thiz == null) {
				return;
			}

			// Closing through the X button consumes the dialog
			thiz.mHasBeenConsumed = true;

			// Dismisses before notifying the callback with WHICH_CANCEL and the PIN listener with
			// onPINCodeCancel; the flag set above keeps onPause from sending these again.
			thiz.dismiss();
			if(thiz.mDialogFragmentCallback != null) {
				thiz.mDialogFragmentCallback.onClick(thiz, DialogSystemOpenZone.WHICH_CANCEL);
			}
			if (thiz.mOnPinCodeEnterListener != null) {
				thiz.mOnPinCodeEnterListener.onPINCodeCancel();
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogSystemOpenZone thiz = (DialogSystemOpenZone)weakThis.get();
				if (thiz == null) {
					return;
				}
				// The positive button consumes and closes the dialog without calling either
				// listener.
				thiz.mHasBeenConsumed = true;
				thiz.dismiss();

			}

		});

		SpannableStringBuilder _myStringBuilder = new SpannableStringBuilder();

		String systemFailDescription = RiscoApplication.getCurrentInstance().getString(R.string.system_fail_bypass__description);
		// start is taken before any marker is removed, and end after only <ct> is removed, so end
		// already points just past the link text. For "Tap <ct>here</ct> now", start is 4, the
		// intermediate string "Tap here</ct> now" gives end 8, and the span covers "here".
		int start = systemFailDescription.indexOf("<ct>");
		systemFailDescription = systemFailDescription.replace("<ct>","");
		int end= systemFailDescription.indexOf("</ct>");
		systemFailDescription = systemFailDescription.replace("</ct>","");
		_myStringBuilder.append(systemFailDescription);
		// The span is set only when the link does not begin at offset 0 and both markers were
		// found in order; otherwise the message is shown as plain text.
		if (start > 0 && end > start) {
			_myStringBuilder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					DialogSystemOpenZone thiz = (DialogSystemOpenZone)weakThis.get();
					if (thiz == null) {
						return;
					}
					// Requires a MainScreen host. The first drawer item whose title matches
					// nav_drawer_items_2, ignoring case, gets the DetectorsFragment at its index.
					// If none matches, nothing navigates.
					ArrayList<NavigationDrawerItem> navDrawerItems = ((MainScreen) getActivity()).navDrawerItems;
					for (int i = 0; i < navDrawerItems.size(); i++) {
						if (navDrawerItems.get(i).getTitle().equalsIgnoreCase(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_2))) {
							getActivity().setTitle(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_2));
							SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_2);
							DetectorsFragment detectorsFragment = new DetectorsFragment();
							((MainScreen) getActivity()).applyFragmentDialog(detectorsFragment, i);
							break;
						}
					}

					// A failure in dismiss is printed and swallowed, so the navigation that was
					// just made still stands.
					try {
						thiz.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void updateDrawState(TextPaint ds) {

					// Only a non-default design controller supplies the link colour from
					// secondaryButtonColor, where -1 means unset and falls back to the platform
					// link colour; the underline is always removed.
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
		}

		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		textViewGeneralMsg.setMovementMethod(LinkMovementMethod.getInstance());
		textViewGeneralMsg.setText(_myStringBuilder, TextView.BufferType.SPANNABLE);

		// A non-default design controller restyles the dialog background and the positive button;
		// the default one leaves the inflated look.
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
		// No title and a transparent window background let the inflated layout supply the dialog's
		// whole appearance.
		Window window = getDialog().getWindow();

		if(window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		// Back presses and outside touches cannot close the dialog.
		setCancelable(false);
		populateFailReason();
	}

	private void populateFailReason(){
		// The title is formatted with the current eventName, so setEventName must run before this.
		textViewDialogTitle.setText(String.format(getResources().getString(R.string.system_armed_failed),eventName));
		// A null or empty list hides the zone area as INVISIBLE, which still keeps its space, and
		// shows the general message. With zones, the message keeps whatever visibility the layout
		// gave it.
		if(openZoneList!=null && !openZoneList.isEmpty()) {
			rootDataView.setVisibility(View.VISIBLE);
			for(Zone eachZone:openZoneList) {
				// Each section is inflated without a parent, given full width and wrapped height,
				// and appended to rootDataView in list order.
				View inflate = LayoutInflater.from(getContext()).inflate(R.layout.arm_failed_reason_section, null);
				inflate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				TextView textViewSourceName = (TextView) inflate.findViewById(R.id.arm_fail_source_text_view);
				// The leading space separates the zone name from the circular drawable placed on
				// the left side of the text.
				textViewSourceName.setText(" "+eachZone.getZoneName());
				textViewSourceName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_circular_white,0,0,0);
				RecyclerView recyclerView = inflate.findViewById(R.id.arm_fail_reason_recycler_view);
				// Orientation 0 is DividerItemDecoration's horizontal orientation, paired here
				// with the vertical layout of a default LinearLayoutManager.
				recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0));
				recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
				rootDataView.addView(inflate);
			}

		}else{
			rootDataView.setVisibility(View.INVISIBLE);
			textViewGeneralMsg.setVisibility(View.VISIBLE);
		}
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
				this.mDialogFragmentCallback.onClick(this, DialogSystemOpenZone.WHICH_CANCEL);
			}

			if (this.mOnPinCodeEnterListener != null) {
				this.mOnPinCodeEnterListener.onPINCodeCancel();
			}

		}

		// Removes any pending close runnable when a handler exists, then dismisses, so a pause
		// always closes the dialog.
		if (mHandlerClose != null) {
			mHandlerClose.removeCallbacks(this.mRunnableClose);
		}
		dismiss();
	}

	public void setSiteId(String mSiteId) {
		this.mSiteId = mSiteId;
	}
}
