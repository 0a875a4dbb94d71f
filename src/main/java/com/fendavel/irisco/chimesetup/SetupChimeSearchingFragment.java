/*
 * Shows an animated searching screen during chime setup, then asks for a Wi‑Fi password in a
 * dialog each time the fragment resumes. Once a password is entered, the fragment hands off to
 * SetupChimeConnectingFragment. onCreate reads the doorbell and network name from the arguments
 * bundle, so arguments must be set before the fragment is created. The entered password, the
 * stored network name and the doorbell are forwarded in a new bundle, which uses "WIFI_PASSWORD"
 * as its key rather than the incoming "WIFI_PWD".
 */
package com.fendavel.irisco.chimesetup;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.videodoorbell.doorbellsetup.OnWifiListener;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

public class SetupChimeSearchingFragment extends Fragment implements View.OnClickListener {

    private static final String tag = "SetupChime";
    private ImageView iv_blue;
    private RiscoDoorbell riscoDoorbell;
    private TextView tvWifi;
    private String riscoDoorbellWiFi;
    private String riscoDoorbellWiFiPassword;

    /**
     * Queues two pops of the back stack, so going back from here leaves both this entry and the
     * one beneath it.
     */
    public static void onBack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    private DesignController designController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, and "DOORBELL" must hold a RiscoDoorbell, or the cast
        // throws.
        riscoDoorbell = (RiscoDoorbell) getArguments().getSerializable("DOORBELL");
        riscoDoorbellWiFi = getArguments().getString("WIFI_NAME");
        riscoDoorbellWiFiPassword = getArguments().getString("WIFI_PWD");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_chime_searching, container, false);
        iv_blue = view.findViewById(R.id.iv_blue);
        // The layout must give iv_blue an AnimationDrawable background, or this cast fails;
        // start() runs its frames while the screen is shown.
        AnimationDrawable animationDrawable = (AnimationDrawable) iv_blue.getBackground();
        animationDrawable.start();
        tvWifi = view.findViewById(R.id.tv_doorbell_camera1);
        tvWifi.setText(getString(R.string.chime_constant_txt));

        designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            // Custom styling applies only when a controller exists and is not the default one;
            // otherwise the layout's own colors stay.
            if (!(designController instanceof DefaultDesignController)) {
                designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));

                //apply main button design
                ComplexColor mainButtonColorAssetObject = RGColorMap.getInstance().getColor("mainButtonColor");
                // The text takes mainButtonColor, or white if it is unset, unless the color map's
                // mainButtonColor asset has exactly the hex value tested below, in which case
                // mainButtonFontColor is used instead.
                int publicMainButtonColor = DesignController.getColor("mainButtonColor", Color.WHITE);
                if(mainButtonColorAssetObject != null && mainButtonColorAssetObject.getHexColor() == -14272954){
                    publicMainButtonColor = DesignController.getColor("mainButtonFontColor", Color.WHITE);
                }
                tvWifi.setTextColor(publicMainButtonColor);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Automatic status refresh on the shared RGSystem is stopped while this setup screen is
        // visible.
        RGSystem.getInstance().stopAutoStatusRefresh();
        // A new dialog is built and shown on every resume, so returning to this screen prompts
        // again.
        WifiChimePasswordDialogFragment dialog = WifiChimePasswordDialogFragment.newINSTANCE();
        dialog.setDialogClick(new OnWifiListener() {

            @Override
            public void onPasswordEntered(String password) {
                openConnectingFragment(riscoDoorbellWiFi,password);
            }

            @Override
            public void onPasswordCancel() {
            }
        });
        dialog.setRiscoDoorbellData(riscoDoorbell);
        // The dialog cannot be dismissed with back or an outside tap; only its own buttons close
        // it.
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), null);
    }

    private void openConnectingFragment(String wifiName, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("WIFI_NAME", wifiName);
        bundle.putString("WIFI_PASSWORD", password);
        bundle.putSerializable("DOORBELL", riscoDoorbell);

        SetupChimeConnectingFragment nextFrag = new SetupChimeConnectingFragment();
        nextFrag.setArguments(bundle);
        // The fragment is removed through FragmentUtils before the replace is committed.
        FragmentUtils.removeFromStack(this);
        // The connecting fragment replaces the frame_container content and is added to the back
        // stack under the shared "SetupChime" tag.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, nextFrag, tag)
                .addToBackStack(tag)
                .commit();

    }


}
