/*
 * Inflates the rooted-device message screen and fills the second label with the unsupported-device
 * text formatted with the app name. When a non-default DesignController exists, it also applies
 * that controller's background and text colors.
 */
package com.fendavel.irisco.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class RootedDeviceMsgFragment extends Fragment {

	private TextView textViewDeviceAppearsToBeRooted;
	private TextView textViewAppDoesNotSupportRootedDevice;

	/**
	 * An empty public constructor lets the framework re-create the fragment.
	 */
	public RootedDeviceMsgFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View msg = inflater.inflate(R.layout.fragment_device_rooted_msg,
				container, false);

		textViewDeviceAppearsToBeRooted = (TextView) msg
				.findViewById(R.id.textViewDeviceAppearsToBeRooted);

		textViewAppDoesNotSupportRootedDevice = (TextView) msg
				.findViewById(R.id.textViewAppDoesNotSupportRootedDevice);
		
		// The app name is substituted into the format placeholder of
		// app_does_not_support_rooted_devices.
		String message = String.format(getResources().getString(R.string.app_does_not_support_rooted_devices), getResources().getString(R.string.name_of_app));
		
		textViewAppDoesNotSupportRootedDevice.setText(message);

        DesignController dc = DesignController.getInstance(getActivity());
        // A null or default controller leaves the layout's own styling in place.
        if (dc != null && !(dc instanceof DefaultDesignController)) {

            dc.setScreenBackground(msg);

            dc.setGeneralTextColor(textViewDeviceAppearsToBeRooted);
            dc.setGeneralTextColor(textViewAppDoesNotSupportRootedDevice);
        }


        return msg;
	}
}
