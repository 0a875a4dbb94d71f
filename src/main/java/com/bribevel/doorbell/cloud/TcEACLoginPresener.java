/*
 * Logs the account in on a background thread and passes the server's reply to the observer set by
 * setObserver. excute builds the login request from the saver's branch, account, password, push
 * token and lower-case flag, adds a fixed app version object, logs a copy without the password and
 * sends the request. A State of 408 means the device limit was hit; the first branch in the
 * reply's BranchList is then stored in the saver as the replaced branch before the observer is
 * told. Errors give a null result, which postResult only logs.
 */
package com.bribevel.doorbell.cloud;

import com.norvevia.web.BronciWebApi;
import com.bribevel.doorbell.LogUtils;
import com.bribevel.doorbell.TcDataInitManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TcEACLoginPresener extends CloudPresenter {

    private String TAG = "TcEACLoginPresener";
    private EACLoginResult observer;

    public void setObserver(EACLoginResult observer){
        this.observer = observer;
    }

    public void removeObserver(){
        observer = null;
    }

    @Override
    protected Object excute(TcInputDataSaver mDataSaver) {
        JSONObject payload = null;
        try {
            BronciWebApi api = TcDataInitManager.getInstance().getBronciWebApi();
            JSONObject sendPayload = new JSONObject();
            sendPayload.put("Branch", mDataSaver.getViewerBranch());
            sendPayload.put("Account", mDataSaver.getUserAccount());
            sendPayload.put("Password", mDataSaver.getUserPassword());
            // AppSystem and NotifySystem are sent as 0 on every login.
            sendPayload.put("AppSystem",0);
            sendPayload.put("NotifyId",mDataSaver.getmFCMToken());
            sendPayload.put("NotifySystem",0);
            sendPayload.put("EnableLowerCaseMode", mDataSaver.getEnableLowerCaseMode());


            LogUtils.LOGI(TAG, "EAC login start:" + mDataSaver.getUserDomain() + "\n" + mDataSaver.getViewerBranch()
                                + "\n" + mDataSaver.getUserAccount());

            JSONObject version = new JSONObject();
            version.put("Major", "1");
            version.put("Minor", "0");
            version.put("Patch", "0");
            version.put("Build", "0");
            sendPayload.put("AppVersion", version);

            // log a copy without the password
            JSONObject logPayload = new JSONObject(sendPayload.toString());
            // Copying through toString first keeps the removal off sendPayload, which still
            // carries the password to login.
            logPayload.remove("Password");
            LogUtils.LOGI(TAG, logPayload.toString());

            payload = api.login(sendPayload);
            LogUtils.LOGI(TAG, "EAC login result:" + payload.toString());

            // getInt throws if State is missing, and the catch then turns the reply into a null
            // result even though the server answered.
            int state = payload.getInt("State");
            if (state == 200) {

                LogUtils.LOGI(TAG, "EAC login successfully.");
            } else if (state == 408) { // reached device limit, the branch of the removed device will be returned
                loginReachedDeviceLimit(mDataSaver, payload);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return payload;
    }

    @Override
    protected void postResult(Object result, String strMsg) {
        if (result != null) {
            JSONObject response = (JSONObject) result;
            if(observer != null) {
                observer.onEACLoginResult(response);
            }
        } else {
            LogUtils.LOGI(TAG, "EAC Login failed: " + strMsg);
        }
    }

    /**
     * Throws JSONException if BranchList is missing or empty, or if its first entry has no Branch;
     * excute's catch then makes the whole login result null.
     */
    private void loginReachedDeviceLimit(TcInputDataSaver accInfo, JSONObject payload) throws JSONException {
        // replace the first removed device with the new device
        String removedBranch = ((JSONObject)payload.getJSONArray("BranchList").get(0)).getString("Branch");
        accInfo.setReplacedBranch(removedBranch);
    }

    public interface EACLoginResult{
        void onEACLoginResult(JSONObject response);
    }


}
