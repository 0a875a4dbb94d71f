/*
 * Builds the app's custom AlertDialogs from inflated layouts and returns them unshown, so callers
 * must call show() themselves. Each static factory follows the same path: inflate a layout, create
 * the dialog with a transparent window background, apply the Lato typefaces from ConstantsRisco,
 * restyle views through DesignController only when the active controller is non-null and not a
 * DefaultDesignController, then fill in texts and wire the buttons. In most factories a button
 * click reads the dialog through a WeakReference, dismisses it and reports one of this class's
 * BUTTON_ codes to the caller's DialogInterface.OnClickListener. dialogTwoButtons and the
 * dialogNoHdd checkbox report without dismissing, and dialogPasswordSuccessfullyChanged takes a
 * View.OnClickListener instead.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * Static-only helper with no state; every factory needs an Activity for its inflater, assets,
 * strings and DesignController lookup.
 */
public class DialogUI {
    /**
     * Codes passed as the "which" argument to the caller's listener. They are 0 to 3, unlike the
     * platform's DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE (-1 and -2), so listeners
     * must compare against these constants.
     */
    public static final int BUTTON_POSITIVE = 0;
    public static final int BUTTON_NEGATIVE = 1;
    public static final int BUTTON_MUTE = 2;
    public static final int BUTTON_SEND_DELAY = 3;

    /**
     * Error dialog with one OK button. It cannot be cancelled, so the only way out is the button,
     * which dismisses and then reports BUTTON_POSITIVE. A null icon leaves the title's drawables
     * as the layout defines them, and a null listener just dismisses.
     */
    public static AlertDialog dialogErrorMessage(Activity activity, ViewGroup viewGroup, String title, String message, String buttonText, Drawable icon, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false, so viewGroup only supplies layout parameters and the view is not
        // added to it; the builder owns the view through setView.
        final View view = inflater.inflate(R.layout.dialog_error_message, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(view);

        // The window exists only once create() has run, so the background must be replaced after
        // this call and not on the builder.
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps are ignored, so the listener always receives a button code
        // rather than the dialog closing silently.
        dialog.setCancelable(false);

        final Button buttonOk = view.findViewById(R.id.buttonOkDialogErrorMessage);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitleDialogErrorMessage);
        final TextView textViewMessage = view.findViewById(R.id.textViewMessageDialogErrorMessage);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(lato_regular);
        textViewTitle.setTypeface(lato_bold);
        textViewMessage.setTypeface(lato_regular);

        if(icon != null){
            // setCompoundDrawablesWithIntrinsicBounds takes left, top, right, bottom, so the icon
            // becomes the top drawable above the title text.
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }

        DesignController designController = DesignController.getInstance(activity);
        // Theming runs only for a non-default controller; otherwise the colours from the layout
        // XML and the error_dialog_style theme stay as they are.
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view);
            if(textViewTitle.getCompoundDrawables().length > 0){
                // getCompoundDrawables returns left, top, right, bottom. With an icon, slot 1
                // holds it (placed on top above). Without one, slot 0 is recoloured, which is
                // whatever left drawable the layout declared.
                designController.setIconColor(textViewTitle.getCompoundDrawables()[icon != null ? 1 : 0]);
            }
            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        textViewTitle.setText(title);
        textViewMessage.setText(message);
        buttonOk.setText(buttonText);

