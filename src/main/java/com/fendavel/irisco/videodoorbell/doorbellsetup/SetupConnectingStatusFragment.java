/*
 * Asks the user which light pattern the doorbell shows after a Wi-Fi connection attempt, and
 * routes to the matching next screen. onCreate reads the network name and signal level from the
 * arguments. onCreateView displays them, starts the status animation, applies custom theming when
 * present and builds two answer buttons with partly colored labels. The stable-green button
 * forwards both values to the success screen and the flashing-red button to the failure screen.
 * Each one replaces this fragment in frame_container and adds the transaction to the back stack,
 * so back returns here.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.utils.RiscoHtml;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

public class SetupConnectingStatusFragment extends Fragment {

    private static final String TAG = "SetupConnectingStatusFragment";
    ImageView ivCross;
    ImageView ivNetwork;
    Button btnGreen;
    Button btnRed;
    private Bundle bundle;
    private String wifiName = "";
    private String wifiStrength = "";
    private ImageView ivblue;
    private TextView tvWifi;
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

        View view = inflater.inflate(R.layout.fragment_setup_connecting_status, container, false);
        ivCross = view.findViewById(R.id.iv_cross);
        ivNetwork = view.findViewById(R.id.iv_network);
        ivblue = view.findViewById(R.id.iv_blue);
        tvWifi = view.findViewById(R.id.tv_network_name);
        btnGreen = view.findViewById(R.id.btn_stable_green);
        btnRed = view.findViewById(R.id.btn_flashing_red);
        textViewTitleVideoDoorBell = view.findViewById(R.id.tv_header);

        imageMenu = view.findViewById(R.id.image_menu);

        tvWifi.setText(this.wifiName);

        AnimationDrawable frameAnimimg = (AnimationDrawable) ivblue.getBackground();
        frameAnimimg.start();

        // The close icon does not navigate itself; it hands control to the activity's back
        // handling.
        ivCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();

            }
        });


        btnRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the name and strength on unchanged, so the failure screen shows the same
                // network and signal icon. addToBackStack(null) keeps this screen underneath,
                // which is what lets that screen's close and try-again actions return here.
                Bundle b = new Bundle();
                b.putString("WIFI_NAME", wifiName);
                b.putString("WIFI_STRENGTH", wifiStrength);
                Fragment setupConnectingFailedFragment = new SetupConnectingStatusFailFragment();
                setupConnectingFailedFragment.setArguments(b);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, setupConnectingFailedFragment, "SetupVideoFragment").addToBackStack(null).commit();

            }
        });


        btnGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the red answer but opens the success screen. Both transactions reuse
                // the tag SetupVideoFragment.
                Bundle b = new Bundle();
                b.putString("WIFI_NAME", wifiName);
                b.putString("WIFI_STRENGTH", wifiStrength);
                Fragment setupConnectionResultFragment = new SetupConnectionResultFragment();

                setupConnectionResultFragment.setArguments(b);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, setupConnectionResultFragment, "SetupVideoFragment").addToBackStack(null).commit();


            }
        });
        // Same level-to-icon mapping as the other setup screens. "3" shows the fullest icon, and
        // each lower level shows the next icon down. "0" and any unrecognised value show the
        // lowest one.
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
        final DesignController designController = DesignController.getInstance(getActivity());
        this.designController = designController;
        // Custom themes only. The header, icon tint, stored logo and both answer buttons are
        // styled here. With no controller, or with the default design, the layout's own look is
        // kept.
        if (designController != null && (!(designController instanceof DefaultDesignController))) {

            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
            DesignController.setColor(ivCross.getDrawable(), "navigationBarIconColor", Color.WHITE);

            Drawable logo;
            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            // The stored logo is requested at scale 1.0. If neither it nor the controller's
            // fallback yields a drawable, setImageDrawable is skipped and the layout's logo image
            // stays.
            logo = storedImageFetcher.getImage("navigation_bar_logo", 1.0F);
            if (logo == null) {
                logo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
            }
            if (logo != null) {
                imageMenu.setImageDrawable(logo);
            }

            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.rl_header));
            designController.setGeneralTextColor(textViewTitleVideoDoorBell);
            ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (complexColor != null)
                textViewTitleVideoDoorBell.setTextColor(complexColor.getHexColor());
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
            designController.styleMainButton(btnRed);
            designController.styleMainButton(btnGreen);

        }

        // this code is for changing the color of some part of text

        String strGreen = RiscoApplication.getCurrentInstance().getApplicationContext().getString(R.string.lights_are_stable_green_new);

        // The label marks its highlighted words with the token @$@ on both sides and must contain
        // that token. With none, indexOf returns -1 and substring(0, -1) throws. For a label "A
        // @$@B@$@", str1 is "A " in white and HighlightText2 is "B" in green (#72d861). Text after
        // the last marker is not part of the built string.
        int first = strGreen.indexOf("@$@");
        int last = strGreen.lastIndexOf("@$@");
        String str1 = strGreen.substring(0, first);
        String HighlightText2 = strGreen.substring(first + 3, last);
        strGreen = "<font color=#ffffff>" + str1 + "</font><font color=#72d861>" + HighlightText2 + "</font>";
        // The substrings already cut out the first and last markers. This replace only removes
        // extra @$@ tokens between them, which would otherwise show inside the highlighted text.
        strGreen = strGreen.replace("@$@", "");
        btnGreen.setText(RiscoHtml.fromHtml(strGreen));


        String strRed = RiscoApplication.getCurrentInstance().getApplicationContext().getString(R.string.lights_are_slowly_flashing_red_new);

        // Splits the red label into three parts around the first and last @$@. Text before is
        // white, text between is red (#f02039) and text after is white. For "A @$@B@$@ C" the
        // parts are "A ", "B" and " C". The same marker precondition applies.
        int firstR = strRed.indexOf("@$@");
        int lastR = strRed.lastIndexOf("@$@");
        int lengthR = strRed.length();
        String str1R = strRed.substring(0, firstR);
        String HighlightText2R = strRed.substring(firstR + 3, lastR);
        String str3R = strRed.substring(lastR + 3, lengthR);

        strRed = "<font color=#ffffff>" + str1R + "</font><font color=#f02039>" + HighlightText2R + "</font><font color=#ffffff>" + str3R + "</font>";
        strRed = strRed.replace("@$@", "");
        System.out.println("strRed =" + strRed);
        btnRed.setText(RiscoHtml.fromHtml(strRed));


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void onBack(FragmentManager fragmentManager) {
    }
}
