/*
 * Lists the site's cameras and zones in a sticky-header recycler list fed by a
 * DetectorsDataProvider, or shows an empty-list message when the provider has no items. A
 * broadcast receiver is registered in onCreate and unregistered in onDestroy; when detectors
 * change it rebuilds the provider data and reloads the list. A filter label opens
 * DialogChooseCamera, and the chosen row switches the provider's IP and PIR visibility before the
 * adapter is updated. Tapping a row replaces the frame container with a CameraFragment, going
 * through an NVR channel when the camera is reachable only via an NVR whose id matches.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.DetectorsDataProvider;
import com.fendavel.irisco.dialogs.DialogChooseCamera;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.utils.NvrCamera;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.DetectorListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.DetectorListItemViewHolder;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lannetor.base.IViewHolderFactory;
import lannetor.listeners.RecyclerItemClickListener;
import lannetor.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import lannetor.stickyheaders.helpers.LayoutManagerProvider;
import lannetor.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

public class CamerasFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
	/**
	 * Passed to DetectorsDataProvider.getInstance so the provider is obtained in its camera-screen
	 * mode.
	 */
	private static final boolean isCameraScreen = true;
	/**
	 * Also handed back to the dialog as the preselected row, so reopening the filter shows the
	 * last choice; only the dialog callback changes it.
	 */
	private int displayCameras = 0; // 0 - for all, 1 - for IP only, 2-PIR only.
	/**
	 * refreshListAccordingToSelectedPartition resets this to 0 on every call, so the list always
	 * loads partition 0 whatever the spinner picked.
	 */
	private int currentPartition;
	DetectorsDataProvider dataProvider;
	protected RecyclerView recyclerView;
	/**
	 * Captured once in onCreateView; populateRecyclerListView checks it so no adapter is attached
	 * to a recycler view that was never inflated.
	 */
	protected boolean isEmpty;

	/**
	 * Created by populateRecyclerListView even when the empty layout is shown, so a non-null
	 * adapter does not mean it is attached to a view.
	 */
	RecyclerViewEndlessStickyHeadersAdapter<DetectorItemViewModel, DetectorHeaderViewModel, DetectorListItemViewHolder, DetectorListItemHeaderViewHolder> adapter;
	private TextView textViewChooseCameras;
	/**
	 * Label of the last filter chosen in the dialog; null until a first choice, and restored onto
	 * the filter label in onResume.
	 */
	private String choosenItemListName = null;

	public static CamerasFragment newInstance()
	{
		return new CamerasFragment();
	}
	
	// Listen if there is change in the detectors, especially that one that brings the cameras
	private BroadcastReceiver detectorsHasChangedReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Broadcasts that arrive before any adapter exists are ignored; otherwise the rebuild
	    	// and reload run through runOnUiThread.
	    	if(adapter != null)
	    	{
    			getActivity().runOnUiThread(() ->
    			{
			    	// The data is rebuilt first so that the partition load that follows sees the
			    	// changed detectors.
			    	dataProvider.createData();
			    	refreshListAccordingToSelectedPartition();
    			});
	    	}
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		currentPartition = 0; // select the first partition
		dataProvider = DetectorsDataProvider.getInstance(isCameraScreen);
		// The receiver is registered on the activity, so onDestroy unregisters it from the same
		// activity.
		final IntentFilter filter = new IntentFilter("risco.detectors.broadcast");
		getActivity().registerReceiver(detectorsHasChangedReceiver, filter);
	}

	protected boolean isEmpty()
	{
		return dataProvider.isListEmpty();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// On the empty path recyclerView and textViewChooseCameras stay null and no adapter is
		// created here; onResume then creates the adapter, and its isEmpty check returns before
		// the recycler view is touched.
		isEmpty = isEmpty();
		if(isEmpty)
		{
			View parentView = inflater.inflate(R.layout.empty_list_layout, container, false);
			return populateEmptyView(parentView);
		}
    	
		final View parentView = inflater.inflate(R.layout.fragment_cameras, container, false);
		recyclerView = (RecyclerView)parentView.findViewById(R.id.recyclerViewCamerasFragment);		
		recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);

		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			// Only the list layout locks the activity to portrait; the empty layout returns
			// earlier and leaves the orientation as it was.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		populateRecyclerListView(getActivity());
		populateFilterSpinner(parentView);
		return parentView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The adapter is null here after onCreateView took the empty path, since that path never
		// calls populateRecyclerListView.
		if(adapter == null)
		{ // re-create the adapter if it is missing
			populateRecyclerListView(getActivity());
		}
		
		if(choosenItemListName != null)
		{
			textViewChooseCameras.setText(choosenItemListName);
		}
		
		// Reloads partition 0 into the adapter each time the fragment becomes visible, picking up
		// changes made while it was paused.
		refreshListAccordingToSelectedPartition();
       FragmentActivity activity = getActivity();
       ActionBar actionBar = activity.getActionBar();

       // The action bar is shown when no alarm is active or the active alarm is minimized; a
       // full-screen alarm leaves it as it is.
       if(actionBar != null)
       {// show the action bar unless an alarm is shown in full
           MainScreen mainScreen = (MainScreen)activity;
           if(mainScreen.getAlarmManager().isAlarmActivated() == false
             ||(mainScreen.getAlarmManager().isAlarmMinimized()))
           {
               actionBar.show();
           }
       }

       // Asks the activity to rebuild its options menu for this screen.
       activity.invalidateOptionsMenu();

       if(activity instanceof MainScreen)
       {
           MainScreen mainActivity = (MainScreen)activity;
           mainActivity.updateStatusbar(this);
       }
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy()
	{	
		// Matches the registration in onCreate and runs before super.onDestroy.
		getActivity().unregisterReceiver(detectorsHasChangedReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// The home/up button acts like the back key.
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Picking the current position does nothing. Because every refresh resets currentPartition
		// to 0, choosing position 2 stores 2, the refresh puts 0 back, and choosing 2 again
		// refreshes again.
		if(position == currentPartition)
        {
            return;
        }

        currentPartition = position;
        refreshListAccordingToSelectedPartition();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	private void populateRecyclerListView(FragmentActivity activity)
	{
		// The adapter uses these factories to wrap inflated header and row views in their view
		// holders.
		IViewHolderFactory<DetectorHeaderViewModel, DetectorListItemHeaderViewHolder> headerViewHolderFactory = new IViewHolderFactory<DetectorHeaderViewModel, DetectorListItemHeaderViewHolder>()
        {
            @Override
            public DetectorListItemHeaderViewHolder create(View v)
            {
                return new DetectorListItemHeaderViewHolder(v);
            }
        };

        IViewHolderFactory<DetectorItemViewModel, DetectorListItemViewHolder> itemViewHolderFactory = new IViewHolderFactory<DetectorItemViewModel, DetectorListItemViewHolder>()
        {
            @Override
            public DetectorListItemViewHolder create(View v)
            {
                return new DetectorListItemViewHolder(v);
            }
        };
        
        // The adapter reads straight from dataProvider, inflating detector_list_item_header for
        // headers and camera_list_item for rows.
        adapter = new RecyclerViewEndlessStickyHeadersAdapter<DetectorItemViewModel, DetectorHeaderViewModel, DetectorListItemViewHolder, DetectorListItemHeaderViewHolder>(dataProvider,
        		R.layout.detector_list_item_header, R.layout.camera_list_item, itemViewHolderFactory, headerViewHolderFactory);

        // With the empty layout there is no recycler view, so the adapter is kept but not attached
        // and no listeners are added.
        if(isEmpty)
        {
        	return;
        }
        
        recyclerView.setAdapter(adapter);
        RecyclerSimpleHeadersDecoration headersDecor = new RecyclerSimpleHeadersDecoration<>(adapter);
        recyclerView.addItemDecoration(headersDecor);
        // The click listener holds the activity only weakly; a tap after the activity is collected
        // is ignored.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        
        // detectors data management on item click
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(View view, int position)
            {
            	try
            	{
            		FragmentActivity activity = weakActivity.get();
            		if(activity == null)
            		{
            			return;
            		}

            		// A null item for the tapped position ends the handler without opening
            		// anything.
            		DetectorItemViewModel detectorItemModel = adapter.getItem(position);

            		if(detectorItemModel == null)
            		{
            			return;
            		}
            		
	            	IpCamera ipCamera = null;
	            	int cameraId = 0;            	
	            	String title = null;
	            	
					// Not a camera item: the item is a zone
					if (!detectorItemModel.isCamera())
					{
						Zone zone = (Zone)detectorItemModel.getItem();
						title = zone.getZoneName();
						cameraId = zone.getZoneID();
					} else
					{
						ipCamera = (IpCamera)detectorItemModel.getItem();
						title = ipCamera.getName();
						cameraId = ipCamera.getId();
					}
					
					// In case the camera is only via nvr
					boolean shouldDisplayNvrCamera = ipCamera != null && ipCamera.isOnlyViaNvr();
					// For example, an NVR-only camera whose NVR id is 3 uses the first NVR in the
					// site details whose id is 3.
					if(shouldDisplayNvrCamera)
					{
						NVR nvrCamera = null;
						
						// find the nvr for displaying the camera.
						ArrayList<NVR> nvrs = RGSystem.getInstance().getSiteDetails().getNVRs();
						for (NVR nvr : nvrs)
						{
							// get the correct nvr
							if(nvr.getId() == ipCamera.getNvrId())
							{
								nvrCamera = nvr;
								break;
							}
						}
						
						// If no NVR in the site details matches, the camera is opened by id alone,
						// as for cameras that are not NVR-only.
						if(nvrCamera != null)
						{
							displayCamera(activity, ipCamera, title, nvrCamera);
						}
						else
						{
							// if nvr is null
							displayCamera(activity, cameraId, title);
						}
					}
					else
					{	// camera is not via nvr
						displayCamera(activity, cameraId, title);
					}
            	}
            	catch(Exception e)
            	{
            		// Any exception while handling the tap is printed and the tap is dropped.
            		e.printStackTrace();
            	}
            }
        }));
	}
	
	private View populateEmptyView(View parentView)
	{
		TextView imageListEmpty = (TextView) parentView.findViewById(R.id.emptyListViewMessage);
		imageListEmpty.setText(R.string.empty_camera_list);
		DesignController designController = DesignController.getInstance(getActivity());
		// Designs other than the default tint the message background with
		// menuScreenBackgroundColor, with white as the fallback.
		if (!(designController instanceof DefaultDesignController))
		{
			DesignController.setColor(imageListEmpty.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
		}
		return parentView;
	}

	private void populateFilterSpinner(View parentView)
	{
		RelativeLayout relativeLayoutSortCameras = (RelativeLayout) parentView.findViewById(R.id.relativeLayoutSortCamerasFragment);
		textViewChooseCameras = (TextView) parentView.findViewById(R.id.textViewChooseCamerasFragmentDetectors);
		textViewChooseCameras.setVisibility(View.VISIBLE);

		DesignController designController = DesignController.getInstance(getActivity());
		if (designController != null)
		{
			designController.setTabViewBackgroundColor(relativeLayoutSortCameras);
		}
		// The dialog callback holds the fragment only weakly and changes nothing once it has been
		// collected.
		final WeakReference<CamerasFragment> reference = new WeakReference<>(this);
		textViewChooseCameras.setOnClickListener(view ->
		{
			DialogChooseCamera chooseDialog = new DialogChooseCamera();
			chooseDialog.setSelectedPosition(displayCameras);
			chooseDialog.setDialogFragmentCallback((dialog, selectedPosition) ->
			{
				CamerasFragment fragment = reference.get();
				if (fragment == null)
				{
					return;
				}
				String selectedItemName = fragment.getString(R.string.all_cameras);
				fragment.displayCameras = selectedPosition;

				// Position 0 shows both kinds with the all_cameras label, 1 shows IP only and 2
				// shows PIR only. Any other position still stores it and the all_cameras label but
				// leaves the provider flags as they were.
				if (0 == selectedPosition)
				{
					fragment.dataProvider.setShouldShowIpCameras(true);
					fragment.dataProvider.setShouldShowPirCameras(true);
				} else
				{
					if (1 == selectedPosition)
					{
						fragment.dataProvider.setShouldShowIpCameras(true);
						fragment.dataProvider.setShouldShowPirCameras(false);
						selectedItemName = fragment.getString(R.string.ip_camera);
					} else
					{
						if (2 == selectedPosition)
						{
							fragment.dataProvider.setShouldShowIpCameras(false);
							fragment.dataProvider.setShouldShowPirCameras(true);
							selectedItemName = fragment.getString(R.string.pir_camera);
						}
					}
				}

				fragment.choosenItemListName = selectedItemName;
				// The data is rebuilt with the new flags, and the adapter gets the whole provider,
				// not the result of loadByPartition.
				fragment.dataProvider.createData();
				fragment.adapter.update(fragment.dataProvider);
				fragment.textViewChooseCameras.setText(selectedItemName);
				dialog.dismiss();
			});
			// Shown through the activity's support fragment manager with no tag.
			chooseDialog.show(getActivity().getSupportFragmentManager(), null);
        });
	}	

	/**
     *  Get the correct data according to the selected partition and call the refresh method to update the list.
     */
    final void refreshListAccordingToSelectedPartition()
    {
    	// Always use the first partition
    	currentPartition = 0;
    	// Before an adapter exists there is nothing to update; onResume reloads the list once one
    	// is created.
    	if(adapter != null)
    	{
    		adapter.update(dataProvider.loadByPartition(currentPartition));
    	}
	}
	
	/**
	 * Displays an IP camera, through the given nvr if it is not null.
	 */
	private void displayCamera(FragmentActivity activity, IpCamera ipCamera, String cameraName, NVR nvr)
	{
		NvrCamera nvrCamera = null;
		// With an NVR, the RiscoDahuaP2PNvr instance from getInstance is repointed at this NVR and
		// wrapped with the camera's channel number and id. With a null NVR, the camera fragment
		// gets a null NvrCamera.
		if(nvr != null)
		{	//If this is the case we operate the camera via dahua.
			final int ipCameraId = ipCamera.getId();
			final int nvrChannel = ipCamera.getNvrChannelNo();
			
			final RiscoDahuaP2PNvr dahuaNvr = RiscoDahuaP2PNvr.getInstance();
			dahuaNvr.setNvr(nvr);
			nvrCamera = new NvrCamera(dahuaNvr, nvrChannel, ipCameraId);
		}
		
		final int ipCameraId = ipCamera.getId();
		// Both overloads build the same CameraFragment from the camera id; only this one attaches
		// an NvrCamera.
		final CameraFragment cameraFragment = new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE, ipCameraId);
		cameraFragment.setNvrCamera(nvrCamera);
		
		// And then, make the transaction between fragments
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, cameraFragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name())
                .addToBackStack(null).commit();
        // The replacement is added to the back stack, so back returns to this list; the activity
        // title becomes the camera or zone name.
        activity.setTitle(cameraName);
        
        // SharedState keeps -1 as the title resource id and the name as the title string.
        SharedState.setActionBarTitleStringResourceId(-1);
        SharedState.setActionBarTitleString(cameraName);
	}
	
	/**
	 * Displays the camera with the given id.
	 */
	private void displayCamera(FragmentActivity activity, int ipCameraId, String cameraName)
	{
		// Used for zones, for cameras that are not NVR-only, and for NVR-only cameras whose NVR
		// was not found.
		final CameraFragment cameraFragment = new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE, ipCameraId);
		
		// And then, make the transaction between fragments
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, cameraFragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name())
                .addToBackStack(null).commit();
        activity.setTitle(cameraName);
        
        SharedState.setActionBarTitleStringResourceId(-1);
        SharedState.setActionBarTitleString(cameraName);
	}
}
