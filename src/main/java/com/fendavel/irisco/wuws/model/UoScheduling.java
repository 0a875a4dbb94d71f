package com.fendavel.irisco.wuws.model;

import org.json.JSONObject;

/**
 * The timer schedule of a utility output ("scheduling"). The app reads none of its fields, so
 * nothing is kept.
 */
public class UoScheduling {

    /**
     * Nothing of the schedule is read.
     */
    public void fromJson(JSONObject json) {
    }
}
