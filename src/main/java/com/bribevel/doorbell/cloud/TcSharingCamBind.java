/*
 * Binds a camera to a device group. excute takes the group id and camera account from a
 * TcInputDataSaver, but the camera login account and password come from SDKConfig. It returns the
 * API's JSON reply unchanged. postResult passes the reply to the observer; a null result is only
 * logged.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharingCamBind extends CloudPresenter {
    private static final String TAG = "TcSharingCamBind";
    private SharingCamBindResult mObserver;

    public TcSharingCamBind(SharingCamBindResult observer) {
        mObserver = observer;
    }

    public interface SharingCamBindResult {
        void onSharingCamBindResult(JSONObject rspObj);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DeviceGroupId", inputDataSaver.getGroupId());
            jsonObject.put("CamAccount", inputDataSaver.getCamAccount());
            // These credentials come from SDKConfig, not from the cameraLoginAccount and
            // cameraLoginPassword fields of TcInputDataSaver, so setting those fields has no
            // effect on this request.
            jsonObject.put("CamLoginAccount", SDKConfig.getInstance().getDbcLocalAcc());
            jsonObject.put("CamLoginPassword", SDKConfig.getInstance().getDbcLocalPwd());
            return api.bindCamera(jsonObject);
        } catch (Throwable e) {
            // Any Throwable here, including a failure while reading SDKConfig or building the
            // JSON, ends in null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            JSONObject rspObj = (JSONObject) tObj;
            if (mObserver != null) {
                mObserver.onSharingCamBindResult(rspObj);
            }
        } else {
            LogUtils.LOGI(TAG, "TcSharingCamBind failed: " + errorMsg);
        }
    }

}
