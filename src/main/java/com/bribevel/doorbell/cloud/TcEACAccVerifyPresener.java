/*
 * Verifies an account signup on a background thread. excute builds a one-field request from the
 * saver, calls the shared web API and parses the reply into EACInfo. postResult then turns that
 * object into the observer callback on the same worker thread. Because parsing sits inside the
 * try, a bad reply and a network error both reach postResult as null.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.EACInfo;
import com.bribevel.doorbell.norvevia.WebAPIHelper;

import org.json.JSONObject;

/**
 * Sends the rand code to signUpVerify. It reports the state and message from the EACInfo built
 * from the reply, or state -1 on failure.
 */
public class TcEACAccVerifyPresener extends CloudPresenter{
    public interface OnVerifyDatachange{
        void onVerifyDatachange(int state, String stateMsg);
    }

    private OnVerifyDatachange mObserver;
    private static final String TAG = "TcEACAccVerifyPresener";

    public TcEACAccVerifyPresener(OnVerifyDatachange mCallBack){
        this.mObserver = mCallBack;
    }

    /**
     * Assigns the given callback as the observer; passing null stops later results from reaching
     * any callback, since postResult checks for null.
     */
    public void removeObserver(OnVerifyDatachange mCallBack){
        this.mObserver = mCallBack;
    }
    @Override
    protected void postResult(Object result, String strMsg) {
        if (result != null) {
            // The cast matches excute, which returns only an EACInfo or null.
            EACInfo eacInfo = (EACInfo) result;
            int state = eacInfo.getState();

            if(mObserver != null) {
                mObserver.onVerifyDatachange(state, eacInfo.getStateMessage());
            }
        } else {
            // A failure reaches the observer as state -1, as in the other presenters.
            LogUtils.LOGI(TAG, "EAC ACC Verify failed: " + strMsg);
            if (mObserver != null) {
                mObserver.onVerifyDatachange(-1, null);
            }
        }
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject recvPayload = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject sendPayload = new JSONObject();
            sendPayload.put("Randcode", mDataSaver.getRandCode());
            recvPayload = api.signUpVerify(sendPayload);
            return WebAPIHelper.constructEACInfoFromJson(recvPayload);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
