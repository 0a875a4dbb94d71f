/*
 * Describes one gallery slot holding an IP camera, a PIR camera or neither, with its recordings
 * and a creation timestamp. Equality normally depends only on the label and the two cameras.
 * Placeholder slots labelled "Empty" with no camera also compare timestamps, so separately created
 * placeholders stay distinct, and hashCode follows the same split.
 */
package com.fendavel.irisco.model;

import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.PirCam;

import java.util.ArrayList;
import java.util.Objects;

public class GalleryItem {
    public String label;
    private IpCamera ipCamera;
    private PirCam pirCam;
    /**
     * Package-private, so code in this package can read it without the getter.
     */
    ArrayList<NET_RECORDFILE_INFO> records;
    private Boolean isContinuousRecord;
    /**
     * Taken from System.nanoTime when the object is built; it tells placeholders apart and is not
     * wall-clock time.
     */
    private long timestamp = System.nanoTime();

    public IpCamera getIpCamera() {
        return ipCamera;
    }

    public void setIpCamera(IpCamera ipCamera) {
        this.ipCamera = ipCamera;
    }

    public PirCam getPirCam() {
        return pirCam;
    }

    public void setPirCam(PirCam pirCam) {
        this.pirCam = pirCam;
    }

    public ArrayList<NET_RECORDFILE_INFO> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<NET_RECORDFILE_INFO> records) {
        this.records = records;
    }

    /**
     * Returns the boxed value, which is null until setContinuousRecord has been called.
     */
    public Boolean isContinuousRecord() {
        return isContinuousRecord;
    }


    public void setContinuousRecord(boolean continuousRecord) {
        isContinuousRecord = continuousRecord;
    }


    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Looks only at the cameras, so a slot with a label but no camera still counts as empty.
     */
    public boolean isEmpty() {
        return (ipCamera == null && pirCam == null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GalleryItem that = (GalleryItem) o;

        // If either side is a placeholder, the timestamp must match too, so two placeholders built
        // at different moments are unequal even with identical fields. Records and the
        // continuous-record flag never take part.
        if ("Empty".equals(label) && ipCamera == null && pirCam == null ||
                "Empty".equals(that.label) && that.ipCamera == null && that.pirCam == null) {
            return timestamp == that.timestamp && Objects.equals(label, that.label) &&
                    Objects.equals(ipCamera, that.ipCamera) &&
                    Objects.equals(pirCam, that.pirCam);
        }
        else
        {
            return Objects.equals(label, that.label) &&
                    Objects.equals(ipCamera, that.ipCamera) &&
                    Objects.equals(pirCam, that.pirCam);
        }

    }


    @Override
    public int hashCode() {
        // Mirrors equals: only placeholders mix the timestamp into the hash, so equal objects
        // still hash alike.
        if ("Empty".equals(label) && ipCamera == null && pirCam == null)
            return Objects.hash(label, ipCamera, pirCam, timestamp);
        else
            return Objects.hash(label, ipCamera, pirCam);
    }


    @Override
    public String toString() {
        return "GalleryItem{" +
                "label='" + label + '\'' +
                ", ipCamera=" + ipCamera +
                ", pirCam=" + pirCam +
                ", records=" + records +
                ", isContinuousRecord=" + isContinuousRecord +

                ", timestamp=" + timestamp +
                '}';
    }
}
