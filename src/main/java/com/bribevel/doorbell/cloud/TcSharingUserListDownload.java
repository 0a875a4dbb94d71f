/*
 * Downloads the list of users a camera is shared with, within a given device group, and hands the
 * JSON reply to an observer. excute builds the request from the saver's group id and camera
 * account, logs it, and returns the web API's reply. postResult forwards non-null replies and logs
 * errorMsg otherwise.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharingUserListDownload extends CloudPresenter{

    private final static String TAG = "TcSharingUserListDownload";

    private SharingUserListDownloadResult mObserver;

    public TcSharingUserListDownload(SharingUserListDownloadResult observer){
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
            // The request is logged at info level before the call, so it appears in the log even
            // when the call then throws.
            LogUtils.LOGI(TAG, "=============" + jsonRequest.toString());
            object = bronciWebApi.getTheSharedUserListOfTheCamera(jsonRequest);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

    @Override
    protected void postResult(Object object, String errorMsg) {
        if(object != null){
            JSONObject jsonResponse = (JSONObject) object;
            // Without an observer the downloaded list is discarded.
            if (mObserver != null)
                mObserver.onSharingUserListDownloadResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcSharingUserListDownload failed: " + errorMsg);
        }
    }

    public interface SharingUserListDownloadResult{
        void onSharingUserListDownloadResult(JSONObject response);
    }
}
