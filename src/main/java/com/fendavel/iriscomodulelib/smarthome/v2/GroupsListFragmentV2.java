/*
 * Shows the home automation screen as either an empty-state message or a list of groups with a
 * footer button that opens the rules list. onCreateView picks the layout from the shared HA
 * manager's state at creation time and applies colours from the active design controller. It then
 * wires in a GroupsListAdapter that reads the groups itself. On each resume it resets the title
 * and shows an error dialog when smart home is present but the panel is offline.
 */
package com.fendavel.iriscomodulelib.smarthome.v2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.GroupsListAdapter;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.rules.RulesListFragmentV2;

public class GroupsListFragmentV2 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registers this fragment to take part in the options menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // Shows the empty message when there is no manager, no device list, no devices or no group
        // list. An empty but non-null group list still shows the list, as long as devices exist.
        if (haManager == null ||
                haManager.getDevices() == null ||
                haManager.getDevices().size() == 0 ||
                haManager.getGroups() == null) {
            View view = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView emptyListViewMessage = view.findViewById(R.id.emptyListViewMessage);
            emptyListViewMessage.setText(R.string.empty_ha_list);

            DesignController designController = DesignController.getInstance(getActivity());
            // The message background is recoloured only for non-default designs, with -1 as the
            // fallback colour.
            if (!(designController instanceof DefaultDesignController))
                DesignController.setColor(emptyListViewMessage.getBackground(), "menuScreenBackgroundColor", -1);

            return view;
        }
        else {
            View view = inflater.inflate(R.layout.ha_areas_list_fragment_layout, container, false);
            ListView listViewAreas = view.findViewById(R.id.listViewAreas);
            RelativeLayout relativeLayoutSectionsFooter = view.findViewById(R.id.relativeLayoutSectionsFooter);
            Button btn = view.findViewById(R.id.globalGroupsButtonPresets);

            DesignController designController = DesignController.getInstance(getActivity());
            if (designController != null) {
                designController.setListDivider(listViewAreas);
                designController.setGlobalGroupsToolBarBackground(view.findViewById(R.id.relativeLayoutSectionsFooter));

                // -1 is the fallback when the design defines no icon colour, and it decides which
                // of two colour resources tints the button icon.
                int iconColor = DesignController.getColor("iconColor", -1);
                // Index 2 of the compound drawables is the right-hand one. mutate() keeps the tint
                // from spreading to other views that share the same drawable state.
                Drawable iconDrawable = btn.getCompoundDrawables()[2].mutate();
                if (iconColor != -1) {
                    iconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_button_text_color), PorterDuff.Mode.SRC_IN);
                } else {
                    iconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color), PorterDuff.Mode.SRC_IN);
                }
            }

            // The adapter loads and sorts the groups from the HA manager itself, so no group list
            // is passed here.
            GroupsListAdapter groupsListAdapter = new GroupsListAdapter(inflater, null, getActivity());
            listViewAreas.setAdapter(groupsListAdapter);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the screen with the rules list and adds the change to the back
                    // stack, so Back returns to this list.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, new RulesListFragmentV2());
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            return view;
        }
    }


    @Override
    public void onResume() {

        super.onResume();
        getActivity().setTitle(R.string.home_automation);
        // Resets the shared title to this screen's resource id, replacing the string title that a
        // group tap stores.
        SharedState.setActionBarTitleStringResourceId(R.string.home_automation);


        // This check runs on every resume, so the dialog appears again each time the screen
        // returns while the panel stays offline.
        if (RGSystem.getInstance().hasSmartHome() &&
                !RGSystem.getInstance().getHaManager().getIsPanelOnLine())
            DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.gateway_not_responding_error), getString(R.string.general_error));
    }

}
