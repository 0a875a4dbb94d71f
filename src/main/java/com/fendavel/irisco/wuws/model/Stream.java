/*
 * Holds a camera id, a file type, a list of item path strings and four integer count and duration
 * values, filled from JSON by fromJson or passed between Android components as a Parcel.
 * writeToParcel and the Parcel constructor handle the seven fields in the same order, with the
 * path list sent as a string list. Fields whose keys are missing or null keep their previous or
 * default values.
 */
package com.fendavel.irisco.wuws.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stream implements Parcelable {

    private int cameraId;
    private int fileType;
    private ArrayList<String> itemsPath;
    private int imgCnt;
    private int imgPreCnt;
    private int clipDur;
    private int clipPreDur;

    public void fromJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("cameraId")) {
                setCameraId(jsonObject.getInt("cameraId"));
            }
            if (!jsonObject.isNull("fileType")) {
                setFileType(jsonObject.getInt("fileType"));
            }
            // A new list replaces the old one only when the key is present. It is assigned before
            // it is filled, so a JSONException inside the array leaves a partly filled list.
            // Without the key, any earlier list, possibly null, stays.
            if (!jsonObject.isNull("itemsPath")) {
                itemsPath = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("itemsPath");
                int size = jsonArray.length();
                // Keeps the array's order; an empty JSON array gives an empty list, not null.
                for (int i = 0; i < size; i++) {
                    String s = jsonArray.getString(i);
                    itemsPath.add(s);
                }
            }
            if (!jsonObject.isNull("imgCnt")) {
                setImgCnt(jsonObject.getInt("imgCnt"));
            }
            if (!jsonObject.isNull("imgPreCnt")) {
                setImgPreCnt(jsonObject.getInt("imgPreCnt"));
            }
            if (!jsonObject.isNull("clipDur")) {
                setClipDur(jsonObject.getInt("clipDur"));
            }
            if (!jsonObject.isNull("clipPreDur")) {
                setClipPreDur(jsonObject.getInt("clipPreDur"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /**
     * Returns the field itself, so a caller's changes to the list change this Stream.
     */
    public ArrayList<String> getItemsPath() {
        return itemsPath;
    }

    public void setItemsPath(ArrayList<String> itemsPath) {
        this.itemsPath = itemsPath;
    }

    public int getImgCnt() {
        return imgCnt;
    }

    public void setImgCnt(int imgCnt) {
        this.imgCnt = imgCnt;
    }

    public int getImgPreCnt() {
        return imgPreCnt;
    }

    public void setImgPreCnt(int imgPreCnt) {
        this.imgPreCnt = imgPreCnt;
    }

    public int getClipDur() {
        return clipDur;
    }

    public void setClipDur(int clipDur) {
        this.clipDur = clipDur;
    }

    public int getClipPreDur() {
        return clipPreDur;
    }

    public void setClipPreDur(int clipPreDur) {
        this.clipPreDur = clipPreDur;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.cameraId);
        dest.writeInt(this.fileType);
        // A null list is written as a null marker, and createStringArrayList reads it back as
        // null.
        dest.writeStringList(this.itemsPath);
        dest.writeInt(this.imgCnt);
        dest.writeInt(this.imgPreCnt);
        dest.writeInt(this.clipDur);
        dest.writeInt(this.clipPreDur);
    }

    public Stream() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; moving any read shifts every later
     * field.
     */
    protected Stream(Parcel in) {
        this.cameraId = in.readInt();
        this.fileType = in.readInt();
        this.itemsPath = in.createStringArrayList();
        this.imgCnt = in.readInt();
        this.imgPreCnt = in.readInt();
        this.clipDur = in.readInt();
        this.clipPreDur = in.readInt();
    }

    public static final Parcelable.Creator<Stream> CREATOR = new Parcelable.Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel source) {
            return new Stream(source);
        }

        @Override
        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };
}
