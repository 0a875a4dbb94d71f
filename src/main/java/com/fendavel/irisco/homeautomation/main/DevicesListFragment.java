/*
 * Shows the home-automation devices of one group as a fully expanded ExpandableListView, or an
 * empty-list message when the HA manager has no devices. A static factory chooses between this
 * class and DevicesListV2Fragment from the site's smart-home major version. onCreateView builds
 * the adapter from the GROUP and GROUP_INDEX arguments. onResume sets the title, restores the
 * scroll position that onPause saved, and registers a broadcast receiver that re-organizes the
 * adapter when devices change. onPause unregisters that receiver, and both calls switch RGSystem's
 * home-automation refresh state on or off.
 */
package com.fendavel.irisco.homeautomation.main;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.homeautomation.rule.RulesListFragment;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.DevicesListAdapter;

public class DevicesListFragment extends Fragment
{
    // Debugging
    private static final String    TAG = "DevicesListFragment";

    /**
     * Built in onCreateView only when devices exist, so it stays null on the empty layout; the
     * receiver checks for that.
     */
    private DevicesListAdapter deviceGroupElementsListAdapter;
    /**
     * Also stays null on the empty layout, which is why onResume and onPause test it before use.
     */
    private ExpandableListView     expandableListViewDeviceGroupElements;
    /**
     * First visible list position: onPause saves it and onResume scrolls back to it. It starts at
     * 0.
     */
    private int                    index                = 0;

    public DevicesListFragment()
    {

    }

    /**
     * A major version above 1 gives DevicesListV2Fragment. Version 1, and sites without smart
     * home, get this class. For example, major 2 gives V2 and major 1 gives this class. The caller
     * still has to set the arguments, because both classes read GROUP from them.
     */
    public static Fragment newInstance()
    {
        RGSystem rgSystem = RGSystem.getInstance();
        Fragment fragment;

        if (rgSystem.hasSmartHome())
        {
            if (rgSystem.getSiteDetails().getSmartHome().getVersionMajor() > 1) { // Smart Home V2 implementation
                fragment = new DevicesListV2Fragment();
            }
            else {// backward compatibility - Smart Home V1 implementation
                fragment = new DevicesListFragment();
            }
        }
        else {
            fragment = new DevicesListFragment();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home (up) item.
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
        // A missing manager, a null device list or an empty device list all show the message and
        // return early. None of the list setup below runs, so the list view and adapter stay null.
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

        // When no design controller is returned, the layout keeps its default divider, footer
        // background and icon tint.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null)
        {
            designController.setListDivider(expandableListViewDeviceGroupElements);

            designController.setGlobalGroupsToolBarBackground(rootView.findViewById(R.id.relativeLayoutSectionsFooter));

            // -1 is the fallback passed in, so any other result means the design defines
            // iconColor. In that case the button's icon takes the main button text color rather
            // than the general icons color.
            int iconColor = DesignController.getColor("iconColor", -1);
            // Index 2 of getCompoundDrawables is the right-hand drawable. mutate gives this button
            // its own drawable state, so the color filter does not spread to other users of the
            // same resource.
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

        // This path needs arguments holding a Parcelable under GROUP and an int under GROUP_INDEX.
        // Bundle.getInt returns 0 when the key is absent.
        Bundle arguments = getArguments();
        RiscoProtoBuffer.Group group = arguments.getParcelable("GROUP");
        int groupIndex = arguments.getInt("GROUP_INDEX");

        deviceGroupElementsListAdapter = new DevicesListAdapter(inflater, getActivity(), group, groupIndex);

        expandableListViewDeviceGroupElements.setAdapter(deviceGroupElementsListAdapter);

        // Expands every group so that all devices are visible without tapping the headers.
        for (int i = 0; i < deviceGroupElementsListAdapter.getGroupCount(); i++)
            expandableListViewDeviceGroupElements.expandGroup(i);

        // Replaces the shared frame_container with the rules list. Adding the change to the back
        // stack makes Back return to this list.
        buttonGroups.setOnClickListener(view ->
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, new RulesListFragment());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });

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
        // The bar is unlocked and shown unless an alarm is active and not minimized. The casts
        // require the host activity to be MainScreen.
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
            // If the devices disappeared after this screen was built, popping with a null name and
            // POP_BACK_STACK_INCLUSIVE removes every back-stack entry.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else
        {
            // With only one group, the generic home-automation title is used. Otherwise the
            // group's own name is the title, and SharedState's resource id is set to -1 while the
            // name is stored as a string.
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

            // Restores the position saved in onPause. The null check covers a view that was built
            // as the empty layout.
            if (expandableListViewDeviceGroupElements != null)
                expandableListViewDeviceGroupElements.setSelectionFromTop(index, 0);

            // register broadcast receiver
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("risco.homeautomation.devices.broadcast");

            // Removes any receiver still registered from an earlier resume before creating a new
            // one, so that only one stays registered at a time.
            if (devicesHasChangedReceiver != null)
            {
                getActivity().unregisterReceiver(devicesHasChangedReceiver);
                devicesHasChangedReceiver = null;
            }

            devicesHasChangedReceiver = new DeviceChangeReceiver();
            getActivity().registerReceiver(devicesHasChangedReceiver, intentFilter);
        }
        // Runs whether or not devices were found, including after the back stack was popped.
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
            // Saving the first visible row lets setSelectionFromTop in onResume bring the list
            // back to the same place.
            index = expandableListViewDeviceGroupElements.getFirstVisiblePosition();
        }
        // Unregistering stops broadcasts while paused. Setting the field to null lets onResume
        // register again without unregistering twice.
        if (devicesHasChangedReceiver != null)
        {
            getActivity().unregisterReceiver(devicesHasChangedReceiver);
            devicesHasChangedReceiver = null;
        }
        RGSystem.getInstance().setHomeAutomationRefreshState(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow behaves like Back. Returning false for any other item leaves it to other
        // handlers.
        switch (item.getItemId())
        {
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

    // broadcast reciever
    DeviceChangeReceiver devicesHasChangedReceiver = null;
    /**
     * Listens for the devices broadcast that onResume registers for, and re-organizes the list
     * when that broadcast arrives.
     */
    class DeviceChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogDebug.i(TAG, "detectorsHasChangedReceiver");
            // The checks skip broadcasts that reach a fragment with no adapter (the empty layout)
            // or one that is no longer attached. runOnUiThread runs the refresh at once when the
            // call is already on the UI thread.
            if (deviceGroupElementsListAdapter != null && getActivity() != null && isAdded())
            {
                getActivity().runOnUiThread(() -> deviceGroupElementsListAdapter.organizeAndNotifyDataSetInvalidated());
            }
        }
    }
}
