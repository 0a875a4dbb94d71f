/*
 * Requests the device group list on a background thread and forwards the reply to the observer set
 * by setObserver. excute combines the user domain from the SDKConfig singleton with the account
 * and branch from the saver. Any error, including a null reply at the log line, turns into a null
 * result, which postResult only logs.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcEACGetDeviceGroupList extends CloudPresenter{
    private String TAG = "TcEACGetDeviceGroupList";
    private EACGetDeviceGroupListOb observer;

    public void setObserver(EACGetDeviceGroupListOb observer){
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
            JSONObject sendPayload = new JSONObject();
            // Domain is read from the global SDK config rather than from the saver, so it reflects
            // whatever that singleton holds when the thread runs.
            sendPayload.put("Domain", SDKConfig.getInstance().getmUserDomain());
            sendPayload.put("Account", mDataSaver.getUserAccount());
            sendPayload.put("Branch", mDataSaver.getViewerBranch());


            response = api.getDeviceGroupList(sendPayload);
            LogUtils.LOGI(TAG, "TcEACGetDeviceGroupList result:" + response.toString());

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
                observer.onGetDeviceGroupListResult(response);
            }
        } else {
            LogUtils.LOGI(TAG, "get device group list failed: " + strMsg);
        }
    }

    public interface EACGetDeviceGroupListOb{
        void onGetDeviceGroupListResult(JSONObject result);
    }

}
