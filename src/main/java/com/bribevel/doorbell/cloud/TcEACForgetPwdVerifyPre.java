package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.EACInfo;
import com.bribevel.doorbell.norvevia.WebAPIHelper;

import org.json.JSONObject;

/**
 * Verifies the rand code of a password reset. It reports the state and message from the parsed
 * EACInfo, or state -1 on failure.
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
            // A failure reaches the observer as state -1, so a caller waiting on it gets a result.
            LogUtils.LOGI(TAG, "TcEACForgetPwdVerifyPre failed: " + strMsg);
            if (mObserver != null) {
                mObserver.onVerifyDataChange(-1, null);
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
            recvPayload = api.forgotPasswordVerification(sendPayload);
            // Parsing runs inside the try, so a malformed reply becomes a null result, which
            // postResult reports as a failure.
            return WebAPIHelper.constructEACInfoFromJson(recvPayload);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
