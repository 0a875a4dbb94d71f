/*
 * Pulls the quick-button settings out of a site-settings reply and groups them by camera id.
 * fromJson scans the "response" array of Key/Val pairs for the quickbuttons entry, whose Val is
 * itself JSON text. It parses that text into an array and passes it to setQuickButtons(JSONArray),
 * which rebuilds the map from camId to that camera's QuickButtonItem list. getQuickButtons hands
 * back the live map.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteSettingsGet {
    private ResponseState responseState = new ResponseState();
    /**
     * Starts empty; fromJson replaces it only when a quickbuttons Val is found, so otherwise the
     * earlier map stays.
     */
    private HashMap<Integer, ArrayList<QuickButtonItem>> mMapQuickButtonItems = new HashMap<Integer, ArrayList<QuickButtonItem>>();

    public SiteSettingsGet() {}

    public void fromJson(JSONObject jsonResponse) {
        try {
            this.responseState = new ResponseState();
            this.responseState.fromJson(jsonResponse);

            if (!jsonResponse.isNull("response")) {
                // Array
                JSONArray jsonArrRes = jsonResponse.getJSONArray("response");
                int size = jsonArrRes.length();
                JSONObject jsonObj;
                String strVal = null;
                for (int i = 0; i < size; i++) {
                    jsonObj = jsonArrRes.getJSONObject(i);
                    if (!jsonObj.isNull("Key")) {
                        String strKey = jsonObj.getString("Key");
                        // The key match ignores case, and the loop stops at the first match even
                        // if that entry's Val is missing or null, so a later entry with the same
                        // key is never read.
                        if (strKey.equalsIgnoreCase("quickbuttons")) {
                            if (!jsonObj.isNull("Val")) {
                                strVal = jsonObj.getString("Val");
                            }
                            break;
                        }
                    }
                }
                if (strVal != null) {
                    // Val holds JSON text rather than a nested array, so it is parsed a second
                    // time; malformed text throws JSONException before setQuickButtons runs, and
                    // the old map stays.
                    JSONArray jsonArr = new JSONArray(strVal);
                    setQuickButtons(jsonArr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return this.responseState;
    }


    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    /**
     * Replaces the map with a new one built from jsonArr. Example:
     * [{"camId":3,"quickbuttons":[b1,b2]},{"quickbuttons":[b3]}] maps 3 to the two items parsed
     * from b1 and b2; the second element is parsed but dropped because it has no camId. A repeated
     * camId keeps only the last list. A JSONException partway through leaves a partly built map.
     */
    public void setQuickButtons(JSONArray jsonArr) throws JSONException {
        // Build map here
        mMapQuickButtonItems = new HashMap<Integer,ArrayList<QuickButtonItem>>();
        JSONObject jsonObj;
        ArrayList<QuickButtonItem> arrQuickButtons;
        QuickButtonItem qbi;
        JSONArray jQuickButtons;
        JSONObject jqb;

        int i = 0;
        int length = jsonArr.length();
        while (i < length) {
            jsonObj = jsonArr.getJSONObject(i);
            // A camera whose quickbuttons key is missing or null still maps to an empty list,
            // provided camId is present.
            arrQuickButtons = new ArrayList<QuickButtonItem>();
            if (!jsonObj.isNull("quickbuttons")) {
                jQuickButtons = jsonObj.getJSONArray("quickbuttons");
                int j = 0;
                int n = jQuickButtons.length();
                while (j < n) {
                    jqb = jQuickButtons.getJSONObject(j);
                    qbi = QuickButtonItem.fromJSON(ConstantsRisco.getActivity(), jqb);
                    arrQuickButtons.add(qbi);
                    j++;
                }
            }

            if (!jsonObj.isNull("camId")) {
                int camId = jsonObj.getInt("camId");
                mMapQuickButtonItems.put(camId, arrQuickButtons);
            }
            i++;
        }
    }

    public void setQuickButtons(HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtonItems) {
        mMapQuickButtonItems = mapQuickButtonItems;
    }

    public HashMap<Integer,ArrayList<QuickButtonItem>> getQuickButtons() {
        return mMapQuickButtonItems;
    }


    @Override
    public String toString() {
        return "SiteSettingsGet{" +
                "responseState=" + responseState +
                ", mMapQuickButtonItems=" + mMapQuickButtonItems +
                '}';
    }
}
