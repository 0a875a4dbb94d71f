/*
 * Callback through which a chosen schedule, or null, reaches a listener.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules;

import com.fendavel.irisco.wuws.RiscoProtoBuffer;

public interface OnScheduleChangedListener {
    void onScheduleChanged(RiscoProtoBuffer.Schedule schedule);
}
