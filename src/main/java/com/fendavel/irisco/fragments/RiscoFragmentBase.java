/*
 * Base fragment that adds a colour lookup with fallbacks.
 */
package com.fendavel.irisco.fragments;

import android.content.res.Resources;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class RiscoFragmentBase extends Fragment{

    public RiscoFragmentBase() {
    }

    /**
     * Tries ContextCompat, then Resources.getColor, then Context.getColor. It returns 0 when every
     * attempt fails or no context is attached; the theme argument is never used.
     */
    public int getColor(int id, Resources.Theme theme) {
        try {
            return ContextCompat.getColor(getContext(), id);
        } catch (Exception ex) {
            try {
                return getResources().getColor(id);
            } catch (Exception exU) {
                if (getContext() != null) {
                    return getContext().getColor(id);
                }
            }
        }

        return 0;
    }
}
