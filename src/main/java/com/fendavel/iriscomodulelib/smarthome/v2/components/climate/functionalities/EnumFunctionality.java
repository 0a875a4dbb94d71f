/*
 * Holds the selectable enum values and the current choice for a climate feature on top of the
 * shared button, label and text views. Each setter returns this, so a caller can chain setEnums,
 * value and visibility.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate.functionalities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.views.CircularImageButton;

import java.util.List;

public class EnumFunctionality<T extends Enum> extends AbstractFunctionality
{
    /**
     * Both stay null until setEnums and value are called; the getters return null before that.
     */
    private List<T> enums;
    private T value;

    public EnumFunctionality(@NonNull final CircularImageButton button, @NonNull final TextView label, @NonNull final TextView text, @Nullable final View layout)
    {
        super(button, label, text, layout);
    }

    public List<T> getEnums()
    {

        return enums;
    }

    public EnumFunctionality<T> setEnums(@NonNull final List<T> enums)
    {
        // The list is stored as given, so later changes the caller makes to it show through
        // getEnums.
        this.enums = enums;
        return this;
    }

    public T getValue()
    {
        return value;
    }

    public EnumFunctionality<T> value(@NonNull final T value)
    {
        this.value = value;
        return this;
    }

    /**
     * Overridden only to narrow the return type, so chained calls keep the EnumFunctionality type.
     */
    @Override
    public EnumFunctionality<T> visibility(final int visibility)
    {
        super.visibility(visibility);
        return this;
    }
}
