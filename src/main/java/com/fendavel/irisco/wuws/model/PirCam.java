/*
 * Holds capture settings for a PIR camera: colour and flash flags, plus int values for
 * compression, resolution, snapshot delay and picture counts. fromJson and toJson use the same
 * seven key names, so a toJson result fed back into fromJson restores every field. The int values
 * are stored as given, with no range checks.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PirCam {

    /**
     * All fields are primitives, so they start as false or 0 and can never be null in toJson or
     * toString.
     */
    private boolean color;
    private int compression;
    private int diffPictures;
    private boolean disableFlash;
    private int resolution;
    private int snapshotDelay;
    private int totalPictures;

    /**
     * A key that is missing or null keeps the current value. A JSONException, for example a
     * non-boolean color, is printed and stops parsing at that key, leaving the later fields
     * unchanged.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("color")) {
                setColor(json.getBoolean("color"));
            }
            if (!json.isNull("compression")) {
                setCompression(json.getInt("compression"));
            }
            if (!json.isNull("diffPictures")) {
                setDiffPictures(json.getInt("diffPictures"));
            }
            if (!json.isNull("disableFlash")) {
                setDisableFlash(json.getBoolean("disableFlash"));
            }
            if (!json.isNull("resolution")) {
                setResolution(json.getInt("resolution"));
            }
            if (!json.isNull("snapshotDelay")) {
                setSnapshotDelay(json.getInt("snapshotDelay"));
            }
            if (!json.isNull("totalPictures")) {
                setTotalPictures(json.getInt("totalPictures"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All seven fields are always written, so a setting never assigned appears as false or 0
     * rather than being left out, unlike NVR.toJson, which skips unset values.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("color", color);
        json.put("compression", compression);
        json.put("diffPictures", diffPictures);
        json.put("disableFlash", disableFlash);
        json.put("resolution", resolution);
        json.put("snapshotDelay", snapshotDelay);
        json.put("totalPictures", totalPictures);
        return json;
    }

    public boolean isColor() {
        return color;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getDiffPictures() {
        return diffPictures;
    }

    public void setDiffPictures(int diffPictures) {
        this.diffPictures = diffPictures;
    }

    public boolean isDisableFlash() {
        return disableFlash;
    }

    public void setDisableFlash(boolean disableFlash) {
        this.disableFlash = disableFlash;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getSnapshotDelay() {
        return snapshotDelay;
    }

    public void setSnapshotDelay(int snapshotDelay) {
        this.snapshotDelay = snapshotDelay;
    }

    public int getTotalPictures() {
        return totalPictures;
    }

    public void setTotalPictures(int totalPictures) {
        this.totalPictures = totalPictures;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PirCam{");
        sb.append("color=").append(color);
        sb.append(", compression=").append(compression);
        sb.append(", diffPictures=").append(diffPictures);
        sb.append(", disableFlash=").append(disableFlash);
        sb.append(", resolution=").append(resolution);
        sb.append(", snapshotDelay=").append(snapshotDelay);
        sb.append(", totalPictures=").append(totalPictures);
        sb.append('}');
        return sb.toString();
    }
}
