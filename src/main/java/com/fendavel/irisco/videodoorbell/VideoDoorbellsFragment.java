/*
 * Shows the video doorbells in a sticky-header RecyclerView and sends taps to a live call, history
 * or settings screen. onCreate gets the data provider and registers a broadcast receiver that
 * rebuilds the data when detectors change. onCreateView inflates either an empty-list layout or
 * the list with its filter chooser. The live-call and settings paths check RECORD_AUDIO first;
 * when a request is needed, a callback is parked in SharedState and the flow resumes from there.
 * Next comes an optional PIN dialog, and then frame_container is replaced with the target
 * fragment. currentPartition and displayCameras decide what the adapter shows.
 */
package com.fendavel.irisco.videodoorbell;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.VideoDoorbellDataProvider;
import com.fendavel.irisco.dialogs.DialogChooseVideodoorbell;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.model.VideoDoorbellHeaderViewModel;
import com.fendavel.irisco.model.VideoDoorbellItemViewModel;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.VideoDoorbellListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.VideoDoorbellListItemViewHolder;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

import lannetor.base.IViewHolderFactory;
import lannetor.listeners.RecyclerItemClickListener;
import lannetor.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import lannetor.stickyheaders.helpers.LayoutManagerProvider;

public class VideoDoorbellsFragment  extends Fragment implements AdapterView.OnItemSelectedListener {


	private static final String TAG = VideoDoorbellsFragment.class.getSimpleName();
	/**
	 * A constant passed to VideoDoorbellDataProvider.getInstance; it is fixed at true, so the
	 * provider is always requested in this mode.
	 */
	private static final boolean isVideoDoorbell = true;


	/**
	 * Set only in the non-empty branch of onCreateView; displayCamera later casts it to
	 * MainScreen.
	 */
	private FragmentActivity mActivity;
	protected RecyclerView recyclerView;
	private RecyclerViewEndlessStickyHeadersAdapter<VideoDoorbellItemViewModel,VideoDoorbellHeaderViewModel, VideoDoorbellListItemViewHolder, VideoDoorbellListItemHeaderViewHolder> adapter;
	/**
	 * Index of the selected partition, reset to 0 in onCreate and changed only by onItemSelected;
	 * loadByPartition reads it on every refresh.
	 */
	private int currentPartition;
	private VideoDoorbellDataProvider dataProvider;
	/**
	 * A snapshot taken at view creation; populateRecyclerListView attaches the adapter only when
	 * this is false.
	 */
	protected boolean isEmpty;
	/**
	 * Assigned in populateFilterSpinner; the filter dialog callback writes the label of the
	 * current choice into it.
	 */
	private TextView textViewChooseCameras ;

	/**
	 * The last filter choice: 0 shows all, 1 shows IP only, 2 shows PIR only. It is handed back to
	 * the dialog as the preselected position.
	 */
	private int displayCameras = 0;


	/**
	 * Takes no arguments; all setup happens in the lifecycle callbacks below.
	 */
	public static VideoDoorbellsFragment newInstance(){
		return new VideoDoorbellsFragment();
	}

	/*
	 * Get new Zones when Sensors are added or removed.
	 */
	private BroadcastReceiver detectorsHasChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// adapter is null when the empty layout was shown or no view exists yet, so there is
			// no list to refresh and the broadcast is dropped.
			if (adapter == null)
				return;

