/*
 * Binds one row of the video doorbell list: either a camera entry (a Zone or a RiscoDoorbell) or a
 * detector Zone whose icon reflects its status and type. populateFrom picks the branch from the
 * model, then installs three click listeners. Each passes the bound position and the tapped view
 * to the matching listener given to the constructor. The listeners reach the holder and views only
 * through weak references. Camera rows are tinted by non-default designs; detector rows are not
 * tinted.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.VideoDoorbellItemViewModel;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.model.ZoneStatus;
import com.fendavel.irisco.wuws.model.ZoneType;

import java.lang.ref.WeakReference;

import lannetor.base.RecyclerViewHolderBase;
import lannetor.listeners.RecyclerItemClickListener;

public class VideoDoorbellListItemViewHolder extends RecyclerViewHolderBase<VideoDoorbellItemViewModel> {

    private LinearLayout mLinearLayout;
    private ImageView detectorImage;
    private TextView detectorName;
    private ImageButton logIcon;
    private ImageButton buttonSettings;
    private View view;
    private RecyclerItemClickListener.OnItemClickListener onItemClick;
    private RecyclerItemClickListener.OnItemClickListener onLogIconClick;
    private RecyclerItemClickListener.OnItemClickListener onClickSetting;

    public VideoDoorbellListItemViewHolder(View itemView, RecyclerItemClickListener.OnItemClickListener onItemClick, RecyclerItemClickListener.OnItemClickListener onLogIconClick, RecyclerItemClickListener.OnItemClickListener onClickSetting) {
        super(itemView);
        // Kept from the constructor rather than initView; the row click and the design controller
        // lookup use it.
        this.view = itemView;
        this.onItemClick = onItemClick;
        this.onLogIconClick = onLogIconClick;
        this.onClickSetting = onClickSetting;
    }

    @Override
    public void populateFrom(VideoDoorbellItemViewModel model, int position) {
        if (model.isCameraScreen()) {
            populateCamera(model.getItem());
        } else {
            // Outside the camera screen the item must be a Zone, or this cast throws
            // ClassCastException.
            populateDetector((Zone) model.getItem());
            mLinearLayout.setContentDescription(model.getHeaderText());
        }

        // The listeners hold the holder and views weakly: if the holder has been collected, a tap
        // does nothing, and a collected view is passed on as null. position is fixed when each
        // listener is made, so every bind replaces all three listeners.
        WeakReference<VideoDoorbellListItemViewHolder> weakThis = new WeakReference<>(this);
        WeakReference<View> weakView = new WeakReference<>(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDoorbellListItemViewHolder holder = weakThis.get();
                if (holder == null) {
                    return;
                }
                holder.onItemClick.onItemClick(weakView.get(), position);
            }
        });

        WeakReference<ImageButton> weakLogIcon = new WeakReference<ImageButton>(logIcon);
        logIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDoorbellListItemViewHolder holder = weakThis.get();
                if (holder == null) {
                    return;
                }
                holder.onLogIconClick.onItemClick(weakLogIcon.get(), position);
            }
        });

        WeakReference<ImageButton> weakSettingIcon = new WeakReference<ImageButton>(buttonSettings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDoorbellListItemViewHolder holder = weakThis.get();
                if (holder == null) {
                    return;
                }
                holder.onClickSetting.onItemClick(weakSettingIcon.get(), position);
            }
        });
    }

    @Override
    public void initView(View view) {
        mLinearLayout = (LinearLayout) view.findViewById(R.id.zoneListItemLayout);
        detectorImage = (ImageView) view.findViewById(R.id.detectorImage);
        detectorName = (TextView) view.findViewById(R.id.detectorName);
        logIcon = (ImageButton) view.findViewById(R.id.eventLogIcon);
        buttonSettings = (ImageButton) view.findViewById(R.id.buttonSettings);
    }

    private void populateDetector(Zone zone) {
        detectorName.setText(zone.getZoneName());
        boolean bypassed = zone.getStatus() == ZoneStatus.ZoneBypass;
        boolean redIsOn = zone.getStatus() == ZoneStatus.ZoneOn;
        boolean sos = (zone.getZoneType() == ZoneType.GAS || zone.getZoneType() == ZoneType.FLOOD || zone.getZoneType() == ZoneType.Fire ||
                zone.getZoneType() == ZoneType.ENVIRONMENTAL || zone.getZoneType() == ZoneType.PanicZone || zone.getZoneType() == ZoneType.Emergency || zone.getZoneType() == ZoneType.TwentyFourHours);
        boolean hasCamera = zone.getPirCam() != null;

        // The first matching branch wins, in this order: bypassed with camera, any sos zone
        // whether bypassed or not, bypassed, on with camera, camera, on, and finally green. For
        // example, a bypassed Fire zone with a camera shows the bypassed camera icon, while the
        // same zone not bypassed shows the sos icon even when it is on.
        if (bypassed && hasCamera) {
            detectorImage.setImageResource(R.drawable.detector_camera_bypassed);
            detectorImage.setContentDescription("detector_camera_bypassed");
        } else if (bypassed && sos) {
            detectorImage.setImageResource(R.drawable.detector_sos);
            detectorImage.setContentDescription("detector_sos");
        } else if (sos) {
            detectorImage.setImageResource(R.drawable.detector_sos);
            detectorImage.setContentDescription("detector_sos");
        } else if (bypassed) {
            detectorImage.setImageResource(R.drawable.detector_bypassed);
            detectorImage.setContentDescription("detector_bypassed");
        } else if (redIsOn && hasCamera) {
            detectorImage.setImageResource(R.drawable.detector_camera_red);
            detectorImage.setContentDescription("detector_camera_red");
        } else if (hasCamera) {
            detectorImage.setImageResource(R.drawable.detector_camera_green);
            detectorImage.setContentDescription("detector_camera_green");
        } else if (redIsOn) {
            detectorImage.setImageResource(R.drawable.detector_red);
            detectorImage.setContentDescription("detector_red");
        } else {
            detectorImage.setImageResource(R.drawable.detector_green);
            detectorImage.setContentDescription("detector_green");
        }
    }

    private void populateCamera(Object zone) {
        if (zone instanceof Zone) {
            // The leading U+200E left-to-right mark makes the text start in left-to-right
            // direction even when the name begins with right-to-left characters.
            detectorName.setText("\u200E" + ((Zone) zone).getZoneName());
            detectorImage.setImageResource(R.drawable.pir_camera_icon);
            detectorImage.setContentDescription("cameras_stills_icon");
            // Zone cameras hide the log and settings buttons and doorbells show them; both
            // branches set visibility because views are reused. Detector rows leave both buttons
            // as the layout or the last camera bind left them.
            logIcon.setVisibility(View.GONE);
            buttonSettings.setVisibility(View.GONE);
        } else {
            // Any camera item that is not a Zone is cast to RiscoDoorbell.
            detectorName.setText("\u200E" + ((RiscoDoorbell) zone).getName());
            detectorImage.setImageResource(R.drawable.video_door_bell);
            detectorImage.setContentDescription("cameras_video_icon");
            logIcon.setVisibility(View.VISIBLE);
            buttonSettings.setVisibility(View.VISIBLE);
        }
        // The controller is looked up on each bind. Under the default design the icons keep their
        // own colours.
        DesignController designController = DesignController.getInstance(view.getContext());
        if (designController != null) {
            if (!(designController instanceof DefaultDesignController)) {
                designController.setImageColor(detectorImage);
                designController.setImageColor(buttonSettings);
            }
        }
    }
}
