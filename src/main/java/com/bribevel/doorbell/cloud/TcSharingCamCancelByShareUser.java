/*
 * Lets a user who was given shared access to a camera cancel that share, sending only the camera
 * account to the cloud service. excute returns the JSON reply or null, and postResult passes a
 * non-null reply to the observer or logs errorMsg. The nested SharingCamCancelResult is a separate
 * type from the same-named interface in TcSharingCamCancelByAdmin. An observer class must
 * implement both interfaces to serve both requests.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharingCamCancelByShareUser extends CloudPresenter {

    private final static String TAG = "SharingCamCancel...User";

    private SharingCamCancelResult mObserver;

    public TcSharingCamCancelByShareUser(SharingCamCancelResult observer){
        mObserver = observer;
    }

    @Override
    protected Object excute(TcInputDataSaver saver) {
        Object object = null;
        try {
            BronciWebApi bronciWebApi = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonRequest = new JSONObject();
            // Only the camera account is sent. The saver's group id and shared account are not
            // read here.
            jsonRequest.put("CamAccount", saver.getCamAccount());
            object = bronciWebApi.cancelSharedCameraBySharedUser(jsonRequest);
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
                mObserver.onSharingCamCancelResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcSharingCamCancelByShareUser failed: " + errorMsg);
        }
    }

    public interface SharingCamCancelResult{
        void onSharingCamCancelResult(JSONObject response);
    }
}
