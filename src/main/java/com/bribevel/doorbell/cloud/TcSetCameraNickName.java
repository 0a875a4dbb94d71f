/*
 * Sets the nickname of a camera within a device group. excute sends the group id, camera account
 * and nickname from a TcInputDataSaver. It converts the JSON reply into a SharingInfo through
 * WebAPIHelper before returning it. postResult casts a non-null result back to SharingInfo and
 * passes it to the observer; a null result is only logged.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.SharingInfo;
import com.bribevel.doorbell.norvevia.WebAPIHelper;

import org.json.JSONObject;

public class TcSetCameraNickName extends CloudPresenter {
    private static final String TAG = "TcSetCameraNickName";
    private SetCameraNickNameResult mObserver;

    public TcSetCameraNickName(SetCameraNickNameResult observer) {
        mObserver = observer;
    }

    public interface SetCameraNickNameResult {
        void onSetCameraNickNameResult(SharingInfo mSharingInfo);
    }

    @Override
    protected Object excute(TcInputDataSaver inputDataSaver) {
        try {

            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DeviceGroupId", inputDataSaver.getGroupId());
            jsonObject.put("CamAccount", inputDataSaver.getCamAccount());
            // setCameraNickName stores its value as given, so the nickname may be null here,
            // unlike fields set through toSetString.
            jsonObject.put("Nickname", inputDataSaver.getCameraNickName());
            JSONObject rspObj = api.setCameraNickname(jsonObject);
            // Conversion runs inside the try, so a reply that cannot be turned into a SharingInfo
            // ends in null like a failed request.
            return WebAPIHelper.constructSharingInfoFromJson(rspObj);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void postResult(Object tObj, String errorMsg) {
        if (tObj != null) {
            // The cast matches the SharingInfo that excute returns.
            SharingInfo result = (SharingInfo) tObj;
            if (mObserver != null) {
                mObserver.onSetCameraNickNameResult(result);
            }
        } else {
            LogUtils.LOGI(TAG, "TcSetCameraNickName failed: " + errorMsg);
        }
    }

}
