/*
 * Converts HTML to styled text, passing the flag only above API level N, and returns the raw
 * string as unstyled text if parsing throws.
 */
package com.fendavel.irisco.utils;

import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

public class RiscoHtml {

    public static Spanned fromHtml(String html) {
        return fromHtml(html, 0);
    }

    public static Spanned fromHtml(String html, int flag) {
        try {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {
                return Html.fromHtml(html, flag);
            }
            
            return Html.fromHtml(html);
        } catch (Exception e) {                       
            return new SpannableString(html);           
        }        
    }
}
