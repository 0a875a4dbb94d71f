/*
 * Billing state for an end user, parsed once in the constructor from JSON: an integer state plus
 * entry and end timestamps kept as raw strings. next90Days is a separate date helper that uses
 * none of these fields.
 */
package com.fendavel.irisco.wuws.model;

import com.fendavel.irisco.utils.LogDebug;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EndUserBillingContext {

    private int state;
    private String stateEnteredAt;
    private String stateEndsAt;
    private String TAG = EndUserBillingContext.class.getSimpleName();

    /**
     * A JSONException is logged through LogDebug.i under the class-name tag and stops parsing,
     * leaving later fields null or 0.
     */
    public EndUserBillingContext(JSONObject source) {
        try {
            if (!source.isNull("state")) {
                setState(source.getInt("state"));
            }
            if (!source.isNull("stateEnteredAt")) {
                setStateEnteredAt(source.getString("stateEnteredAt"));
            }
            if (!source.isNull("stateEndsAt")) {
                setStateEndsAt(source.getString("stateEndsAt"));
            }
        } catch (JSONException e) {
            LogDebug.i(TAG, "JSONException " + e);
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStateEnteredAt() {
        return stateEnteredAt;
    }

    public void setStateEnteredAt(String stateEnteredAt) {
        this.stateEnteredAt = stateEnteredAt;
    }

    public String getStateEndsAt() {
        return stateEndsAt;
    }

    /**
     * Calendar adds 90 days across month and year boundaries in the default time zone; for
     * example, 1 January of a non-leap year gives 1 April. Any exception, such as from a null
     * date, makes it return null.
     */
    public Date next90Days(Date date) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, 90);
            return calendar.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    public void setStateEndsAt(String stateEndsAt) {
        this.stateEndsAt = stateEndsAt;
    }
}
