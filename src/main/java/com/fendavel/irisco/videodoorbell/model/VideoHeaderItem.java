/*
 * Data for one group header row: display name and data text, the SettingType it belongs to, a
 * checked flag, whether the row shows a switch, and a count held as a String. The constructor sets
 * every field, and each one stays mutable through its setter.
 */
package com.fendavel.irisco.videodoorbell.model;

public class VideoHeaderItem {
    private String headerName;

    private String headerData;
    private SettingType type;
    /**
     * The false initializers are always overwritten, because the only constructor assigns both
     * flags.
     */
    private boolean isChecked = false;
    private boolean isSwitch = false;
    private String totalCount;

    public VideoHeaderItem(String headerName, String headerData, boolean isChecked, boolean isSwitch, SettingType type, String totalCount){
        this.headerName = headerName;
        this.headerData = headerData;
        this.isChecked = isChecked;
        this.isSwitch = isSwitch;
        this.type = type;
        this.totalCount = totalCount;
    }

    public String getTotalCount(){
        return totalCount;
    }

    public void setTotalCount(String totalCount){
        this.totalCount = totalCount;
    }
    public boolean isChecked(){
        return this.isChecked;
    }
    public void setChecked(boolean isChecked){
        this.isChecked = isChecked;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderData() {
        return headerData;
    }

    public void setHeaderData(String headerData) {
        this.headerData = headerData;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }

    public SettingType getType() {
        return type;
    }

    public void setType(SettingType type) {
        this.type = type;
    }
}
