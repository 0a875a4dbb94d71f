/*
 * Adapter that shows each rule action as a row with its target device, a readable description of
 * the value it will apply, a delete button and an edit button. For each row, getView looks the
 * device up by UID through the HA manager. It uses getDeviceTypeName for the category label and
 * getStateText for the state line. Delete asks for confirmation and then removes the action from
 * the list passed in, which is held by reference, so the caller's list changes too. Edit opens
 * DeviceFragment with the action and its position in the arguments.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.List;
import java.util.Locale;

public class ActionsListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Each action's index in this list is both its row position and the value passed as
     * ACTION_UID.
     */
    private List<RiscoProtoBuffer.ActionAddress> actions;
    private FragmentActivity fragmentActivity;

    public ActionsListAdapter(LayoutInflater inflater, List<RiscoProtoBuffer.ActionAddress> actions, FragmentActivity fragmentActivity) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        this.actions = actions;
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public Object getItem(int position) {
        return actions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when an earlier action is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Only a freshly inflated row needs its views looked up; a recycled row already carries
        // its ViewHolder in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.ha_new_preset_device_list_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textViewDeviceName = (TextView) view.findViewById(R.id.textViewDeviceName);
            viewHolder.textViewState = (TextView) view.findViewById(R.id.textViewState);
            viewHolder.imageViewDelete = (ImageButton) view.findViewById(R.id.imageViewDelete);
            viewHolder.buttonOnOff = (Button) view.findViewById(R.id.buttonOnOff);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final RiscoProtoBuffer.ActionAddress action = actions.get(position);
        // The lookup can return null; the row then shows the placeholder text instead of a name
        // and state.
        final RiscoProtoBuffer.Device device = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(action.getDeviceUid());
        if( device != null ) {
            String deviceType = RGSystem.getInstance().getHaManager().getDeviceTypeStr(device);
            // An empty name falls back to the product description, so an unnamed binary switch
            // shows its description followed by the lighting label in parentheses.
            String deviceName = !device.getName().equals("") ? device.getName() : device.getProductDescription();
            viewHolder.textViewDeviceName.setText(deviceName + " (" + fragmentActivity.getString(getDeviceTypeName(deviceType)) + ")");
            String stateText = getStateText(action, deviceType, device);
            viewHolder.textViewState.setText(stateText);
        }
        else
        {
            viewHolder.textViewDeviceName.setText("Null");
            viewHolder.textViewState.setText("Null");
        }
        // Listeners are reassigned on every bind because the view is recycled, and the captured
        // position, action and device must match the item the row now shows.
        viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteActionAddress(position);
            }
        });
        // The selected state is only set here and never cleared, so when this design flag is on it
        // applies to every row.
        if (RGSystem.getInstance().isFalckDesign()) {
            viewHolder.buttonOnOff.setSelected(true);
        }
        viewHolder.buttonOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows whose device was not found do nothing when the edit button is pressed.
                if (device != null) {
                    fragmentActivity.setTitle(device.getName() != null && !device.getName().equals("") ? device.getName() : device.getProductDescription());
                    SharedState.setActionBarTitleStringResourceId(-1);
                    SharedState.setActionBarTitleString(device.getName() != null && !device.getName().equals("") ? device.getName() : device.getProductDescription());
                    // DeviceFragment receives the existing action and its list index, with
                    // isNewDevice set to false.
                    Bundle _bundle = new Bundle();
                    _bundle.putBoolean("isNewDevice", false);
                    _bundle.putInt("endPointId", device.getUid());
                    _bundle.putParcelable("ACTION", action);
                    _bundle.putInt("ACTION_UID", position);
                    DeviceFragment deviceFragment = new DeviceFragment();
                    deviceFragment.setArguments(_bundle);
                    FragmentTransaction mFragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                    mFragmentTransaction.replace(R.id.frame_container, deviceFragment);
                    mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Adding the transaction to the back stack lets Back return to this list.
                    mFragmentTransaction.addToBackStack(null);
                    mFragmentTransaction.commit();
                }
            }
        });
        return view;
    }

    /**
     * The action is removed only on the positive button. position is the index captured when the
     * row was bound, and notifyDataSetChanged rebinds every row so later rows pick up their
     * shifted indexes.
     */
    private void deleteActionAddress(final int position) {
        RiscoAlertDialog alertDialog = new RiscoAlertDialog(fragmentActivity, fragmentActivity.getString(R.string.alerts), fragmentActivity.getString(R.string.delete_rule_message), fragmentActivity.getString(R.string.ok), true);
        alertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                actions.remove(position);
                notifyDataSetChanged();
            }

            @Override
            public void onNegativeButtonPressed() {
            }
        });
        alertDialog.show();
    }


    /**
     * Maps the HA type string to a category label resource. Both switch types share the lighting
     * label, and any unlisted type gets the generic other label. deviceType must not be null,
     * because a switch on a null String throws NullPointerException.
     */
    private int getDeviceTypeName(String deviceType) {
        int id;
        switch (deviceType) {
            case "BINARY_SWITCH":
            case "MULTILEVEL_SWITCH":
                id = R.string.lighting;
                break;
            case "THERMOSTAT":
                id = R.string.climate_control;
                break;
            case "BOILER":
                id = R.string.water_heater;
                break;
            case "SHUTTER":
                id = R.string.shutters_and_curtains;
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                id = R.string.door_locks;
                break;
            default:
                id = R.string.other;
                break;
        }
        return id;
    }

    /**
     * Builds the target-state text from the action's float value according to the device type.
     * Unlisted types, and barrier values other than 0 or 255, give an empty string.
     */
    private String getStateText(RiscoProtoBuffer.ActionAddress action, String deviceType, RiscoProtoBuffer.Device device) {
        String stateText = "";
        int v;
        switch (deviceType) {
            case "BINARY_SWITCH":
            case "BOILER":
                stateText = action.getFloatValue() != 0 ? fragmentActivity.getString(R.string.turn_on) : fragmentActivity.getString(R.string.turn_off);
                break;
            case "MULTILEVEL_SWITCH":
                // Zero means off. Any other value is shown as on with a level capped at 99: 42.6
                // rounds to 43 and is appended as "43.0%" because percentage is a float, while 150
                // shows as "99.0%".
                if (action.getFloatValue() == 0) {
                    stateText = fragmentActivity.getString(R.string.turn_off);
                } else {
                    float percentage;
                    if (action.getFloatValue() > 99) {
                        percentage = 99;
                    } else {
                        percentage = Math.round((99 * action.getFloatValue() / 99));
                    }
                    stateText = fragmentActivity.getString(R.string.turn_on) + ", " + percentage + "%";
                }
                break;
            case "THERMOSTAT":
                stateText = fragmentActivity.getString(R.string.set_to_degree) + " " + action.getFloatValue() + "\u00b0C";
                break;
            case "SHUTTER":
                // The value is truncated to int before scaling: 50.9 becomes 50, which scales to
                // 50.5 and rounds to 51, while 99 rounds to 100 and reads as fully open.
                v = (int) action.getFloatValue();
                // scale the 0..99 device level to a 0..100 percentage
                int degrees = Math.round(v * 1.010101F);
                if (degrees == 0) {
                    stateText = fragmentActivity.getString(R.string.fully_close);
                } else if (degrees == 100) {
                    stateText = fragmentActivity.getString(R.string.fully_open);
                } else {
                    stateText = String.format(Locale.getDefault(), fragmentActivity.getString(R.string.value_opened), degrees);
                }
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                v = (int) action.getFloatValue();
                // Entry-control devices are told apart by their specific type string. A keypad
                // door lock treats any positive value as lock, while a barrier add-on recognises
                // only 255 as open and 0 as close.
                String deviceSpecificType = HAManager.getDeviceTypeStrSpecific(device);
                if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    stateText = v > 0 ? fragmentActivity.getString(R.string.lock) : fragmentActivity.getString(R.string.unlock);
                } else if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    if (v == 255) {
                        stateText = fragmentActivity.getString(R.string.open);
                    } else if (v == 0) {
                        stateText = fragmentActivity.getString(R.string.close);
                    }
                }
                break;
        }
        return stateText;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView textViewDeviceName;
        TextView textViewState;
        ImageView imageViewDelete;
        Button buttonOnOff;
    }

    /**
     * Replaces the list without refreshing it; callers must call notifyDataSetChanged for the rows
     * to redraw.
     */
    public void setData(List<RiscoProtoBuffer.ActionAddress> actions) {
        this.actions = actions;
    }
}