        // The click handler holds only this weak reference and returns without doing anything if
        // the dialog has already been cleared.
        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        buttonOk.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) {
                return;
            }

            // The dialog is dismissed before the listener runs, so the listener can safely open
            // another dialog or finish the activity.
            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_POSITIVE);
            }
        });

        return dialog;
    }

    /**
     * Same as dialogErrorMessage, but its layout has an X close image. OK dismisses and reports
     * BUTTON_POSITIVE, and X dismisses and reports BUTTON_NEGATIVE, both through the same
     * listener.
     */
    public static AlertDialog dialogErrorMessageWithCancel(Activity activity, ViewGroup viewGroup, String title, String message, String buttonText, Drawable icon, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_error_message_with_cancel, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final Button buttonOk = view.findViewById(R.id.buttonOkDialogErrorMessage);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitleDialogErrorMessage);
        final TextView textViewMessage = view.findViewById(R.id.textViewMessageDialogErrorMessage);
        // The X is an ImageView, not a Button, so it gets no typeface or main-button styling, only
        // a click handler.
        final ImageView buttonX = view.findViewById(R.id.buttonXDialog);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(lato_regular);
        textViewTitle.setTypeface(lato_bold);
        textViewMessage.setTypeface(lato_regular);

        if(icon != null){
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }

        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view);
            if(textViewTitle.getCompoundDrawables().length > 0){
                designController.setIconColor(textViewTitle.getCompoundDrawables()[icon != null ? 1 : 0]);
            }
            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        textViewTitle.setText(title);
        textViewMessage.setText(message);
        buttonOk.setText(buttonText);

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }

                dialog.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_POSITIVE);
                }
            }
        });

        buttonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // X follows the same dismiss-then-report order as OK, so the listener tells the
                // two apart only by the which code.
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }

                dialog.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_NEGATIVE);
                }
            }
        });

        return dialog;
    }

    /**
     * Overload taking a CharSequence message, so spanned text such as links, colours or bold keeps
     * its formatting in the message view. A String argument resolves to the String overload above,
     * and both behave identically.
     */
    public static AlertDialog dialogErrorMessageWithCancel(Activity activity, ViewGroup viewGroup, String title, CharSequence message, String buttonText, Drawable icon, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_error_message_with_cancel, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final Button buttonOk = view.findViewById(R.id.buttonOkDialogErrorMessage);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitleDialogErrorMessage);
        final TextView textViewMessage = view.findViewById(R.id.textViewMessageDialogErrorMessage);
        final ImageView buttonX = view.findViewById(R.id.buttonXDialog);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(lato_regular);
        textViewTitle.setTypeface(lato_bold);
        textViewMessage.setTypeface(lato_regular);

        if(icon != null){
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }

        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view);
            if(textViewTitle.getCompoundDrawables().length > 0){
                designController.setIconColor(textViewTitle.getCompoundDrawables()[icon != null ? 1 : 0]);
            }
            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        textViewTitle.setText(title);
        // setText with a CharSequence keeps any spans the caller attached. No LinkMovementMethod
        // is set here, so URL spans are drawn but not clickable.
        textViewMessage.setText(message);
        buttonOk.setText(buttonText);

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }

                dialog.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_POSITIVE);
                }
            }
        });

        buttonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }

                dialog.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_NEGATIVE);
                }
            }
        });

        return dialog;
    }

    /**
     * Confirmation with positive and negative buttons. Neither handler dismisses the dialog, so
     * the listener must do so itself. The dialog also stays cancelable, so Back or an outside tap
     * can close it without any callback.
     */
    public static AlertDialog dialogTwoButtons(Activity activity, ViewGroup viewGroup, String messageString, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_two_buttons, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.error_dialog_style);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The background layout, not the root view, is what gets the themed screen background in
        // this dialog.
        LinearLayout linearLayoutBackground = view.findViewById(R.id.linearLayoutBackgroundDialogTwoButtons);
        TextView textViewMessage = view.findViewById(R.id.textViewMessageDialogTwoButtons);
        Button buttonPositive = view.findViewById(R.id.buttonPositiveDialogTwoButtons);
        Button buttonNegative = view.findViewById(R.id.buttonNegativeDialogTwoButtons);

        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        textViewMessage.setTypeface(lato_regular);
        buttonPositive.setTypeface(lato_regular);
        buttonNegative.setTypeface(lato_regular);

        textViewMessage.setText(messageString);

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        buttonPositive.setOnClickListener(view1 -> {
            if(onClickListener != null){
                // The reference is passed straight through, so the listener may receive null if
                // the dialog has been cleared; unlike the other factories there is no early return
                // here.
                onClickListener.onClick(dialogReference.get(), BUTTON_POSITIVE);
            }
        });

        buttonNegative.setOnClickListener(view1 -> {
            if(onClickListener != null){
                onClickListener.onClick(dialogReference.get(), BUTTON_NEGATIVE);
            }
        });

        // Unlike the other factories, theming runs after the click handlers are set. That order
        // does not matter here because the handlers touch no styled views.
        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(linearLayoutBackground);
            designController.styleMainButton(buttonPositive);
            designController.styleMainButton(buttonNegative);
            designController.setGeneralTextColor(textViewMessage);

            // The two divider images are looked up only inside the themed branch because only the
            // themed path recolours them.
            ImageView imageViewDivider = view.findViewById(R.id.imageViewDividerDialogTwoButtons);
            ImageView imageViewVerticalDivider = view.findViewById(R.id.imageViewVerticalDividerDialogTwoButtons);
            designController.setImageColor(imageViewDivider);
            designController.setImageColor(imageViewVerticalDivider);
        }

        return dialog;
    }

    /**
     * Yes/No confirmation built with the default dialog theme rather than error_dialog_style. Yes
     * reports BUTTON_POSITIVE and No reports BUTTON_NEGATIVE, each after dismissing. A null title,
     * yes or no keeps the text the layout already has.
     */
    public static AlertDialog dialogDelete(Activity activity, ViewGroup viewGroup, String title, String yes, String no, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_delete_image, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final TextView textViewTitle = view.findViewById(R.id.title);
        final Button buttonYes = view.findViewById(R.id.buttonYes);
        final Button buttonNo = view.findViewById(R.id.buttonNo);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        textViewTitle.setTypeface(lato_bold);
        buttonYes.setTypeface(lato_regular);
        buttonNo.setTypeface(lato_regular);

        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view);
            if(textViewTitle.getCompoundDrawables().length > 0){
                // No icon is passed to this dialog, so only the layout's left drawable (slot 0)
                // can be recoloured.
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);
            }
            // Only Yes gets main-button styling; No keeps the layout's look in both themed and
            // default modes.
            designController.styleMainButton(buttonYes);
            designController.setGeneralTextColor(textViewTitle);
        }

        // Texts are set after theming, which is fine because setText does not reset colours or
        // typefaces.
        if(title != null)
            textViewTitle.setText(title);
        if(yes != null)
            buttonYes.setText(yes);
        if(no != null)
            buttonNo.setText(no);

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }

                dialog.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_POSITIVE);
                }
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }

                dialog.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_NEGATIVE);
                }
            }
        });

        return dialog;
    }

    /**
     * Informational dialog with one OK button and no DesignController theming. It stays
     * cancelable, so Back can close it without the listener running. The listener is a
     * View.OnClickListener and receives the clicked button, not the dialog.
     */
    public static AlertDialog dialogPasswordSuccessfullyChanged(Activity activity, ViewGroup viewGroup, final View.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_password_successfully_changed, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView textViewTitle = view.findViewById(R.id.textViewTitlePasswordSuccessfullyChanged);
        final TextView textViewMessage = view.findViewById(R.id.textViewMessagePasswordSuccessfullyChanged);
        final Button buttonOk = view.findViewById(R.id.buttonOk);

        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        textViewTitle.setTypeface(lato_regular);
        textViewMessage.setTypeface(lato_regular);
        buttonOk.setTypeface(lato_regular);

        // The lambda captures the dialog directly rather than through a WeakReference, so it needs
        // no null check before dismissing.
        buttonOk.setOnClickListener((v) -> {
            dialog.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(v);
            }
        });

        return dialog;
    }

    /**
     * Notice with OK, an X close image and a checkbox-style text view. OK reports BUTTON_POSITIVE
     * and X reports BUTTON_NEGATIVE, both after dismissing. Each checkbox tap toggles its look,
     * stores the "nohdddialog" preference and reports BUTTON_MUTE while leaving the dialog open.
     */
    public static AlertDialog dialogNoHdd(Activity activity, ViewGroup viewGroup, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_nohdd, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final Button buttonOk = view.findViewById(R.id.buttonOkDialogNoHdd);
        final ImageView imageView = view.findViewById(R.id.imageViewDialogNoHdd);
        final TextView textViewMessage = view.findViewById(R.id.textViewMessageDialogNoHdd);
        final TextView textViewCheckbox = view.findViewById(R.id.textViewCheckboxDialogNoHdd);
        final ImageView buttonX = view.findViewById(R.id.buttonXDialogNoHdd);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(lato_regular);
        textViewMessage.setTypeface(lato_bold);
        textViewCheckbox.setTypeface(lato_regular);

        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            // SRC_IN replaces the X image's colours with white while keeping its shape; this is
            // done only in themed mode.
            buttonX.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            designController.setScreenBackground(view);
            designController.setIconColor(imageView.getDrawable());
            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewMessage);
            designController.setGeneralTextColor(textViewCheckbox);

            // getCompoundDrawables always returns four slots, so this loop visits left, top, right
            // and bottom, including empty slots, and recolours each with the main button colour
            // key and a white fallback.
            Drawable[] compoundDrawables = textViewCheckbox.getCompoundDrawables();
            if(compoundDrawables.length > 0){
                for(Drawable drawable : compoundDrawables){
                    DesignController.setColor(drawable, "mainButtonColor", Color.WHITE);
                }
            }
        }

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);
        // The activity is held weakly for the checkbox handler, which needs it later for the
        // DesignController lookup and the default SharedPreferences.
        final WeakReference<Activity> activityReference = new WeakReference<>(activity);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }

                dialog.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_POSITIVE);
                }
            }
        });

        buttonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = dialogReference.get();
                if (dialog == null) {
                    return;
                }
                dialog.dismiss();
                if(onClickListener != null){
                    onClickListener.onClick(dialog, BUTTON_NEGATIVE);
                }
            }
        });

        // The handler re-reads the checkbox through this reference instead of using the captured
        // local, and does nothing once the view is gone.
        final WeakReference<TextView> checkboxReference = new WeakReference<>(textViewCheckbox);

        // The tag holds the checkbox state
        textViewCheckbox.setTag(false);
        // Toggle trace: the tag starts false, so the first tap shows checked_verifyyourdetails and
        // sets the tag to true. A second tap sees true, restores checkbox_verifyyourdetails and
        // sets it back to false. Any non-Boolean tag counts as unchecked.
        textViewCheckbox.setOnClickListener((v) -> {
            final Activity activity1 = activityReference.get();
            // All three references must still be live; if any has been cleared the tap is ignored
            // entirely, including the preference write.
            if(activity1 == null) return;

            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) return;

            final TextView textViewCheckbox1 = checkboxReference.get();
            if(textViewCheckbox1 == null) return;

            Object objectTag = textViewCheckbox1.getTag();
            if(objectTag instanceof Boolean && (Boolean) objectTag){
                // Setting drawables by resource id loads fresh drawables without the earlier tint,
                // which is why the themed recolouring below is repeated after every toggle.
                textViewCheckbox1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_verifyyourdetails, 0, 0, 0);
                textViewCheckbox1.setTag(false);
            }else{
                textViewCheckbox1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_verifyyourdetails, 0, 0, 0);
                textViewCheckbox1.setTag(true);
            }

            DesignController designController1 = DesignController.getInstance(activity1);
            if(designController1 != null && !(designController1 instanceof DefaultDesignController)){
                Drawable[] compoundDrawables = textViewCheckbox1.getCompoundDrawables();
                if(compoundDrawables.length > 0){
                    for(Drawable drawable : compoundDrawables){
                        DesignController.setColor(drawable, "mainButtonColor", Color.WHITE);
                    }
                }
            }

            // The flag is written as true on every tap, whether the box was just checked or
            // unchecked. apply() saves it asynchronously without blocking the UI thread.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity1);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("nohdddialog", true).apply();

            // Unlike the buttons, the checkbox does not dismiss; the dialog stays open and the
            // caller learns of the tap through BUTTON_MUTE.
            if(onClickListener != null) onClickListener.onClick(dialog1, BUTTON_MUTE);

        });

        return dialog;
    }

    /**
     * Dialog with up to four exits, each dismissing first: OK reports BUTTON_POSITIVE, Mute
     * reports BUTTON_MUTE, and Cancel and X both report BUTTON_NEGATIVE. showMute only decides
     * whether the X is shown and wired; the Mute button is wired either way.
     */
    public static AlertDialog dialogZonePresenceMute(
            Activity activity, ViewGroup viewGroup,
            String titleString, String topString, String messageString, String muteMessageString,
            String okButtonText, String muteButtonText,
            Drawable icon, boolean showMute, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_zone_presence_mute, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final ImageView buttonX = view.findViewById(R.id.buttonX);
        final TextView textViewTop = view.findViewById(R.id.textViewTop);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        final TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        final Button buttonOk = view.findViewById(R.id.buttonOk);
        final TextView textViewMuteMessage = view.findViewById(R.id.textViewMuteMessage);
        final Button buttonMute = view.findViewById(R.id.buttonMute);
        final Button buttonCancel = view.findViewById(R.id.buttonCancel);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonOk.setTypeface(lato_regular);
        textViewTop.setTypeface(lato_bold);
        textViewTitle.setTypeface(lato_bold);
        textViewMessage.setTypeface(lato_regular);

        // The icon goes in the title's top slot, matching the slot-1 recolouring below when an
        // icon is given.
        if(icon != null){
            textViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }

        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view);
            if(textViewTitle.getCompoundDrawables().length > 0){
                // With a null icon this recolours slot 0, the layout's own left drawable, if there
                // is one.
                designController.setIconColor(textViewTitle.getCompoundDrawables()[icon != null ? 1 : 0]);
            }
            designController.styleMainButton(buttonOk);
            // Mute gets main-button styling alongside OK, while Cancel keeps the layout's default
            // look.
            designController.styleMainButton(buttonMute);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.setGeneralTextColor(textViewTop);
            designController.setGeneralTextColor(textViewMuteMessage);
        }

        // All texts are set unconditionally, so callers must pass every string they want to
        // replace the layout's text.
        textViewTop.setText(topString);
        textViewTitle.setText(titleString);
        textViewMessage.setText(messageString);
        textViewMuteMessage.setText(muteMessageString);
        buttonOk.setText(okButtonText);
        buttonMute.setText(muteButtonText);

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        buttonOk.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) {
                return;
            }

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_POSITIVE);
            }
        });

        // When showMute is false the X is removed from the layout with GONE rather than INVISIBLE,
        // so it also takes no space.
        if(showMute) {
            buttonX.setOnClickListener(v -> {
                final Dialog dialog1 = dialogReference.get();
                if (dialog1 == null) return;

                dialog1.dismiss();

                if(onClickListener != null){
                    onClickListener.onClick(dialog1, BUTTON_NEGATIVE);
                }
            });
        }else{
            buttonX.setVisibility(View.GONE);
        }

        // Mute is wired regardless of showMute, so it always dismisses and reports BUTTON_MUTE.
        buttonMute.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) return;

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_MUTE);
            }
        });

        buttonCancel.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) return;

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_NEGATIVE);
            }
        });

        return dialog;
    }

    /**
     * Send-options dialog with send-now, send-later, cancel and X. waitSeconds must be non-null
     * because equals is called on it directly. Send now reports BUTTON_POSITIVE, send later
     * reports BUTTON_SEND_DELAY, and cancel and X both report BUTTON_NEGATIVE.
     */
    public static AlertDialog dialogSendPanic(Activity activity, ViewGroup viewGroup, String waitSeconds, final DialogInterface.OnClickListener onClickListener) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_panic, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final ImageView buttonX = view.findViewById(R.id.buttonX);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        final Button buttonSendRightNow = view.findViewById(R.id.buttonSendNow);
        final Button buttonSendDelay = view.findViewById(R.id.buttonSendDelay);
        final Button buttonCancel = view.findViewById(R.id.buttonCancel);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonSendRightNow.setTypeface(lato_regular);
        buttonSendDelay.setTypeface(lato_regular);
        buttonCancel.setTypeface(lato_regular);
        textViewTitle.setTypeface(lato_bold);

        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view);
            designController.styleMainButton(buttonSendRightNow);
            designController.styleMainButton(buttonSendDelay);
            // All three buttons, including Cancel, get main-button styling here, unlike the other
            // factories.
            designController.styleMainButton(buttonCancel);
            designController.setGeneralTextColor(textViewTitle);
        }

        buttonSendRightNow.setText(activity.getString(R.string.send_right_now));
        // The match is on the exact text: "0" hides the delay button, while "30" keeps it and
        // formats the label with "30". "00" or " 0" do not equal "0", so they also keep the button
        // visible.
        if(!waitSeconds.equals("0"))
        {
            activity.getString(R.string.Send_in_60_seconds, waitSeconds);
            // waitSeconds is passed as a format argument, so the string resource must hold a
            // placeholder for it to show the caller's value.
            buttonSendDelay.setText(activity.getString(R.string.Send_in_60_seconds, waitSeconds));
        }
        else  buttonSendDelay.setVisibility(View.GONE);

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        // X reports BUTTON_NEGATIVE just like Cancel, so the listener cannot tell these two apart.
        buttonX.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) {
                return;
            }

            dialog1.dismiss();

            if(onClickListener != null) onClickListener.onClick(dialog1, BUTTON_NEGATIVE);
        });

        buttonSendRightNow.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) {
                return;
            }

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_POSITIVE);
            }
        });

        // This handler is registered even when the delay button is GONE; a hidden view receives no
        // taps, so the code is then never reported.
        buttonSendDelay.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) return;

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_SEND_DELAY);
            }
        });

        buttonCancel.setOnClickListener(v -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) return;

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_NEGATIVE);
            }
        });

        return dialog;
}

    /**
     * Terms notice with Accept (BUTTON_POSITIVE) and an optional Later (BUTTON_NEGATIVE). A null
     * title falls back to the change_notice string followed by a colon. A null message builds a
     * linked notice from the terms_condition_notice_message resource; a non-null message is shown
     * as given.
     */
    public static AlertDialog dialogTermsAndConditions(Activity activity, ViewGroup viewGroup, String titleString, CharSequence messageString, boolean later, final DialogInterface.OnClickListener onClickListener){
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_termsandconditions, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final Button buttonAccept = view.findViewById(R.id.buttonAccept);
        final Button buttonLater = view.findViewById(R.id.buttonLater);
        final TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        final TextView textViewMessage = view.findViewById(R.id.textViewMessage);

        Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        buttonAccept.setTypeface(lato_regular);
        buttonLater.setTypeface(lato_regular);
        textViewTitle.setTypeface(lato_bold);
        textViewMessage.setTypeface(lato_regular);

        // Because the dialog cannot be cancelled, hiding Later leaves Accept as the only way to
        // close it.
        if(!later)
            buttonLater.setVisibility(View.GONE);

        textViewTitle.setText(titleString != null ? titleString : activity.getString(R.string.change_notice) + ":");

        if(messageString == null){
            String urlString = activity.getString(R.string.terms_and_conditions_web_site_link);
            int color = ResourcesCompat.getColor(activity.getResources(), R.color.blue_81_164_207, activity.getTheme());
            String message = activity.getString(R.string.terms_condition_notice_message);

            // The link text is marked with <ct>...</ct> in the notice message
            int linkPositionStart = message.indexOf("<ct>");
            // The start index is taken before "<ct>" is removed, which is correct because the text
            // before the marker does not shift. The end index is taken after that removal, and
            // removing "</ct>" leaves everything before it in place. Trace: "Read <ct>terms</ct>
            // now" gives start 5 and then "Read terms</ct> now", end 10, final "Read terms now";
            // the span 5..10 covers "terms".
            message = message.replaceFirst("<ct>", "");
            int linkPositionEnd = message.indexOf("</ct>");
            message = message.replaceFirst("</ct>", "");

            // If either marker is missing its index is -1 and the message is shown plain. An end
            // index of 0 is also rejected, since a closing marker at position 0 cannot follow any
            // link text.
            if(linkPositionStart >= 0 && linkPositionEnd > 0){
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
                // Four spans cover the same range: the clickable URL, a fixed blue colour, an
                // underline and italics. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
                // outside the link.
                spannableStringBuilder.setSpan(new URLSpan(urlString), linkPositionStart, linkPositionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(color), linkPositionStart, linkPositionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new UnderlineSpan(), linkPositionStart, linkPositionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), linkPositionStart, linkPositionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textViewMessage.setText(spannableStringBuilder);
                // Without LinkMovementMethod the URLSpan is only drawn and taps on it do nothing;
                // with it, tapping the span opens the URL.
                textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                textViewMessage.setText(message);
            }
        }else{
            textViewMessage.setText(messageString);
        }

        // Theming runs after the message is built, so the themed text colour applies to the whole
        // view while the link keeps its own ForegroundColorSpan colour.
        DesignController designController = DesignController.getInstance(activity);
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view);
            if(textViewTitle.getCompoundDrawables().length > 0){
                // No icon is set in this dialog, so only the layout's left title drawable (slot 0)
                // can be recoloured.
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);
            }
            designController.styleMainButton(buttonAccept);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        final WeakReference<AlertDialog> dialogReference = new WeakReference<>(dialog);

        buttonAccept.setOnClickListener((v) -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) {
                return;
            }

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_POSITIVE);
            }
        });

        // Later reports BUTTON_NEGATIVE after dismissing; when later is false this button is GONE
        // and never fires.
        buttonLater.setOnClickListener((v) -> {
            final Dialog dialog1 = dialogReference.get();
            if (dialog1 == null) {
                return;
            }

            dialog1.dismiss();

            if(onClickListener != null){
                onClickListener.onClick(dialog1, BUTTON_NEGATIVE);
            }
        });


        return dialog;
    }
}
