/*
 * Serializable holder for five image adjustment values, brightness, sharpness, saturation, hue and
 * contrast, plus currentSelect. The setters store any int without range checks, and every field
 * starts at 0.
 */
package com.fendavel.irisco.videodoorbell.model;

import java.io.Serializable;

public class ImageAdjustmentItem implements Serializable {

	/**
	 * A fixed serialVersionUID means deserialization matches stored data by this id rather than by
	 * one the runtime computes from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private int currentSelect;
    private int brightnessValue;
    private int sharpnessValue;
    private int saturationValue;
    private int hueValue;
    private int contrastValue;


    public int getCurrentSelect() {
        return currentSelect;
    }

    public void setCurrentSelect(int currentSelect) {
        this.currentSelect = currentSelect;
    }

    public int getBrightnessValue() {
        return brightnessValue;
    }

    public void setBrightnessValue(int brightnessValue) {
        this.brightnessValue = brightnessValue;
    }

    public int getSharpnessValue() {
        return sharpnessValue;
    }

    public void setSharpnessValue(int sharpnessValue) {
        this.sharpnessValue = sharpnessValue;
    }

    public int getSaturationValue() {
        return saturationValue;
    }

    public void setSaturationValue(int saturationValue) {
        this.saturationValue = saturationValue;
    }

    public int getHueValue() {
        return hueValue;
    }

    public void setHueValue(int hueValue) {
        this.hueValue = hueValue;
    }

    public int getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(int contrastValue) {
        this.contrastValue = contrastValue;
    }


}
