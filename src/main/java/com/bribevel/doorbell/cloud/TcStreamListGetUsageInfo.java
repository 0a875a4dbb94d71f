/*
 * Retrieves usage information for a camera from the cloud service for a viewer and delivers the
 * JSON reply to an observer. The request holds the viewer account, branch and camera account from
 * the TcInputDataSaver, plus the SDKConfig user domain for both viewer and camera. excute logs
 * request and response in indented form and returns the reply, or null when anything throws.
 * postResult forwards non-null replies unless removeObserber has cleared the observer.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcStreamListGetUsageInfo extends CloudPresenter {

    private final static String TAG = "TcStreamListGetUsageIn";

    private StreamListGetUsageInfoResult mObserver;

    public TcStreamListGetUsageInfo(StreamListGetUsageInfoResult observer){
        mObserver = observer;
    }

    public void removeObserber(){
        mObserver = null;
    }

    @Override
    protected Object excute(TcInputDataSaver saver) {
        Object object = null;
        try {
            BronciWebApi bronciWebApi = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("viewer_domain", SDKConfig.getInstance().getmUserDomain());
            jsonRequest.put("viewer_account", saver.getUserAccount());
            jsonRequest.put("viewer_branch", saver.getViewerBranch());
            jsonRequest.put("cam_account", saver.getCamAccount());
            jsonRequest.put("cam_domain", SDKConfig.getInstance().getmUserDomain());

            // The replace only changes the logged text, turning escaped "\/" back into "/";
            // jsonRequest itself is sent unchanged.
            LogUtils.LOGI(TAG, "Request: \n" + jsonRequest.toString(3).replace("\\/", "/") + "\n");

            JSONObject jsonResponse = bronciWebApi.getUsageInfo(jsonRequest);

            LogUtils.LOGI(TAG, "Response: \n" +
                    jsonResponse.toString(3).replace("\\/", "/"));

            // Set only after both log calls succeed. A null reply makes the second toString throw,
            // so object stays null and null is returned.
            object = jsonResponse;

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

    @Override
    protected void postResult(Object object, String errorMsg) {
        if(object != null){
            JSONObject jsonResponse = (JSONObject) object;
            if (mObserver != null)
                mObserver.onStreamListGetUsageInfoResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcStreamListGetUsageInfo failed: " + errorMsg);
        }
    }

    public interface StreamListGetUsageInfoResult{
        void onStreamListGetUsageInfoResult(JSONObject response);
    }
}
