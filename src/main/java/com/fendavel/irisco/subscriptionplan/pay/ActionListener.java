/*
 * Callback pair: onAction receives the chosen item, onCancel reports dismissal.
 */
package com.fendavel.irisco.subscriptionplan.pay;

public interface ActionListener<T> {

    void onAction(T item);

    void onCancel();
}
