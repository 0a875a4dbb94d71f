/*
 * Supplies device names to a spinner from an array of protobuf devices. The closed view reuses or
 * inflates a simple_spinner_item TextView and sets the device name on it. Each drop-down row is
 * built new by the base adapter, given the screen background unless the default design controller
 * is active, and labelled with the same name.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.homeguard.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;

public class DeviceArrayAdapter extends ArrayAdapter<RiscoProtoBuffer.Device> {

    /**
     * The context must be an Activity, because getView casts getContext() back to one to reach its
     * inflater; resource goes to the base adapter, which builds drop-down rows from it.
     */
    public DeviceArrayAdapter(@NonNull Activity context, int resource, @NonNull RiscoProtoBuffer.Device[] objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView textView = null;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            // The root of simple_spinner_item must be a TextView, since both branches cast the
            // view to one.
            convertView = inflater.inflate(R.layout.simple_spinner_item, parent, false);
            textView = (TextView) convertView;
        } else {
            textView = (TextView) convertView;
        }
        RiscoProtoBuffer.Device device = getItem(position);
        String name = device.getName();
        textView.setText(name);

        return textView;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
                                @NonNull ViewGroup parent) {
        // Null is passed in place of convertView, so the base adapter inflates a new row on every
        // call and a recycled row is never reused.
        View row = super.getDropDownView(position, null, parent);
        TextView textView = (TextView) row;
        DesignController dc = DesignController.getInstance(getContext());
        if (!(dc instanceof DefaultDesignController)) {
            dc.setScreenBackground(row);
        }
        RiscoProtoBuffer.Device device = getItem(position);


        String name = device.getName();
        textView.setText(name);
        return row;
    }
}
