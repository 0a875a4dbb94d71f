/*
 * Shows the rules as an expandable list through RulesListAdapter, or an empty-state message when
 * there are no rules or no device list. Only one group stays expanded at a time:
 * lastExpandedPosition remembers the open group, and the listener collapses it when another opens.
 * Grand-master users get an add item that opens RuleFragment for a new rule. onResume leaves the
 * screen by popping the whole back stack when no devices are loaded, and otherwise refreshes the
 * list and sets the title.
 */
package com.fendavel.irisco.homeautomation.rule;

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

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

/**
 * Shows the list of Presets
 */
public class RulesListFragment extends Fragment {
    private ExpandableListView expandableListPresets;
    private RulesListAdapter presetsListAdapter;
    /**
     * -1 means no group has been expanded yet.
     */
    private int lastExpandedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // The empty layout is used when the manager or rule list is missing, the rule list is
        // empty or the device list is null; an empty but non-null device list still reaches
        // setList and is handled in onResume.
        if ((haManager == null) || (haManager.getRules() == null) || (haManager.getRules().size() == 0) || (haManager.getDevices() == null)) {
            View v = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView emptyTextView = (TextView)v.findViewById(R.id.emptyListViewMessage);
            emptyTextView.setText(R.string.no_presets_message);

            // The background colour is recoloured only for designs other than the default one.
            if(!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
                DesignController.setColor(emptyTextView.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }

            return v;
        }

        View rootView = inflater.inflate(R.layout.ha_presets_list_layout, container, false);
        setList(rootView, inflater);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Users who are not grand master get no add item, only the superclass menu.
        if (RGSystem.getInstance().getSite().isUserGrandMaster() == false) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        inflater.inflate(R.menu.main_with_add_preset, menu);// inflate menu
        MenuItem addPresetMenuItem = menu.findItem(R.id.menuItemAddPreset);
        DesignController.getInstance(getActivity()).setActionBarMenuIconColor(addPresetMenuItem, R.drawable.multi_panel_plus);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Handle select action bar item clicks here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true only for the Up button; every other item, including the add item after it
        // opens the editor, returns false.
        if (id == android.R.id.home) {//Up button
            backButtonWasPressed();
            return true;
        } else if (id == R.id.menuItemAddPreset) {
            openAddPesetScreen();
        }

        return false;
    }

    private void backButtonWasPressed() {
        // Sets the title to the location string and records the resource id in SharedState before
        // going back.
        getActivity().setTitle(getString(R.string.location));
        SharedState.setActionBarTitleStringResourceId(R.string.location);
        getActivity().onBackPressed();
    }

    private void setList(View rootView, LayoutInflater inflater) {
        expandableListPresets = (ExpandableListView) rootView.findViewById(R.id.expandableListPresets);

        DesignController designController = DesignController.getInstance(getActivity());
        if(designController != null) {
            designController.setListDivider(expandableListPresets);
        }

        // The adapter sorts this rule list in place when it is built.
        presetsListAdapter = new RulesListAdapter(inflater, RGSystem.getInstance().getHaManager().getRules(), getActivity());
        expandableListPresets.setAdapter(presetsListAdapter);
        expandableListPresets.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses the previously open group only when a different one opens, so at most
                // one stays expanded.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    expandableListPresets.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
    }

    /**
     * Opens RuleFragment with isNewRule true and no ruleUid, replacing the frame container and
     * adding the transaction to the back stack.
     */
    private void openAddPesetScreen() {
        Bundle args = new Bundle();
        args.putBoolean("isNewRule", true);

        RuleFragment ruleFragment = new RuleFragment();
        ruleFragment.setArguments(args);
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
        // With no devices loaded, the null name and POP_BACK_STACK_INCLUSIVE pop every back stack
        // entry, and the title is left unchanged.
        if ((haManager == null) || (haManager.getDevices() == null) || (haManager.getDevices().size() == 0)) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        // The adapter is null when onCreateView showed the empty layout, so redrawing is skipped
        // then.
        if (presetsListAdapter != null) {
            presetsListAdapter.notifyDataSetChanged();
        }

        getActivity().setTitle(R.string.presets);
        SharedState.setActionBarTitleStringResourceId(R.string.presets);
    }
}
