/*
 * Sends a request to the cloud service to unbind a camera from a device group and passes the JSON
 * reply to an observer. excute reads the group id and camera account from the TcInputDataSaver,
 * builds the request, and returns the raw reply or null. postResult hands a non-null reply to the
 * observer and otherwise only logs errorMsg.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharingCamBindCancel extends CloudPresenter {

    private final static String TAG = "TcSharingCamBindCancel";

    /**
     * Receives successful replies. If it is null, replies are dropped without any log entry.
     */
    private SharingCamBindCancelResult mObserver;

    public TcSharingCamBindCancel(SharingCamBindCancelResult observer){
        mObserver = observer;
    }

    @Override
    protected Object excute(TcInputDataSaver saver) {
        Object object = null;
        // Any Throwable leaves object null, so postResult takes its logging branch. This includes
        // a failed JSON put or a failure inside the web API.
        try {
            BronciWebApi bronciWebApi = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("DeviceGroupId", saver.getGroupId());
            jsonRequest.put("CamAccount", saver.getCamAccount());
            object = bronciWebApi.unbindCamera(jsonRequest);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

    @Override
    protected void postResult(Object object, String errorMsg) {
        if(object != null){
            JSONObject jsonResponse = (JSONObject) object;
            if (mObserver != null)
                mObserver.onSharingCamBindCancelResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcSharingCamBindCancel failed: " + errorMsg);
        }
    }

    public interface SharingCamBindCancelResult{
        void onSharingCamBindCancelResult(JSONObject response);
    }
}
