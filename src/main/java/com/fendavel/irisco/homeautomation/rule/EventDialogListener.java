/*
 * Callback that receives the event IDs chosen in EventDialogFragment when Done is pressed.
 */
package com.fendavel.irisco.homeautomation.rule;

import java.util.ArrayList;

public interface EventDialogListener {
    void onClickDone(ArrayList<Integer> idList);
}
