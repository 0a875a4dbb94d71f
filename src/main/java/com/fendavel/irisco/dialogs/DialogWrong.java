/*
 * Shows a single error message with one button. When a DialogFragmentCallback is set, the button
 * reports 0 and leaves closing to the callback; otherwise the dialog dismisses itself. setMessage
 * must be called before the view is created, because onCreateView reads the message once.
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.lang.ref.WeakReference;

public class DialogWrong extends DialogFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  	// Frameless style, so the look comes from the style resource and the layout.
  	setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_wrong, container, false);

    mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogWrong);
    mImageButton = (ImageButton) view.findViewById(R.id.imageButtonPositiveDialogWrong);

    AssetManager assetManager = getActivity().getAssets();
    Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(assetManager);
    mTextViewMessage.setTypeface(typefaceLatoRegular);

    // A null message keeps whatever text the layout itself defines.
    if (mMessage != null) {
      mTextViewMessage.setText(mMessage);
    }

    final WeakReference<DialogFragment> weakDialog = new WeakReference<DialogFragment>(this);
    mImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogFragment dialog = weakDialog.get();
        // With a callback set, the dialog stays open until the callback dismisses it.
        if (mDialogFragmentCallback != null) {
          mDialogFragmentCallback.onClick(dialog, 0);
        } else {
          dialog.dismiss();
        }
      }
    });

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Removes the title and makes the window background transparent so only the layout's
    // background shows.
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
  private ImageButton mImageButton;
  private TextView mTextViewMessage;
  private DialogFragmentCallback mDialogFragmentCallback;
}
