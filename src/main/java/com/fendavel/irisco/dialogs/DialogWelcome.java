/*
 * Welcome dialog that offers a choice between an existing site and a new one. The existing-site
 * button sends 0 to DialogFragmentCallback and the new-site button sends 1. The X control
 * dismisses the dialog without notifying anyone. Every text control gets the Lato Regular
 * typeface, and the window is shown untitled on a transparent background.
 */
package com.fendavel.irisco.dialogs;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.lang.ref.WeakReference;

public class DialogWelcome extends DialogFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  	// Frameless style, so the look comes from the style resource and the layout only.
  	setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_welcome, container, false);

    // The X control is a Button here, so it receives the typeface like the other buttons.
    Button imageButtonX = (Button) view.findViewById(R.id.buttonXDialogWelcome);
    TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogWelcome);
    TextView textViewMessageExisting = (TextView) view.findViewById(R.id.textViewMessageExistingDialogWelcome);
    Button buttonExistingSite = (Button) view.findViewById(R.id.buttonExistingSiteDialogWelcome);
    TextView textViewMessageOr = (TextView) view.findViewById(R.id.textViewMessageOrDialogWelcome);
    TextView textViewMessageNew = (TextView) view.findViewById(R.id.textViewMessageNewDialogWelcome);
    Button buttonNewSite = (Button) view.findViewById(R.id.buttonNewSiteDialogWelcome);

    AssetManager assetManager = getActivity().getAssets();
    Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(assetManager);
    imageButtonX.setTypeface(typefaceLatoRegular);
    textViewMessage.setTypeface(typefaceLatoRegular);
    textViewMessageExisting.setTypeface(typefaceLatoRegular);
    buttonExistingSite.setTypeface(typefaceLatoRegular);
    textViewMessageOr.setTypeface(typefaceLatoRegular);
    textViewMessageNew.setTypeface(typefaceLatoRegular);
    buttonNewSite.setTypeface(typefaceLatoRegular);

    final WeakReference<DialogFragment> weakDialog = new WeakReference<DialogFragment>(this);
    imageButtonX.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogFragment dialog = weakDialog.get();
        if (dialog == null) {
          return;
        }
        dismiss();
      }
    });
    buttonExistingSite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The callback gets the dialog from the weak reference and decides itself whether to
        // dismiss it; this handler does not dismiss.
        if (mDialogFragmentCallback != null) {
          DialogFragment dialog = weakDialog.get();
          mDialogFragmentCallback.onClick(dialog, 0);
        }
      }
    });
    buttonNewSite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mDialogFragmentCallback != null) {
          DialogFragment dialog = weakDialog.get();
          mDialogFragmentCallback.onClick(dialog, 1);
        }
      }
    });

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Removes the title and makes the window background transparent so the layout's own background
    // shows.
    Window window = getDialog().getWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
      window.setBackgroundDrawable(colorDrawable);
    }
  }

  public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
    mDialogFragmentCallback = dialogFragmentCallback;
  }

  public void setMessage(String message) {
    mMessage = message;
  }

  private String mMessage;
  private DialogFragmentCallback mDialogFragmentCallback;
}
