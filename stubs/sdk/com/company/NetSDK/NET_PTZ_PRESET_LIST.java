// Stand-in for the Dahua NetSDK (com.company.NetSDK): a camera's PTZ presets.
package com.company.NetSDK;

/** A camera's PTZ presets: room for capacity entries, and how many the camera has. */
public class NET_PTZ_PRESET_LIST {
    public int dwRetPresetNum;
    public Preset[] pstuPtzPorsetList;

    public NET_PTZ_PRESET_LIST(int capacity) {
        pstuPtzPorsetList = new Preset[Math.max(0, capacity)];
        for (int i = 0; i < pstuPtzPorsetList.length; i++) pstuPtzPorsetList[i] = new Preset();
    }

    /** One preset by its index. */
    public static class Preset {
        public int nIndex;
    }
}
