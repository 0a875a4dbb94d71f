/*
 * Pairs a long tag with a string TTL, read from JSON by fromJson and compared by value through
 * equals and hashCode, so instances can serve as keys in hash-based collections. Both fields are
 * public as well as exposed through accessors.
 */
package com.fendavel.irisco.wuws.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MSD {

    public long msdTag;
    public String msdTTL;

    /**
     * An absent or null key leaves its field unchanged; a JSONException on the first key skips the
     * second and is only printed.
     */
    public void fromJson(JSONObject json) {
        try {
            if (!json.isNull("msdTag")) {
                setMsdTag(json.getLong("msdTag"));
            }
            if (!json.isNull("msdTTL")) {
                setMsdTTL(json.getString("msdTTL"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getMsdTag() {
        return msdTag;
    }

    public void setMsdTag(long msdTag) {
        this.msdTag = msdTag;
    }

    public String getMsdTTL() {
        return msdTTL;
    }

    public void setMsdTTL(String msdTTL) {
        this.msdTTL = msdTTL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MSD msd = (MSD) o;

        if (msdTag != msd.msdTag) return false;
        // A null TTL equals only another null TTL, matching the 0 that hashCode uses for it.
        return msdTTL != null ? msdTTL.equals(msd.msdTTL) : msd.msdTTL == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit tag into 32 bits by XOR of its halves: a tag of 0x1_0000_0001 gives
        // 0x1_0000_0001 ^ 0x1 = 0x1_0000_0000, and the int cast keeps the low half, 0.
        int result = (int) (msdTag ^ (msdTag >>> 32));
        result = 31 * result + (msdTTL != null ? msdTTL.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MSD{");
        sb.append("msdTag=").append(msdTag);
        sb.append(", msdTTL='").append(msdTTL).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
