/*
 * Turns a site-details reply into one object holding the site's identity, time zone, location,
 * company, control panel, smart-home data, cameras, assigned MS entries, alert types, key/value
 * lists, unified design, NVRs and doorbells. fromJson reads everything from the nested "response"
 * object and builds each model type through that type's own fromJson. Parsing NVRs also registers
 * each one with the RiscoDahuaP2PNvr singleton, and getNVRs reads back from that singleton rather
 * than from this object, so the two are linked through shared state. A JSONException ends parsing
 * at that point and is only printed; earlier fields stay updated and later ones stay untouched.
 */
package com.fendavel.irisco.wuws.response;

import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.wuws.model.Company;
import com.fendavel.irisco.wuws.model.ControlPanel;
import com.fendavel.irisco.wuws.model.EventGroupAlertType;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.KeyVal;
import com.fendavel.irisco.wuws.model.Location;
import com.fendavel.irisco.wuws.model.MS;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.irisco.wuws.model.SmartHome;
import com.fendavel.irisco.wuws.model.UnifiedDesign;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteGetDetails {
    /**
     * Initialised here because no constructor is declared, so getResult, getStatus and setStatus
     * work on an object that has not parsed anything yet.
     */
    private ResponseState responseState = new ResponseState();

    private int timeZoneId;
    private String windowsTzName;

    private Location location;
    private Company company;
    private ControlPanel controlPanel;
    private SmartHome smartHome;
    /**
     * Null until a reply containing "ipCameras" is parsed; each later such reply replaces the
     * whole list.
     */
    private ArrayList<IpCamera> ipCameras;
    private ArrayList<MS> assignedMS;
    private ArrayList<EventGroupAlertType> eventGroupsAlertTypes;
    /**
     * Filled from the "rcConfigurationParameters" key, not from a key called configuration.
     */
    private ArrayList<KeyVal> configuration;
    private ArrayList<KeyVal> profileFeatures;
    /**
     * Starts as an empty list, but fromJson sets it to null when the reply lacks "unifiedDesign",
     * so callers must allow for null after parsing.
     */
    private ArrayList<UnifiedDesign> unifiedDesign = new ArrayList<UnifiedDesign>();
    /**
     * fromJson appends to this list and never clears it, so parsing twice on one object keeps the
     * NVRs from both replies; loadNvrs hands the same contents to the registry again.
     */
    private ArrayList<NVR> mNVRs = new ArrayList<NVR>();

    private ArrayList<RiscoDoorbell> doorbells;

    private boolean pirSkip1stImage;

    private String siteUUID;
    private int id;
    private String name;
    private int ownerUserId;
    private int masterUserId;
    private int companyId;
    private int userId;
    private boolean panicButtonUserPermission;

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    /**
     * Each optional key is guarded by isNull, which is true for a missing key and for JSON null
     * alike. A field whose key is absent keeps whatever value it had before, except companyId,
     * unifiedDesign and doorbells, which are reset. When the reply has no "response" object, only
     * the response state is refreshed.
     */
    public void fromJson(JSONObject jsonResponse, String endPoint) {
        try {
            this.responseState = new ResponseState();
            this.responseState.fromJson(jsonResponse);
            if (jsonResponse.isNull("response")) {
                return;
            }
            JSONObject jsonResponseResponse = jsonResponse.getJSONObject("response");
            // On a fresh object a missing key leaves timeZoneId at 0 and windowsTzName at null;
            // the two values are stored independently and are not checked against each other.
            if (!jsonResponseResponse.isNull("timeZoneId")) {
                setTimeZoneId(jsonResponseResponse.getInt("timeZoneId"));
            }

            if (!jsonResponseResponse.isNull("windowsTzName")) {
                setWindowsTzName(jsonResponseResponse.getString("windowsTzName"));
            }

            if (!jsonResponseResponse.isNull("location")) {
                // location and company are created once and then refilled in place on later calls,
                // unlike controlPanel and smartHome, which get a new object each time their key is
                // present.
                if (location == null) {
                    location = new Location();
                }
                location.fromJson(jsonResponseResponse.getJSONObject("location"));
            }

            if (!jsonResponseResponse.isNull("company")) {
                if (this.company == null) {
                    this.company = new Company();
                }
                company.fromJson(jsonResponseResponse.getJSONObject("company"));
            }
            if (!jsonResponseResponse.isNull("controlPanel")) {
                this.controlPanel = new ControlPanel();
                controlPanel.fromJson(jsonResponseResponse.getJSONObject("controlPanel"));
            }

            if (!jsonResponseResponse.isNull("smartHome")) {
                smartHome = new SmartHome();
                smartHome.fromJson(jsonResponseResponse.getJSONObject("smartHome"));
            }
            // Read after "smartHome", so when a reply carries both keys the "smartDevice" object
            // replaces the one just parsed.
            if (!jsonResponseResponse.isNull("smartDevice")) {
                smartHome = new SmartHome();
                smartHome.fromJson(jsonResponseResponse.getJSONObject("smartDevice"));
            }

            if (!jsonResponseResponse.isNull("ipCameras")) {
                // An element that is not a JSON object throws and leaves this new list holding
                // only the cameras parsed before it.
                this.ipCameras = new ArrayList<IpCamera>();
                JSONArray arrayIpCameras = jsonResponseResponse.getJSONArray("ipCameras");
                int i = 0;
                int length = arrayIpCameras.length();
                JSONObject jsonIpCamera;
                IpCamera ipCamera;
                while (i < length) {
                    jsonIpCamera = arrayIpCameras.getJSONObject(i);
                    ipCamera = new IpCamera();
                    ipCamera.fromJson(jsonIpCamera);
                    ipCameras.add(ipCamera);
                    i++;
                }
            }

            if (!jsonResponseResponse.isNull("assignedMS")) {
                // Replaced with a new list only when "assignedMS" is present; otherwise the
                // previous list, or null, remains.
                this.assignedMS = new ArrayList<MS>();
                JSONArray arrayAssignedMS = jsonResponseResponse.getJSONArray("assignedMS");
                if (arrayAssignedMS != null) {
                    int i = 0;
                    int length = arrayAssignedMS.length();
                    JSONObject jsonObjMS;
                    MS ms;
                    while (i < length) {
                        jsonObjMS = arrayAssignedMS.getJSONObject(i);
                        ms = new MS();
                        ms.fromJson(jsonObjMS);
                        assignedMS.add(ms);
                        i++;
                    }
                }
            }

            if (!jsonResponseResponse.isNull("eventGroupsAlertTypes")) {
                // eventGroupsAlertTypes
                this.eventGroupsAlertTypes = new ArrayList<EventGroupAlertType>();
                JSONArray arrayEventGroupAlertType = jsonResponseResponse.getJSONArray("eventGroupsAlertTypes");
                if (arrayEventGroupAlertType != null) {
                    int i = 0;
                    int length = arrayEventGroupAlertType.length();
                    JSONObject jsonObjEventGroupAlertType;
                    EventGroupAlertType eventGroupAlertType;
                    while (i < length) {
                        jsonObjEventGroupAlertType = arrayEventGroupAlertType.getJSONObject(i);
                        eventGroupAlertType = new EventGroupAlertType();
                        eventGroupAlertType.fromJson(jsonObjEventGroupAlertType);
                        this.eventGroupsAlertTypes.add(eventGroupAlertType);
                        i++;
                    }
                }
            }

            if (!jsonResponseResponse.isNull("profileFeatures")) {
                this.profileFeatures = new ArrayList<KeyVal>();
                JSONArray arrayProfileFeatures = jsonResponseResponse.getJSONArray("profileFeatures");
                if (arrayProfileFeatures != null) {
                    JSONObject jsonObjProfileFeatures;
                    KeyVal pf;
                    int i = 0;
                    int length = arrayProfileFeatures.length();
                    while (i < length) {
                        jsonObjProfileFeatures = arrayProfileFeatures.getJSONObject(i);
                        pf = new KeyVal();
                        pf.fromJson(jsonObjProfileFeatures);
                        profileFeatures.add(pf);
                        i++;
                    }
                }
            }

            if (!jsonResponseResponse.isNull("rcConfigurationParameters")) {
                // profileFeatures and configuration both hold KeyVal items, but getProfileFeature
                // searches only profileFeatures.
                this.configuration = new ArrayList<KeyVal>();
                JSONArray rcConfigurationParameters = jsonResponseResponse.getJSONArray("rcConfigurationParameters");
                if (rcConfigurationParameters != null) {
                    JSONObject jsonObjProfileFeatures;
                    KeyVal pf;
                    int i = 0;
                    int length = rcConfigurationParameters.length();
                    while (i < length) {
                        jsonObjProfileFeatures = rcConfigurationParameters.getJSONObject(i);
                        pf = new KeyVal();
                        pf.fromJson(jsonObjProfileFeatures);
                        configuration.add(pf);
                        i++;
                    }
                }
            }

            if (!jsonResponseResponse.isNull("unifiedDesign")) {
                // Rebuilt from scratch whenever the key is present, discarding any list passed to
                // setUnifiedDesign.
                this.unifiedDesign = new ArrayList<UnifiedDesign>();
                JSONArray arrayUnifiedDesign = jsonResponseResponse.getJSONArray("unifiedDesign");
                if (arrayUnifiedDesign != null) {
                    JSONObject jsonObjUnifiedDesign;
                    UnifiedDesign ud;
                    int i = 0;
                    int length = arrayUnifiedDesign.length();
                    while (i < length) {
                        jsonObjUnifiedDesign = arrayUnifiedDesign.getJSONObject(i);
                        ud = new UnifiedDesign();
                        ud.fromJson(jsonObjUnifiedDesign);
                        unifiedDesign.add(ud);
                        i++;
                    }
                    // An empty array ends as null, the same as a missing key, so a parse that
                    // completes leaves either a non-empty list or null here.
                    if (arrayUnifiedDesign.length()==0)
                        unifiedDesign = null;
                }
            } else {
                unifiedDesign = null;
            }

            // A missing or null key leaves pirSkip1stImage at its previous value, false on a fresh
            // object.
            if (!jsonResponseResponse.isNull("pirSkip1stImage")) {
                setPirSkip1stImage(jsonResponseResponse.getBoolean("pirSkip1stImage"));
            }




            if (!jsonResponseResponse.isNull("nvrs")) {
                if (this.mNVRs == null) {
                    this.mNVRs = new ArrayList<NVR>();
                }
                JSONArray arrayNVRs = jsonResponseResponse.getJSONArray("nvrs");
                if (arrayNVRs != null) {
                    int i = 0, size = arrayNVRs.length();
                    JSONObject obj;
                    NVR nvr;
                    while (i < size) {
                        obj = arrayNVRs.getJSONObject(i);
                        nvr = new NVR();
                        nvr.fromJson(obj);
                        // Each NVR goes into this object's list and is also handed to the shared
                        // registry, which is what getNVRs reads from.
                        this.mNVRs.add(nvr);
                        // Register nvrs in RiscoDahuaP2PNvr
                        RiscoDahuaP2PNvr.getInstance().register(nvr);
                        i++;
                    }
                }
            }

            // The identity fields below keep their earlier values when absent; on a fresh object
            // that means null strings and 0 ints.
            if (!jsonResponseResponse.isNull("siteUUID")) {
                setSiteUUID(jsonResponseResponse.getString("siteUUID"));
            }


            if (!jsonResponseResponse.isNull("id")) {
                setId(jsonResponseResponse.getInt("id"));
            }

            if (!jsonResponseResponse.isNull("name")) {
                setName(jsonResponseResponse.getString("name"));
            }

            if (!jsonResponseResponse.isNull("ownerUserId")) {
                setOwnerUserId(jsonResponseResponse.getInt("ownerUserId"));
            }

            if (!jsonResponseResponse.isNull("masterUserId")) {
                setMasterUserId(jsonResponseResponse.getInt("masterUserId"));
            }

            // companyId is the one scalar that is reset when missing: an absent or null
            // "companyId" gives 0 instead of keeping an older value.
            if (!(jsonResponseResponse.isNull("companyId"))) {
                setCompanyId(jsonResponseResponse.getInt("companyId"));
            } else {
                setCompanyId(0);
            }

            if (!(jsonResponseResponse.isNull("userId"))) {
                setUserId(jsonResponseResponse.getInt("userId"));
            }
            JSONArray jsonArray;
            JSONObject jsonObject;
            // doorbells always receives a fresh list in this step, empty when "vdBs" is absent, so
            // getDoorbells returns non-null after any parse that reaches this point.
            if (!jsonResponseResponse.isNull("vdBs")) {
                jsonArray = jsonResponseResponse.getJSONArray("vdBs");
                // Doorbell
                doorbells = new ArrayList<RiscoDoorbell>();
                RiscoDoorbell doorbell;
                // A non-object element makes getJSONObject throw, which ends the parse with
                // doorbells holding only the entries before it.
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        doorbell =  new RiscoDoorbell();
                        doorbell.fromJson(jsonObject);
                        doorbells.add(doorbell);
                    }
                }
            } else {
                doorbells = new ArrayList<RiscoDoorbell>();
            }

            if (!(jsonResponseResponse.isNull("panicButtonUserPermission"))) {
                setPanicButtonUserPermission(jsonResponseResponse.getBoolean("panicButtonUserPermission"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return this.responseState;
    }

    /**
     * Delegates to the current ResponseState, which every fromJson call replaces.
     */
    public int getResult() {
        return this.responseState.getResult();
    }

    public int getStatus() {
        return this.responseState.getStatus();
    }

    public void setStatus(int status) {
        this.responseState.setStatus(status);
    }

    public int getTimeZoneId() {
        return this.timeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getWindowsTzName() {
        return this.windowsTzName;
    }

    public void setWindowsTzName(String windowsTzName) {
        this.windowsTzName = windowsTzName;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public ControlPanel getControlPanel() {
        return this.controlPanel;
    }

    public void setControlPanel(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    public SmartHome getSmartHome() {
        return smartHome;
    }

    public void setSmartHome(SmartHome smartHome) {
        this.smartHome = smartHome;
    }

    public ArrayList<IpCamera> getIpCameras() {
        return ipCameras;
    }

    public void setIpCameras(ArrayList<IpCamera> ipCameras) {
        this.ipCameras = ipCameras;
    }

    public ArrayList<MS> getAssignedMS() {
        return assignedMS;
    }

    public void setAssignedMS(ArrayList<MS> assignedMS) {
        this.assignedMS = assignedMS;
    }

    public ArrayList<EventGroupAlertType> getEventGroupsAlertTypes() {
        return eventGroupsAlertTypes;
    }

    public void setEventGroupsAlertTypes(ArrayList<EventGroupAlertType> eventGroupsAlertTypes) {
        this.eventGroupsAlertTypes = eventGroupsAlertTypes;
    }

    public ArrayList<KeyVal> getConfiguration() {
        return configuration;
    }

    public ArrayList<KeyVal> getProfileFeatures() {
        return profileFeatures;
    }

    public void setProfileFeatures(ArrayList<KeyVal> profileFeatures) {
        this.profileFeatures = profileFeatures;
    }

    public ArrayList<UnifiedDesign> getUnifiedDesign() {
        return unifiedDesign;
    }

    public void setUnifiedDesign(ArrayList<UnifiedDesign> unifiedDesign) {
        this.unifiedDesign = unifiedDesign;
    }

    public ArrayList<RiscoDoorbell> getDoorbells() {
        return doorbells;
    }

    public boolean isPirSkip1stImage() {
        return pirSkip1stImage;
    }

    public void setPirSkip1stImage(boolean pirSkip1stImage) {
        this.pirSkip1stImage = pirSkip1stImage;
    }

    /**
     * Returns whatever the RiscoDahuaP2PNvr singleton holds, not mNVRs, so the result reflects
     * what has been registered with that shared instance through fromJson or loadNvrs.
     */
    public ArrayList<NVR> getNVRs() {
        RiscoDahuaP2PNvr nvrs = RiscoDahuaP2PNvr.getInstance();
        return nvrs.allNvrs();
    }

    public String getSiteUUID() {
        return siteUUID;
    }

    public void setSiteUUID(String siteUUID) {
        this.siteUUID = siteUUID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(int ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public int getMasterUserId() {
        return masterUserId;
    }

    public void setMasterUserId(int masterUserId) {
        this.masterUserId = masterUserId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Linear search of profileFeatures with a case-sensitive equals, returning the first match. It
     * returns null when the list was never parsed or no key matches. Example: with features keyed
     * "A" and "B", a call with "B" returns the second item after two comparisons.
     */
    public KeyVal getProfileFeature(String featureKey) {
        if (this.profileFeatures != null) {
            int size = this.profileFeatures.size();
            KeyVal kv;
            for (int i = 0; i < size; i++) {
                kv = this.profileFeatures.get(i);
                if (kv.getKey().equals(featureKey)) {
                    return kv;
                }
            }
        }
        return null;
    }

    public boolean isPanicButtonUserPermission() {
        return panicButtonUserPermission;
    }

    public void setPanicButtonUserPermission(boolean panicButtonUserPermission) {
        this.panicButtonUserPermission = panicButtonUserPermission;
    }

    /**
     * Hands every NVR held in mNVRs to the shared registry again without re-parsing JSON; size is
     * read once, so the list must not change during the loop.
     */
    public void loadNvrs() {
        if (this.mNVRs == null) return;
        int size = this.mNVRs.size();
        NVR nvr;
        RiscoDahuaP2PNvr nvrs = RiscoDahuaP2PNvr.getInstance();
        for (int i = 0; i < size; i++) {
            nvr = this.mNVRs.get(i);
            // Register nvrs in RiscoDahuaP2PNvr
            nvrs.register(nvr);
        }
    }

    @Override
    public String toString() {
        return "SiteGetDetails{" +
                "responseState=" + responseState +
                ", timeZoneId=" + timeZoneId +
                ", windowsTzName='" + windowsTzName + '\'' +
                ", location=" + location +
                ", company=" + company +
                ", controlPanel=" + controlPanel +
                ", smartHome=" + smartHome +
                ", ipCameras=" + ipCameras +
                ", assignedMS=" + assignedMS +
                ", eventGroupsAlertTypes=" + eventGroupsAlertTypes +
                ", profileFeatures=" + profileFeatures +
                ", unifiedDesign=" + unifiedDesign +
                ", pirSkip1stImage=" + pirSkip1stImage +
                ", siteUUID='" + siteUUID + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", ownerUserId=" + ownerUserId +
                ", masterUserId=" + masterUserId +
                ", companyId=" + companyId +
                ", userId=" + userId +
                ", panicButtonUserPermission=" + panicButtonUserPermission +
                '}';
    }

    /**
     * True when the parsed userId equals ownerUserId; both default to 0, so a reply that carries
     * neither field also yields true.
     */
    public boolean isUserGrandMaster() { return this.userId == this.ownerUserId; }



}
