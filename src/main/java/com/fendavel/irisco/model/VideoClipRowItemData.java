package com.fendavel.irisco.model;

import java.io.Serializable;

/**
 * A saved video clip on the phone: when it was made (ms), its file name, full path and size in
 * bytes. Serializable, as PlayerFragment gets it in its arguments.
 */
public class VideoClipRowItemData implements Serializable {

    private long createTimestamp;
    private String fileName;
    private String fullPath;
    private long size;

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
