/*
 * Hosts the rules list screen. When the home-automation manager exists with a device list and at
 * least one rule, it shows the expandable list backed by RulesListAdapterV2; otherwise it shows an
 * empty-state message. Only one group stays expanded at a time. Grand-master users get an add item
 * that opens RuleFragmentV2 for a new rule. On resume the whole back stack is popped if no devices
 * remain; otherwise the list is refreshed and the title restored.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

public class RulesListFragmentV2 extends Fragment {

    private ExpandableListView expandableListPresets;

    private RulesListAdapterV2 presetsListAdapter;

    /**
     * Position of the last expanded group, -1 before any expansion; used to collapse it when
     * another group opens.
     */
    private int lastExpandedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView ;
        HAManager haManager = RGSystem.getInstance().getHaManager();

        // The list needs a manager, a non-empty rules list and a non-null device list, which may
        // still be empty here. Any missing piece falls back to the empty layout.
        if ( haManager != null   && haManager.getRules() != null && haManager.getRules().size() != 0 && haManager.getDevices() != null ) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.ha_presets_list_layout, container, false);
            setList(rootView, inflater);
        } else {
            rootView = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView messageView = (TextView) rootView.findViewById(R.id.emptyListViewMessage);
            messageView.setText(R.string.no_presets_message);

            // The message background is tinted only under non-default designs, with white as the
            // fallback color.
            if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
                DesignController.setColor(messageView.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Users who are not grand master get no add item, as the adapter also hides their edit
        // link.
        if (!RGSystem.getInstance().getSite().isUserGrandMaster()){
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        inflater.inflate(R.menu.main_with_add_preset,menu);
        MenuItem addRule = menu.findItem(R.id.menuItemAddPreset);

        DesignController designController = DesignController.getInstance(getActivity());
        designController.setActionBarMenuIconColor(addRule, R.drawable.multi_panel_plus);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item reports the event as handled; the add item runs addRule but still
        // returns false, which lets menu processing continue.
        boolean success = false;
        if (item.getItemId() == android.R.id.home){
            backButtonWasPressed();
            success = true;
        } else if (item.getItemId() == R.id.menuItemAddPreset) {
            addRule();
        }
        return success;
    }

    private void backButtonWasPressed() {
        // The title and shared title resource are set to the location string before the back press
        // is passed to the activity.
        getActivity().setTitle(getString(R.string.location));
        SharedState.setActionBarTitleStringResourceId(R.string.location);
        getActivity().onBackPressed();
    }



    /**
     * Builds a new adapter over the manager's rules each time the view is created, and the adapter
     * sorts that list in place.
     */
    private void setList(View rootView,LayoutInflater inflater) {
        expandableListPresets = (ExpandableListView) rootView.findViewById(R.id.expandableListPresets);


        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            designController.setListDivider(expandableListPresets);
        }

        presetsListAdapter = new RulesListAdapterV2(
                        inflater,
                        RGSystem.getInstance().getHaManager().getRules()
                        ,getActivity());

        expandableListPresets.setAdapter(presetsListAdapter);

        expandableListPresets.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: group 2 is open and the user expands 5, so 2 is collapsed and 5 is
                // stored. Expanding the same group again collapses nothing.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    expandableListPresets.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
    }

    /**
     * Opens the editor with isNewRule true and no ruleUid, on the back stack like the edit link.
     */
    private void addRule() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNewRule",true);

        RuleFragmentV2 ruleFragment = new RuleFragmentV2();
        ruleFragment.setArguments(bundle);

        getActivity().getActionBar().setTitle(R.string.new_preset);

        SharedState.setActionBarTitleStringResourceId(R.string.new_preset);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, ruleFragment, "RuleFragment");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        HAManager haManager = RGSystem.getInstance().getHaManager();

        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every back stack entry.
        if ( haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 ) {
            // No devices: pop the whole back stack
            getActivity().getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            if (presetsListAdapter != null) {
                // Rebinds rows on return, for example after the editor closes or while an
                // activation spinner is pending.
                presetsListAdapter.notifyDataSetChanged();
            }
            getActivity().setTitle(R.string.presets);
            SharedState.setActionBarTitleStringResourceId(R.string.presets);
        }

    }
}
