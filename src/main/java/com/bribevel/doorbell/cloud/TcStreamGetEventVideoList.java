/*
 * Fetches the video clips recorded for one camera event and delivers the JSON reply to an
 * observer. The event is identified by session id and event time. excute assembles the request
 * from the TcInputDataSaver and SDKConfig, logs both request and response, and returns the
 * response or null. After removeObserber clears the observer, postResult still runs its null check
 * but calls nobody.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONObject;

public class TcStreamGetEventVideoList extends CloudPresenter{

    private final static String TAG = "TcStreamGetEventVideo";

    private StreamGetEventVideoListResult mObserver;

    public TcStreamGetEventVideoList(StreamGetEventVideoListResult observer){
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
            jsonRequest.put("session_id", saver.getSessionId());
            jsonRequest.put("event_time", saver.getEventTime());
            jsonRequest.put("cam_account", saver.getCamAccount());
            jsonRequest.put("cam_domain", SDKConfig.getInstance().getmUserDomain());

            // toString(3) indents by three spaces. The replace undoes JSONObject's escaping of
            // forward slashes, so "a\/b" is logged as "a/b". The request that is sent is
            // unchanged, because only the logged string copy is altered.
            LogUtils.LOGI(TAG, "Request: \n" + jsonRequest.toString(3).replace("\\/", "/") + "\n");

            JSONObject jsonResponse = bronciWebApi.getEventVideoList(jsonRequest);

            // If getEventVideoList returns null, this logging call throws. The catch absorbs it
            // and object stays null, so the failure reaches postResult's logging branch.
            LogUtils.LOGI(TAG, "Response: \n" +
                    jsonResponse.toString(3).replace("\\/", "/"));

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
                mObserver.onStreamGetEventVideoListResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcStreamGetEventVideoList failed: " + errorMsg);
        }
    }

    public interface StreamGetEventVideoListResult{
        void onStreamGetEventVideoListResult(JSONObject response);
    }
}
