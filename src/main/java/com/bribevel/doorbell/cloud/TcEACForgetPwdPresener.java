/*
 * Runs the password-reset request on a background thread. excute wraps the saver's signup account
 * as "Account", calls the shared web API and parses the reply into EACInfo inside the same try, so
 * a network error and a parse error both yield null. postResult runs on that worker thread and
 * turns the EACInfo into the observer's state and message.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.EACInfo;
import com.bribevel.doorbell.norvevia.WebAPIHelper;

import org.json.JSONObject;

/**
 * Requests a password reset for the signup account. It reports the state and message from the
 * parsed EACInfo, or state -1 on failure.
 */
public class TcEACForgetPwdPresener extends CloudPresenter {
    private OnDatachange mObserver;
    private static final String TAG = "TcEACForgetPwdPresener";

    public interface OnDatachange{
        void onDataChange(int state, String stateMsg);
    }

    public TcEACForgetPwdPresener(OnDatachange mCallBack){
        this.mObserver = mCallBack;
    }

    @Override
    protected void postResult(Object result, String strMsg) {
        if (result != null) {
            // The cast matches excute, which returns only an EACInfo or null.
            EACInfo eacInfo = (EACInfo) result;
            int state = eacInfo.getState();

            if(mObserver != null) {
                mObserver.onDataChange(state, eacInfo.getStateMessage());
            }
        } else {
            // A failure reaches the observer as state -1, as in the other presenters.
            LogUtils.LOGI(TAG, "TcEACForgetPwdPresener failed: " + strMsg);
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
            // The account comes from the saver's signup field, not from the login account that the
            // login and device-group requests use.
            sendPayload.put("Account", mDataSaver.getUserSignupAcc());
            recvPayload = api.forgotPassword(sendPayload);
            return WebAPIHelper.constructEACInfoFromJson(recvPayload);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
