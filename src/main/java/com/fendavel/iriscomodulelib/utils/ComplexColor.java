/*
 * Turns a color description into ARGB ints and then into an Android Drawable. The description is
 * either a hex string or a JSON object with a 1-based type code, a base color, optional gradient
 * colors and a center point. Both constructors parse hex the same way. getDrawableColor then picks
 * a plain fill, a linear gradient or a radial gradient from colorType, and falls back to a plain
 * fill when no gradient colors were loaded.
 */
package com.fendavel.iriscomodulelib.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.fendavel.iriscomodulelib.RGColorMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplexColor {

    /**
     * Stays null when the JSON constructor gets null or fails on the type key, and
     * getDrawableColor then returns null.
     */
    private ComplexColorType colorType;
    /**
     * Base color as an ARGB int, left at 0 when its hex text fails to parse.
     */
    private int hexColor;
    /**
     * Extra gradient stops as ARGB ints; while this is empty, every gradient type is drawn as a
     * plain color.
     */
    private ArrayList<Integer> gradients = new ArrayList<>();
    /**
     * Radial center as "x,y" text: empty when the JSON lacks it, null after the string
     * constructor.
     */
    private String center;

    public ComplexColor(String colorStr) {
        colorType = ComplexColorType.PLAIN;
        String hex = colorStr.replaceAll("","").replaceAll("#", "");
        // An eight-digit value is read as RRGGBBAA and rotated to AARRGGBB, so 11223380 becomes
        // 80112233.
        if (hex.length() == 8) {
            hex = hex.substring(hex.length() - 2, hex.length()) + hex.substring(0, hex.length() - 2);
        }
        try {
            // Six-digit values get full opacity by subtracting 0x1000000: FF0000 parses to
            // 0xFF0000, and 0xFF0000 - 0x1000000 is -65536, the int 0xFFFF0000. Eight-digit values
            // already carry alpha and are only narrowed to int.
            hexColor = (int) Long.parseLong(hex, 16) - (hex.length() == 8 ? 0 : 0x1000000);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public ComplexColor(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                int colorTypeInt = jsonObject.getInt("type");
                // The JSON type is 1-based while values() is 0-based, so type 2 selects
                // VERTICAL_GRADIENT; codes out of range fall back to PLAIN.
                colorTypeInt--;
                if (colorTypeInt >= 0 && colorTypeInt < ComplexColorType.values().length) {
                    this.colorType = ComplexColorType.values()[colorTypeInt];
                } else {
                    this.colorType = ComplexColorType.PLAIN;
                }

                String color = jsonObject.getString("color");
                if (color != null) {
                    String hex = color.replaceAll("","").replaceAll("#", "");
                    if (hex.length() == 8) {
                        hex = hex.substring(hex.length() - 2, hex.length()) + hex.substring(0, hex.length() - 2);
                    }
                    try {
                        hexColor = (int) Long.parseLong(hex, 16) - (hex.length() == 8 ? 0 : 0x1000000);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                center = jsonObject.optString("center");

                if (jsonObject.has("gradients")) {
                    JSONArray gradientArray = jsonObject.getJSONArray("gradients");
                    if (gradientArray != null && gradientArray.length() > 0) {
                        gradients = new ArrayList<>();
                        for (int i = 0; i < gradientArray.length(); i++) {
                            String gradient = gradientArray.getString(i);
                            // Each entry loses its first two characters, and the remaining hex is
                            // made opaque like a six-digit color, so an entry ending in 00FF00
                            // yields 0xFF00FF00. Entries of two characters or fewer are skipped.
                            if (gradient != null && gradient.length() > 2) {
                                int gradientHex = (int) Long.parseLong(gradient.substring(2), 16) - 0x1000000;
                                gradients.add(gradientHex);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Drawable getDrawableColor() {
        Drawable resDrawable = null;
        int hex = hexColor;
        // Linear gradients run from the base color through the stops in list order.
        if ((colorType == ComplexColorType.HORIZONAL_GRADIENT || colorType == ComplexColorType.VERTICAL_GRADIENT) && !gradients.isEmpty()) {
            int[] colors = new int[gradients.size() + 1];
            colors[0] = hex;
            int i = 1;
            for (Integer color : gradients) {
                colors[i] = color;
                i++;
            }
            GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
            if (colorType == ComplexColorType.HORIZONAL_GRADIENT) {
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
            }
            GradientDrawable gradientColor = new GradientDrawable(orientation, colors);
            gradientColor.setCornerRadius(0f);

            resDrawable = gradientColor;
        } else if (colorType == ComplexColorType.RADIAL_GRADIENT && !gradients.isEmpty()) {
            int[] colors = new int[gradients.size() + 1];
            int i = 0;
            for (Integer color : gradients) {
                colors[i] = color;
                i++;
            }
            colors[i] = hex;

            float centerX = 0;
            float centerY = 0;
            // The center is read as two comma-separated floats; any other number of parts leaves
            // it at 0,0.
            String[] centerStr = center.split(",");
            if (centerStr.length == 2) {
                centerX = Float.parseFloat(centerStr[0]);
                centerY = Float.parseFloat(centerStr[1]);
            }

            GradientDrawable gradientColor = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            gradientColor.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // The radius is the screen width divided by 2.4, so a display 1080 pixels wide gives
            // 450.
            gradientColor.setGradientRadius(RGColorMap.getInstance().getContext().getResources().getDisplayMetrics().widthPixels / 2.4f);
            gradientColor.setGradientCenter(centerX, centerY);

            resDrawable = gradientColor;

        } else if (colorType != null) {
            ColorDrawable plainColor = new ColorDrawable(hex);
            resDrawable = plainColor;
        }
        return resDrawable;
    }

    public ComplexColorType getColorType() {
        return colorType;
    }

    public void setColorType(ComplexColorType colorType) {
        this.colorType = colorType;
    }

    public int getColorTypeValue() {
        return colorType.getValue();
    }

    public int getHexColor() {
        return hexColor;
    }

    public void setHexColor(int hexColor) {
        this.hexColor = hexColor;
    }

    public ArrayList<Integer> getGradients() {
        return gradients;
    }

    public void setGradients(ArrayList<Integer> gradients) {
        this.gradients = gradients;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    /**
     * Constant order must match the 1-based codes, because the JSON constructor indexes values()
     * with the code minus one.
     */
    private enum ComplexColorType {
        PLAIN(1),
        VERTICAL_GRADIENT(2),
        HORIZONAL_GRADIENT(3),
        RADIAL_GRADIENT(4);

        private final int value;

        ComplexColorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

}
