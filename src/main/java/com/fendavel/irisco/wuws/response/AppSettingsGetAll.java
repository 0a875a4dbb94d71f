/*
 * Turns a settings response into quick button lists for the current site, grouped by camera id.
 * fromJson reads the status, picks the settings entry whose key names the current site from the
 * RGSystem singleton, and hands its value, itself JSON array text, to setQuickButtons, which
 * builds the map. RGSystem must therefore hold a site before parsing, or only the status is read.
 */
package com.fendavel.irisco.wuws.response;

import android.app.Activity;

import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsGetAll {
    private static final String TAG = "GetUserAppSettingsResponse";
    /**
     * Keyed by camera id; each list keeps buttons in the order they appear in the array. Starts
     * empty so getQuickButtons is non-null before any parse.
     */
    private HashMap<Integer, ArrayList<QuickButtonItem>> mMapQuickButtonItems;
    private int status;

    public AppSettingsGetAll() {
        mMapQuickButtonItems = new HashMap<>();
    }

    public void fromJson(JSONObject jSONObject) {
        try {
            if (!jSONObject.isNull("status"))
                status = jSONObject.getInt("status");

            if (!jSONObject.isNull("response")) {
                JSONArray jSONArray = jSONObject.getJSONArray("response");
                RGSystem rgSystem = RGSystem.getInstance();
                // Without a site there is no key to match, so parsing stops here with the status
                // already set and the map left as it was.
                if (rgSystem == null || rgSystem.getSite() == null)
                    return;

                int siteID = rgSystem.getSite().getId();  //site ID


                String value = null;
                JSONObject item;
                for (int i = 0, len = jSONArray.length(); i < len; i++) {
                    item = jSONArray.getJSONObject(i);
                    if (!item.isNull("key"))  {
                        // Matches the first entry whose key equals "quickbuttons_" plus the site
                        // id, ignoring case; for site 42 that is "quickbuttons_42". The loop stops
                        // at that first match even when its val is null.
                        if (item.getString("key").equalsIgnoreCase("quickbuttons_" + siteID)) {
                            if (!item.isNull("val"))
                                value = item.getString("val");
                            break;
                        }
                    }
                }
                if (value != null) {
                    // The val is a string holding JSON array text, so it is parsed a second time
                    // here.
                    setQuickButtons(new JSONArray(value));
                }
            }
        } catch (Exception e) {
            // Catches any Exception, so a bad val or button item leaves the map holding only the
            // buttons added before the failure.
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Replaces the map rather than merging into it. Items sharing a camera id share one list; for
     * example ids 3, 3, 7 give {3=[first, second], 7=[third]}. The activity from ConstantsRisco is
     * passed to QuickButtonItem.fromJSON for each item.
     */
    public void setQuickButtons(JSONArray quickButtonItem) throws JSONException {
        mMapQuickButtonItems = new HashMap<>();

        JSONObject item;
        QuickButtonItem btnItem;
        for (int i = 0, len = quickButtonItem.length(); i < len; i++) {
            item = quickButtonItem.getJSONObject(i);
            Activity context = ConstantsRisco.getActivity();

            btnItem = QuickButtonItem.fromJSON(context, item);
            if (mMapQuickButtonItems.get(btnItem.getCameraId()) == null) {
                ArrayList<QuickButtonItem> items = new ArrayList<>();
                mMapQuickButtonItems.put(btnItem.getCameraId(), items);
            }
            mMapQuickButtonItems.get(btnItem.getCameraId()).add(btnItem);
        }
    }

    public void setQuickButtons(HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtonItems) {
        mMapQuickButtonItems = mapQuickButtonItems;
    }

    /**
     * Returns the field itself, so changes the caller makes to the map show in this object.
     */
    public HashMap<Integer, ArrayList<QuickButtonItem>> getQuickButtons() {
        return mMapQuickButtonItems;
    }

    @Override
    public String toString() {
        return "AppSettingsGetAll{" +
                "status=" + status +
                ", mMapQuickButtonItems=" + mMapQuickButtonItems +
                '}';
    }
}
