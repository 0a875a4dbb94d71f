/*
 * Requests one page of camera events within a start and end time from the cloud service and
 * delivers the JSON reply to an observer. excute combines values from the TcInputDataSaver with
 * the domain from SDKConfig. From the saver it takes the viewer and camera accounts, the branch,
 * the time window and the paging values. On failure it returns a StreamListInfo with state 5000
 * instead of null. postResult's type check sends anything that is not a JSONObject, including that
 * object and null, to the log. removeObserver detaches the caller so a later reply is dropped.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcDataInitManager;
import com.bribevel.doorbell.norvevia.StreamListInfo;

import org.json.JSONObject;

public class TcStreamGetEventList extends CloudPresenter {

    private final static String TAG = "TcStreamGetEventList";

    private StreamGetEventListResult mObserver;

    public TcStreamGetEventList(StreamGetEventListResult observer){
        mObserver = observer;
    }

    public void removeObserver() {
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
            jsonRequest.put("start_time", saver.getStartTime());
            jsonRequest.put("end_time", saver.getEndTime());
            jsonRequest.put("limit", saver.getLimit());
            jsonRequest.put("page", saver.getPage());
            jsonRequest.put("cam_account", saver.getCamAccount());
            // Both the camera domain and the viewer domain come from the same SDKConfig user
            // domain.
            jsonRequest.put("cam_domain", SDKConfig.getInstance().getmUserDomain());

            object = bronciWebApi.getEventList(jsonRequest);
        } catch (Throwable throwable) {

            StreamListInfo listInfo = new StreamListInfo();
            listInfo.setState(5000);
            object = listInfo;

            throwable.printStackTrace();
        }

        return object;
    }

    @Override
    protected void postResult(Object object, String errorMsg) {
        // instanceof is false for null as well, so this one check covers both the StreamListInfo
        // case and a null result.
        if(object instanceof JSONObject){
            JSONObject jsonResponse = (JSONObject) object;
            if (mObserver != null)
                mObserver.onStreamGetEventListResult(jsonResponse);
        }else{
            LogUtils.LOGI(TAG, "TcStreamGetEventList failed: " + errorMsg);
        }
    }

    public interface StreamGetEventListResult{
        void onStreamGetEventListResult(JSONObject response);
    }
}
