/*
 * Changes the account password on a background thread and, on success, rotates the saver's stored
 * passwords. excute sends the saver's new password under "Password". A reply with State 200 copies
 * the new password into the current one and clears the new one, so the saver changes before the
 * observer hears of it. postResult reads "State" as text and converts it to an int for the
 * observer, or sends -1 with no data on failure.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcEACChgUserPwdPre extends CloudPresenter {

    private OnDataChange mObserver;
    private static final String TAG = "TcEACChgUserPwdPre";
    public interface OnDataChange{
        void onDataChange(int state, JSONObject data);
    }
    public TcEACChgUserPwdPre(OnDataChange mCallBack){
        this.mObserver = mCallBack;
    }

    @Override
    protected void postResult(Object result, String strMsg) {
        if (result != null) {
            JSONObject recvPayload = (JSONObject) result;
            // optString returns an empty string for a missing key, so stateStr is not null when it
            // is parsed below.
            String stateStr = "";

            try {
                stateStr = recvPayload.optString("State");
            }catch (Exception e){
                e.printStackTrace();
            }

            if(mObserver != null) {
                mObserver.onDataChange(Integer.parseInt(stateStr), recvPayload);
            }
        } else {
            LogUtils.LOGI(TAG, "TcEACChgUserPwdPre failed: " + strMsg);
            if (mObserver != null) {
                mObserver.onDataChange(-1, null);
            }
        }
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject recvPayload = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject sendPayload = new JSONObject();
            sendPayload.put("Password", mDataSaver.getUserNewPassword());
            recvPayload = api.changeUserPassword(sendPayload);
            // getInt throws if State is absent, which skips the password swap and turns the whole
            // call into a null result.
            if(recvPayload.getInt("State") == 200) {
                mDataSaver.setUserPassword(mDataSaver.getUserNewPassword());
                mDataSaver.setUserNewPassword("");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return recvPayload;
    }
}
