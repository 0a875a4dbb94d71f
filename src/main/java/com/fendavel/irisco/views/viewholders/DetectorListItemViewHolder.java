/*
 * Binds one detector row in one of two modes chosen by the view model: a zone with a state icon,
 * or a camera entry that is either a Zone or an IpCamera. For zones, the icon is picked from
 * bypass, alarm, an SOS zone type and an attached camera, and a mute icon reflects the presence
 * setting. For cameras, the icon depends on the kind and on whether an NVR id is set. Non-default
 * designs swap in a red-dot marker and tint the icon. initView must run before populateFrom.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.model.ZoneStatus;
import com.fendavel.irisco.wuws.model.ZoneType;

import lannetor.base.RecyclerViewHolderBase;

public class DetectorListItemViewHolder extends RecyclerViewHolderBase<DetectorItemViewModel> {

    private LinearLayout mLinearLayout;
    private ImageView detectorImage;
    private ImageView zoneMutedImage;
    private TextView detectorName;
    /**
     * Set in the constructor rather than initView; used to reach the context for the design
     * controller.
     */
    private View view;

    private ImageView ivRedDot;

    public DetectorListItemViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
    }

    @Override
    public void populateFrom(DetectorItemViewModel item, int position) {
        // In camera mode the item is passed on untyped; otherwise it must be a Zone or the cast
        // throws ClassCastException. Only the zone path sets the row's content description.
        if (item.isCameraScreen())
            populateCamera(item.getItem());
        else {
            populateDetector(((Zone) item.getItem()));
            mLinearLayout.setContentDescription(item.getHeaderText());
        }
    }

    @Override
    public void initView(View view) {
        mLinearLayout = view.findViewById(R.id.zoneListItemLayout);
        detectorImage = view.findViewById(R.id.detectorImage);
        detectorName = view.findViewById(R.id.detectorName);
        ivRedDot = view.findViewById(R.id.iv_red_dot);
        zoneMutedImage = view.findViewById(R.id.zoneMuted);
    }

    private void populateDetector(Zone model) {
        detectorName.setText(model.getZoneName());
        boolean bypassed = model.getStatus() == ZoneStatus.ZoneBypass;
        boolean alarm = model.getStatus() == ZoneStatus.ZoneOn;
        // zone types shown with the SOS icon
        boolean sos = model.getZoneType() == ZoneType.GAS || model.getZoneType() == ZoneType.FLOOD ||
                model.getZoneType()== ZoneType.Fire || model.getZoneType()== ZoneType.ENVIRONMENTAL ||
                model.getZoneType()== ZoneType.PanicZone || model.getZoneType()== ZoneType.Emergency ||
                model.getZoneType()== ZoneType.TwentyFourHours;

        // Any non-null PIR camera counts as an attached camera.
        boolean hasCamera = model.getPirCam()!=null;
            // First match wins. A bypassed fire zone with a camera gets the bypassed camera icon,
            // and a bypassed flood zone without one gets the SOS icon. An alarmed gas zone also
            // gets the SOS icon, because SOS is tested before alarm. Each content description
            // repeats the drawable's name.
            if(bypassed&&hasCamera){
            detectorImage.setImageResource(R.drawable.detector_camera_bypassed);
            detectorImage.setContentDescription("detector_camera_bypassed");
        }
        else  if(bypassed&&sos){
                detectorImage.setImageResource(R.drawable.detector_sos);
                detectorImage.setContentDescription("detector_sos");
        }
        else  if(sos){
            detectorImage.setImageResource(R.drawable.detector_sos);
            detectorImage.setContentDescription("detector_sos");
        }
        else if(bypassed){
            detectorImage.setImageResource(R.drawable.detector_bypassed);
            detectorImage.setContentDescription("detector_bypassed");
        }
        else if(alarm&&hasCamera){
            detectorImage.setImageResource(R.drawable.detector_camera_red);
            detectorImage.setContentDescription("detector_camera_red");
        }
        else if(hasCamera){
            detectorImage.setImageResource(R.drawable.detector_camera_green);
            detectorImage.setContentDescription("detector_camera_green");
        }
        else if(alarm){
            detectorImage.setImageResource(R.drawable.detector_red);
            detectorImage.setContentDescription("detector_red");
        }
        else {
            detectorImage.setImageResource(R.drawable.detector_green);
            detectorImage.setContentDescription("detector_green");
        }

        // PRESENCE_MUTED and PRESENCE_UNMUTED each show their icon, and any other value hides it.
        // The null checks let layouts without the zoneMuted view bind.
        if (model.getPresenceMuted() == Zone.PRESENCE_MUTED && zoneMutedImage != null) {
            zoneMutedImage.setImageResource(R.drawable.zone_muted);
            zoneMutedImage.setVisibility(View.VISIBLE);
        } else if (model.getPresenceMuted() == Zone.PRESENCE_UNMUTED && zoneMutedImage != null) {
            zoneMutedImage.setImageResource(R.drawable.zone_unmuted);
            zoneMutedImage.setVisibility(View.VISIBLE);
        } else if (zoneMutedImage != null) {
            zoneMutedImage.setVisibility(View.GONE);
        }
    }

    /**
     * showDot becomes true only for an IpCamera whose NVR id is zero or more.
     */
    private void populateCamera(Object model) {
        boolean showDot = false;
        if ((model instanceof Zone)) {
            Zone zone = (Zone) model;
            detectorName.setText("\u200e"+zone.getZoneName());
            detectorImage.setImageResource(R.drawable.pir_camera_icon);
            detectorImage.setContentDescription("cameras_stills_icon");
            if (zone.getPresenceMuted() == Zone.PRESENCE_MUTED && zoneMutedImage != null) {
                zoneMutedImage.setImageResource(R.drawable.zone_muted);
                zoneMutedImage.setVisibility(View.VISIBLE);
            } else if (zone.getPresenceMuted() == Zone.PRESENCE_UNMUTED && zoneMutedImage != null) {
                zoneMutedImage.setImageResource(R.drawable.zone_unmuted);
                zoneMutedImage.setVisibility(View.VISIBLE);
            } else if (zoneMutedImage != null) {
                zoneMutedImage.setVisibility(View.GONE);
            }
        } else {
            // Anything that is not a Zone is cast to IpCamera.
            IpCamera ipCamera = (IpCamera) model;
            detectorName.setText("\u200e"+ipCamera.getName());
            ivRedDot.setVisibility(View.GONE);
            // A negative NVR id gives the plain camera icon; id 0 or above gives the NVR icon.
            if (ipCamera.getNvrId() >= 0) {
                detectorImage.setImageResource(R.drawable.camera_nvr_icon);
                showDot = true;
            } else {
                detectorImage.setImageResource(R.drawable.camera_icon);
            }
            detectorImage.setContentDescription("cameras_video_icon");
        }
        DesignController designController = DesignController.getInstance(view.getContext());
        // Under a non-default design the NVR icon is replaced: id 0 ends with camera_icon plus a
        // visible red dot, while id -1 ends with camera_icon and no dot. The icon is then tinted.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            ivRedDot.setVisibility(View.GONE);
            if (showDot) {
                detectorImage.setImageResource(R.drawable.camera_icon);
                ivRedDot.setVisibility(View.VISIBLE);
            }
            designController.setImageColor(detectorImage);
        }
    }
}
