/*
 * Sends the verification step for replacing a camera's admin account with a shared user. The
 * request carries the group id, camera account and share account, plus the random code the user
 * entered, all read from a TcInputDataSaver. excute returns the API's JSON reply unchanged.
 * postResult passes it to the observer; a null result is only logged.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcReplaceAdminAccountVerify extends CloudPresenter {
    /**
     * The tag is shortened and differs from the class name, so log searches must use this string.
     */
    private static final String TAG = "Replace...Verify";
    private ReplaceAdminAccountVerifyResult mObserver;

    public TcReplaceAdminAccountVerify(ReplaceAdminAccountVerifyResult observer) {
        mObserver = observer;
    }

    public interface ReplaceAdminAccountVerifyResult {
        void onReplaceAdminAccountVerify(JSONObject rspObj);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {

            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("DeviceGroupId", inputDataSaver.getGroupId());
            jsonObj.put("CamAccount", inputDataSaver.getCamAccount());
            jsonObj.put("ShareAccount", inputDataSaver.getShareUserAccount());
            // The code comes from setRandCode; if that was never called this is null, and set with
            // null it becomes "".
            jsonObj.put("Randcode", inputDataSaver.getRandCode());
            return api.verifyReplaceCameraAdminAccountWithSharedUser(jsonObj);
        } catch (Throwable tr) {
            // Any Throwable, whether from building the JSON or from the API call, ends in null.
            tr.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            JSONObject rspObj = (JSONObject) tObj;
            if (mObserver != null) {
                mObserver.onReplaceAdminAccountVerify(rspObj);
            }
        } else {
            LogUtils.LOGI(TAG, "TcReplaceAdminAccountVerify failed: " + errorMsg);
        }
    }
}
