/*
 * Asks the cloud service, on the admin side, to cancel a user's shared access to a camera, then
 * forwards the JSON reply. The request carries three values from the TcInputDataSaver: the group
 * id, the camera account and the shared user's account. excute returns the reply, or null on any
 * Throwable. postResult forwards only non-null replies to the observer.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharingCamCancelByAdmin extends CloudPresenter {

    private final static String TAG = "TcSharingCamCancelByAdmin";

    private SharingCamCancelResult mObserver;

    public TcSharingCamCancelByAdmin(SharingCamCancelResult observer){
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

            // Logs the full request body at debug level, including both account values, before the
            // request is sent.
            LogUtils.LOGD(TAG, "==== " + jsonRequest.toString());

            object = bronciWebApi.cancelSharedCameraByAdmin(jsonRequest);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

    @Override
    protected void postResult(Object object, String errorMsg) {
        // A null object only produces a log entry with errorMsg. It comes either from a thrown
        // error or from a null reply.
        if(object != null){
            JSONObject jsonResponse = (JSONObject) object;
            if (mObserver != null)
                mObserver.onSharingCamCancelResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcSharingCamCancelByShareUser failed: " + errorMsg);
        }
    }

    public interface SharingCamCancelResult{
        void onSharingCamCancelResult(JSONObject response);
    }
}
