/*
 * Builds the result objects from parsed JSON responses. Each builder reads the integer "State".
 * All but the usage builder keep the whole JSON text as Data, and three of them also take
 * "Description" as the message. Any exception, such as a missing key, a non-integer value or a
 * null json, makes the builder return null, so callers must check for null before use.
 */
package com.bribevel.doorbell.norvevia;

import org.json.JSONObject;

public class WebAPIHelper {

    /**
     * Leaves PageCount at its -1 default, since no page key is read.
     */
    public static EACInfo constructEACInfoFromJson(JSONObject json) {
        EACInfo result;
        try {
            result = new EACInfo();
            result.setState(json.getInt("State"));
            result.setData(json.toString());
            // Read last; if it is missing, the exception discards the partly filled object and the
            // method returns null.
            result.setStateMessage(json.getString("Description"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    public static SharingInfo constructSharingInfoFromJson(JSONObject json) {
        SharingInfo result;
        try {
            result = new SharingInfo();
            result.setState(json.getInt("State"));
            result.setData(json.toString());
            result.setStateMessage(json.getString("Description"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    public static StreamListInfo constructStreamListInfoFromJson(JSONObject json) {
        StreamListInfo result;
        try {
            result = new StreamListInfo();
            result.setState(json.getInt("State"));
            result.setData(json.toString());

            // Both counts are optional, and an absent count becomes -1, matching the field
            // defaults.
            if (json.has("event_cnt")) {
                result.setEventCount(json.getInt(("event_cnt")));
            } else {
                result.setEventCount(-1);
            }

            if (json.has("page_count")) {
                result.setPageCount(json.getInt(("page_count")));
            } else {
                result.setPageCount(-1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    public static SpServiceInfo constructSpServiceInfoFromJson(JSONObject json) {
        SpServiceInfo result;
        try {
            result = new SpServiceInfo();
            result.setState(json.getInt("State"));

            result.setData(json.toString());

            result.setStateMessage(json.getString("Description"));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Reads no Data or Description. The key "remaing_count" must match the response exactly, and a
     * missing key gives 0 remaining downloads.
     */
    public static UsageInfo constructUsageInfoFromJson(JSONObject json) {
        UsageInfo result;
        try {
            result = new UsageInfo();
            result.setState(json.getInt("State"));

            if (json.has("remaing_count")) {
                result.setDownloadRemainCount(json.getInt("remaing_count"));
            } else {
                result.setDownloadRemainCount(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }
}
