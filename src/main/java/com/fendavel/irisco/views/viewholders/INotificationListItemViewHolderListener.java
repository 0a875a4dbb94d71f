/*
 * Callback for a tap on a notification row, receiving that row's view model.
 */
package com.fendavel.irisco.views.viewholders;

import com.fendavel.irisco.model.NotificationListItemViewModel;

public interface INotificationListItemViewHolderListener {
    void onClick(NotificationListItemViewModel item);
}
