/*
 * Runs the first chime-setup screen, which sends the user to system Wi‑Fi settings to join the
 * chime's network. Before that, it requests location permission and checks that location services
 * are on. While the fragment is resumed, it polls the connected network name once a second. When
 * the name contains the wifi_chime string, compared case-insensitively, it schedules message 999
 * one second later, and that message opens SetupChimeSearchingFragment with the doorbell, network
 * name and password. The isResumed flag and removeMessages(999) in onPause stop both the polling
 * and a pending hand-off once the screen is paused. Static helpers show the location-services and
 * app-settings dialogs for other fragments.
 */
package com.fendavel.irisco.chimesetup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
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
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.videodoorbell.VideoDoorbellSettingFragment;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;

public class SetupDoorBellChime extends Fragment implements View.OnClickListener {
    private Button btn_connect_chime_wifi;
    private RiscoDoorbell riscoDoorbell;
    private TextView light_not_flashing;
    private TextView textViewTitleVideoDoorBell;
    /**
     * Holds the last network name read by the polling loop; it starts empty and may become null if
     * no name is available.
     */
    private String connectedWifiName = "";
    private ImageView imageButtonBack;
    private String riscoDoorbellWiFi;
    private String riscoDoorbellWiFiPassword;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_st_db_chime_wifi:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Permission is requested only when both coarse and fine location are denied;
                    // holding either one counts as enough. Request code 901 is matched in
                    // onRequestPermissionsResult.
                    if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 901);

                    } else {
                        // Besides the permission, a location provider must be enabled; otherwise
                        // the location-services dialog is offered instead of Wi‑Fi settings.
                        if (VideoDoorbellSettingFragment.isLocationEnabled(getActivity())) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            // FLAG_ACTIVITY_NEW_TASK opens the settings screen as its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            openDialogToEnableLocatioPermission(getActivity());
                        }
                    }
                } else {
                    // Below Android M, location is an install-time permission, so Wi‑Fi settings
                    // open directly.
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        riscoDoorbell = (RiscoDoorbell) getArguments().getSerializable("DOORBELL");
        riscoDoorbellWiFi = getArguments().getString("WIFI_NAME");
        // This reads the password under "WIFI_PASSWORD", but the hand-off below forwards it as
        // "WIFI_PWD", which is the key SetupChimeSearchingFragment reads.
        riscoDoorbellWiFiPassword = getArguments().getString("WIFI_PASSWORD");
    }

    private DesignController designController;
    private ImageView imageMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_doorbel_chime, container, false);
        light_not_flashing = view.findViewById(R.id.st_db_chime_light_flashing);
        btn_connect_chime_wifi = view.findViewById(R.id.btn_st_db_chime_wifi);
        textViewTitleVideoDoorBell = view.findViewById(R.id.textViewTitleVideoDoorBell);
        imageButtonBack = view.findViewById(R.id.imageButtonBack);
        imageButtonBack.setOnClickListener(v-> getActivity().onBackPressed());
        btn_connect_chime_wifi.setOnClickListener(this);
        light_not_flashing.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        light_not_flashing.setOnClickListener(v -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SetupDoorBellChimeConnectWifi myBloomFragment = new SetupDoorBellChimeConnectWifi();
            // The manual-connect screen receives this fragment's own arguments unchanged.
            myBloomFragment.setArguments(getArguments());
            fragmentManager.beginTransaction().replace(R.id.frame_container, myBloomFragment, "SetupChime").addToBackStack("SetupChime").commit();
        });
        designController = DesignController.getInstance(getActivity());
        imageMenu = view.findViewById(R.id.image_menu);
        if(designController != null){
            if(!(designController instanceof DefaultDesignController)) {
                designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
                DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
                imageMenu.setVisibility(View.VISIBLE);
                StoredImageFetcher imageFetcher = new StoredImageFetcher(getContext());
                Size logoImageSize = imageFetcher.getImageSize("navigation_bar_logo") ;
                if(logoImageSize != null){
                    // A stored logo of at most 260×100 is used at its own size; a larger one is
                    // requested at 181×61. If no size is stored, no logo is set here.
                    if(logoImageSize.getWidth() <= 260 && logoImageSize.getHeight() <= 100){
                        Drawable logoDrawable = imageFetcher.getImage("navigation_bar_logo");
                        if(logoDrawable == null){
                            // When the fetcher returns no drawable, the controller's small-logo
                            // method provides a fallback.
                            logoDrawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", null);
                        }
                        imageMenu.setBackground(logoDrawable);
                    }
                    else{
                        Size smallImageSize = new Size(181, 61);
                        Drawable logoDrawable = imageFetcher.getImage("navigation_bar_logo",smallImageSize);
                        if(logoDrawable == null){
                            logoDrawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", null);
                        }
                        imageMenu.setBackground(logoDrawable);
                    }
                }
                designController.styleMainButton(btn_connect_chime_wifi);
                designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
                designController.setGeneralTextColor(textViewTitleVideoDoorBell);
                // This runs after setGeneralTextColor, so a configured title color overrides the
                // general text color.
                ComplexColor customTitleFontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
                if (customTitleFontColor != null) {
                    textViewTitleVideoDoorBell.setTextColor(customTitleFontColor.getHexColor());
                }
                designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
            }
            else {
                //set default app logo
                setAppLogo();
            }
        }
        else {
            // With no design controller at all, the default logo is used, the same as with the
            // default controller.
            setAppLogo();
        }
        return view;


    }

    private void setAppLogo() {
        // The cast requires imageMenu's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(layoutParams);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    /**
     * Gates monitorWiFiConnection; polls that run after onPause see false and stop.
     */
    private boolean isResumed = false;

    @Override
    public void onResume() {
        super.onResume();
        // This must be set before monitorWiFiConnection, which returns immediately while the flag
        // is false.
        isResumed = true;

        FragmentUtils.register(this);
        RGSystem.getInstance().stopAutoStatusRefresh();
        monitorWiFiConnection();
        MainScreen mainScreen = ((MainScreen) getActivity());
        if (mainScreen != null) {
            // The action bar is unlocked, hidden and locked again; onPause unlocks it.
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
            mainScreen.actionBarLock(true);
        }
    }

    /**
     * This Handler is built without a Looper, so it binds to the Looper of the thread that
     * constructs the fragment. Message 999 is the hand-off to the searching screen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 999) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("DOORBELL", riscoDoorbell);
                // The keys "WIFI_NAME" and "WIFI_PWD" match what SetupChimeSearchingFragment reads
                // in onCreate.
                bundle.putString("WIFI_NAME", riscoDoorbellWiFi);
                bundle.putString("WIFI_PWD", riscoDoorbellWiFiPassword);
                FragmentUtils.removeFromStack(SetupDoorBellChime.this);
                SetupChimeSearchingFragment nextFrag = new SetupChimeSearchingFragment();
                nextFrag.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, nextFrag, "SetupChime")
                        .addToBackStack("SetupChime")
                        .commit();
            }
        }
    };
    /**
     * Runs the one-second polling loop on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private void monitorWiFiConnection() {
        if (!isResumed)
            return;

        // The name is matched as a case-insensitive substring. For example, if the resource text
        // were "Chime", a network named "MY-CHIME-01" would match.
        connectedWifiName = RiscoWifiUtils.getInstance().getConnectedWifiName();
        if (connectedWifiName == null || connectedWifiName.toLowerCase().indexOf(getActivity().getResources().getString(R.string.wifi_chime).toLowerCase()) == -1) {
            if (getActivity() != null) {
                // If there is no name or no match, the next check is scheduled in 1000 ms. After a
                // match, nothing is re-posted, so polling ends until the next resume.
                mainHandler.postDelayed(() -> monitorWiFiConnection(), 1000);
            }
        } else if (connectedWifiName != null && connectedWifiName.toLowerCase().indexOf(getActivity().getResources().getString(R.string.wifi_chime).toLowerCase()) != -1) {
            // Any pending 999 is cleared first, so at most one hand-off is queued.
            handler.removeMessages(999);
            handler.sendEmptyMessageDelayed(999, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag makes any poll already posted return without rescheduling.
        isResumed = false;
        // Drops a scheduled hand-off, so no navigation happens while the fragment is paused.
        handler.removeMessages(999);
        FragmentUtils.register(this);
        MainScreen mainScreen = ((MainScreen) getActivity());
        if (mainScreen != null) {
            mainScreen.actionBarLock(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 901 && grantResults.length > 0) {
            // Only the first result, coarse location, is checked, because that is the first
            // permission in the request array.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (VideoDoorbellSettingFragment.isLocationEnabled(getActivity())) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    openDialogToEnableLocatioPermission(getActivity());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || !getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))) {
                showAlertDialog(getContext());
            }
        }
    }

    /**
     * Exceptions from isProviderEnabled count as disabled, and the dialog appears only when both
     * GPS and network providers are off. The positive button starts location settings from this
     * fragment with request code 1.
     */
    public void openDialogToEnableLocatioPermission(final Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gpsEnabled && !networkEnabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(R.string.gps_network_not_enabled)
                    .setPositiveButton(R.string.open_location_settings, (paramDialogInterface, paramInt) -> {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                        paramDialogInterface.dismiss();

                    }).setNegativeButton(R.string.cancel, (paramDialogInterface, paramInt) -> paramDialogInterface.cancel());
            Dialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    /**
     * The fragment is held through a WeakReference so the dialog does not keep it alive. If the
     * fragment is gone or detached, the positive button neither opens settings nor dismisses the
     * dialog.
     */
    public static void openDialogToEnableLocationPermission(final Context context, final Fragment parent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gpsEnabled && !networkEnabled) {
            // notify user
            WeakReference<Fragment> parentRef = new WeakReference<>(parent);

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(R.string.gps_network_not_enabled)

                    .setPositiveButton(R.string.open_location_settings, (paramDialogInterface, paramInt) -> {
                        Fragment parentFragment = parentRef.get();
                        if (parentFragment != null && parentFragment.isAdded()) {
                            parentFragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                            paramDialogInterface.dismiss();
                        }

                    }).setNegativeButton(R.string.cancel, (paramDialogInterface, paramInt) -> paramDialogInterface.cancel());
            Dialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    /**
     * Builds a non-cancelable dialog whose Settings button opens this app's details page through a
     * "package" URI built from the context's package name.
     */
    public static void showAlertDialog(Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.the_app_has_no_permission_to_use_the_gps)).setCancelable(false).setPositiveButton("Settings", (paramDialogInterface, paramInt) -> {
            paramDialogInterface.dismiss();
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            i.setData(uri);
            activity.startActivity(i);

        }).setNegativeButton(activity.getString(R.string.no), (paramDialogInterface, paramInt) -> paramDialogInterface.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setDoorbell(RiscoDoorbell riscoDoorbell) {
        // onCreate reassigns this field from the arguments, so a value set before onCreate is
        // overwritten.
        this.riscoDoorbell = riscoDoorbell;
    }
}
