/*
 * Asks the cloud to make a shared user the admin of a camera in a device group. excute sends the
 * group id, camera account and share account from a TcInputDataSaver and returns the API's JSON
 * reply unchanged. The request has the same three fields that TcReplaceAdminAccountVerify sends
 * along with its Randcode. postResult passes the reply to the observer; a null result is only
 * logged.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcReplaceAdminAccount extends CloudPresenter {
    private static final String TAG = "TcReplaceAdminAccount";
    private ReplaceAdminAccountResult mObserver;

    public TcReplaceAdminAccount(ReplaceAdminAccountResult observer) {
        mObserver = observer;
    }

    public interface ReplaceAdminAccountResult {
        void onReplaceAdminAccount(JSONObject rspObj);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {

            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonObj = new JSONObject();
            // getGroupId can return null because its setter stores values as given; getCamAccount
            // and getShareUserAccount return null only if their setters were never called.
            jsonObj.put("DeviceGroupId", inputDataSaver.getGroupId());
            jsonObj.put("CamAccount", inputDataSaver.getCamAccount());
            jsonObj.put("ShareAccount", inputDataSaver.getShareUserAccount());
            return api.replaceCameraAdminAccountWithSharedUser(jsonObj);
        } catch (Throwable tr) {
            // Any Throwable, a JSONException from put included, ends in null, so postResult takes
            // the logging branch.
            tr.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            JSONObject rspObj = (JSONObject) tObj;
            if (mObserver != null) {
                mObserver.onReplaceAdminAccount(rspObj);
            }
        } else {
            LogUtils.LOGI(TAG, "TcReplaceAdminAccount failed: " + errorMsg);
        }
    }
}
