/*
 * Callbacks for a tap and a long press on a control panel row; the long press returns a boolean.
 */
package com.fendavel.irisco.views.viewholders;

import com.fendavel.iriscomodulelib.utils.ControlPanel;

public interface IMultiPanelListItemViewHolderListener {
    void onClick(ControlPanel model);

    boolean onLongClick(ControlPanel controlPanel);
}
