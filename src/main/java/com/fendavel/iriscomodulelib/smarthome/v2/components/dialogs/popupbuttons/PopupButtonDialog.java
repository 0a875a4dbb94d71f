/*
 * Alert dialog that shows a device name, a cancel button and one to four action buttons built from
 * PopupButton entries. A static instance keeps only one open: constructing a new dialog dismisses
 * the previous one. Each action button runs its own listener, then clears instance and dismisses
 * the dialog; cancel only clears and dismisses.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.dialogs.popupbuttons;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.homeguard.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.views.CircularImageButton;

import java.util.Collection;

public class PopupButtonDialog extends AlertDialog
{
    private static PopupButtonDialog instance;

    private final Collection<PopupButton> actions;
    private final String deviceName;

    public PopupButtonDialog(@Nullable final Context context, @NonNull final String deviceName, @NonNull final Collection<PopupButton> actions)
    {
        // With a null context, the application's current activity is used as the dialog's host.
        super(context == null ? RiscoApplication.getCurrentInstance().getCurrentActivity() : context);

        // The previous dialog is dismissed before the checks below, so it closes even when this
        // constructor then throws.
        if (instance != null)
        {
            instance.dismiss();// Dismiss any existing dialog
            instance = null;
        }

        // Allowed sizes are 1 to 4, matching the four button slots in the layout.
        if (actions.isEmpty())
            throw new IllegalArgumentException("No button defined");
        if (actions.size() > 4)
            throw new IllegalArgumentException("Four buttons maximum alllowed");

        this.deviceName = deviceName;
        this.actions = actions;

        instance = this;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shv2_dialog_popupbuttons);
        ((TextView)findViewById(R.id.deviceNameText)).setText(deviceName);
        final PopupButtonDialog dialog = this;
        ((ImageButton)findViewById(R.id.alertNegativeButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                instance = null;
                dialog.dismiss();
            }
        });
        // Slots are listed from button4 down, so actions fill them in that order: with two
        // actions, sh2_button4 and sh2_button3 are visible and the other two are GONE.
        final CircularImageButton[] images = new CircularImageButton[]
        {
            findViewById(R.id.sh2_button4),
            findViewById(R.id.sh2_button3),
            findViewById(R.id.sh2_button2),
            findViewById(R.id.sh2_button1)
        };
        for (int i = 0; i < images.length; i++)
            images[i].setVisibility(i < actions.size() ? View.VISIBLE : View.GONE);
        int i = 0;
        for (final PopupButton button : actions)
        {
            images[i].setImageDrawable(button.getDrawable());
            final PopupButtonDialog self = this;
            images[i].setOnClickListener(view ->
            {
                // The action's own listener runs first, with the clicked view, before the dialog
                // is dismissed.
                button.getOnClickListener().onClick(view);
                instance = null;
                self.dismiss();
            });
            // The post-increment moves to the next slot only after the selected state is set on
            // the current one.
            images[i++].setSelected(button.isSelected());
        }
    }
}
