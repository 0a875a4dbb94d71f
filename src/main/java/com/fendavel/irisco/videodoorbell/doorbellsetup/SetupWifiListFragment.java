/*
 * Shows the networks an earlier search found. Once the user picks one and types its password, it
 * opens the connecting step with name, password and strength as arguments. Control runs from the
 * list adapter's click callback, through the password dialog's listener, to a fragment replace
 * kept on the back stack, so pressing back returns here.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.wifi.WifiData;
import com.fendavel.irisco.videodoorbell.wifi.WifiList;

import java.util.ArrayList;

/**
 * Set-up step after the Wi-Fi search: lists the networks found (argument WIFI_DATA), asks the
 * password of the one the user picks, and hands name, password and strength to
 * SetupConnectingFragment, which puts the doorbell on that network.
 */
public class SetupWifiListFragment extends Fragment implements DoorWifiListAdapter.WifiInterface {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_wifi_list, container, false);
        // With no arguments or no WIFI_DATA this is null, and the adapter line below turns that,
        // or a null list, into an empty list.
        WifiData data = getArguments() == null ? null : (WifiData) getArguments().getSerializable("WIFI_DATA");
        RecyclerView list = view.findViewById(R.id.wifi_list_view);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new DoorWifiListAdapter(getActivity(),
                data == null || data.getList() == null ? new ArrayList<>() : data.getList(), this));
        view.findViewById(R.id.imageButtonBack).setOnClickListener(v -> getActivity().onBackPressed());
        return view;
    }

    /** Asks the password of the network picked, then connects the doorbell to it. */
    @Override
    public void onItemClick(WifiList network) {
        // Makes a fresh dialog for each tap. The network's name is its message, so the user sees
        // which network the password is for.
        WifiPasswordDialogFragment dialog = WifiPasswordDialogFragment.newINSTANCE();
        dialog.setMessage(network.getName());
        dialog.setDialogClick(new OnWifiListener() {
            @Override
            public void onPasswordEntered(String password) {
                Bundle bundle = new Bundle();
                bundle.putString("WIFI_NAME", network.getName());
                bundle.putString("WIFI_PASSWORD", password);
                // Strength travels as text, so SetupConnectingFragment has to read it as a String
                // under this key.
                bundle.putString("WIFI_STRENGTH", String.valueOf(network.getStrength()));
                Fragment connecting = new SetupConnectingFragment();
                connecting.setArguments(bundle);
                // Replaces the screen under the "SetupVideoFragment5" tag and back-stack name, so
                // back from the connecting step pops to this list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, connecting, "SetupVideoFragment5")
                        .addToBackStack("SetupVideoFragment5").commit();
            }

            // Cancelling leaves the list on screen, so the user can pick another network.
            @Override
            public void onPasswordCancel() {
            }
        });
        dialog.show(getParentFragmentManager(), WifiPasswordDialogFragment.tag);
    }
}
