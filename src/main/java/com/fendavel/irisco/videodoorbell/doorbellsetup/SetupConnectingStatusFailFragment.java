/*
 * Shows the failure screen of the doorbell Wi-Fi connection step. onCreate reads the network name
 * and signal level from the arguments, then onCreateView shows them, starts the looping status
 * animation, picks a signal icon and applies theming. The close icon and the try-again text both
 * go through the activity's back handling, which returns to the previous setup screen. A
 * non-default design controller supplies the header, logo, icon tint and try-again color from the
 * stored theme; otherwise only the bundled small logo is set. The static onBack unwinds several
 * back-stack levels in one call.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

public class SetupConnectingStatusFailFragment extends Fragment {

    private static final String TAG = "SetupConnectingStatusFailFragment";
    ImageView ivBack;
    ImageView ivNetwork;
    private Bundle bundle;
    private String wifiName = "";
    private String wifiStrength = "";
    private ImageView ivblue;
    private TextView tvWifi;
    private TextView tvTryAgain;
    private ImageView imageMenu;
    private DesignController designController;
    private TextView textViewTitleVideoDoorBell;


    /**
     * Pops six entries off the back stack. Each popBackStack call only queues an asynchronous pop,
     * so the six pops run together the next time the manager executes its pending operations.
     */
    public static void onBack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateView, because the view setup uses wifiName and
        // wifiStrength. The status screen stores both under the keys WIFI_NAME and WIFI_STRENGTH
        // before it opens this one.
        bundle = getArguments();
        if (bundle != null) {
            wifiName = bundle.getString("WIFI_NAME");
            wifiStrength = bundle.getString("WIFI_STRENGTH");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_connecting_status_fail, container, false);
        ivBack = view.findViewById(R.id.iv_cross);
        ivNetwork = view.findViewById(R.id.iv_network);
        ivblue = view.findViewById(R.id.iv_blue);
        tvWifi = view.findViewById(R.id.tv_network_name);
        tvTryAgain = view.findViewById(R.id.tv_try_again);
        textViewTitleVideoDoorBell = view.findViewById(R.id.tv_header);

        imageMenu = view.findViewById(R.id.image_menu);
        tvWifi.setText(wifiName);

        // The status image's background is expected to be an AnimationDrawable, and the cast
        // throws ClassCastException for any other drawable. start() begins the frame sequence.
        AnimationDrawable frameAnimimg = (AnimationDrawable) ivblue.getBackground();
        frameAnimimg.start();

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing and retrying do the same thing. The activity's back handling pops this
                // screen, and because the status screen added it with addToBackStack, the user
                // lands back on that screen.
                getActivity().onBackPressed();

            }
        });

        tvTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Maps the signal level string to an icon one step higher. "3" gives wifi_4, "2" gives
        // wifi_3 and "1" gives wifi_2. "0" and any other value, such as "5" or an empty string,
        // fall back to the lowest icon, wifi_1.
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
        // Only a custom, non-default design gets the themed header, logo and colors. A null
        // controller or the default design goes to the else branch, which shows the bundled small
        // logo instead.
        if (designController != null && (!(designController instanceof DefaultDesignController))) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
            DesignController.setColor(ivBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

            imageMenu.setVisibility(View.VISIBLE);

            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            // The stored logo's recorded dimensions decide how it is loaded. If no size is
            // recorded (null), the whole logo step is skipped and imageMenu keeps its layout
            // background.
            Size logoSize = storedImageFetcher.getImageSize("navigation_bar_logo");
            if (logoSize != null) {
                // A logo within 260 by 100 is used at its stored size. A larger one, for example
                // 300 by 80 (width over 260), is requested scaled to 181 by 61.
                if (logoSize.getWidth() <= 260 && logoSize.getHeight() <= 100) {
                    Drawable logo = storedImageFetcher.getImage("navigation_bar_logo");
                    if (logo == null) {
                        // fall back to the design controller's logo workaround
                        logo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    }
                    imageMenu.setBackground(logo);
                } else {
                    Drawable logo = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    if (logo == null) {
                        // fall back to the design controller's logo workaround
                        logo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    }
                    imageMenu.setBackground(logo);
                }
            }
            // The general text color is applied to the title first. It is then overridden by
            // navigationBarTitleFontColor when the color map defines that entry.
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.rl_header));
            designController.setGeneralTextColor(textViewTitleVideoDoorBell);
            ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (complexColor != null)
                textViewTitleVideoDoorBell.setTextColor(complexColor.getHexColor());
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);


            // Try-again text color. With no mainButtonColor entry, or any value other than exactly
            // -0xd9c9ba, the color is looked up under mainButtonColor. Only that exact value
            // switches the lookup to mainButtonFontColor. Both lookups pass white as the fallback.
            ComplexColor mainButtonColor = RGColorMap.getInstance().getColor("mainButtonColor");
            int color = 0;
            if (mainButtonColor == null) {
                color = DesignController.getColor("mainButtonColor", Color.WHITE);
            } else {
                if (mainButtonColor.getHexColor() == -0xd9c9ba) {
                    color = DesignController.getColor("mainButtonFontColor", Color.WHITE);
                } else {
                    color = DesignController.getColor("mainButtonColor", Color.WHITE);
                }
            }
            tvTryAgain.setTextColor(color);

        } else { // Design controller not available or we are in default design. For these cases, show small app logo.
            setAppLogo();
        }
        return view;
    }

    /**
     * Sizes the logo view to wrap its content, so the bundled logo shows at its own dimensions
     * rather than the size set in the layout. The params are cast to RelativeLayout.LayoutParams,
     * so imageMenu must be a direct child of a RelativeLayout.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(params);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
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
}
