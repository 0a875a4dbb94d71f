package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.EACInfo;
import com.bribevel.doorbell.norvevia.WebAPIHelper;

import org.json.JSONObject;

/**
 * Verifies the rand code of a password reset. It reports the state and message from the parsed
 * EACInfo.
 */
public class TcEACForgetPwdVerifyPre extends CloudPresenter {
    public interface OnVerifyDatachange{
        void onVerifyDataChange(int state, String stateMsg);
    }

    private OnVerifyDatachange mObserver;
    private static final String TAG = "TcEACForgetPwdVerifyPre";

    public TcEACForgetPwdVerifyPre(OnVerifyDatachange mCallBack){
        this.mObserver = mCallBack;
    }
    @Override
    protected void postResult(Object result, String strMsg) {
        if (result != null) {
            EACInfo eacInfo = (EACInfo) result;
            int state = eacInfo.getState();
            if(mObserver != null) {
                mObserver.onVerifyDataChange(state, eacInfo.getStateMessage());
            }
        } else {
            // On failure this only logs. The observer is not called, so a caller waiting on it
            // gets nothing.
            LogUtils.LOGI(TAG, "TcEACForgetPwdVerifyPre failed: " + strMsg);
        }
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject recvPayload = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();

            JSONObject sendPayload = new JSONObject();
            sendPayload.put("Randcode", mDataSaver.getRandCode());
            recvPayload = api.forgotPasswordVerification(sendPayload);
            // Parsing runs inside the try, so a malformed reply becomes a null result rather than
            // reaching postResult.
            return WebAPIHelper.constructEACInfoFromJson(recvPayload);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
