/*
 * Describes one NVR with an id, name, MAC, auth type and P2P UID, read from and written to JSON,
 * plus a RiscoDahuaP2PNvr handle attached at runtime through setAPI. fromJson fills only the keys
 * that are present. toJson writes back id, name, mac and p2pUid but never authType or the handle,
 * and equality covers the same four serialized fields. The default id of -1 marks an unset id that
 * toJson leaves out.
 */
package com.fendavel.irisco.wuws.model;

import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NVR {

    private int id;
    private String name;
    private String mac;
    private int authType;
    private String p2pUid;

    private RiscoDahuaP2PNvr api = null;

    /**
     * Defaults: id -1 means no id yet, which toJson checks for; authType starts at 19 and stays so
     * unless the JSON supplies the auth-type key.
     */
    public NVR() {
        this.id = -1;
        this.authType = 19;
    }

    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("id")) {
                setId(json.getInt("id"));
            }

            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }

            if (!json.isNull("mac")) {
                setMac(json.getString("mac"));
            }

            // The key name comes from ConstantsRisco rather than a literal. authType has no
            // setter, so this is the only place it changes after construction.
            if (!json.isNull(ConstantsRisco.API_KEY_authType)) {
                authType = json.getInt(ConstantsRisco.API_KEY_authType);
            }

            if (!json.isNull("p2pUid")) {
                p2pUid = json.getString("p2pUid");
            }
        } catch (JSONException e) {
            // Parse errors are printed only when LogDebug reports debug mode and are otherwise
            // dropped; fields set before the failing key remain set.
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each field is written only when set, so a freshly constructed object with nothing assigned
     * yields an empty JSON object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (id != -1) {
            json.put("id", id);
        }
        if (name != null) {
            json.put("name", name);
        }
        if (mac != null) {
            json.put("mac", mac);
        }
        if (p2pUid != null) {
            json.put("p2pUid", p2pUid);
        }
        return json;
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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NVR{");
        sb.append("id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", mac='").append(mac).append('\'');
        sb.append(", p2pUid='").append(p2pUid).append('\'');
        sb.append('}');
        return sb.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NVR nvr = (NVR) o;
        // authType and api are not compared, so two objects that differ only in those are equal
        // and hash alike.
        return id == nvr.id &&
                Objects.equals(name, nvr.name) &&
                Objects.equals(mac, nvr.mac) &&
                Objects.equals(p2pUid, nvr.p2pUid);
    }

    @Override
    public int hashCode() {

        return Objects.hash(id, name, mac, p2pUid);
    }

    public void setAPI(RiscoDahuaP2PNvr p2p) {
        api = p2p;
    }

    public RiscoDahuaP2PNvr getAPI() {
        return api;
    }

    public int getAuthType() {
        return authType;
    }
}
