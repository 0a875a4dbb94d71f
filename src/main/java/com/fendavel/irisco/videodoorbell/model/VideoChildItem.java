/*
 * Mutable state behind one settings child row: its SettingType, slider positions, lists of areas
 * of interest and notifications, and optional network and image adjustment items. Every field
 * exists on every instance, and nothing here ties a field to a particular type. Values are read
 * and written only through plain getters and setters.
 */
package com.fendavel.irisco.videodoorbell.model;

import java.util.ArrayList;

public class VideoChildItem {
    private SettingType type;
    /**
     * Both lists start empty rather than null, so callers can iterate or add to them without a
     * null check unless a setter swaps in something else.
     */
    private ArrayList<AreaOfInterestItem> areaOfInterest = new ArrayList<>();
    private ArrayList<NotificationItem> notificationItems = new ArrayList<>();

    /**
     * These two stay null until set, so readers must allow for null.
     */
    private NetworkListItem networkListItem;
    private ImageAdjustmentItem imageAdjustmentItem;
    /**
     * Default slider positions for each new instance; the setters below store any int unchanged,
     * with no clamping to a slider range.
     */
    private int seekBarResolution = 50;
    private int seekBarSmoothness = 25;
    private int seekBarBrightness = 50;
    private int seekBarSensitivity = 75;
    private int seekBarPir = 75;

    public int getSeekBarPir() {
        return seekBarPir;
    }

    public void setSeekBarPir(int seekBarPir) {
        this.seekBarPir = seekBarPir;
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

    /**
     * Microphone and speaker levels start at 1, far below the other slider defaults, and are
     * stored without range checks.
     */
    private int seekBarMicro = 1;
    private int seekBarSpeaker = 1;

    public int getSeekBarMicro() {
        return seekBarMicro;
    }

    public void setSeekBarMicro(int seekBarMicro) {
        this.seekBarMicro = seekBarMicro;
    }

    public int getSeekBarSpeaker() {
        return seekBarSpeaker;
    }

    public void setSeekBarSpeaker(int seekBarSpeaker) {
        this.seekBarSpeaker = seekBarSpeaker;
    }

    /**
     * Returns the live list, not a copy, so adding to the result changes this item's areas
     * directly.
     */
    public ArrayList<AreaOfInterestItem> getAreaOfInterest(){
        return areaOfInterest;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list show up here, and a null
     * replaces the empty default.
     */
    public void setAreaOfInterest(ArrayList<AreaOfInterestItem> areaOfInterest){
        this.areaOfInterest = areaOfInterest;
    }

    public SettingType getType(){
        return type;
    }
    public void setType(SettingType type){
        this.type = type;
    }
    public int getSeekBarResolution(){
        return seekBarResolution;
    }
    public void setSeekBarResolution(int seekBarResolution){
        this.seekBarResolution = seekBarResolution;
    }
    public int getSeekBarSmoothness(){
        return seekBarSmoothness;
    }
    public void setSeekBarSmoothness(int seekBarSmoothness){
        this.seekBarSmoothness = seekBarSmoothness;
    }

    public int getSeekBarBrightness() {
        return seekBarBrightness;
    }

    public void setSeekBarBrightness(int seekBarBrightness) {
        this.seekBarBrightness = seekBarBrightness;
    }

    public int getSeekBarSensitivity() {
        return seekBarSensitivity;
    }

    public void setSeekBarSensitivity(int seekBarSensitivity) {
        this.seekBarSensitivity = seekBarSensitivity;
    }

    public ArrayList<NotificationItem> getNotificationItems() {
        return notificationItems;
    }

    public void setNotificationItems(ArrayList<NotificationItem> notificationItems) {
        this.notificationItems = notificationItems;
    }
}
