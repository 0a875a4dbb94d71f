/*
 * Edit text that reports key events to a listener before the input method handles them. Only the
 * XML-inflation constructor exists.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ListenerEditText extends EditText
{
    /**
     * Null until setKeyImeChangeListener is called. While it is null, events are not reported.
     */
    private KeyImeChange keyImeChangeListener;

    public ListenerEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public void setKeyImeChangeListener(KeyImeChange listener)
    {
        keyImeChangeListener = listener;
    }
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyImeChangeListener != null)
        {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        // Returning false lets the event go on, so normal handling, such as the back key hiding
        // the keyboard, still happens.
        return false;
    }
    public interface KeyImeChange
    {
        public void onKeyIme(int keyCode, KeyEvent event);
    }
}
