/*
 * Image button that remembers the last listener passed to setOnClickListener, so other code can
 * read it back later. It holds the listener only weakly, so the button does not keep it alive.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.dialogs.popupbuttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import java.lang.ref.WeakReference;

public class DummyButton extends AppCompatImageButton
{
    private WeakReference<OnClickListener> onClickListener;

    public DummyButton(Context context)
    {
        super(context);
    }

    public DummyButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DummyButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(@Nullable final OnClickListener l)
    {
        super.setOnClickListener(l);
        // A reference is created even for a null listener, so the getter then returns null.
        this.onClickListener = new WeakReference<>(l);
    }

    /**
     * Returns null when no listener was ever set, when null was set, or once the listener has been
     * garbage collected.
     */
    public OnClickListener getOnClickListener()
    {
        return onClickListener == null ? null : onClickListener.get();
    }
}
