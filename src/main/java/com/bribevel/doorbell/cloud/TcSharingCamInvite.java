/*
 * Sends an invitation to share a camera with another account and returns the cloud service's JSON
 * reply to an observer. The request names the device group, the camera account and the invitee's
 * account, all read from the TcInputDataSaver, so these must be set on the saver beforehand. Any
 * Throwable yields null, which postResult turns into a log entry instead of a callback.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharingCamInvite extends CloudPresenter {

    private final static String TAG = "TcSharingCamInvite";

    private SharingCamInviteResult mObserver;

    public TcSharingCamInvite(SharingCamInviteResult observer){
        mObserver = observer;
    }

    @Override
    protected Object excute(TcInputDataSaver saver) {
        Object object = null;
        try {
            BronciWebApi bronciWebApi = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("DeviceGroupId", saver.getGroupId());
            jsonRequest.put("CamAccount", saver.getCamAccount());
            jsonRequest.put("ShareAccount", saver.getShareUserAccount());
            object = bronciWebApi.shareCameraInvitation(jsonRequest);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

    @Override
    protected void postResult(Object object, String errorMsg) {
        if(object != null){
            JSONObject jsonResponse = (JSONObject) object;
            // The reply is forwarded without inspection, so the observer must read its fields to
            // tell acceptance from refusal.
            if (mObserver != null)
                mObserver.onSharingCamInviteResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcSharingCamInvite failed: " + errorMsg);
        }
    }

    public interface SharingCamInviteResult{
        void onSharingCamInviteResult(JSONObject response);
    }
}
