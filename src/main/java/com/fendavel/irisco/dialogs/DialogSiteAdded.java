/*
 * Shows a confirmation with a single OK button, cannot be cancelled by the user, and closes
 * whenever its host pauses. Pressing OK passes WHICH_OK to the registered DialogFragmentCallback,
 * which is then responsible for dismissing the dialog. With no callback set, the dialog dismisses
 * itself and opens DialogMissingSitesAnother. Text uses the Lato typefaces, and a non-default
 * DesignController also restyles the background, title, button and icon.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class DialogSiteAdded extends DialogFragment {

    /**
     * This is the only value the dialog ever passes to its callback.
     */
    public static final int WHICH_OK = 0;

    private TextView mTextViewTitle;
    private Button mButtonPositive;
    private ImageView mImageView;
    /**
     * Assigned by setDialogFragmentCallback. It must be set before OK is pressed to replace the
     * default dismiss-and-open behaviour.
     */
    private DialogFragmentCallback mDialogFragmentCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_site_added, container, false);


        mImageView = (ImageView) v.findViewById(R.id.imageViewImageDialogSiteAdded);
        mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitleDialogSiteAdded);
        mButtonPositive = (Button) v.findViewById(R.id.buttonPositiveDialogSiteAdded);

        final WeakReference<DialogSiteAdded> weakThis = new WeakReference<DialogSiteAdded>(this);

        mButtonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogSiteAdded thisDialog = weakThis.get();

                if (thisDialog == null) {
                    return;
                }

                // When a callback is set, the dialog does not dismiss itself here. For example,
                // DialogRetrieveSite's callback dismisses it only after refreshing a
                // SitesFragment.
                if (mDialogFragmentCallback != null) {
                    mDialogFragmentCallback.onClick(thisDialog, WHICH_OK);
                } else {
                    dismiss();
                    new DialogMissingSitesAnother().show(thisDialog.getActivity().getSupportFragmentManager(), null);
                }
            }
        });

        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(typefaceBold);
        mButtonPositive.setTypeface(typefaceRegular);

        DesignController designController = DesignController.getInstance(getActivity());

        // The overrides apply only for a non-default controller. The icon is tinted through the
        // ImageView's background drawable, not its image.
        if (!(designController instanceof DefaultDesignController)) {

            designController.setScreenBackground(v.findViewById(R.id.relativeLayoutDialogSiteAdded));
            designController.setGeneralTextColor(mTextViewTitle);
            designController.styleMainButton(mButtonPositive);
            designController.setIconColor(mImageView.getBackground());
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();

        // The title bar is removed and the window made transparent so only the layout's own
        // background shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setDialogFragmentCallback(DialogFragmentCallback aDialogFragmentCallback) {
        mDialogFragmentCallback = aDialogFragmentCallback;
    }

    @Override
    public void onPause() {
        // Closing on pause means the dialog is not restored when the user returns to the screen.
        super.onPause();
        dismiss();
    }
}
