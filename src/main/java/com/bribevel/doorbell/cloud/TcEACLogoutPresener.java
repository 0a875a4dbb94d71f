/*
 * Logs the account out on a background thread through the shared web API and passes the reply JSON
 * to the observer set by setObserver. A State of 200 is only logged, and any other state still
 * reaches the observer. An error yields null, which postResult logs without calling the observer.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcEACLogoutPresener extends CloudPresenter {
    private String TAG = "TcEACLogoutPresener";
    private EACLogoutResult observer;

    public void setObserver(EACLogoutResult observer){
        this.observer = observer;
    }

    public void removeObserver(){
        observer = null;
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject response = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();

            response = api.logout();
            LogUtils.LOGI(TAG, "EAC logout result:" + response.toString());
            // A reply without an integer State throws here, so the reply is discarded and the
            // result becomes null.
            int state = response.getInt("State");
            if (state == 200) {

                LogUtils.LOGI(TAG, "EAC logout successfully.");
            }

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
            if(observer != null) {
                observer.onEACLogoutResult(response);
            }
        } else {
            LogUtils.LOGI(TAG, "EAC logout failed: " + strMsg);
        }
    }

    public interface EACLogoutResult{
        void onEACLogoutResult(JSONObject response);
    }
}
