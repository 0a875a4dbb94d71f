/*
 * Changes the signed-in user's password using the pending new password held in a TcInputDataSaver.
 * excute sends it through the web API from TcDataInitManager and turns the JSON reply into an
 * EACInfo with WebAPIHelper. If the reply's State is 200, excute also makes the new password the
 * current one. postResult casts a non-null result back to EACInfo and passes its state and message
 * to the observer; a null result is only logged.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.EACInfo;
import com.bribevel.doorbell.norvevia.WebAPIHelper;

import org.json.JSONObject;

public class TcEACResetPwdPresener extends CloudPresenter {
    private static final String TAG = "TcEACResetPwdPresener";
    /**
     * May be null; postResult checks it before each call.
     */
    private OnModifyDatachange mObserver;

    public TcEACResetPwdPresener(OnModifyDatachange observer) {
        mObserver = observer;
    }

    public interface OnModifyDatachange {
        void onModifyDataChange(int state, String stateMsg);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject params = new JSONObject();
            params.put("Password", inputDataSaver.getUserNewPassword());

            JSONObject eAcRsp = api.changePassword(params);
            int rspState = eAcRsp.getInt("State");
            // Only State 200 moves the password across; any other state leaves both fields as they
            // were, so a retry sends the same new password.
            if (rspState == 200) {
                inputDataSaver.setUserPassword(inputDataSaver.getUserNewPassword());
                // This stores "" rather than null, so getUserNewPassword returns "" after a
                // successful change.
                inputDataSaver.setUserNewPassword("");
            }

            return WebAPIHelper.constructEACInfoFromJson(eAcRsp);
        } catch (Throwable tr) {
            tr.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            EACInfo result = (EACInfo) tObj;
            int returnState = result.getState();
            if (mObserver != null) {
                mObserver.onModifyDataChange(returnState, result.getStateMessage());
            }
        } else {
            LogUtils.LOGI(TAG, "TcEACResetPwdPresener failed: " + errorMsg);
        }
    }

}
