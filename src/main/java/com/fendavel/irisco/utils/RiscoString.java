package com.fendavel.irisco.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

/**
 * Builder that styles spans on one fixed string. Each setter affects only the first occurrence of
 * part and returns this for chaining.
 */
public class RiscoString {

    private SpannableString spannableString;
    private String strMain;
    private String TAG = RiscoString.class.getSimpleName();

    public RiscoString(String strMain) {
        this.strMain = strMain;
        this.spannableString = new SpannableString(strMain);
    }

    /**
     *  set Color for a part string; if the part is not found, the first character is colored
     *
     *  @param  part  string of main string
     *  @param  color color of part
     *  @return RiscoString
     */
    public RiscoString setColor(String part, int color) {
        int left = strMain.indexOf(part);
        int right = left + part.length();
        // When part is not found, the first character is colored instead.
        if (left == -1) {
            left = 0;
            right = 1;
        }
        // Keeps the fallback end inside the string when the main string is shorter than one
        // character.
        if(right > strMain.length()) {
            right = strMain.length();
        }
        Log.i(TAG, "setColor: left " + left);
        Log.i(TAG, "setColor: right " + right);
        spannableString.setSpan(new ForegroundColorSpan(color), left, right, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     *  set size for a part string
     *
     *  @param  part  string of main string
     *  @param  size  size of part
     *  @return RiscoString
     */
    public RiscoString setSize(String part, int size) {
        int left = strMain.indexOf(part);
        // Unlike setColor, a missing part leaves the string unchanged.
        if (left == -1) {
            return this;
        }
        int right = left + part.length();
        Log.i(TAG, "setSize: left " + left);
        Log.i(TAG, "setSize: right " + right);
        // Inclusive span, so text inserted at either edge also takes this size; the color span
        // excludes it.
        spannableString.setSpan(new AbsoluteSizeSpan(size), left, right, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return this;
    }

    /**
     *  font is not applied; returns this unchanged
     *
     *  @param  part  string of main string
     *  @param  font  font of part
     *  @return RiscoString
     */
    public RiscoString setFont(String part, int font) {
        return this;
    }

    /**
     *  create the new string
     *
     *  @return SpannableString
     */
    public SpannableString build() {
        return spannableString;
    }
}
