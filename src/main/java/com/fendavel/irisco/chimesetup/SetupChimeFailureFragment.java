package com.fendavel.irisco.chimesetup;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;

/**
 * The chime could not be paired with the doorbell (the chime box did not answer, or the Wi-Fi
 * password was not the doorbell's). It shows the network it tried; the cross and "try again"
 * go back to the chime list, where the pairing starts over.
 */
public class SetupChimeFailureFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_connecting_status_fail, container, false);
        Bundle bundle = getArguments();
        ((TextView) view.findViewById(R.id.tv_header)).setText(R.string.chime_connection_error);
        ((TextView) view.findViewById(R.id.tv_network_name)).setText(bundle != null ? bundle.getString("WIFI_NAME") : "");
        ((AnimationDrawable) view.findViewById(R.id.iv_blue).getBackground()).start();
        View.OnClickListener back = v -> backToChimeList();
        view.findViewById(R.id.iv_cross).setOnClickListener(back);
        view.findViewById(R.id.tv_try_again).setOnClickListener(back);
        return view;
    }

    /** Pops the pairing screens, from the first one ("SetupChime") on. */
    private void backToChimeList() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack("SetupChime", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
