// Stand-in for the Dahua NetSDK (com.company.NetSDK): a camera's picture options (rotation, mirror).
package com.company.NetSDK;

/** A camera's picture options; byRotate90 4 means turned 180 degrees. Night and normal profiles have their own. */
public class CFG_VIDEO_IN_OPTIONS {
    public byte byRotate90;
    public boolean bMirror;
    public Options stuNightOptions = new Options();
    public Options stuNormalOptions = new Options();

    /** The options of one profile. */
    public static class Options {
        public byte byRotate90;
        public boolean bMirror;
    }
}
