/*
 * Removes the saver's device group on a background thread and reports the reply to the observer
 * together with the group id. excute records the id in mDGID before the request, and postResult
 * reads it back afterwards on the same worker thread. On error the result is null, and only a log
 * line is written.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcEACRemoveDeviceGroup extends CloudPresenter{

    private String TAG = "TcEACRemoveDeviceGroup";
    private EACRemoveDeviceGroupOb observer;
    /**
     * Holds the group id of the most recent request made through this instance; excute sets it and
     * postResult reads it.
     */
    private String mDGID;

    public void setObserver(EACRemoveDeviceGroupOb observer){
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
            sendPayload.put("DeviceGroupId", mDataSaver.getGroupId());
            mDGID = mDataSaver.getGroupId();
            response = api.removeDeviceGroup(sendPayload);
            LogUtils.LOGI(TAG, "TcEACRemoveDeviceGroup result:" + response.toString());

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
                observer.onRemoveDeviceGroupResult(response, mDGID);
            }
        } else {
            LogUtils.LOGI(TAG, "EAC Signup failed: " + strMsg);
        }
    }

    public interface EACRemoveDeviceGroupOb{
        void onRemoveDeviceGroupResult(JSONObject result, String id);
    }
}
