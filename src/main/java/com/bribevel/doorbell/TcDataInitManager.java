package com.bribevel.doorbell;

import android.util.Log;

import com.norvevia.web.BronciWebApi;
import com.ypy.eventbus.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Purpose:
 * <p>
 * The is data intialize manager, it can call the Bronci APIs to get the tokenInfo.
 */
public class TcDataInitManager {

    private static TcDataInitManager mInstance;
    private HashMap<String, DoorAccInfo> mPairedDBC = new HashMap<String, DoorAccInfo>();
    private BronciWebApi bronciWebApi;


    private TcDataInitManager() {

    }

    public static TcDataInitManager getInstance() {
        if (mInstance==null) {
            mInstance = new TcDataInitManager();
        }
        return mInstance;
    }

    public BronciWebApi getBronciWebApi() {
        return bronciWebApi;
    }

    /**
     * Initialize BronciWebApi
     */
    public void initializeBronciWebAPI() {
        bronciWebApi = BronciWebApi.getInstance();
        bronciWebApi.setDebugOn(true);
        // Initial Bronci web api
        bronciWebApi.init(
                SDKConfig.getInstance().getmAPPName(),
                "bronci",
                SDKConfig.getInstance().getmEACDomain(),
                SDKConfig.getInstance().getmEACPort(),
                SDKConfig.getInstance().getmUserDomain());
    }

    /**
     * Get the token info from input account id
     *
     * @param accID: the account id
     * @return JSONObject : the token information, or null on error
     */
    public JSONObject getTokenInfo(String accID) {

        JSONObject tokenResponse = null;
        try {
            tokenResponse = getBronciWebApi().getTokenInfo(accID);

            Log.i(EventBus.TAG, "Response: \n" + tokenResponse.toString(3));

        } catch (Throwable t) {
            t.printStackTrace();
            Log.i(EventBus.TAG, "Error : " + t.getMessage());
            return null;
        }

        return tokenResponse;
    }



    /**
     * This function will add the paired DBC to the list
     *
     * @param dbcInfo :The DBC account information
     * @return : 1 if added, 0 otherwise
     */
    public int addOneDBC(DoorAccInfo dbcInfo, int resultType) {



        if (mPairedDBC == null) return 0;

        if (dbcInfo == null) return 0;

        mPairedDBC.put(dbcInfo.getOdpAcc(), dbcInfo);

        return 1;
    }

    /**
     * This function will remove the paired DBC from list
     *
     * @param dbcInfo : The DBCInfo to remove
     * @return 1 if removed, 0 otherwise
     */
    public int removeOneDBC(DoorAccInfo dbcInfo) {

        if (mPairedDBC == null) return 0;

        if (dbcInfo == null) return 0;

        mPairedDBC.remove(dbcInfo.getOdpAcc());

        return 1;
    }
}
