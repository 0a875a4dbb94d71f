package com.fendavel.irisco.wuws.model;

/**
 * Represents the media file type.
 */
public class FileType {

    /**
     * JPEG is 0, the same as an unset int.
     */
    public static final int JPEG = 0;
    public static final int VIDEO = 1;

}
