/*
 * Gathers one doorbell's editable settings in a serializable object. These are the account record,
 * network and image adjustment items, and audio levels. They also include enum choices for frame
 * rate, resolution, sensitivity and PIR, a 3 by 3 area-of-interest grid, selected days with start
 * and end times, and several boolean flags. Nothing is validated: setters store what they are
 * given. Serializing it needs every object field to be serializable, which the shown
 * RiscoDoorbell, NetworkListItem and ImageAdjustmentItem classes are.
 */
package com.fendavel.irisco.videodoorbell.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DoorbellSetting implements Serializable {

    private boolean isDoorbellShow;

    private  boolean isDoorbellLive;

    private  boolean isDoorbellLoaderShow;

    private  RiscoDoorbell doorAccInfo;

    private NetworkListItem networkListItem;

    private ImageAdjustmentItem imageAdjustmentItem;

    private int microphoneSensitivity;

    private int speakerVolume;

    /**
     * These enum defaults apply until a setter replaces them: FIVE_FPS, MEDIUM resolution, MEDIUM
     * sensitivity and, below, Pir.DISABLE.
     */
    private FPS fps = FPS.FIVE_FPS;

    private Resolution resolution = Resolution.MEDIUM;

    private Sensitivity sensitivity = Sensitivity.MEDIUM;

    private int brightness;

    private boolean isMotionChecked;

    private boolean isNotificationChecked;
    
    private int areaOfIntrest;
    
    /**
     * Row-major 3 by 3 grid with every cell unselected at start; row and column indexes run 0 to
     * 2.
     */
    private boolean[][] selectedAreaOfIntrestImages = {
    		{false, false, false},
    		{false, false, false},
    		{false, false, false}
    };

    /**
     * Selected days, kept in the order they were added.
     */
    private List<Day> selectedDays = new ArrayList<Day>();
    
    /**
     * Both times stay null until set, so callers that unbox them must check first.
     */
    private Long startTime;
    
    private Long endTime;

    private Pir pir = Pir.DISABLE;
    
    /**
     * The getter returns this same instance, so a caller can flip the flag in place; the setter
     * swaps the instance itself.
     */
    private AtomicBoolean isHardCode = new AtomicBoolean(false);


	public Pir getPir() {
		return pir;
	}

	public void setPir(Pir pir) {
		this.pir = pir;
	}

	public AtomicBoolean getIsHardCode() {
		return isHardCode;
	}

	public void setIsHardCode(AtomicBoolean isHardCode) {
		this.isHardCode = isHardCode;
	}

	public int getAreaOfIntrest() {
		return areaOfIntrest;
	}

	public void setAreaOfIntrest(int areaOfIntrest) {
		this.areaOfIntrest = areaOfIntrest;
	}

	public boolean isDoorbellShow() {
        return isDoorbellShow;
    }

    public void setDoorbellShow(boolean doorbellShow) {
        isDoorbellShow = doorbellShow;
    }

    public boolean isDoorbellLoaderShow() {
        return isDoorbellLoaderShow;
    }

    public void setDoorbellLoaderShow(boolean doorbellLoaderShow) {
        isDoorbellLoaderShow = doorbellLoaderShow;
    }

    public boolean isDoorbellLive() {
        return isDoorbellLive;
    }

    public void setDoorbellLive(boolean doorbellLive) {
        isDoorbellLive = doorbellLive;
    }

    public RiscoDoorbell getDoorAccInfo() {
        return doorAccInfo;
    }

    public void setDoorAccInfo(RiscoDoorbell doorAccInfo) {
        this.doorAccInfo = doorAccInfo;
    }

    public NetworkListItem getNetworkListItem() {
        return networkListItem;
    }

    public void setNetworkListItem(NetworkListItem networkListItem) {
        this.networkListItem = networkListItem;
    }

    public ImageAdjustmentItem getImageAdjustmentItem() {
        return imageAdjustmentItem;
    }

    public void setImageAdjustmentItem(ImageAdjustmentItem imageAdjustmentItem) {
        this.imageAdjustmentItem = imageAdjustmentItem;
    }

    public int getMicrophoneSensitivity() {
        return microphoneSensitivity;
    }

    public void setMicrophoneSensitivity(int microphoneSensitivity) {
        this.microphoneSensitivity = microphoneSensitivity;
    }

    public int getSpeakerVolume() {
        return speakerVolume;
    }

    public void setSpeakerVolume(int speakerVolume) {
        this.speakerVolume = speakerVolume;
    }

    public FPS getFps() {
        return fps;
    }

    public void setFps(FPS fps) {
        this.fps = fps;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public Sensitivity getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Sensitivity sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isMotionChecked() {
        return isMotionChecked;
    }

    public void setMotionChecked(boolean motionChecked) {
        isMotionChecked = motionChecked;
    }

    public boolean isNotificationChecked() {
        return isNotificationChecked;
    }

    public void setNotificationChecked(boolean notificationChecked) {
        isNotificationChecked = notificationChecked;
    }
    
    
    
    /**
     * Row and column must each be 0 to 2, or the array access throws
     * ArrayIndexOutOfBoundsException; each call also prints its arguments to standard output.
     */
    public void setAreaOfInterest(int row, int col, boolean isSelected)
    {
    	System.out.println("PG: Row: "+row+", Column: "+col+", Selection: "+isSelected);
    	selectedAreaOfIntrestImages[row][col] = isSelected;
    }
    
    public boolean isAreaOfInterestSelected(int row, int col)
    {
    	return selectedAreaOfIntrestImages[row][col];
    }
    
    /**
     * Selecting adds without checking, so selecting one day twice stores it twice. A later
     * deselect removes only one copy, matched by equals.
     */
    public void setSelectDay(Day day, boolean isSelected)
    {
    	if(isSelected)
    	{
    		selectedDays.add(day);
    	}
    	else
    	{
    		selectedDays.remove(day);
    	}
    }
    
    /**
     * Returns the live list, not a copy, so changes made through it change this setting.
     */
    public List<Day> getSelectedDay()
    {
    	return selectedDays;
    }
    
    public Long getStartTime()
    {
    	return startTime;
    }
    
    public void setStartTime(Long time)
    {
    	startTime = time;
    }
    
    public Long getEndTime()
    {
    	return endTime;
    }
    
    public void setEndTime(Long time)
    {
    	endTime = time;
    }

}