            // runOnUiThread makes sure the data rebuild and the adapter update happen on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The data is rebuilt before the partition refresh, so loadByPartition works
                    // from the new detector set.
                    dataProvider.createData();
					refreshListAccordingToSelectedPartition();
                }
            });
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Every new instance starts on partition 0, the first position of the selector.
        currentPartition = 0;
		// The fragment keeps this one provider reference for the list, the filter flags and the
		// position lookups in the click handlers.
		dataProvider = VideoDoorbellDataProvider.getInstance(isVideoDoorbell);
		IntentFilter filter = new IntentFilter("risco.detectors.broadcast");
		// Registered on the host activity and unregistered in onDestroy, so the receiver lives
		// through view recreation and ends with the fragment.
		getActivity().registerReceiver(detectorsHasChangedReceiver, filter);

	}

	protected boolean isEmpty(){
		return dataProvider.isListEmpty();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Checked once per view creation. If doorbells appear later, the empty layout stays until
		// the view is recreated.
		isEmpty = isEmpty();
		if (isEmpty) {
			View rootView = inflater.inflate(R.layout.empty_list_layout, container, false);
			// This branch leaves recyclerView, adapter and mActivity unset; the receiver and
			// refreshListAccordingToSelectedPartition both skip when adapter is null.
			return populateEmptyView(rootView);
		} else {
			View rootView = inflater.inflate(R.layout.fragment_videodoorbells, container, false);

			recyclerView = rootView.findViewById(R.id.recyclerViewCamerasFragment);
			recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(getActivity()));
			// Tells the RecyclerView that its size does not depend on adapter content, so item
			// changes do not force a new layout of the list itself.
			recyclerView.setHasFixedSize(true);
			mActivity = getActivity();

			if (getActivity() != null) {
				// Locks the activity to portrait while the list is shown; nothing in this class
				// sets the orientation back.
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// recyclerView has to be assigned above, because this call sets the adapter on it.
			populateRecyclerListView(getActivity());
			populateFilterSpinner(rootView);
			return rootView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so returning from a pushed screen shows the current partition's
		// data again.
		refreshListAccordingToSelectedPartition();
		FragmentActivity activity = getActivity();

		// The platform action bar is shown only when no alarm is activated or the alarm is
		// minimized; the host is assumed to be MainScreen.
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			MainScreen callingActivity = (MainScreen) activity;
			if (!callingActivity.getAlarmManager().isAlarmActivated() || callingActivity.getAlarmManager().isAlarmMinimized()) {
				actionBar.show();
			}
		}

		// Asks the activity to rebuild its options menu for this screen.
		activity.invalidateOptionsMenu();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {

		// Mirrors the registration in onCreate; it runs before super.onDestroy while getActivity
		// is still available.
		getActivity().unregisterReceiver(detectorsHasChangedReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The Up/home item behaves like Back. Any other item returns false, so other handlers can
		// take it.
		if (item.getItemId() == android.R.id.home)
		{
			getActivity().onBackPressed();

			return true;
		}
		return false;
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		// Choosing the current position again does nothing. For example, with currentPartition 0,
		// selecting position 2 sets it to 2 and refreshes with loadByPartition(2).
		if (position == currentPartition)
			return;

		currentPartition = position;
		refreshListAccordingToSelectedPartition();
	}
		
	
	/**
	 * View holders keep their listeners, so the listeners hold only weak references; the list then
	 * does not keep the fragment or activity alive.
	 */
	private void populateRecyclerListView(FragmentActivity fragmentActivity){

		final WeakReference<FragmentActivity> weakFragmentActivity = new WeakReference<FragmentActivity>(fragmentActivity);
		final WeakReference<VideoDoorbellsFragment> weakFragment = new WeakReference<VideoDoorbellsFragment>(this);

		//region ViewHolderFactories

		IViewHolderFactory<VideoDoorbellHeaderViewModel, VideoDoorbellListItemHeaderViewHolder> headerFactory
				= new IViewHolderFactory<VideoDoorbellHeaderViewModel, VideoDoorbellListItemHeaderViewHolder>() {
			@Override
			public VideoDoorbellListItemHeaderViewHolder create(View view) {
				return new VideoDoorbellListItemHeaderViewHolder(view);
			}
		};


		IViewHolderFactory<VideoDoorbellItemViewModel, VideoDoorbellListItemViewHolder> itemFactory
				= new IViewHolderFactory<VideoDoorbellItemViewModel, VideoDoorbellListItemViewHolder>() {
			@Override
			public VideoDoorbellListItemViewHolder create(View view) {
				// Three listeners are passed in order: the first opens live view, the second opens
				// history and the third opens settings.
				return new VideoDoorbellListItemViewHolder(view,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
								VideoDoorbellsFragment videoDoorbellsFragment = weakFragment.get();
								// Drops taps that arrive after the fragment was collected or
								// detached.
								if(videoDoorbellsFragment == null || !videoDoorbellsFragment.isAdded()){
									return;
								}
								videoDoorbellsFragment.listItemClick(weakFragmentActivity, position);
                            }
                        },
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {

								FragmentActivity callingActivity = weakFragmentActivity.get();
								if(callingActivity == null){
									return;
								}

								DoorbellHistoryFragment doorbellHistoryFragment = new DoorbellHistoryFragment();
								// The history screen gets the doorbell at the tapped position in
								// the provider's item list. The transaction is added to the back
								// stack, so Back returns to this list.
								doorbellHistoryFragment.setDoorbell((RiscoDoorbell) dataProvider.getItems().get(position).getItem());
								callingActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, doorbellHistoryFragment).
										addToBackStack(null).commit();
                            }
                        },
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
								FragmentActivity callingActivity = weakFragmentActivity.get();
								if(callingActivity == null){
									return;
								}

								VideoDoorbellsFragment videoDoorbellsFragment = weakFragment.get();
								if(videoDoorbellsFragment == null || !videoDoorbellsFragment.isAdded()){
									return;
								}
								videoDoorbellsFragment.settingItemClick(weakFragmentActivity, position);
                            }
                        });
			}
		};

		//endregion

		adapter = new RecyclerViewEndlessStickyHeadersAdapter<>(dataProvider,
				R.layout.detector_list_item_header,R.layout.camera_list_item,
				itemFactory, headerFactory);

		// An empty snapshot means recyclerView was never inflated, so the adapter is built but not
		// attached.
		if(isEmpty == false)
			recyclerView.setAdapter(adapter);
	}

	/**
	 * Looks up the view model at the position, makes sure audio permission is granted, then goes
	 * to openDoorbellSetting either directly or through the parked callback.
	 */
	private void settingItemClick(WeakReference<FragmentActivity> weakFragmentActivity, int itemPosition){

		final FragmentActivity callingActivity = weakFragmentActivity.get();
		if(callingActivity == null){
			return;
		}

		VideoDoorbellItemViewModel itemViewModel = adapter.getItem(itemPosition);

		// No view model at this position, so the tap is ignored.
		if(itemViewModel == null){
			return;
		}

		final RiscoDoorbell obj = (RiscoDoorbell) itemViewModel.getItem();
		final String selectedName = obj.getName();

		// Runtime permissions exist from API 23. Below that, permissions are granted at install,
		// so the flow continues at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = ContextCompat.checkSelfPermission(callingActivity,
					Manifest.permission.RECORD_AUDIO);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				CameraFragment.setAtomicPause(false);

				// Weak references keep the parked callback from pinning the fragment or activity
				// while the permission dialog is open.
				final WeakReference<VideoDoorbellsFragment> weakFragment = new WeakReference<VideoDoorbellsFragment>(this);
				final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(callingActivity);

				Runnable callback = new Runnable() {
					@Override
					public void run() {
						FragmentActivity callingActivity = weakActivity.get();
						if(callingActivity == null){
							return;
						}

						VideoDoorbellsFragment temp = weakFragment.get();

						if(temp == null){
							return;
						}

						// Runs the same step as the granted branch, but only if both the activity
						// and the fragment still exist.
						temp.openDoorbellSetting(callingActivity, obj, selectedName);
					}
				};
				// Runs once the audio permission request (code 5) is answered
				SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_RECORD_AUDIO, callback);
				ActivityCompat.requestPermissions(callingActivity, new String[] {Manifest.permission.RECORD_AUDIO}, ConstantsRisco.PERMISSION_RECORD_AUDIO);
			}
			else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				openDoorbellSetting(callingActivity, obj, selectedName);
			}
		}
		else{
			openDoorbellSetting(callingActivity, obj, selectedName);
		}
	}

	/**
	 * If the system requires a PIN, the settings screen opens only after a correct PIN. Otherwise
	 * it opens at once. Both paths build the same arguments and transaction.
	 */
	private void openDoorbellSetting(FragmentActivity callingActivity, RiscoDoorbell riscoDoorbell, String selectedName){

		if (RGSystem.getInstance().shouldEnterPinCode()) {
			final WeakReference<VideoDoorbellsFragment> weakThis = new WeakReference<VideoDoorbellsFragment>(this);
			// The PIN dialog is keyed by the current site's id, turned into a string.
			DialogPinCode pincode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			pincode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
				@Override
				public void onCorrectPINCodeEntered() {
					VideoDoorbellsFragment temp = weakThis.get();
					if(temp == null){
						return;
					}

					String name = VideoDoorbellSettingFragment.class.getSimpleName();
					Fragment videodoorbellSettingFragment = new VideoDoorbellSettingFragment();
					Bundle args = new Bundle();
					// VideoDoorbellSettingFragment reads the doorbell as a Serializable under the
					// key DOOR_DATA.
					args.putSerializable("DOOR_DATA", riscoDoorbell);
					videodoorbellSettingFragment.setArguments(args);

					MainScreen activity = (MainScreen) getActivity();
					// Unlocks and then hides the action bar before the settings screen is shown.
					activity.actionBarLock(false);
					activity.actionBarHide();

					// Both the tag and the back stack name are the class's simple name, so the
					// entry can be found by tag or popped by name.
					callingActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, videodoorbellSettingFragment, name)
							.addToBackStack(name).commit();
				}

				@Override
				public void onPINCodeCancel() {

				}
			});
			pincode.show(getActivity().getSupportFragmentManager(), null);
		} else {
			String name = VideoDoorbellSettingFragment.class.getSimpleName();
			Fragment videodoorbellSettingFragment = new VideoDoorbellSettingFragment();
			Bundle args = new Bundle();
			args.putSerializable("DOOR_DATA", riscoDoorbell);
			videodoorbellSettingFragment.setArguments(args);

			MainScreen activity = (MainScreen) getActivity();
			activity.actionBarLock(false);
			activity.actionBarHide();

			callingActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, videodoorbellSettingFragment, name).
					addToBackStack(name).commit();
		}
	}

	/**
	 * The item behind a position can be a Zone or a doorbell. For a Zone, riscoDoorbell stays null
	 * and only the zone name is taken.
	 */
	private void listItemClick(WeakReference<FragmentActivity> weakFragmentActivity, int itemPosition){

		final FragmentActivity callingActivity = weakFragmentActivity.get();
		if(callingActivity== null){
			return;
		}

		VideoDoorbellItemViewModel itemViewModel = adapter.getItem(itemPosition);

		if(itemViewModel == null){
			return;
		}

		final String selectedName;
		RiscoDoorbell riscoDoorbell = null;

		if(itemViewModel.isCamera() == false){
			Zone obj = (Zone) itemViewModel.getItem();
			selectedName = obj.getZoneName();
			obj.getZoneID();
		}
		else{
			riscoDoorbell = (RiscoDoorbell) itemViewModel.getItem();
			selectedName = riscoDoorbell.getName();
			riscoDoorbell.getId();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = ContextCompat.checkSelfPermission(callingActivity,
					Manifest.permission.RECORD_AUDIO);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				CameraFragment.setAtomicPause(false);

				final WeakReference<VideoDoorbellsFragment> weakFragment = new WeakReference<VideoDoorbellsFragment>(this);
				final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(callingActivity);
				// A final copy is needed because riscoDoorbell is reassigned above, so the
				// anonymous Runnable cannot capture it directly.
				final RiscoDoorbell  callRiscoDoorbell = riscoDoorbell;

				Runnable callback = new Runnable() {
					@Override
					public void run() {
						FragmentActivity callingActivity = weakActivity.get();
						if(callingActivity == null){
							return;
						}

						VideoDoorbellsFragment temp = weakFragment.get();

						if(temp == null){
							return;
						}

						temp.displayCamera(callingActivity, callRiscoDoorbell, selectedName);
					}
				};
				// Runs once the audio permission request (code 5) is answered
				SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_RECORD_AUDIO, callback);
				ActivityCompat.requestPermissions(callingActivity, new String[] {Manifest.permission.RECORD_AUDIO}, ConstantsRisco.PERMISSION_RECORD_AUDIO);
			}
			else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				displayCamera(callingActivity, riscoDoorbell, selectedName);
			}
		}
		else{
			displayCamera(callingActivity, riscoDoorbell, selectedName);
		}

	}
	
	/**
	 * Fills the empty-list layout with the doorbell-specific message.
	 */
	private View populateEmptyView(View rootView){
		TextView emptyListViewMessage = (TextView) rootView.findViewById(R.id.emptyListViewMessage);
		emptyListViewMessage.setText(R.string.empty_doorbell_list);

		// Only a non-default design controller recolors the message background, using
		// screenBackgroundColor with white as the fallback.
		if ((DesignController.getInstance(getActivity()) instanceof DefaultDesignController) == false) {
			DesignController.setColor(emptyListViewMessage.getBackground(), "screenBackgroundColor", Color.WHITE);
		}
		return rootView;
	}

	/*
	 * Set up the doorbell filter chooser.
	 */
	private void populateFilterSpinner(View rootView) {

		RelativeLayout relativeLayoutSortCameraFragment = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSortCamerasFragment);
		textViewChooseCameras = (TextView) rootView.findViewById(R.id.textViewChooseCamerasFragmentDetectors);
		// The chooser label is forced visible.
		textViewChooseCameras.setVisibility(View.VISIBLE);

		DesignController designController = DesignController.getInstance(getActivity());
		if(designController != null)
		{
			designController.setTabViewBackgroundColor(relativeLayoutSortCameraFragment);
		}

		final WeakReference<VideoDoorbellsFragment> weakThis = new WeakReference<VideoDoorbellsFragment>(this);

		textViewChooseCameras.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				DialogChooseVideodoorbell dialogChooseVideodoorbell = new DialogChooseVideodoorbell();
				// Reopening the dialog shows the last choice already selected.
				dialogChooseVideodoorbell.setSelectedPosition(displayCameras);
				dialogChooseVideodoorbell.setDialogFragmentCallback(new DialogFragmentCallback() {

					@Override
					public void onClick(DialogFragment dialog, int which) {
						VideoDoorbellsFragment videoDoorbellsFragment = weakThis.get();
						if(videoDoorbellsFragment == null){
							return;
						}

						String sortedText = videoDoorbellsFragment.getString(R.string.all_videodoorbell);
						// For which = 2, IP cameras are hidden, PIR cameras are shown and the
						// label becomes videodoorbell_two. Any value other than 0, 1 or 2 leaves
						// the flags unchanged and keeps the "all" label.
						displayCameras = which;

						if(0 == which){
							dataProvider.setShouldShowIpCameras(true);
							dataProvider.setShouldShowPirCameras(true);
						}
						else if(1 == which)
						{
							dataProvider.setShouldShowIpCameras(true);
							dataProvider.setShouldShowPirCameras(false);
							sortedText = videoDoorbellsFragment.getString(R.string.videodoorbell_one);
						}
						else if(2 == which)
						{
							dataProvider.setShouldShowIpCameras(false);
							dataProvider.setShouldShowPirCameras(true);
							sortedText = videoDoorbellsFragment.getString(R.string.videodoorbell_two);
						}

						// The flags only take effect after createData rebuilds the provider's
						// items. The adapter is then updated from the provider itself, not through
						// loadByPartition.
						dataProvider.createData();
						adapter.update(dataProvider);

						videoDoorbellsFragment.textViewChooseCameras.setText(sortedText);
						// The dialog closes only after the data and the label are updated.
						dialog.dismiss();
					}
				});
				dialogChooseVideodoorbell.show(getActivity().getSupportFragmentManager(), null);
			}
    	});
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Does nothing when the list was never built. Otherwise the adapter receives whatever provider
	 * loadByPartition returns for the current index.
	 */
	private void refreshListAccordingToSelectedPartition(){
		if(adapter != null){
			VideoDoorbellDataProvider newProvider = dataProvider.loadByPartition(currentPartition);
			adapter.update(newProvider);
		}
	}

	/**
	 * Opens CallLiveFragment for the doorbell, behind a PIN dialog when the system requires one.
	 * Cancelling the PIN keeps the list on screen.
	 */
	private void displayCamera(FragmentActivity callingActivity, RiscoDoorbell riscoDoorbell, String selectedName){

		if (RGSystem.getInstance().shouldEnterPinCode()) {
			final WeakReference<VideoDoorbellsFragment> weakThis = new WeakReference<VideoDoorbellsFragment>(this);
			DialogPinCode pincode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			pincode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
				@Override
				public void onCorrectPINCodeEntered() {
					VideoDoorbellsFragment temp = weakThis.get();
					if(temp == null){
						return;
					}

					System.out.println("doorbell----->"+riscoDoorbell.toString());
					Fragment callLiveFragment = new CallLiveFragment();
					Bundle args = new Bundle();
					// CallLiveFragment gets the doorbell under DOOR_DATA and the string "no" under
					// DOOR_DATA_CALL.
					args.putSerializable("DOOR_DATA", riscoDoorbell);
                    args.putString("DOOR_DATA_CALL", "no");
					callLiveFragment.setArguments(args);

					// Uses the activity saved in onCreateView; it is cast to MainScreen to lock
					// and hide the action bar.
					MainScreen TemporalmActivity = (MainScreen)(mActivity);
					TemporalmActivity.actionBarLock(false);
					TemporalmActivity.actionBarHide();

					// Tagged with the class name but pushed with an unnamed back stack entry,
					// unlike the settings screen.
					callingActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, callLiveFragment, CallLiveFragment.class.getSimpleName()).
							addToBackStack(null).commit();
				}

				@Override
				public void onPINCodeCancel() {

				}
			});
			pincode.show(getActivity().getSupportFragmentManager(), null);
		} else {
			System.out.println("doorbell----->"+riscoDoorbell.toString());
			Fragment callLiveFragment = new CallLiveFragment();
			Bundle args = new Bundle();
			args.putSerializable("DOOR_DATA", riscoDoorbell);
            args.putString("DOOR_DATA_CALL", "no");
			callLiveFragment.setArguments(args);

			MainScreen TemporalmActivity = (MainScreen)(mActivity);
			TemporalmActivity.actionBarLock(false);
			TemporalmActivity.actionBarHide();

			// Same transaction as the PIN path: Back pops the live call and returns to this list.
			callingActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, callLiveFragment, CallLiveFragment.class.getSimpleName()).
					addToBackStack(null).commit();
		}
	}



}
