/*
 * Asks for a verification code that the user either types or gets by scanning a QR code. The scan
 * image sends 0 to DialogFragmentCallback, the resend button sends 1 and the verify button sends
 * 2. The callback handles these values, and the X button closes the dialog without notifying it. A
 * scanner result arriving as request 102 either fills the code field or shows an error dialog
 * through DialogManager. setMessage and setErrorMessage must be called before the view is created,
 * since onCreateView reads them once. Pausing always dismisses.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.ScannerActivity;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.lang.ref.WeakReference;

public class DialogVerificationCode extends DialogFragment {
  public static final String TAG = "DialogVerificationCode";
  private String mMessage;
  private String mErrorMessage;
  private DialogFragmentCallback mDialogFragmentCallback;
  private EditText mEditTextCode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  	// Frameless style, so the dialog's look comes from the given style resource and the layout.
  	setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_verification_code, container, false);

    ImageButton imageButtonX = (ImageButton) view.findViewById(R.id.buttonXDialogVerificationCode);
    TextView textViewError = (TextView) view.findViewById(R.id.textViewErrorDialogVerificationCode);
    TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogVerificationCode);
    mEditTextCode = (EditText) view.findViewById(R.id.editTextCodeDialogVerificationCode);
    TextView textViewOr = (TextView) view.findViewById(R.id.textViewOrDialogVerificationCode);
    TextView textViewScan = (TextView) view.findViewById(R.id.textViewScanDialogVerificationCode);
    ImageView imageViewScan = (ImageView) view.findViewById(R.id.imageViewScanDialogVerificationCode);
    Button buttonResendEmail = (Button) view.findViewById(R.id.buttonResendEmailDialogVerificationCode);
    Button buttonVerify = (Button) view.findViewById(R.id.buttonVerifyDialogVerificationCode);

    // A null error message hides the error line entirely; any other value is shown as given.
    if (mErrorMessage == null) {
      textViewError.setVisibility(View.GONE);
    } else {
      textViewError.setText(mErrorMessage);
    }
    textViewMessage.setText(mMessage);

    // Handlers reach the fragment through a weak reference and do nothing once it has been
    // collected.
    final WeakReference<DialogFragment> weakDialog = new WeakReference<DialogFragment>(this);
    imageButtonX.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogFragment dialog = weakDialog.get();
        if (dialog == null) {
          return;
        }

        // The X button closes without invoking the callback, so the caller gets no report of this
        // close.
        dismiss();
      }
    });

    imageViewScan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogFragment dialog = weakDialog.get();
        if (dialog == null) {
          return;
        }

        if (mDialogFragmentCallback != null) {
          // The dialog does not scan on its own; it only reports 0 and leaves the scan to the
          // callback.
          mDialogFragmentCallback.onClick(dialog, 0);
        }
      }
    });
    buttonResendEmail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DialogFragment dialog = weakDialog.get();
        if (dialog == null) {
          return;
        }

        if (mDialogFragmentCallback != null) {
          mDialogFragmentCallback.onClick(dialog, 1);
        }
      }
    });
    buttonVerify.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DialogFragment dialog = weakDialog.get();
        if (dialog == null) {
          return;
        }

        if (mDialogFragmentCallback != null) {
          mDialogFragmentCallback.onClick(dialog, 2);
        }
      }
    });

    // Every text control in the dialog gets the same Lato Regular typeface.
    AssetManager assetManager = getActivity().getAssets();
    Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(assetManager);
    textViewError.setTypeface(typefaceLatoRegular);
    textViewMessage.setTypeface(typefaceLatoRegular);
    mEditTextCode.setTypeface(typefaceLatoRegular);
    textViewOr.setTypeface(typefaceLatoRegular);
    textViewScan.setTypeface(typefaceLatoRegular);
    buttonResendEmail.setTypeface(typefaceLatoRegular);
    buttonVerify.setTypeface(typefaceLatoRegular);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Window window = getDialog().getWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
      window.setBackgroundDrawable(colorDrawable);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    FragmentActivity activity = getActivity();

    switch (requestCode) {
      // QR scanner request
      case 102:
        // Only RESULT_OK is handled; any other result code for request 102 is ignored.
        switch (resultCode) {
          case Activity.RESULT_OK:
            // A missing ScanResult extra falls back to SCAN_RESULT_CANCELED and is then treated as
            // a silent cancel.
            int result = data.getIntExtra("ScannerActivity.ScanResult", ScannerActivity.SCAN_RESULT_CANCELED);
            switch (result) {
              // scan cancelled
              case ScannerActivity.SCAN_RESULT_CANCELED:
                break;

              // incorrect QR code
              case ScannerActivity.SCAN_RESULT_FAILURE:
                DialogManager dialogManager = DialogManager.getInstance();
                dialogManager.showErrorDialog(activity, activity.getString(R.string.incorrect_qr_code_error), activity.getString(R.string.scan_failure));
                break;

              // QR code read
              case ScannerActivity.SCAN_RESULT_OK:
                String code = data.getStringExtra("ScannerActivity.QRCode");
                // A successful scan overwrites whatever the user had already typed into the code
                // field.
                mEditTextCode.setText(code);
                break;
            }

            break;
        }
        break;
    }
  }

  public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
    mDialogFragmentCallback = dialogFragmentCallback;
  }

  public void setMessage(String message) {
    mMessage = message;
  }

  public void setErrorMessage(String errorMessage) {
    mErrorMessage = errorMessage;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The dialog is closed on every pause, so it is never restored after the app returns to the
    // foreground.
    dismiss();
  }
}
