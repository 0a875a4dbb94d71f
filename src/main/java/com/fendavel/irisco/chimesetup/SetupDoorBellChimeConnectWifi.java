/*
 * Walks the user through joining the doorbell's Wi-Fi from the system settings, then opens the
 * chime searching screen once the phone is on that network. The connect button checks location
 * permission and location services before sending the user to Wi-Fi settings. On each onResume the
 * current Wi-Fi name is read; if it matches the doorbell_constant string, message 999 is posted to
 * the handler after one second. The handler then replaces this screen with
 * SetupChimeSearchingFragment, passing this fragment's arguments, and onPause drops any pending
 * 999 message. When a non-default DesignController is active the header, logo, title and button
 * are themed; otherwise the bundled app logo is shown.
 */
package com.fendavel.irisco.chimesetup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Size;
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
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.videodoorbell.VideoDoorbellSettingFragment;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;

public class SetupDoorBellChimeConnectWifi extends Fragment implements View.OnClickListener {
    private static final String TAG = "SetupChime";
    private Button btn_connect_chime_wifi;
    private ImageView imageButtonBack;
    private TextView light_not_flashing, textViewTitleVideoDoorBell;
    private DesignController designController;
    private ImageView imageMenu;
    /**
     * Holds the no_connection text until onResume replaces it with the live Wi-Fi name.
     */
    private String connectedWifiName = RiscoApplication.getCurrentInstance().getApplicationContext().getResources().getString(R.string.no_connection);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_doorbell_coonect_to_chime_wifi, container, false);
        btn_connect_chime_wifi = view.findViewById(R.id.btn_connect_doorbell_wifi);
        light_not_flashing = view.findViewById(R.id.tv_setup_screen2_title1);
        // The click listener holds the fragment and activity only weakly, and returns early once
        // either is gone or the fragment is detached.
        WeakReference<SetupDoorBellChimeConnectWifi> fragmentWeakRef = new WeakReference<>(this);
        WeakReference<FragmentActivity> activityWeakRef = new WeakReference<>(getActivity());
        btn_connect_chime_wifi.setOnClickListener(v -> {

            SetupDoorBellChimeConnectWifi fragment =  fragmentWeakRef.get();
            if (fragment == null || !fragment.isAdded()){
                return;
            }
            FragmentActivity activity = activityWeakRef.get();
            if (activity == null){
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCoarseLocationCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                int permissionLocationCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                // Either coarse or fine location counts as granted; both are asked for only when
                // neither is held.
                boolean permission = permissionCoarseLocationCheck == PackageManager.PERMISSION_GRANTED || permissionLocationCheck == PackageManager.PERMISSION_GRANTED;
                if (!permission) {
                    // Code 901 identifies this request when the permission result is delivered.
                    fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 901);
                } else {
                    // With permission held, location services must also be on; otherwise the
                    // enable-location dialog is shown instead of Wi-Fi settings.
                    if (VideoDoorbellSettingFragment.isLocationEnabled(activity)) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(intent);
                    } else {
                        SetupDoorBellChime.openDialogToEnableLocationPermission(activity, fragment);
                    }
                }
            } else {
                // Before Android 6 there are no runtime permissions, so Wi-Fi settings open
                // directly.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragment.startActivity(intent);
            }
            // Runs after each branch, so the top back stack entry is popped whether settings
            // opened, the dialog was shown or permissions were requested.
            activity.getSupportFragmentManager().popBackStack();

        });
        boolean isConnected = VideoDoorbellCommunicator.getInstance().isConnectedToVideoDoorbellWiFi();
        textViewTitleVideoDoorBell = view.findViewById(R.id.textViewTitleVideoDoorBell);
        imageButtonBack = view.findViewById(R.id.imageButtonBack);
        imageButtonBack.setOnClickListener((view1) -> {
            getActivity().onBackPressed();
        });

        String Text1 = RiscoApplication.getCurrentInstance().getApplicationContext().getString(R.string.led_red_green_10_sec);

        // "@$@" marks where the sound icon is placed inside the text
        int index = Text1.indexOf("@$@");
        // The string must contain the marker, because indexOf returns -1 otherwise and
        // substring(0, -1) throws. For "Press @$@ now", str1 is "Press " and str2 is " now".
        String str1 = Text1.substring(0, index);
        String str2 = Text1.substring(index, Text1.length()).replace("@$@", "");
        SpannableStringBuilder s = new SpannableStringBuilder();
        Drawable d = getActivity().getResources().getDrawable(R.drawable.btn_sound);
        // Scales the icon to 2.5 times its width and 3 times its height, so a 20 by 20 drawable is
        // drawn at 50 by 60.
        d.setBounds(0, 0, (5 * d.getIntrinsicWidth()) / 2, (3 * d.getIntrinsicHeight()));
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        // The single space carries the image span, so the icon is drawn in place of that space
        // between the two text parts.
        s.append(str1).append(" ", span, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE).append(str2);
        light_not_flashing.setText(s, TextView.BufferType.SPANNABLE);

        designController = DesignController.getInstance(getActivity());
        imageMenu = view.findViewById(R.id.image_menu);
        // Theming runs only for a custom design; the default design falls back to setAppLogo.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
            DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

            imageMenu.setVisibility(View.VISIBLE);

            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            Size logoSize = storedImageFetcher.getImageSize("navigation_bar_logo");

            if (logoSize != null) {
                // A stored logo within 260 by 100 is used at its stored size; a larger one is
                // requested at 181 by 61. In either case a null image falls back to the workaround
                // drawable, which is given the null result.
                if (logoSize.getWidth() <= 260 && logoSize.getHeight() <= 100) {
                    Drawable drawable = storedImageFetcher.getImage("navigation_bar_logo");
                    if (drawable != null){
                        imageMenu.setBackground(drawable);
                    } else {
                        Drawable drawableLogo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                        imageMenu.setBackground(drawableLogo);
                    }
                } else {
                    Drawable drawable = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    if (drawable != null)
                        imageMenu.setBackground(drawable);
                    else {
                        Drawable drawableLogo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                        imageMenu.setBackground(drawableLogo);
                    }
                }

            }

            designController.styleMainButton(btn_connect_chime_wifi);
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            designController.setGeneralTextColor(textViewTitleVideoDoorBell);

            // Applied after setGeneralTextColor, so a navigationBarTitleFontColor entry in the
            // color map overrides the general text color on the title.
            ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (color != null) {
                textViewTitleVideoDoorBell.setTextColor(color.getHexColor());
            }
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
        } else {
            setAppLogo();
        }

        return view;
    }

    /**
     * Sizes the logo view to wrap its content and shows the bundled small logo, used when no
     * custom design applies.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(layoutParams);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    @Override
    public void onResume() {
        super.onResume();
        connectedWifiName = RiscoWifiUtils.getInstance().getConnectedWifiName();
        // Matches case-insensitively on a substring of the Wi-Fi name. Removing before sending
        // keeps at most one 999 message pending, so repeated resumes do not stack transitions.
        if (connectedWifiName.toLowerCase().indexOf(getActivity().getResources().getString(R.string.doorbell_constant).toLowerCase()) != -1) {
            handler.removeMessages(999);
            handler.sendEmptyMessageDelayed(999, 1000);
        }

        // The action bar lock is released around the hide call and set again afterwards; onPause
        // releases it when leaving.
        MainScreen mainScreen = (MainScreen) getActivity();
        if (mainScreen != null){
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
            mainScreen.actionBarLock(true);
        }

    }


    /**
     * Created without a Looper, the handler runs on the thread that built the fragment, which is
     * where fragment transactions are committed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 999) {
                FragmentUtils.removeFromStack(SetupDoorBellChimeConnectWifi.this);
                SetupChimeSearchingFragment chimeSearchingFragment = new SetupChimeSearchingFragment();
                // The searching screen takes the doorbell and its Wi-Fi as SetupDoorBellChime gives them.
                Bundle bundle = new Bundle(getArguments());
                // Also copies the password from WIFI_PASSWORD to the WIFI_PWD key, next to the
                // keys copied from the original arguments.
                bundle.putString("WIFI_PWD", getArguments().getString("WIFI_PASSWORD"));
                chimeSearchingFragment.setArguments(bundle);
                // Swaps frame_container to the searching screen under the TAG back stack name;
                // removeFromStack is called first so this screen is taken off.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, chimeSearchingFragment, TAG).addToBackStack(TAG).commit();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending switch so the transaction is never committed while this fragment is
        // not resumed.
        handler.removeMessages(999);
        MainScreen mainScreen = (MainScreen) getActivity();
        if (mainScreen != null){
            mainScreen.actionBarLock(false);
        }

    }

    @Override
    public void onClick(View view) {
    }


}
