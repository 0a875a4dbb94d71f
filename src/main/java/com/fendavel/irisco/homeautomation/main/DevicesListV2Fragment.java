/*
 * Smart Home V2 version of the device list. It shows one group's devices in an expanded
 * ExpandableListView backed by DevicesListAdapterV2, or an empty message when there are no
 * devices. Instead of a broadcast, the fragment observes the HA manager's live device array as a
 * LiveData Observer. That observer is registered in onCreateView and onResume, and removed in
 * onPause. onChanged rebuilds the adapter when the device count changes; otherwise it redraws only
 * the visible rows whose lastUpdated value differs. onPause saves the scroll position for
 * onResume, and both calls switch RGSystem's refresh state.
 */
package com.fendavel.irisco.homeautomation.main;

import android.app.ActionBar;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.DevicesListAdapterV2;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.rules.RulesListFragmentV2;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

public class DevicesListV2Fragment extends Fragment implements Observer<RiscoProtoBuffer.DeviceArray> {

    // Debugging
    private static final String    TAG = "DevicesListFragment";

    /**
     * Stays null when the empty layout was shown, and onChanged returns early in that case.
     */
    private DevicesListAdapterV2 deviceGroupElementsListAdapter;
    private ExpandableListView expandableListViewDeviceGroupElements;
    /**
     * First visible position saved by onPause and restored by onResume; it starts at 0.
     */
    private int                    index = 0;

    public DevicesListV2Fragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // check for the ha devices
        HAManager ham = RGSystem.getInstance().getHaManager();
        // With no manager, or a null or empty device list, only the message view is built. The
        // list, adapter and live-data observer are then not set up.
        if (ham == null || ham.getDevices() == null || ham.getDevices().size() == 0)
        {
            View rootView = inflater.inflate(R.layout.empty_list_layout, container, false);

            // get view
            TextView textView = (TextView) rootView.findViewById(R.id.emptyListViewMessage);
            textView.setText(R.string.empty_ha_list);

            return rootView;
        }

        final View rootView = inflater.inflate(R.layout.ha_devide_group_elements_list_fragment_layout,
                container, false);

        expandableListViewDeviceGroupElements = (ExpandableListView) rootView
                .findViewById(R.id.expandableListViewDeviceGroupElements);

        RelativeLayout sectionsFooter =  rootView.findViewById(R.id.relativeLayoutSectionsFooter);

