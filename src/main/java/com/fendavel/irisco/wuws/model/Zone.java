/*
 * Holds one zone as read from and written to JSON objects. fromJson copies each present, non-null
 * key through the setters, so missing keys leave the old values in place. setPartAssocMask is the
 * one setter with a side effect: it decodes the Base64 mask into a comma-separated list of bit
 * indices kept in partAssocCSV, which getPartAssocCSV returns. toJson and toJsonArray go the other
 * way, and clone makes a partial copy.
 */
package com.fendavel.irisco.wuws.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone {
    /**
     * Named int values for presenceMuted, but the field takes whatever int the JSON holds, with no
     * check against these three.
     */
    public static final int PRESENCE_UNMUTED = 0;
    public static final int PRESENCE_MUTED = 1;
    public static final int PRESENCE_NOT_SUPPORTED = 2;
    private int zoneID;
    private String zoneName;
    private int zoneType;
    private int status;
    private boolean trouble;
    private int part;
    private String regDevSN;
    private PirCam pirCam;
    private String partAssocMask;
    /**
     * Starts empty so getPartAssocCSV gives "" before any mask is set; only setPartAssocMask
     * rewrites it.
     */
    private String partAssocCSV = "";
    private int presenceMuted;

    /**
     * Each key is read only when present and not JSON null. A JSONException, such as a key holding
     * the wrong type, is printed and stops parsing there, so keys handled before it are kept and
     * later ones are skipped. A fresh PirCam replaces any previous one whenever its key is
     * present.
     */
    public void fromJson(JSONObject zoneObj) {
        try {
            if (!zoneObj.isNull("zoneID")) {
                setZoneID(zoneObj.getInt("zoneID"));
            }
            if (!zoneObj.isNull("zoneName")) {
                setZoneName(zoneObj.getString("zoneName"));
            }
            if (!zoneObj.isNull("zoneType")) {
                setZoneType(zoneObj.getInt("zoneType"));
            }
            if (!zoneObj.isNull("status")) {
                setStatus(zoneObj.getInt("status"));
            }
            if (!zoneObj.isNull("trouble")) {
                setTrouble(zoneObj.getBoolean("trouble"));
            }
            if (!zoneObj.isNull("part")) {
                setPart(zoneObj.getInt("part"));
            }
            if (!zoneObj.isNull("regDevSN")) {
                setRegDevSN(zoneObj.getString("regDevSN"));
            }
            if (!zoneObj.isNull("pirCam")) {
                pirCam = new PirCam();
                pirCam.fromJson(zoneObj.getJSONObject("pirCam"));
            }
            if (!zoneObj.isNull("partAssocMask")) {
                // Goes through the setter so partAssocCSV is rebuilt from the new mask.
                setPartAssocMask(zoneObj.getString("partAssocMask"));
            }

            if (!zoneObj.isNull("presenceMuted")) {
                setPresenceMuted(zoneObj.getInt("presenceMuted"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the fields back under the same keys fromJson reads. With org.json, putting a null
     * value removes the key, so a null name, serial or mask is left out rather than written as
     * JSON null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();

        jSONObject.put("zoneID", zoneID);
        jSONObject.put("zoneName", zoneName);
        jSONObject.put("zoneType", zoneType);
        jSONObject.put("status", status);
        jSONObject.put("trouble", trouble);
        jSONObject.put("part", part);
        jSONObject.put("regDevSN", regDevSN);
        if (pirCam != null)
            jSONObject.put("pirCam", pirCam.toJson());
        jSONObject.put("partAssocMask", partAssocMask);

        return jSONObject;
    }

    /**
     * Converts in list order; every element must be non-null, since toJson is called on each.
     */
    public static JSONArray toJsonArray(ArrayList<Zone> array) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int idx = 0, size = array.size(); idx < size; idx++) {
            jsonArray.put(array.get(idx).toJson());
        }
        return jsonArray;
    }

    public int getZoneID() {
        return zoneID;
    }

    public void setZoneID(int zoneID) {
        this.zoneID = zoneID;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public int getZoneType() {
        return zoneType;
    }

    public void setZoneType(int zoneType) {
        this.zoneType = zoneType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isTrouble() {
        return trouble;
    }

    public void setTrouble(boolean trouble) {
        this.trouble = trouble;
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }

    public String getRegDevSN() {
        return regDevSN;
    }

    public void setRegDevSN(String regDevSN) {
        this.regDevSN = regDevSN;
    }

    public PirCam getPirCam() {
        return pirCam;
    }

    public void setPirCam(PirCam pirCam) {
        this.pirCam = pirCam;
    }

    public String getPartAssocMask() {
        return partAssocMask;
    }

    public void setPartAssocMask(String partAssocMask) {

        this.partAssocMask = partAssocMask;

        // A null mask is stored as "", so the decode below gets empty input and yields an empty
        // CSV.
        if (this.partAssocMask == null)
            this.partAssocMask = "";

        try {
            // Base64.decode throws IllegalArgumentException on malformed text; it is not caught
            // here, and by then the raw mask is already stored while partAssocCSV keeps its old
            // value.
            byte[] partAssocMaskBits = Base64.decode(this.partAssocMask.getBytes("UTF-8"), Base64.DEFAULT);
            int partAssocMaskLen = partAssocMaskBits.length;
            StringBuilder partAssocBuilder = new StringBuilder();
            // Byte i covers bit indices i*8 to i*8+7. Bits are scanned from 7 down to 0, so
            // indices come out descending inside a byte and ascending across bytes. Example:
            // decoded bytes {0x05, 0x80} give 2 and 0 from the first byte and 15 from the second,
            // so the CSV is "2,0,15".
            for (int i = 0; i < partAssocMaskLen; i++) {

                byte mByte = partAssocMaskBits[i];
                for(int j = 7; j >= 0; j--) {
                    // >>> on a byte first widens it to int with sign extension, but masking with 1
                    // after a shift of at most 7 keeps only the wanted bit, so a negative byte
                    // such as 0x80 still yields bit 7.
                    int bit = ((mByte >>> j) & 1);
                    if (bit == 1) {
                        partAssocBuilder.append(i*8 + j);
                        partAssocBuilder.append(",");
                    }
                }
            }
            // Trims only when at least one bit was set, so an all-clear mask yields "" without an
            // out-of-range delete.
            if (partAssocBuilder.length() > 0)
                partAssocBuilder.deleteCharAt(partAssocBuilder.length() - 1); //delete last comma
            partAssocCSV = partAssocBuilder.toString();

        } catch (UnsupportedEncodingException e) {
        }
    }

    public String getPartAssocCSV() {
        // Guards against a null value so callers get a string.
        if (partAssocCSV == null)
            partAssocCSV = "";
        return partAssocCSV;
    }

    public void setPresenceMuted(int presenceMuted) {
        this.presenceMuted = presenceMuted;
    }

    public int getPresenceMuted() {
        return presenceMuted;
    }

    @Override
    public String toString() {
        return "Zone{" +
                "zoneID=" + zoneID +
                ", zoneName='" + zoneName + '\'' +
                ", zoneType=" + zoneType +
                ", status=" + status +
                ", trouble=" + trouble +
                ", part=" + part +
                ", regDevSN='" + regDevSN + '\'' +
                ", pirCam=" + pirCam +
                ", partAssocMask='" + partAssocMask + '\'' +
                ", partAssocCSV=" + partAssocCSV +
                '}';
    }

    /**
     * Copies only zoneID, zoneName and part; every other field of the copy keeps its default, such
     * as a null pirCam and an empty partAssocCSV. It builds a new Zone rather than calling
     * super.clone().
     */
    @Override
    public Zone clone() {
        Zone zone = new Zone();
        zone.setZoneID(this.zoneID);
        zone.setZoneName(this.zoneName);
        zone.setPart(this.part);
        return zone;
    }
}
