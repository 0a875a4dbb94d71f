/*
 * Manages the list of control panels a user can switch between. Row 0 is always the currently
 * logged-in panel, built from the RGUser and RGSystem singletons. The rows after it are the panels
 * stored by MultiPanelManager. Tapping any later row asks for confirmation and then switches
 * panels through MultiPanelSwitcher. A long press opens a contextual action bar with edit and
 * delete. The add button opens AddPanelFragment unless 14 panels are already stored. Switch,
 * delete and add results come back through the listener callbacks, which post to the UI thread,
 * dismiss the loading dialog and either reload the list or notify the host activity. The
 * long-pressed row is remembered in selectedItemPosition, which the action-mode callback,
 * editPanel, deletePanel and the failure callback all read.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.OnFragmentInteractionListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.IMultiPanelListItemViewHolderListener;
import com.fendavel.irisco.views.viewholders.MultiPanelListItemViewHolder;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ControlPanel;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;
import com.fendavel.iriscomodulelib.utils.MultiPanelSwitcher;

import java.util.ArrayList;

import lannetor.adapters.RecyclerViewAdapter;
import lannetor.base.IViewHolderFactory;

public class MultiPanelFragment extends Fragment implements
        MultiPanelSwitcher.MultiPanelSwitcherListener,
        MultiPanelManager.MultiPanelManagerListener,
        IMultiPanelListItemViewHolderListener {

    private static final String TAG = "MultiPanelFragment";
    /**
     * The key passed to the host's onFragmentInteraction after a successful switch, and on back
     * when no message is shown.
     */
    public static final String MULTI_PANEL_INTERACTION = "multi_panel_interaction";

    private OnFragmentInteractionListener mOnFragmentInteractionListener;
    private RecyclerView recyclerView;
    /**
     * Non-null only while the contextual action bar is shown. onDestroyActionMode resets it to
     * null.
     */
    private ActionMode actionMode;

    /**
     * Rebuilt by each loadPanels call, with the synthesized current panel always inserted at index
     * 0.
     */
    private ArrayList<ControlPanel> panels;
    private RecyclerViewAdapter<ControlPanel, MultiPanelListItemViewHolder> adapter;
    /**
     * The adapter index of the long-pressed row, or -1 before any long press. It is still read
     * after the action bar closes, for example when a delete fails.
     */
    private int selectedItemPosition;
    /**
     * Non-null while the switch confirmation is pending. onClick ignores taps until it is cleared.
     */
    private RiscoAlertDialog switchPanelDialog;

    /**
     * When set, a banner shows this text, up navigation is disabled in onResume, and back reports
     * an empty string instead of MULTI_PANEL_INTERACTION.
     */
    private String message = null;

    public MultiPanelFragment(String msg) {
        message = msg;
    }

    public MultiPanelFragment() {
        super();
    }

    public static MultiPanelFragment newInstance() {
        return new MultiPanelFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. Any other activity fails at attach
            // time with a descriptive ClassCastException.
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Lets onOptionsItemSelected receive the home/up item.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_multi_panel, container, false);
        // The top padding equals the action bar height, so the content starts below the bar.
        v.setPadding(0, ConstantsRisco.getActionBarSize(getActivity()), 0, 0);

        // This fills panels, but the adapter is created empty in displayData. The rows only appear
        // once onResume calls updatePanels.
        loadPanels();
        selectedItemPosition = -1;

        if (message != null) {
            v.findViewById(R.id.panelAlertTopView).setVisibility(View.VISIBLE);
            TextView messageText = v.findViewById(R.id.panelAlertTitle);
            messageText.setText(message);

            // The action bar styling is applied only when a message banner is shown.
            DesignController controller = DesignController.getInstance(getActivity());
            if (controller != null) {
                ActionBar actionBar = getActivity().getActionBar();
                controller.setActionBarBackgroundDrawable(actionBar);
                controller.setActionBarTitleTextColor(actionBar, getActivity());
                controller.setActionBarIcon(actionBar);
            }
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        displayData();

        Button addPanelButton = (Button) v.findViewById(R.id.addPanelButton);
        addPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contextual bar is closed first, so it does not remain over the add-panel
                // screen.
                if (actionMode != null) {
                    actionMode.finish();
                }
                addPanel();
            }
        });

        // The root view must hold focus, or the key listener below never receives the back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up event is handled, so one press triggers one back action.
                // Returning true consumes it.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        backButtonWasPressed();
                        return true;
                    }
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded on every resume, so changes saved in AddPanelFragment show when the
        // user comes back here.
        loadPanels();
        updatePanels();

        if (message != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().getActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    public void onStop() {
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // A pending confirmation is dismissed, so it does not outlive the activity it was created
        // with.
        if (switchPanelDialog != null) {
            switchPanelDialog.dismiss();
            switchPanelDialog = null;
        }
        super.onDetach();
        // The listener is cleared after detaching. onPanelSwitchDone checks it for null, and
        // editPanel reacquires it.
        mOnFragmentInteractionListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                backButtonWasPressed();
                return true;
            default:
                return false;
        }
    }

    //region Panel Switching Listener Implementation

    @Override
    public void onPanelSwitchDone() {
        // The result may come from a non-UI thread, so the UI work is posted. The loading dialog
        // shown in onPositiveButtonPressed is dismissed there.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().dismissDialog();
                    if (mOnFragmentInteractionListener != null) {
                        mOnFragmentInteractionListener.onFragmentInteraction(MULTI_PANEL_INTERACTION);
                    }
                }
            });
        }
    }

    @Override
    public void onPanelSwitchFailed(String errorString) {
        if (getActivity() != null) {
            // The raw error string is converted into display text before it is shown under the
            // connection-error title.
            String errorInfo = GeneralMethods.stringFromErrorString(getActivity(), errorString);
            DialogManager.getInstance().showErrorDialog(getActivity(), errorInfo, getString(R.string.connection_error));
        }
    }

    //endregion

    //region Panel Manager Listener Implementation

    @Override
    public void onMultiPanelActionDone() {
        // The list is reloaded on the UI thread after a successful remove, so the deleted row
        // disappears.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().dismissDialog();
                    loadPanels();
                    updatePanels();
                }
            });
        }
    }

    @Override
    public void onMultiPanelActionFailed(String errorString, Object arg) {
        // A Boolean arg makes the panel stored under the selected row's username get deleted
        // locally anyway, and the list is reloaded. Any other arg shows the error string as it
        // stands.
        if (arg instanceof Boolean) {
            // Remove the panel locally
            new MultiPanelManager(getActivity()).deletePanelForUser(adapter.getItem(selectedItemPosition).getUsername());
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().dismissDialog();
                    loadPanels();
                    updatePanels();
                }
            });
        } else {
            DialogManager.getInstance().showErrorDialog(getActivity(), errorString, getString(R.string.connection_error));
        }
    }

    //endregion

    //region List Item Click listeners

    @Override
    public void onClick(final ControlPanel panel) {
        // Index 0 is the current panel and cannot be switched to. The null check on
        // switchPanelDialog stops a second confirmation from stacking on a pending one.
        if (adapter.indexOf(panel) != 0 && switchPanelDialog == null) {
            if (actionMode != null) {
                actionMode.finish();
            }
            // only remote panels are clickable

            String dialogTitle = getString(R.string.switch_panels);
            String dialogMessage = getString(R.string.switch_panels_alert, panel.getUsername());
            String dialogPositiveButtonText = getString(R.string.yes);
            switchPanelDialog = new RiscoAlertDialog(getActivity(), dialogTitle, dialogMessage, dialogPositiveButtonText, true);

            switchPanelDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {

                @Override
                public void onPositiveButtonPressed() {
                    if (getActivity() != null) {
                        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
                        // The switch runs with this fragment as its listener, so completion
                        // arrives in onPanelSwitchDone or onPanelSwitchFailed.
                        new MultiPanelSwitcher().switchToNewPanel(panel.getUsername(),
                                getActivity(), MultiPanelFragment.this);
                        // Clearing the field allows the next tap to open a new confirmation.
                        switchPanelDialog = null;
                    }
                }

                @Override
                public void onNegativeButtonPressed() {
                    switchPanelDialog = null;
                }
            });

            switchPanelDialog.show();
        }
    }

    @Override
    public boolean onLongClick(ControlPanel panel) {
        // Only one action mode runs at a time. Returning false leaves a second long press
        // unhandled.
        if (actionMode != null) {
            return false;
        }

        // This position is what onPrepareActionMode, editPanel and deletePanel act on.
        selectedItemPosition = adapter.indexOf(panel);

        // Start the CAB using the ActionMode.Callback
        actionMode = getActivity().startActionMode(mActionModeCallback);
        if (actionMode != null) {
            // Invalidating forces onPrepareActionMode to run again, so the delete item's
            // visibility matches the new selection.
            actionMode.invalidate();
        }
        return true;
    }
    //endregion

    private void loadPanels() {
        // A new manager reads all stored panels. After the insert below, the list holds the stored
        // count plus one, for example 3 stored panels give 4 rows.
        MultiPanelManager mgr = new MultiPanelManager(getActivity());
        panels = mgr.getAllPanels();

        // first panel is the 'main panel'
        panels.add(0, getFirstPanel());
    }

    private void updatePanels() {
        adapter.setData(panels);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the current panel from the logged-in user and system singletons rather than from
     * stored panels.
     */
    private ControlPanel getFirstPanel() {
        ControlPanel setupPanel = new ControlPanel();
        setupPanel.setImage(RGUser.getInstance().getPanelImage());
        setupPanel.setUsername(RGUser.getInstance().getUserName());
        setupPanel.setPassword(RGUser.getInstance().getPassword());
        setupPanel.setPanelId(RGUser.getInstance().getPanelID());
        setupPanel.setPincode(RGSystem.getInstance().getPinCode());
        return setupPanel;
    }

    private void displayData() {
        // The row layout does not change size with content, so the RecyclerView can skip
        // remeasuring.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //region Create an adapter for the recycler view
        IViewHolderFactory<ControlPanel, MultiPanelListItemViewHolder> holderFactory = new IViewHolderFactory<ControlPanel, MultiPanelListItemViewHolder>() {
            @Override
            public MultiPanelListItemViewHolder create(View itemView) {
                return new MultiPanelListItemViewHolder(itemView, MultiPanelFragment.this);
            }
        };

        // The adapter starts with an empty list, and updatePanels supplies the real data later.
        adapter = new RecyclerViewAdapter<ControlPanel, MultiPanelListItemViewHolder>(new ArrayList<ControlPanel>(), R.layout.multi_panel_list_item, holderFactory);
        recyclerView.setAdapter(adapter);
        //endregion
    }

    private void addPanel() {
        MultiPanelManager panelManager = new MultiPanelManager(getActivity());
        // The limit counts only stored panels, not the synthesized row 0. At 14 or more an error
        // dialog is shown instead of the add screen.
        if (panelManager.getAllPanels().size() >= 14) {
            // user reached the maximum number of panels
            String alertMessage = getString(R.string.too_many_panels_error);
            DialogManager.getInstance().showErrorDialog(getActivity(), alertMessage, getString(R.string.general_error));
        } else {
            // The host cast to FragmentActivity supplies the fragment manager. The replacement is
            // added to the back stack, so back returns to this list.
            AddPanelFragment fragment = new AddPanelFragment(null); // send null since this is adding new panel

            ((FragmentActivity) mOnFragmentInteractionListener).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment).addToBackStack(null).commit();
            String mTitle = getResources().getString(R.string.add_panel);
            getActivity().setTitle(mTitle);
            // Stores the title resource id in SharedState alongside setting the title on the
            // activity.
            SharedState.setActionBarTitleStringResourceId(R.string.add_panel);

            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            getActivity().getActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * When the contextual bar is open, back only closes it. Otherwise the host is notified, with
     * the key or an empty string depending on message.
     */
    private void backButtonWasPressed() {
        if (actionMode != null) {
            actionMode.finish();
        } else {
            if (message == null)
                mOnFragmentInteractionListener.onFragmentInteraction(MULTI_PANEL_INTERACTION);
            else
                mOnFragmentInteractionListener.onFragmentInteraction("");
        }
    }

    private void editPanel() {
        // Editing accepts row 0, so the current panel can be edited. Out-of-range or unset (-1)
        // selections are ignored.
        if (selectedItemPosition < 0 || selectedItemPosition >= adapter.getItemCount()) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // After onDetach the listener is null, so it is reacquired from the activity when
        // possible, and the edit is skipped otherwise.
        if (mOnFragmentInteractionListener == null) {
            if (activity instanceof OnFragmentInteractionListener) {
                mOnFragmentInteractionListener = (OnFragmentInteractionListener) activity;
            } else {
                return;
            }
        }

        ControlPanel panel = adapter.getItem(selectedItemPosition);
        // Passing the existing panel tells AddPanelFragment to edit it, where passing null adds a
        // new one.
        AddPanelFragment fragment = new AddPanelFragment(panel); // send the panel being edited

        ((FragmentActivity) mOnFragmentInteractionListener).getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment).addToBackStack(null).commit();
        String mTitle = getResources().getString(R.string.add_panel);
        activity.setTitle(mTitle);
        SharedState.setActionBarTitleStringResourceId(R.string.add_panel);

        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getActionBar().setHomeButtonEnabled(true);
    }

    private void deletePanel() {
        // Row 0 and unset selections are rejected, so the current panel can never be removed. This
        // matches the hidden delete item in onPrepareActionMode.
        if (selectedItemPosition <= 0 || selectedItemPosition >= adapter.getItemCount()) {
            return;
        }

        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        ControlPanel panelToRemove = adapter.getItem(selectedItemPosition);
        MultiPanelManager mgr = new MultiPanelManager(getActivity());
        // Removal runs with this fragment as its listener, so completion arrives in
        // onMultiPanelActionDone or onMultiPanelActionFailed, which dismiss the loading dialog
        // shown above.
        mgr.removePanel(panelToRemove, this);
    }

    //region Custom Action Mode

    // Define the callback which processes CABs selections for the multi panel list
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multi_panel_context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The delete item is hidden for the current panel's row, mirroring the guard in
            // deletePanel.
            if (selectedItemPosition == 0) { // setup panel
                menu.findItem(R.id.contextItemDeletePanel).setVisible(false);
            }

            // Every menu icon is tinted through the design controller, when one exists.
            DesignController controller = DesignController.getInstance(MultiPanelFragment.this.getActivity());
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (controller != null) {
                    controller.setGlobalGroupsButtonIconColor(drawable);
                }
            }

            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.contextItemEditPanel) {
                editPanel();
                mode.finish(); // Action picked, so close the CAB
                return true;
            } else if (item.getItemId() == R.id.contextItemDeletePanel) {
                deletePanel();
                mode.finish(); // Action picked, so close the CAB
                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets a new long press start action mode again and lets the add
            // button and back handling see that the bar is closed.
            actionMode = null;
        }
    };

    //endregion
}
