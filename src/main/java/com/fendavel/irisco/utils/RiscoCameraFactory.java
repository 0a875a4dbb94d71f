/*
 * Builds and configures the RiscoCamera client for a camera id, after looking the IpCamera up in
 * RGSystem. An unknown id gets a RiscoDahuaCamera. A camera reachable only through its NVR, or an
 * NVR-attached camera opened from the NVR gallery while the shared RiscoDahuaP2PNvr is online,
 * gets a RiscoDahuaP2PCamera that reuses that NVR's login handle on the camera's channel. Any
 * other camera is picked by CameraType and marked as not behind an NVR.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.view.SurfaceView;

import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.wuws.model.CameraType;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.util.Map;

public class RiscoCameraFactory {

    /**
     * Defaults the init type to CAMERAS_LIST_TYPE, so callers of this overload never reach the NVR
     * gallery branch; only-via-NVR cameras still go through the NVR.
     */
    public static RiscoCamera getRiscoCamera(int cameraId,
                                             Activity activity,
                                             CameraFragment.CameraScreenType cameraScreenType,
                                             SurfaceView containerView,
                                             RiscoCamViewListener camViewListener) {

        return getRiscoCamera(cameraId, activity, cameraScreenType, containerView,
                CameraFragment.CameraScreenInitType.CAMERAS_LIST_TYPE, camViewListener);
    }

    public static RiscoCamera getRiscoCamera(int cameraId, Activity activity,
                                             CameraFragment.CameraScreenType cameraScreenType,
                                             SurfaceView containerView,
                                             CameraFragment.CameraScreenInitType screenInitType,
                                             RiscoCamViewListener camViewListener) {

        RiscoCamera camerClient = null;
        boolean isP2PNvrOffline = false;
        int camChannel = 0;
        IpCamera camera = RGSystem.getInstance().getCamera(cameraId);

        // The NVR offline state is queried only for cameras with an NVR id above zero; for all
        // other cameras it stays false.
        if (null != camera && camera.getNvrId() > 0) {
            isP2PNvrOffline = RiscoDahuaP2PNvr.getInstance().isOffline();
        }

        if (null == camera) {

            // With no camera record, RiscoDahuaCamera's constructor repeats the lookup, finds
            // nothing and returns before reading any connection parameters.
            camerClient = new RiscoDahuaCamera(activity, cameraId, cameraScreenType, containerView, camViewListener);

        } else if (camera.isOnlyViaNvr()) {

            Map<String, String> params = GeneralMethods.getMapFromKeyVal(camera.getCameraParameters());

            // PTZ support is a case-insensitive match of the "model" parameter against five fixed
            // model names, so "ipc-a15" counts as PTZ while any other model does not.
            String model = params.get("model");
            boolean ptzCheck = model.equalsIgnoreCase("IP PTZ Camera") ||
                    model.equalsIgnoreCase("SD49225T-HN") ||
                    model.equalsIgnoreCase("IPC-A15") ||
                    model.equalsIgnoreCase("RVCM82E0800A") ||
                    model.equalsIgnoreCase("SD49425XB-HNR");

            // The camera is flagged as behind an NVR and shares the login handle held by the
            // RiscoDahuaP2PNvr singleton, addressed by its NVR channel number.
            camerClient = new RiscoDahuaP2PCamera(activity, camera.getId(), cameraScreenType, containerView, camViewListener);
            camerClient.setPtzSupported(ptzCheck);
            camerClient.setNvr(true);
            ((RiscoDahuaP2PCamera) camerClient).setLoginHandle(RiscoDahuaP2PNvr.getInstance().getLoginHandle());
            ((RiscoDahuaP2PCamera) camerClient).setChannel(camera.getNvrChannelNo());

        } else if (screenInitType == CameraFragment.CameraScreenInitType.NVR_GALLERY_TYPE && camera.getNvrId() > 0 && !isP2PNvrOffline) {
            // Reached only from the NVR gallery screen, for a camera with an NVR id while that NVR
            // is online; it is configured the same way as the only-via-NVR case.
            Map<String, String> params = GeneralMethods.getMapFromKeyVal(camera.getCameraParameters());

            String model = params.get("model");
            boolean ptzCheck = model.equalsIgnoreCase("IP PTZ Camera") ||
                    model.equalsIgnoreCase("SD49225T-HN") ||
                    model.equalsIgnoreCase("IPC-A15") ||
                    model.equalsIgnoreCase("RVCM82E0800A") ||
                    model.equalsIgnoreCase("SD49425XB-HNR");

            camerClient = new RiscoDahuaP2PCamera(activity, camera.getId(), cameraScreenType, containerView, camViewListener);
            camerClient.setPtzSupported(ptzCheck);
            camerClient.setNvr(true);
            ((RiscoDahuaP2PCamera) camerClient).setLoginHandle(RiscoDahuaP2PNvr.getInstance().getLoginHandle());
            ((RiscoDahuaP2PCamera) camerClient).setChannel(!isP2PNvrOffline ? camera.getNvrChannelNo() : camChannel);

        } else {

            // camera is non-null here because the null case is handled first.
            if (camera.getType() == CameraType.DAHUA_IP) {

                camerClient = new RiscoDahuaCamera(activity, camera.getId(), cameraScreenType, containerView, camViewListener);

            } else if (camera.getType() == CameraType.DAHUA_P2P) {

                camerClient = new RiscoDahuaP2PCamera(activity, camera.getId(), cameraScreenType, containerView, camViewListener);
            }
            // Types other than DAHUA_IP and DAHUA_P2P leave camerClient null, and that null is
            // returned to the caller.
            if (camerClient != null) {
                camerClient.setNvr(false);
            }
        }
        return camerClient;
    }
}
