package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;

/**
 * First step of putting a doorbell on the home Wi-Fi: the user puts the doorbell in set-up mode
 * (its light blinks blue); "next" leads to joining the doorbell's own network (SetupVideo2Fragment).
 */
public class SetupVideoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_video, container, false);
        view.findViewById(R.id.imageButtonBack).setOnClickListener(v -> getActivity().onBackPressed());
        view.findViewById(R.id.btn_done).setOnClickListener(v -> getActivity().getSupportFragmentManager()
                .beginTransaction().replace(R.id.frame_container, new SetupVideo2Fragment(), "SetupVideoFragment2")
                .addToBackStack("SetupVideoFragment2").commit());
        return view;
    }
}
