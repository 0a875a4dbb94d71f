/*
 * Parses a site-list reply from JSON into a response state, two login-attempt counters, an
 * optional billing context and a list of Site objects. The JSON constructor hands straight to
 * fromJson. The no-argument constructor only creates an empty ResponseState, so setResult works
 * before any parsing. The counters are read from the top-level object, while the billing context
 * and the sites sit under a nested "response" object. A JSONException stops parsing where it
 * occurs and is only printed, so the fields read up to that point stay set.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.wuws.model.EndUserBillingContext;
import com.fendavel.irisco.wuws.model.Site;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteGetAll {
    private ResponseState responseState;
    /**
     * Stays 0 when the reply lacks currentLoginAttempt; isNull is true both for a missing key and
     * for JSON null, so the two cases are treated alike.
     */
    private int currentLoginAttempt;
    private int maxLoginAttempts;
    private ArrayList<Site> arraySites; // Array of "Site" items.

    private EndUserBillingContext endUserBillingContext;

    public EndUserBillingContext getEndUserBillingContext() {
        return endUserBillingContext;
    }

    public void setEndUserBillingContext(EndUserBillingContext endUserBillingContext) {
        this.endUserBillingContext = endUserBillingContext;
    }

    public SiteGetAll() {
        this.responseState = new ResponseState();
    }

    /**
     * A null argument raises NullPointerException inside fromJson, which the JSONException handler
     * there does not catch.
     */
    public SiteGetAll(JSONObject jsonResponse) {
        fromJson(jsonResponse);
    }

    public void fromJson(JSONObject jsonResponse) {
        try {
            this.responseState = new ResponseState();
            this.responseState.fromJson(jsonResponse);
            if (!jsonResponse.isNull("currentLoginAttempt")) {
                this.currentLoginAttempt = jsonResponse.getInt("currentLoginAttempt");
            }
            if (!jsonResponse.isNull("maxLoginAttempts")) {
                this.maxLoginAttempts = jsonResponse.getInt("maxLoginAttempts");
            }
            if (!jsonResponse.isNull("response")) {
                JSONObject jsonResponseResponse = jsonResponse.getJSONObject("response");
                if (!jsonResponseResponse.isNull("endUserBillingContext")) {
                    JSONObject jsonEndUserBillingContext = jsonResponseResponse.getJSONObject("endUserBillingContext");
                    setEndUserBillingContext(new EndUserBillingContext(jsonEndUserBillingContext));
                }

                // Sites
                if (!jsonResponseResponse.isNull("sites")) {
                    // Load array.
                    JSONArray jsonSites = jsonResponseResponse.getJSONArray("sites");
                    int i = 0;
                    int length = jsonSites.length();
                    JSONObject Object;
                    // A fresh list is built each time "sites" is present, so a repeat call
                    // replaces the list rather than appending to it; without that key arraySites
                    // keeps its earlier value, which is null on a new object.
                    this.arraySites = new ArrayList<Site>();
                    Site site;
                    while (i < length) {
                        // getJSONObject throws if an element is not an object, which abandons the
                        // rest of the array and leaves the list holding only the sites before it.
                        Object = jsonSites.getJSONObject(i);
                        site = new Site(Object);
                        this.arraySites.add(site);
                        i++;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return this.responseState;
    }

    /**
     * Writes into the current ResponseState; fromJson swaps in a new one, so a result set before
     * parsing is lost.
     */
    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    public int getCurrentLoginAttempt() {
        return this.currentLoginAttempt;
    }

    public int getMaxLoginAttempts() {
        return this.maxLoginAttempts;
    }

    /**
     * Returns the live list, or null when no "sites" array has been parsed or set.
     */
    public ArrayList<Site> getSites() {
        return this.arraySites;
    }

    public void setSites(ArrayList<Site> arraySites) {
        this.arraySites = arraySites;
    }


    @Override
    public String toString() {
        return "SiteGetAll{" +
                "responseState=" + responseState +
                ", currentLoginAttempt=" + currentLoginAttempt +
                ", maxLoginAttempts=" + maxLoginAttempts +
                ", arraySites=" + arraySites +
                '}';
    }

}
