/*
 * Creates a device group on a background thread and passes the server's reply to the observer set
 * through setObserver. excute sends the group name "hello" on every call. On any error it returns
 * null, and postResult then only logs, so the observer gets no callback for a failure.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcEACCreateDeviceGroupList extends CloudPresenter{

    private String TAG = "EACCreateDecGroupList";
    private EACCreateDeviceGroupListOb observer;

    public void setObserver(EACCreateDeviceGroupListOb observer){
        this.observer = observer;
    }

    /**
     * After this, any result that arrives is dropped, since postResult calls the observer only
     * when it is non-null.
     */
    public void removeObserver(){
        observer = null;
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject response = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject sendPayload = new JSONObject();
            sendPayload.put("DeviceGroupName", "hello");
            response = api.createDeviceGroup(sendPayload);
            LogUtils.LOGI(TAG, "TcEACCreateDeviceGroupList result:" + response.toString());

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
                observer.onCreateDeviceGroupListResult(response);
            }
        } else {
            LogUtils.LOGI(TAG, "EAC create device group list failed: " + strMsg);
        }
    }

    public interface EACCreateDeviceGroupListOb{
        void onCreateDeviceGroupListResult(JSONObject result);
    }


}