        Button buttonGroups;
        buttonGroups = rootView.findViewById(R.id.globalGroupsButtonPresets);

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null)
        {
            designController.setListDivider(expandableListViewDeviceGroupElements);

            designController.setGlobalGroupsToolBarBackground(rootView.findViewById(R.id.relativeLayoutSectionsFooter));

            // -1 is the fallback passed in, so any other value means the design sets iconColor and
            // the button icon is tinted with the main button text color.
            int iconColor = DesignController.getColor("iconColor", -1);
            // Index 2 is the right-hand compound drawable. mutate keeps the tint from affecting
            // other drawables that share the resource.
            Drawable rightDrawable = buttonGroups.getCompoundDrawables()[2].mutate();

            if (iconColor != -1)
            {
                rightDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_button_text_color),
                        PorterDuff.Mode.SRC_IN);
            }
            else
            {
                rightDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        // Only GROUP is read here. The list view is passed to the adapter as well as set as the
        // view's adapter.
        Bundle arguments = getArguments();
        RiscoProtoBuffer.Group group = arguments.getParcelable("GROUP");

        deviceGroupElementsListAdapter = new DevicesListAdapterV2(inflater, getActivity(), group, expandableListViewDeviceGroupElements);

        expandableListViewDeviceGroupElements.setAdapter(deviceGroupElementsListAdapter);

        for (int i = 0; i < deviceGroupElementsListAdapter.getGroupCount(); i++)
            expandableListViewDeviceGroupElements.expandGroup(i);

        // Opens the V2 rules list in frame_container, on the back stack so that Back returns here.
        buttonGroups.setOnClickListener(view ->
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, new RulesListFragmentV2());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        // The fragment itself is the lifecycle owner. LiveData therefore delivers changes only
        // while the fragment is started, and onPause removes the observer explicitly.
        RGSystem.getInstance().getHaManager().getLiveDevices().observe(this, this);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FragmentActivity parent = getActivity();
        if (parent == null) {
            return;
        }
        // The action bar is shown and unlocked unless an alarm is active and not minimized. The
        // host must be a MainScreen for the casts.
        ActionBar actionBar = parent.getActionBar();
        if (actionBar != null) {
            if (!((MainScreen)parent).getAlarmManager().isAlarmActivated() ||
                    ((MainScreen)parent).getAlarmManager().isAlarmMinimized()){
                ((MainScreen)parent).actionBarLock(false);
                actionBar.show();
            }
        }

        HAManager ham = RGSystem.getInstance().getHaManager();
        if (ham == null || ham.getDevices() == null || ham.getDevices().size() == 0)
        {
            // If the devices are gone, the whole back stack is popped, because a null name with
            // POP_BACK_STACK_INCLUSIVE removes every entry.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else
        {
            // With one group, the generic title is used. Otherwise the group name becomes the
            // title, and SharedState gets -1 as the resource id plus the name as a string.
            if(RGSystem.getInstance().getHaManager().getGroups().size() == 1)
            {
                getActivity().setTitle(getString(R.string.home_automation));
                SharedState.setActionBarTitleStringResourceId(R.string.home_automation);
            }
            else
            {
                Bundle arguments = getArguments();
                RiscoProtoBuffer.Group group = arguments.getParcelable("GROUP");
                getActivity().setTitle(group.getName());
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(group.getName());
            }

            // Null when the empty layout was built.
            if (expandableListViewDeviceGroupElements != null)
                expandableListViewDeviceGroupElements.setSelectionFromTop(index, 0);
        }

        try {
            // Re-attaches the observer that onPause removed. LiveData ignores a second observe
            // with the same observer and owner, so the first resume after onCreateView does not
            // add a duplicate. Any exception, for example from a null manager, is swallowed.
            RGSystem.getInstance().getHaManager().getLiveDevices().observe(this, this);
        } catch (Throwable t) {}

        RGSystem.getInstance().setHomeAutomationRefreshState(true);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // check for the ha devices
        HAManager ham = RGSystem.getInstance().getHaManager();
        if (ham != null && ham.getDevices() != null && ham.getDevices().size() != 0
                && expandableListViewDeviceGroupElements != null)
        {
            // Saving this lets onResume bring the list back to the same row.
            index = expandableListViewDeviceGroupElements.getFirstVisiblePosition();
        }

        try {
            // Detaches the observer so that no updates arrive while paused. Exceptions are
            // swallowed, which includes the case where ham is null.
            ham.getLiveDevices().removeObserver(this);
        } catch (Throwable t) {}

        RGSystem.getInstance().setHomeAutomationRefreshState(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow behaves like Back, and any other item is left to other handlers by
            // returning false.
            case android.R.id.home:
                backButtonWasPressed();
                return true;

            default:
                return false;
        }
    }

    private void backButtonWasPressed()
    {
        getActivity().onBackPressed();
    }

    // live devices observer
    @Override
    public void onChanged(RiscoProtoBuffer.DeviceArray devices) {
        // Changes can arrive when no adapter exists, for example for a view built before the list
        // was set up.
        if (deviceGroupElementsListAdapter == null) {
            return;
        }
        // When the count differs, a full refresh is done and the row comparison is skipped. For
        // example, 5 devices in the adapter against 6 in the new array triggers refresh.
        if (deviceGroupElementsListAdapter.getDeviceCount() != devices.getDeviceList().size()) {
            deviceGroupElementsListAdapter.refresh();
            return;
        }
        // Only rows that are currently on screen are compared. These are flat positions that
        // include group rows.
        int start = expandableListViewDeviceGroupElements.getFirstVisiblePosition();
        int end = expandableListViewDeviceGroupElements.getLastVisiblePosition();

        for (int i = start; i <= end; i++) {
            Object deviceObj = expandableListViewDeviceGroupElements.getAdapter().getItem(i);
            // Rows that are not a Device, such as group headers, are skipped.
            if (!(deviceObj instanceof RiscoProtoBuffer.Device)) {
                continue;
            }
            RiscoProtoBuffer.Device oldDevice = (RiscoProtoBuffer.Device) deviceObj;
            // Looks up the row's device by uid in the new array. A null result, meaning the uid is
            // no longer present, leaves the row unchanged.
            RiscoProtoBuffer.Device device = StreamUtils.getInstance().filterFirst(devices.getDeviceList(),
                    candidate -> candidate.getUid() == oldDevice.getUid());
            // A changed lastUpdated value marks the row as stale, and it is redrawn in place.
            if (device != null && oldDevice.getLastUpdated() != device.getLastUpdated()) {
                deviceGroupElementsListAdapter.notifyDataSetChanged();
                // getChildAt counts from the first visible row, so the row index is shifted by
                // start. For example, with start 3 and i 5, the row is child 2.
                View view = expandableListViewDeviceGroupElements.getChildAt(i - start);
                // Passes the row that is already on screen as the view to reuse, so the adapter
                // binds the new data into it. The returned view is not used.
                expandableListViewDeviceGroupElements.getAdapter().getView(i, view, expandableListViewDeviceGroupElements);
            }
        }
    }
}
