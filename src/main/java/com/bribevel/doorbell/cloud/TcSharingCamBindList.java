/*
 * Fetches the camera list from the cloud service and forwards the JSON reply to an observer.
 * Unlike the other sharing requests, excute ignores the TcInputDataSaver and builds no request
 * body. A null return marks failure, and postResult then only logs errorMsg.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharingCamBindList extends CloudPresenter {

    private final static String TAG = "TcSharingCamBindList";

    private SharingCamBindListResult mObserver;

    public TcSharingCamBindList(SharingCamBindListResult observer){
        mObserver = observer;
    }

    @Override
    protected Object excute(TcInputDataSaver saver) {
        Object object = null;
        try {
            BronciWebApi bronciWebApi = TcDataInitManager.getInstance().getBronciWebApi();
            // A Throwable from the singleton lookup or from the call itself is swallowed, and
            // object stays null.
            object = bronciWebApi.getCamList();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

    @Override
    protected void postResult(Object object, String errorMsg) {
        if(object != null){
            JSONObject jsonResponse = (JSONObject) object;
            // Without an observer the list is discarded silently.
            if (mObserver != null)
                mObserver.onSharingCamBindListResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "CamBindList failed: " + errorMsg);
        }
    }

    public interface SharingCamBindListResult{
        void onSharingCamBindListResult(JSONObject response);
    }
}
