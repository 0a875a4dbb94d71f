/*
 * Fetches token info for the saver's group id through the shared web API on the background thread
 * and passes the reply JSON to the observer. Failures inside excute become a null result, which
 * postResult only logs, so the observer gets no callback for a failure.
 */
package com.bribevel.doorbell.cloud;

import android.util.Log;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcDGGetToken  extends CloudPresenter {
    public interface DGGetTokenResult {
        void onDGGetTokenResult(JSONObject result);
    }

    private static final String TAG =  "TcDGGetToken";
    private DGGetTokenResult mObserver;

    public TcDGGetToken(DGGetTokenResult observer) {
        this.mObserver = observer;
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject response = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            response = api.getTokenInfo(mDataSaver.getGroupId());
            // toString(3) pretty-prints with three-space indentation; a null response throws here
            // and is caught, which gives a null result.
            Log.i(TAG, "Response: \n" + response.toString(3));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return response;
    }

    @Override
    protected void postResult(Object result, String strMsg) {
        if (result != null) {
            JSONObject response = (JSONObject) result;
            if(mObserver != null) {
                mObserver.onDGGetTokenResult(response);
            }
        } else {
            LogUtils.LOGI(TAG, "TcDGGetToken failed: " + strMsg);
        }
    }
}
