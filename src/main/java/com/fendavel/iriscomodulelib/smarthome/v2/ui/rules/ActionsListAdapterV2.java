package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralImageButton;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.bi.ActionAddressBasicInformation;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each row shows every action that shares one device UID. Deletion keeps groupActions and the flat
 * actions list in step.
 */
public class ActionsListAdapterV2 extends BaseAdapter {

    private FragmentActivity fragmentActivity;
    private LayoutInflater inflater;
    private List<List<RiscoProtoBuffer.ActionAddress>> groupActions; // Grouped actions by device UID
    private List<RiscoProtoBuffer.ActionAddress> actions; // Original list of actions
    private final ActionAddressFragment.OnActionAddressChangedListenerV3 onActionAddressChangedListener;

    // Constructor for the actions list adapter
    ActionsListAdapterV2(LayoutInflater inflater,
                         List<RiscoProtoBuffer.ActionAddress> actions,
                         FragmentActivity fragmentActivity,
                         ActionAddressFragment.OnActionAddressChangedListenerV3 onActionAddressChangedListener) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        // Convert collection of actions to a map, group by device UID, then extract values
        groupActions = new ArrayList<>(StreamUtils
                .getInstance()
                .collectionToMapStringAndList(actions,
                        action -> Integer.toString(action.getDeviceUid()))
                .values());
        // The flat list is kept beside the groups so that a delete can remove the matching actions
        // from it too.
        this.actions = actions;
        this.onActionAddressChangedListener = onActionAddressChangedListener;
    }

    @Override
    public int getCount() {
        // Counts devices, not actions. For example, five actions on two devices give two rows.
        return groupActions.size(); // Total number of grouped actions
    }

    @Override
    public Object getItem(int position) {
        return groupActions.get(position); // Get the grouped action at the given position
    }

    @Override
    public long getItemId(int position) {
        return position; // Return the position as the item ID
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so every text and listener below is set again on each call.
        // Otherwise a row would keep the previous row's content.
        View view = convertView;
        ViewHolder viewHolder;

        // If the view is null, inflate the layout and create a ViewHolder
        if (view == null) {
            // attachToRoot is false because the list view attaches the row itself.
            view = inflater.inflate(R.layout.shv2_ha_rules_list_item, parent, false);
            viewHolder = new ViewHolder();

            // Initialize the views within the ViewHolder
            viewHolder.textViewDeviceName = (TextView) view.findViewById(R.id.textViewDeviceName);

            viewHolder.textViewState = (TextView) view.findViewById(R.id.textViewState);

            viewHolder.imageViewDelete = (GeneralImageButton) view.findViewById(R.id.imageViewDelete);

            viewHolder.buttonOnOff = (Button) view.findViewById(R.id.buttonOnOff);

            // Set the ViewHolder as a tag to this view for reuse
            view.setTag(viewHolder);
        } else {
            // If the view is not null, retrieve the ViewHolder from the tag
            viewHolder = (ViewHolder) view.getTag();
        }

        // Get the group of actions at the given position
        List<RiscoProtoBuffer.ActionAddress> addresses = groupActions.get(position);

        // Check if the group is not empty
        if (!addresses.isEmpty()) {
            // Get the device associated with the first action in the group
            RiscoProtoBuffer.Device device = RGSystem
                    .getInstance()
                    .getHaManager()
                    .getDeviceByDeviceUid(addresses.get(0).getDeviceUid());

            // If the device is not null, set its name and description in the view
            if (device != null) {
                // An empty name falls back to the product description. The label reads "name
                // (type)".
                String deviceName = device.getName().equals("") ? device.getProductDescription() : device.getName();
                viewHolder.textViewDeviceName.setText(deviceName + " (" +
                        view.getResources().getString(
                                Utils.getDeviceTypeName(RGSystem.getInstance()
                                        .getHaManager()
                                        .getDeviceTypeStr(device))) + ")");

                // Set the state information for the device based on the action addresses
                viewHolder.textViewState.setText(
                        ActionAddressBasicInformation
                                .getAddressInfo(fragmentActivity.getBaseContext(), addresses, false));
            } else {
                // If the device is null, display "Null" for name and state
                viewHolder.textViewDeviceName.setText("Null");
                // A group whose device no longer resolves still shows "Null" and can still be
                // deleted.
                viewHolder.textViewState.setText("Null");
            }

            // Set a click listener to delete action addresses when the delete button is clicked
            viewHolder.imageViewDelete.setOnClickListener(v -> deleteActionAddress(position));

            // If the design is from Falck, select the ON/OFF button
            if (RGSystem.getInstance().isFalckDesign()) {
                // The flag is global, so every row, recycled or new, gets the same selected state.
                viewHolder.buttonOnOff.setSelected(true);
            }

            // Set a click listener for the ON/OFF button to navigate to the ActionAddressFragment
            viewHolder.buttonOnOff.setOnClickListener(v -> {
                // The device is captured when the row is bound, so tapping a row whose device did
                // not resolve does nothing.
                if (device != null) {
                    // Set the activity title based on the device name or description
                    fragmentActivity.setTitle(device.getName() == null || device.getName().equals("") ? device.getProductDescription() : device.getName());
                    SharedState.setActionBarTitleStringResourceId(-1);
                    SharedState.setActionBarTitleString(device.getName() == null || device.getName().equals("") ? device.getProductDescription() : device.getName());

                    // Prepare bundle with device and action addresses for the fragment
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isNewDevice", false);
                    // The editor gets a one-item UID list and a copy of this row's actions.
                    // putParcelableArrayList requires ActionAddress to be Parcelable.
                    bundle.putIntegerArrayList("DEVICES_UID_LIST", new ArrayList<>(Collections.singleton(device.getUid())));
                    bundle.putParcelableArrayList("ACTIONS", new ArrayList<>(addresses));

                    // Create the fragment and set its arguments
                    ActionAddressFragment actionAddressFragment = new ActionAddressFragment(onActionAddressChangedListener);
                    actionAddressFragment.setArguments(bundle);

                    // Start a fragment transaction to switch to the ActionAddressFragment
                    FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                    // Replacing frame_container and adding to the back stack lets Back return to
                    // this list.
                    transaction.replace(R.id.frame_container, actionAddressFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        return view; // Return the filled view to the caller
    }

    // Method to delete an action address
    private void deleteActionAddress(int position) {
        // Create and show a deletion confirmation dialog
        RiscoAlertDialog dialog = new RiscoAlertDialog(fragmentActivity,
                fragmentActivity.getString(R.string.alerts),
                fragmentActivity.getString(R.string.delete_rule_message),
                fragmentActivity.getString(R.string.ok), true);

        // Set listener for button presses
        dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            // Runs only after confirmation. The group is read before it is removed because its
            // first entry supplies the device UID. Every action with that UID is then dropped from
            // actions as well.
            @Override
            public void onPositiveButtonPressed() {
                // Get the group of actions at the given position
                List<RiscoProtoBuffer.ActionAddress> addresses = groupActions.get(position);

                // Remove the group of actions from groupActions
                groupActions.remove(position);

                // Device UID of the action addresses to be removed
                int uid = addresses.get(0).getDeviceUid();

                // Remove actions from the original list using stream utils
                StreamUtils
                        .getInstance()
                        .removeIf(actions, address -> address.getDeviceUid() == uid);

                notifyDataSetChanged(); // Notify the adapter to refresh the list view
            }

            // Cancelling leaves both lists unchanged.
            @Override
            public void onNegativeButtonPressed() {
            }
        });

        dialog.show();
    }

    // Method to set new action data
    public void setData(List<RiscoProtoBuffer.ActionAddress> actions) {
        // Replaces only the flat list that deletion filters. Rows still come from the groups built
        // in the constructor.
        this.actions = actions; // Set the new actions
    }

    // ViewHolder class to hold references to views for a single item
    static class ViewHolder {
        TextView textViewDeviceName;
        TextView textViewState;
        GeneralImageButton imageViewDelete;
        Button buttonOnOff;
    }

}
