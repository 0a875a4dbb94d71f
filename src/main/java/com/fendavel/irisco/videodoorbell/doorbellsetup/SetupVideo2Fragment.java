/*
 * Sends the user to the system Wi-Fi settings to join the doorbell's own network, and when they
 * return moves on to SetupSearchingFragment. Before opening settings, the connect button needs a
 * location permission and location turned on; a denial or disabled location leads to a dialog
 * instead. Each onResume reads the current SSID, and if it contains the doorbell_constant text,
 * posts message 999 to handler with a one-second delay. handler then replaces this screen with the
 * searching screen on the back stack. onPause removes the pending message, so the switch does not
 * fire while the screen is hidden.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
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

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

public class SetupVideo2Fragment extends Fragment implements View.OnClickListener {
    /**
     * Links the request in the connect button handler to its answer in onRequestPermissionsResult.
     */
    public static final int SCAN_WIFI_REQUEST_CODE = 901;
    private static final String tag = "SetupVideoFragment";
    Button btn_connect_doorbell_wifi;
    private TextView textViewTitleVideoDoorBell;
    private ImageView imageButtonBack;
    private DesignController designController;
    private ImageView imageMenu;
    /**
     * Pops the two most recent back stack transactions. Each pop is asynchronous and runs after
     * the current work.
     */
    public static void onBack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup2, container, false);


        btn_connect_doorbell_wifi = view.findViewById(R.id.btn_connect_doorbell_wifi);
        btn_connect_doorbell_wifi.setOnClickListener(v -> {
            // Below API 23 permissions are granted at install time, so settings open without a
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Permission is requested only when neither location permission is held; having
                // either one is enough to go on.
                if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissionsRequired = new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                    requestPermissions(permissionsRequired, SCAN_WIFI_REQUEST_CODE);
                } else {
                    if (isLocationEnabled(getActivity())) {
                        Intent n = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(n);
                    } else {
                        openDialogToEnableLocatioPermission(getActivity());
                    }
                }
            } else {

                Intent n = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(n);
            }
        });

        textViewTitleVideoDoorBell = (TextView) view.findViewById(R.id.textViewTitleVideoDoorBell);
        imageButtonBack = (ImageView) view.findViewById(R.id.imageButtonBack);
        imageButtonBack.setOnClickListener(v -> getActivity().onBackPressed());
        designController = DesignController.getInstance(getActivity());
        imageMenu = view.findViewById(R.id.image_menu);
        // With a custom design, the logo, icon tint, button style and title color come from stored
        // theme data; otherwise setAppLogo shows the built-in logo.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
            DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher navigationLogoFetcher = new StoredImageFetcher(getContext());
            Size menuSize = navigationLogoFetcher.getImageSize("navigation_bar_logo");
            // With no stored logo size, imageMenu becomes visible but gets no background.
            if (menuSize != null) {
                // A logo wider than 260 or taller than 100 is requested at 181x61, e.g. 400x120
                // takes this path while 200x90 loads at its own size.
                if (menuSize.getWidth() > 260 || menuSize.getHeight() > 100) {
                    Drawable navigationLogo = navigationLogoFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    if (navigationLogo == null) {
                        navigationLogo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", navigationLogo);
                    }
                    imageMenu.setBackground(navigationLogo);
                } else {
                    Drawable navigationLogo = navigationLogoFetcher.getImage("navigation_bar_logo");
                    if (navigationLogo == null) {
                        navigationLogo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", navigationLogo);
                    }
                    imageMenu.setBackground(navigationLogo);
                }
            }
            designController.styleMainButton(btn_connect_doorbell_wifi);
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            designController.setGeneralTextColor(textViewTitleVideoDoorBell);
            ComplexColor headerFontColorCC = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            // When set, the navigation bar title color overrides the general text color applied
            // just above.
            if (headerFontColorCC != null) {
                textViewTitleVideoDoorBell.setTextColor(headerFontColorCC.getHexColor());
            }
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
        } else {
            setAppLogo();
        }

        return view;
    }

    private void setAppLogo() {
        // The cast needs imageMenu's parent to be a RelativeLayout. Width and height are set to
        // wrap content so the built-in logo keeps its own size.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        layoutParams.width = ActionBar.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ActionBar.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(layoutParams);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so returning from Wi-Fi settings picks up the network just joined.
        connectedWifiName = RiscoWifiUtils.getInstance().getConnectedWifiName();

        // Case-insensitive substring match against doorbell_constant. Removing pending messages
        // first keeps at most one switch queued.
        if (connectedWifiName.toLowerCase().indexOf(getActivity().getResources().getString(R.string.doorbell_constant).toLowerCase()) != -1) {
            handler.removeMessages(999);
            handler.sendEmptyMessageDelayed(999, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a queued switch so no fragment commit runs while the screen is paused.
        handler.removeMessages(999);
    }

    /**
     * A Handler built with no arguments uses the Looper of the thread that creates the fragment,
     * and handleMessage runs on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 999) {

                // Each message creates a fresh searching screen. It goes on the back stack under
                // SetupVideoFragment3, so going back returns here.
                Fragment fragment = new SetupSearchingFragment();

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "SetupVideoFragment3")
                        .addToBackStack("SetupVideoFragment3").commit();
            }
        }
    };
    /**
     * Holds the no_connection text until onResume reads the real SSID. This initializer runs at
     * construction, so the application instance must already exist.
     */
    private String connectedWifiName = RiscoApplication.getCurrentInstance().getApplicationContext().getResources().getString(R.string.no_connection);

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty results
        if (requestCode == SCAN_WIFI_REQUEST_CODE && grantResults.length > 0) {
            // Only the first result is checked, and it belongs to the coarse location permission,
            // the first one requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isLocationEnabled(getActivity())) {
                    Intent n = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(n);
                } else {
                    openDialogToEnableLocatioPermission(getActivity());
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again, so the settings dialog appears when either permission
                    // returns false.
                    boolean prev = getActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    boolean post = getActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!prev || !post) {
                        showAlertDialog(getContext());
                    }
                }
            }
        }
    }

    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A missing LOCATION_MODE setting leaves the value at off, so location is then treated
            // as disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before API 19, location counts as on when the allowed-providers list is not empty.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The dialog appears only when both the GPS and network providers are off. An exception from
     * either check counts as off.
     */
    public static void openDialogToEnableLocatioPermission(final Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(R.string.gps_network_not_enabled);
            dialog.setPositiveButton(R.string.open_location_settings, (paramDialogInterface, paramInt) -> {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                paramDialogInterface.dismiss();
            });
            dialog.setNegativeButton(R.string.cancel, (paramDialogInterface, paramInt) -> paramDialogInterface.cancel());
            dialog.create().show();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Settings opens this app's details
     * page, where location permission can be granted, and No only closes the dialog.
     */
    public static void showAlertDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.the_app_has_no_permission_to_use_the_gps)).setCancelable(false)
                .setPositiveButton("Settings", (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI with this app's package name selects its own details page.
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }).setNegativeButton(context.getString(R.string.no), (dialog, which) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }
}
