/*
 * Holds one IP camera's settings as read from a JSON object: id, name, type, the NVR link,
 * partition numbers and a list of KeyVal parameters, plus a Bitmap snapshot that only its setter
 * fills. fromJson copies each present key through the setters or rebuilds the collections, so a
 * later, smaller JSON object refreshes an instance without clearing the fields that object leaves
 * out. The getters hand out the live partitions array and parameter list, so changes made by
 * callers show in this object.
 */
package com.fendavel.irisco.wuws.model;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An IP camera of the site (site details "ipCameras"): id (1000 and up), name, type (19..22),
 * the NVR it is reached through (nvrId, -1 for none, and its channel), the partitions it belongs
 * to and its connection parameters. The last snapshot taken is kept with it.
 */
public class IpCamera {

    private int id;
    private String name;
    private int type;
    /**
     * nvrId starts at -1 rather than 0, so a camera whose JSON lacks nvrId keeps the value that
     * stands for no NVR.
     */
    private int nvrId = -1;
    private int nvrChannelNo;
    private boolean onlyViaNvr;
    /**
     * Both collections start empty rather than null. getCameraParameters therefore never returns
     * null, and getPartitions returns null only after setPartitions(null).
     */
    private int[] partitions = new int[0];
    private ArrayList<KeyVal> cameraParameters = new ArrayList<>();
    private Bitmap snapshot;

    /**
     * Absent or null keys leave the earlier value in place. A JSONException is printed and the
     * keys after it are skipped.
     */
    public void fromJson(JSONObject json) {
        // A JSONException, for example a non-integer entry in partitions, is printed and the rest
        // of the object is skipped. The field already points at the new array or list before the
        // loop runs, so a failure mid-loop leaves zeros in the unread array slots, or only the
        // entries parsed so far in the list.
        try {
            if (!json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (!json.isNull("type")) {
                setType(json.getInt("type"));
            }
            if (!json.isNull("nvrId")) {
                setNvrId(json.getInt("nvrId"));
            }
            if (!json.isNull("nvrChannelNo")) {
                setNvrChannelNo(json.getInt("nvrChannelNo"));
            }
            if (!json.isNull("onlyViaNvr")) {
                setOnlyViaNvr(json.getBoolean("onlyViaNvr"));
            }
            if (!json.isNull("partitions")) {
                JSONArray array = json.getJSONArray("partitions");
                partitions = new int[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    partitions[i] = array.getInt(i);
                }
            }
            if (!json.isNull("cameraParameters")) {
                JSONArray array = json.getJSONArray("cameraParameters");
                cameraParameters = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // KeyVal.fromJson catches its own JSONException, so a bad key or val inside
                    // one element leaves that entry partly filled instead of stopping this loop.
                    KeyVal keyVal = new KeyVal();
                    keyVal.fromJson(array.getJSONObject(i));
                    cameraParameters.add(keyVal);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNvrId() {
        return nvrId;
    }

    public void setNvrId(int nvrId) {
        this.nvrId = nvrId;
    }

    public int getNvrChannelNo() {
        return nvrChannelNo;
    }

    public void setNvrChannelNo(int nvrChannelNo) {
        this.nvrChannelNo = nvrChannelNo;
    }

    public boolean isOnlyViaNvr() {
        return onlyViaNvr;
    }

    public void setOnlyViaNvr(boolean onlyViaNvr) {
        this.onlyViaNvr = onlyViaNvr;
    }

    public int[] getPartitions() {
        return partitions;
    }

    public void setPartitions(int[] partitions) {
        this.partitions = partitions;
    }

    public ArrayList<KeyVal> getCameraParameters() {
        return cameraParameters;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Bitmap snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Leaves out partitions, cameraParameters and snapshot, so logs show only the scalar fields.
     */
    @Override
    public String toString() {
        return "IpCamera{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", nvrId=" + nvrId +
                ", nvrChannelNo=" + nvrChannelNo +
                ", onlyViaNvr=" + onlyViaNvr +
                '}';
    }
}
