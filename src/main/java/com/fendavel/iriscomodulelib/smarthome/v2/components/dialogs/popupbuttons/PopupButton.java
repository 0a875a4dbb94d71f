/*
 * Immutable description of one popup action: its icon, the click handler to run and whether it is
 * shown as selected.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.dialogs.popupbuttons;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

public class PopupButton
{
    private final Drawable drawable;
    private final View.OnClickListener onClickListener;
    private final boolean selected;

    public PopupButton(@NonNull final Drawable drawable, @NonNull final View.OnClickListener onClickListener, final boolean selected)
    {
        this.drawable = drawable;
        this.onClickListener = onClickListener;
        this.selected = selected;
    }

    public Drawable getDrawable()
    {
        return drawable;
    }

    public View.OnClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public boolean isSelected()
    {
        return selected;
    }
}
