/*
 * Fetches the owner's device-group privilege plans with a request that takes no input fields.
 * excute logs the reply as indented JSON and returns the raw JSONObject. postResult passes it to
 * the observer unchanged; a null result is only logged.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcGetPrivilegesPlans extends CloudPresenter {
    /**
     * Log lines from this class appear under this tag, which differs from the class name, so
     * search for it by this string.
     */
    private static final String TAG = "SPGetPrivilegesPlans";
    private SPGetOwnerDeviceGroupPrivilegesPlansResult mObserver;

    public TcGetPrivilegesPlans(SPGetOwnerDeviceGroupPrivilegesPlansResult observer) {
        mObserver = observer;
    }

    public interface SPGetOwnerDeviceGroupPrivilegesPlansResult {
        void onSPGetOwnerDeviceGroupPrivilegesPlansResult(JSONObject rspObj);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {

            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();

            JSONObject rspObj = api.getOwnerDeviceGroupPrivilegePlans();
            // toString(3) indents by three spaces, and the replace turns org.json's escaped "\/"
            // back into "/" so URLs read plainly; a JSONException thrown here still discards a
            // reply that was fetched, because logging sits inside the try.
            LogUtils.LOGI(TAG, "Response: \n" + rspObj.toString(3).replace("\\/", "/"));

            return rspObj;
        } catch (Throwable tr) {
            tr.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            JSONObject mSPInfo = (JSONObject) tObj;
            if (mObserver != null) {
                mObserver.onSPGetOwnerDeviceGroupPrivilegesPlansResult(mSPInfo);
            }
        } else {
            LogUtils.LOGI(TAG, "TcGetPrivilegesPlans failed: " + errorMsg);
        }
    }

}
