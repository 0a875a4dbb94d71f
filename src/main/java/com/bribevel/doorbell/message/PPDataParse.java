package com.bribevel.doorbell.message;

import com.bribevel.doorbell.LogUtils;

import java.util.HashMap;

/** Reads the "key=value" fields of a message payload into a map. */
public class PPDataParse {

    public static HashMap<String, String> parsePPDataStrArray(String[] fields) {
        HashMap<String, String> map = new HashMap<>();
        if (fields != null) {
            for (String field : fields) {
                int at = field.indexOf('=');
                if (at > 0) {
                    map.put(field.substring(0, at), field.substring(at + 1));
                }
            }
        }
        return map;
    }

    /** The same for the reply to message msgId (logged). */
    public static HashMap<String, String> parsePPDataStrArray(String[] fields, short msgId) {
        LogUtils.LOGD("PPDataParse", "fields of message " + msgId);
        return parsePPDataStrArray(fields);
    }
}
