/*
 * Callback for a tap on a good-advice row, receiving that row's item.
 */
package com.fendavel.irisco.views.viewholders;

import com.fendavel.irisco.model.GoodAdviceItem;

public interface IGoodAdvicesListItemViewHolderListener {
    void onClick(GoodAdviceItem model);
}
