package com.fendavel.irisco;

/**
 * Lets a fragment tell its host (MainScreen, PanelsActivity, AlarmManager) that something happened,
 * named by a tag such as "multi_panel_interaction" or "open_detectors_screen".
 */
public interface OnFragmentInteractionListener {

    /**
     * Called by the fragment with the tag of what happened; the host decides what to do.
     */
    void onFragmentInteraction(String tag);
}
