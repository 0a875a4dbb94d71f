/*
 * Shows the success screen once the doorbell has joined Wi-Fi. onCreate reads the network name and
 * signal level from the arguments, and onCreateView shows them next to a looping green status
 * animation. Done and the back area both go through the activity's back handling. The link text
 * opens an address from the string resources in a browser. The static onBack returns the fragment
 * stack to the doorbell settings entry.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class SetupConnectionResultFragment extends Fragment {

    private static final String tag = "SetupConnectionResultFragment";
    private Button btnDone;
    private ImageView ivGreen;
    private String wifiName = "";
    private String wifiStrength = "";
    private TextView tvNetwork;
    private ImageView ivNetwork;
    RelativeLayout rlBack;
    ImageView ivBack;
    private Bundle bundle;
    private TextView textViewLink;
    private ImageView imageMenu;
    private DesignController designController;
    private TextView textViewTitleVideoDoorBell;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();
        if (bundle != null) {
            wifiName = bundle.getString("WIFI_NAME");
            wifiStrength = bundle.getString("WIFI_STRENGTH");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setup_connection_result, container, false);
        btnDone = view.findViewById(R.id.btn_done);


        // Done does not navigate on its own. Like the back area below, it relies on the activity's
        // back handling.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }

        });

        ivGreen = view.findViewById(R.id.iv_green);

        tvNetwork = view.findViewById(R.id.tv_network_name);
        ivNetwork = view.findViewById(R.id.iv_network);


        rlBack = view.findViewById(R.id.rl_back);
        ivBack = view.findViewById(R.id.iv_back);
        textViewTitleVideoDoorBell = view.findViewById(R.id.tv_header);


        imageMenu = view.findViewById(R.id.image_menu);


        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });




        // The green image's background must be an AnimationDrawable, or this cast throws
        // ClassCastException. start() begins its frames.
        AnimationDrawable frameAnimimg = (AnimationDrawable) ivGreen.getBackground();
        frameAnimimg.start();

        tvNetwork.setText(wifiName);

        textViewLink = view.findViewById(R.id.text_view_link);
        textViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = RiscoApplication.getCurrentInstance().getApplicationContext().getString(R.string.riscocloud_url);

                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(launchBrowser);

            }
        });


        // Signal icon mapping shared with the earlier setup screens. "3" down to "0" pick wifi_4
        // down to wifi_1, and any other value shows wifi_1.
        if (wifiStrength.equalsIgnoreCase("3")) {
            ivNetwork.setImageResource(R.drawable.ic_np_wifi_4_svg);
        } else if (wifiStrength.equalsIgnoreCase("2")) {
            ivNetwork.setImageResource(R.drawable.ic_np_wifi_3_svg);
        } else if (wifiStrength.equalsIgnoreCase("1")) {
            ivNetwork.setImageResource(R.drawable.ic_np_wifi_2_svg);
        } else if (wifiStrength.equalsIgnoreCase("0")) {
            ivNetwork.setImageResource(R.drawable.ic_np_wifi_1_svg);
        } else {
            ivNetwork.setImageResource(R.drawable.ic_np_wifi_1_svg);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Pops every back-stack entry above the one named VideoDoorbellSettingFragment. Flag 0 (not
     * POP_BACK_STACK_INCLUSIVE) leaves that named entry on the stack. If no entry has that name,
     * nothing is popped.
     */
    public static void onBack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack("VideoDoorbellSettingFragment", 0);
    }


}
