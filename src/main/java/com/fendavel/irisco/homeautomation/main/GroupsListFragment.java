/*
 * Lists the home-automation groups through a GroupsListAdapter, or shows an empty message when the
 * HA manager has no devices or no group list. The list divider, footer and icon tint come from the
 * DesignController. A footer button opens the rules list on the back stack. Each resume sets the
 * home-automation title and, when the site has smart home but the panel is offline, shows a
 * gateway-not-responding error dialog.
 */
package com.fendavel.irisco.homeautomation.main;

import android.graphics.Color;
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

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.homeautomation.rule.RulesListFragment;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.GroupsListAdapter;

public class GroupsListFragment extends Fragment
{
    public GroupsListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // check for the ha devices and groups
        HAManager ham = RGSystem.getInstance().getHaManager();
        // Unlike the device lists, this also requires a non-null group list before the list layout
        // is built.
        if (ham == null || ham.getDevices() == null || ham.getDevices().size() == 0 || ham.getGroups() == null)
        {
            View rootView = inflater.inflate(R.layout.empty_list_layout, container, false);

            // get view
            TextView textView = (TextView) rootView.findViewById(R.id.emptyListViewMessage);
            textView.setText(R.string.empty_ha_list);

            // set design
            if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController))
                DesignController.setColor(textView.getBackground(),
                        "menuScreenBackgroundColor", Color.WHITE);

            return rootView;
        }

        View rootView = inflater.inflate(R.layout.ha_areas_list_fragment_layout, container, false);

        ListView groupsListView = (ListView) rootView.findViewById(R.id.listViewAreas);

        RelativeLayout sectionsFooter =  rootView.findViewById(R.id.relativeLayoutSectionsFooter);

        Button buttonGroups;
        buttonGroups = rootView.findViewById(R.id.globalGroupsButtonPresets);

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null)
        {
            designController.setListDivider(groupsListView);

            designController.setGlobalGroupsToolBarBackground(rootView.findViewById(R.id.relativeLayoutSectionsFooter));

            // -1 is the fallback, so a design that defines iconColor gets the main button text
            // color on the button's right-hand drawable, and otherwise the icons color is used.
            // mutate keeps that tint local to this button.
            int iconColor = DesignController.getColor("iconColor", -1);
            Drawable rightDrawable = buttonGroups.getCompoundDrawables()[2].mutate();

            if (iconColor != -1)
                rightDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_button_text_color),
                        PorterDuff.Mode.SRC_IN);
            else
                rightDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color),
                        PorterDuff.Mode.SRC_IN);
        }

        groupsListView.setAdapter(new GroupsListAdapter(inflater, null, getActivity()));

        // Same navigation as the V1 device list: the V1 rules list replaces frame_container and
        // goes on the back stack, so Back returns to the groups.
        buttonGroups.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, new RulesListFragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set on every resume so the title is restored when returning from a screen that changed
        // it, such as a group's device list showing the group name.
        getActivity().setTitle(R.string.home_automation);

        SharedState.setActionBarTitleStringResourceId(R.string.home_automation);

        // The && order means the panel online state is only read when the site has smart home. The
        // error dialog is shown again on every resume for as long as the panel stays offline.
        if (RGSystem.getInstance().hasSmartHome() &&
                !RGSystem.getInstance().getHaManager().getIsPanelOnLine())
            DialogManager.getInstance().showErrorDialog(getActivity(),
                    getString(R.string.gateway_not_responding_error), getString(R.string.general_error));
    }
}
