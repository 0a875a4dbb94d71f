/*
 * Changes the account's phone number on a background thread. excute sends the saver's phone under
 * "Phone" through the shared web API and returns the raw reply. postResult extracts the integer
 * "State" and hands it with the reply to the observer. A null result from a failed call becomes
 * state -1 with no data.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcEACChgUserPhonePre extends CloudPresenter {
    public interface OnDatachange{
        void onDataChange(int state, JSONObject jsonObject);
    }

    private OnDatachange mObserver;
    private static final String TAG = "TcEACChgUserPhonePre";

    public TcEACChgUserPhonePre(OnDatachange mCallBack){
        this.mObserver = mCallBack;
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject judgeInfo = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject sendPayload = new JSONObject();
            sendPayload.put("Phone", mDataSaver.getUserPhone());
            judgeInfo = api.changeUserPhone(sendPayload);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return judgeInfo;
    }

    @Override
    protected void postResult(Object result, String strMsg){
        if (result != null) {
            JSONObject recvPayload = (JSONObject) result;
            // Stays 0 if "State" is missing or not an int; the observer then sees 0 alongside the
            // reply.
            int state = 0;

            try {
                state = recvPayload.getInt("State");
            }catch (Exception e){
                e.printStackTrace();
            }

            if(mObserver != null) {
                mObserver.onDataChange(state, recvPayload);
            }
        } else {
            LogUtils.LOGI(TAG, "TcEACChgUserPhonePre failed: " + strMsg);
            if (mObserver != null) {
                mObserver.onDataChange(-1, null);
            }
        }
    }

}
