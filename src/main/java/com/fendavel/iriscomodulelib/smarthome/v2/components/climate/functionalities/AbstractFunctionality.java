/*
 * Base class that groups one climate feature's button, label and value text with an optional
 * surrounding layout, so they can be shown or hidden together. Subclasses add the feature's own
 * state and override visibility to keep chained calls typed to themselves.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.climate.functionalities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendavel.irisco.views.CircularImageButton;

public abstract class AbstractFunctionality
{
    private final CircularImageButton button;
    private final TextView label;
    private final TextView text;
    private final View layout;

    /**
     * Package-private, so only subclasses in this package create instances; layout may be null
     * when the feature has no surrounding container.
     */
    AbstractFunctionality(@NonNull final CircularImageButton button, @NonNull final TextView label, @NonNull final TextView text, @Nullable final View layout)
    {
        this.button = button;
        this.label = label;
        this.text = text;
        this.layout = layout;
    }

    @NonNull
    public CircularImageButton getButton()
    {
        return button;
    }

    @NonNull
    public TextView getLabel()
    {
        return label;
    }

    @NonNull
    public TextView getText()
    {
        return text;
    }

    /**
     * Applies one visibility value to all three views and to the layout when present, returning
     * this for chaining.
     */
    public AbstractFunctionality visibility(final int visibility)
    {
        button.setVisibility(visibility);
        label.setVisibility(visibility);
        text.setVisibility(visibility);
        if (layout != null)
            layout.setVisibility(visibility);
        return this;
    }
}
