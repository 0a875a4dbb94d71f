/*
 * Fetches the list of sharing cameras with a request that reads no input fields. excute returns
 * the raw JSONObject, and postResult passes it to the observer; a null result is only logged.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcSharedCamList extends CloudPresenter {
    private static final String TAG = "TcSharedCamList";
    private SharedCamListResult mObserver;

    public TcSharedCamList(SharedCamListResult observer) {
        mObserver = observer;
    }

    public interface SharedCamListResult {
        void onSharedCamListResult(JSONObject rspObj);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();

            // The request carries no parameters, so no TcInputDataSaver value affects it.
            JSONObject rspObj = api.getSharingCameraList();

            return rspObj;
        } catch (Throwable tr) {
            // Any Throwable here ends in null, so postResult takes the logging branch.
            tr.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            JSONObject rspObj = (JSONObject) tObj;
            if (mObserver != null) {
                mObserver.onSharedCamListResult(rspObj);
            }
        } else {
            LogUtils.LOGI(TAG, "TcSharedCamList failed: " + errorMsg);
        }
    }

}
