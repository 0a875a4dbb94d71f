/*
 * Shows five notification sound choices (the system default and four bundled sounds), plays a
 * preview of each tapped choice, and saves the choice only when Done is pressed. Two parallel
 * lists are kept in step by index: display names, and sound-file strings that are empty for the
 * system default and a raw resource id otherwise. On Done the choice is written to the default
 * shared preferences, the notification channels are rebuilt on Android O and later, the optional
 * label is updated, and the file string is passed to RGUser. mRingtone holds the current preview
 * and is stopped on every path that closes the dialog.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.util.ArrayList;
import java.util.List;

public class AlertFragmentNotificationSound extends DialogFragment implements View.OnClickListener {

    /**
     * Host-screen label that receives the chosen sound's display name on Done; it stays untouched
     * if null.
     */
    private TextView mTextViewNotificationSoundLabel;
    private ListAdapterNotificationSound mAdadpterNotificationSound;
    /**
     * Display names, indexed the same way as mArrayNotificationSoundFiles; the adapter's selected
     * position indexes both lists.
     */
    private ArrayList<String> mArrayNotificationSounds;
    /**
     * Sound-file strings that match the display names by index: an empty string means the system
     * default, and any other entry is a raw resource id written as a decimal string.
     */
    private ArrayList<String> mArrayNotificationSoundFiles;
    private SharedPreferences mPrefs;
    private NotificationManager mNotificationManager;
    /**
     * The last preview started; it is stopped before a new one plays and whenever the dialog
     * closes.
     */
    private Ringtone mRingtone;

    public AlertFragmentNotificationSound() { }

    /**
     * Must be set before Done is pressed for the label to show the new choice.
     */
    public void setTextViewNotificationSoundLabel(TextView textViewNotificationSoundLabel) { mTextViewNotificationSoundLabel = textViewNotificationSoundLabel; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alert_notificationsound, container, false);

        String strBeep = getString(R.string.Beep);
        String strLight = getString(R.string.Light);
        String strQuick = getString(R.string.Quick);
        String strRing = getString(R.string.Ring);

        // Order matters: positions 0 to 4 must line up with the file list below and with the
        // preference matching further down.
        mArrayNotificationSounds = new ArrayList<String>();
        mArrayNotificationSounds.add(getString(R.string.system_default));
        mArrayNotificationSounds.add(strBeep);
        mArrayNotificationSounds.add(strLight);
        mArrayNotificationSounds.add(strQuick);
        mArrayNotificationSounds.add(strRing);

        mArrayNotificationSoundFiles = new ArrayList<String>();
        // The empty entry makes preview use the default notification URI and makes Done create the
        // default channel.
        mArrayNotificationSoundFiles.add("");
        // Stored as a string so it can go straight into an android.resource URI path and serve as
        // the channel id.
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.beep));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.light));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.quick));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.ring));

        mPrefs  = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ListView gridViewNotificationSounds = (ListView) root.findViewById(R.id.listViewNotificationSoundsAlertDialog);

        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mAdadpterNotificationSound = new ListAdapterNotificationSound(getActivity(), mArrayNotificationSounds, this);

        // The preference holds the display name, so it is compared with the current localized
        // strings. If it matches none of them, no position is set here.
        String notificationSound = mPrefs.getString("prefnotificationsound", "");
        if (TextUtils.isEmpty(notificationSound))
            mAdadpterNotificationSound.setSelectedSoundPosition(0);
        else if (notificationSound.equals(strBeep))
            mAdadpterNotificationSound.setSelectedSoundPosition(1);
        else if (notificationSound.equals(strLight))
            mAdadpterNotificationSound.setSelectedSoundPosition(2);
        else if (notificationSound.equals(strQuick))
            mAdadpterNotificationSound.setSelectedSoundPosition(3);
        else if (notificationSound.equals(strRing))
            mAdadpterNotificationSound.setSelectedSoundPosition(4);

        // A tap only moves the selection and plays a preview; nothing is saved until Done.
        gridViewNotificationSounds.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                mAdadpterNotificationSound.setSelectedSoundPosition(position);
                onSelectedNotificationSound();
            }
        });

        gridViewNotificationSounds.setAdapter(mAdadpterNotificationSound);

        Button buttonDone = (Button) root.findViewById(R.id.buttonDoneAlertDialogNotificationSound);
        buttonDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSelectedNotificationSound();
            }
        });


        // A tap on the root view stops any preview and dismisses without saving.
        root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Ringtone ringtone = mRingtone;
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                }
                dismiss();
            }
        });

        DesignController designController = DesignController.getInstance(getActivity());
        // Custom colours are applied only when a non-default design controller is active.
        if (designController instanceof DefaultDesignController == false)
        {
            View v = root.findViewById(R.id.relativeLayoutAlertNotificationSound);

            Drawable d = DesignController.getDrawableFromComplexColor("screenBackgroundColor");
            if (d != null) {
                if (d instanceof GradientDrawable)
                    ((GradientDrawable) d).setCornerRadius(10.0f * getResources().getDisplayMetrics().density);
                v.setBackground(d);
            }

            // highlighted color
            RGColorMap.getInstance().getColor("mainButtonHighlightedColor");

            ComplexColor ccMainButtonFontColor = RGColorMap.getInstance().getColor("mainButtonFontColor");
            if (ccMainButtonFontColor != null)
                buttonDone.setTextColor(ccMainButtonFontColor.getHexColor());

            Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.xml_divider);
            // Falls back to opaque white when the theme does not define the separator colour.
            DesignController.setColor(divider, "tabSeperatorColor", 0xFFFFFFFF);
            gridViewNotificationSounds.setDivider(divider);
            // A 1 dp divider, which is 3 px at a density of 3.0; the cast truncates any fraction.
            gridViewNotificationSounds.setDividerHeight((int) (1.0f * getResources().getDisplayMetrics().density));

            TextView textViewAlertDialogNotificationSound = (TextView) root.findViewById(R.id.textViewDividerTitleAlertDialogNotificationSound);
            DesignController.setColor(textViewAlertDialogNotificationSound, "tabSeperatorColor");
        }

        return root;
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // make dialog transparent
        Window window = getDialog().getWindow();

        if (window != null)
        {
            // Drops the title bar and makes the window transparent so only the layout's own
            // background shows.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The adapter is given this fragment as its listener; a checkbox that becomes checked previews
     * the selected sound, and unchecking does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof CheckBox) {
            CheckBox cb = (CheckBox)v;
            if (cb.isChecked())
                onSelectedNotificationSound();
        }
    }

    // region Implementation

    private void onSelectedNotificationSound()
    {
        // Redraws the rows so the new selection mark appears.
        mAdadpterNotificationSound.notifyDataSetChanged();

        final int selectedSound = mAdadpterNotificationSound.getSelectedSoundPosition();
        // For example, position 2 gives the light sound's id string, while position 0 gives the
        // empty string.
        final String soundFile = mArrayNotificationSoundFiles.get(selectedSound);

        Context context = getActivity();
        if (context != null) {
            Ringtone ringtone = mRingtone;
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }

            // Any exception from the ringtone lookup or from playback is printed, and no preview
            // plays.
            try {
                ringtone = RingtoneManager.getRingtone(context,
                        TextUtils.isEmpty(soundFile)
                                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                : Uri.parse("android.resource://" + context.getPackageName() + "/" + soundFile));

                // Remembered so the next selection, Done, a root tap or a cancel can stop it.
                mRingtone = ringtone;
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setSelectedNotificationSound()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        final int selectedSound = mAdadpterNotificationSound.getSelectedSoundPosition();
        final String soundFile = mArrayNotificationSoundFiles.get(selectedSound);
        mAdadpterNotificationSound.setSelectedSoundPosition(selectedSound);

        mAdadpterNotificationSound.notifyDataSetChanged();

        // commit writes synchronously, so the value is saved before the dialog is dismissed.
        SharedPreferences.Editor editor = mPrefs.edit();
        String soundName = mArrayNotificationSounds.get(selectedSound);
        // The display name is what onCreateView matches on the next open; the file string is
        // stored alongside it.
        editor.putString("prefnotificationsound", soundName);
        editor.putString("prefnotificationsoundfile", soundFile);
        editor.commit();

        // Channels exist only from Android O onward, and this step is skipped if no notification
        // manager was obtained.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null)
        {
            String strChannelIdDefault = getString(R.string.string_default);
            String strChannelIdBeep = String.valueOf(R.raw.beep);
            String strChannelIdLight = String.valueOf(R.raw.light);
            String strChannelIdQuick = String.valueOf(R.raw.quick);
            String strChannelIdRing = String.valueOf(R.raw.ring);

            // Every existing channel is deleted first because a channel's sound cannot be changed
            // after it is created. Afterwards only the channel for the chosen sound is recreated.
            List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
            if (channels != null && channels.isEmpty() == false) {
                for (NotificationChannel channel : channels) {
                    mNotificationManager.deleteNotificationChannel(channel.getId());
                }
            }

            String strPackageName = activity.getPackageName();
            // The chain picks the single branch whose id matches soundFile, compared
            // case-insensitively; each sound channel's id is the same string as its soundFile.
            if (TextUtils.isEmpty(soundFile) && mNotificationManager.getNotificationChannel(strChannelIdDefault) == null) {
                String name = getString(R.string.name_of_app);
                NotificationChannel mChannel = new NotificationChannel(strChannelIdDefault, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(strChannelIdDefault);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (soundFile.equalsIgnoreCase(strChannelIdBeep) && mNotificationManager.getNotificationChannel(strChannelIdBeep) == null) {
                String name = getString(R.string.name_of_app);
                NotificationChannel mChannel = new NotificationChannel(strChannelIdBeep, name, NotificationManager.IMPORTANCE_DEFAULT);
                // The sound is attached with notification usage so the channel plays it as a
                // notification sound.
                mChannel.setSound(Uri.parse("android.resource://" + strPackageName + "/2131755008"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                mChannel.setDescription(strChannelIdBeep);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (soundFile.equalsIgnoreCase(strChannelIdLight) && mNotificationManager.getNotificationChannel(strChannelIdLight) == null) {
                String name = getString(R.string.name_of_app);
                NotificationChannel mChannel = new NotificationChannel(strChannelIdLight, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(Uri.parse("android.resource://" + strPackageName + "/2131755009"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                mChannel.setDescription(strChannelIdLight);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (soundFile.equalsIgnoreCase(strChannelIdQuick) && mNotificationManager.getNotificationChannel(strChannelIdQuick) == null) {
                String name = getString(R.string.name_of_app);
                NotificationChannel mChannel = new NotificationChannel(strChannelIdQuick, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(Uri.parse("android.resource://" + strPackageName + "/2131755010"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                mChannel.setDescription(strChannelIdQuick);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (soundFile.equalsIgnoreCase(strChannelIdRing) && mNotificationManager.getNotificationChannel(strChannelIdRing) == null) {
                String name = getString(R.string.name_of_app);
                NotificationChannel mChannel = new NotificationChannel(strChannelIdRing, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(Uri.parse("android.resource://" + strPackageName + "/2131755011"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                mChannel.setDescription(strChannelIdRing);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        if (mTextViewNotificationSoundLabel != null)
            mTextViewNotificationSoundLabel.setText(soundName);

        // Stops the preview so it does not keep playing after the dialog closes.
        Ringtone ringtone = mRingtone;
        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }

        // Hands the chosen file string to RGUser.sendRegistrationID through ICAPI.execute as a
        // Runnable.
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RGUser.getInstance().sendRegistrationID(soundFile);
            }
        });

        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (getActivity() != null) {
            Ringtone ringtone = mRingtone;
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
        }
        super.onCancel(dialogInterface);
    }
    //endregion
}
