/*
 * Registers a new account from the sign-up account, password, user name and phone held in a
 * TcInputDataSaver. excute sends them as one JSON request and converts the reply into an EACInfo
 * through WebAPIHelper. postResult gives the reply's state and message to the observer. Unlike the
 * password reset, a null result also reaches the observer, as state -1 with a fixed message, so
 * the screen hears of failure as well as success.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.EACInfo;
import com.bribevel.doorbell.norvevia.WebAPIHelper;

import org.json.JSONObject;

public class TcEACSignupPresener extends CloudPresenter {
    private static final String TAG = "TcEACSignupPresener";
    private OnDatachange mObserver;

    public TcEACSignupPresener(OnDatachange observer) {
        mObserver = observer;
    }

    public interface OnDatachange {
        void onDataChange(int state, String stateMsg);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject params = new JSONObject();
            // The values come from setSignupAcc, setSignupPwd, setUserName and setUserPhone; the
            // first three store "" for null, but setUserPhone stores its value as given.
            params.put("Account", inputDataSaver.getUserSignupAcc());
            params.put("Password", inputDataSaver.getUserSignupPwd());
            params.put("Username", inputDataSaver.getUserName());
            params.put("Phone", inputDataSaver.getUserPhone());

            JSONObject eAcRspObj = api.signUp(params);
            return WebAPIHelper.constructEACInfoFromJson(eAcRspObj);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            EACInfo signupRsp = (EACInfo) tObj;
            int state = signupRsp.getState();
            String stateMsg = signupRsp.getStateMessage();
            if (mObserver != null) {
                mObserver.onDataChange(state, stateMsg);
            }
        } else {
            LogUtils.LOGI(TAG, "TcEACSignupPresener failed: " + errorMsg);
            if (mObserver != null) {
                // -1 tells the observer that no server reply was parsed; the message is fixed
                // text, not taken from the server.
                mObserver.onDataChange(-1, "Signup exception!");
            }
        }
    }
}
