/*
 * Converts one possibly null input item into a possibly null output.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.streams;

import androidx.annotation.Nullable;

@FunctionalInterface
public interface AdapterApi<I, O> {

    @Nullable
    O adapt(@Nullable final I item);

}
