/*
 * Receives per-index checkbox changes and cancellation from PartitionDialogFragment.
 */
package com.fendavel.irisco.homeautomation.rule;

public interface PartitionDialogListener {
    void onClick(int position, boolean selected);
    void onCancel();
}
