/*
 * Enforces a temporary lock on a site after repeated wrong PIN codes, and shows a countdown dialog
 * while the lock lasts. The static helpers keep two shared-preference longs per site: a
 * failed-attempt counter and a lock expiration timestamp in milliseconds, each under a fixed
 * prefix plus the site id. addPinCodeAttempt raises the counter and, at the limit, writes an
 * expiration SITELOCK_TIMEOUT_MS ahead and may show the dialog. isSiteLocked compares that
 * expiration with the clock and clears both keys once it has passed. The dialog polls the stored
 * expiration once a second on the main thread, fills its progress bar from the elapsed seconds and
 * closes itself when time is up.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.lang.ref.WeakReference;

/**
 * class which represents dialog which can be shown in case of locked site
 *
 */
public class DialogSiteLocked extends DialogFragment {

  /**
   * Number of failed PIN attempts, counted per site, at which the site becomes locked; every
   * failed attempt at or beyond it renews the lock.
   */
  public static final int PINCODE_ATTEMPTS_LIMIT = 10;
  /**
   * Lock duration in milliseconds (90 s), and also the span the progress bar counts over, so
   * progress reads elapsed seconds from 0 to 90.
   */
  public static final int SITELOCK_TIMEOUT_MS = 90 * 1000;

  //views
  private ImageButton mButtonX;
  /**
   * Both buttons only dismiss; the countdown closes the dialog by firing this button's click.
   */
  private Button mButtonPositive;
  private ProgressBar mProgressBar;

  /**
   * Milliseconds left until the stored lock expiration, recomputed on each tick; 0 or less closes
   * the dialog.
   */
  private int mTimeout;
  /**
   * Main-thread handler and the once-per-second tick it posts; onResume schedules the tick and
   * onPause removes it.
   */
  private Handler mHandler;
  private Runnable mRunnableClose;

  /**
   * Site whose preference keys the countdown reads; restored from the arguments in onCreate.
   */
  String mSiteId;

  /**
   * The framework re-creates the dialog through this constructor; the site id then comes back from
   * the arguments.
   */
  public DialogSiteLocked() {
  }

  /**
   * Keeps the id in the arguments as well as the field, because arguments survive re-creation by
   * the fragment manager while the field does not.
   */
  public DialogSiteLocked(String siteId) {
    mSiteId = siteId;
    Bundle arguments = new Bundle();
    arguments.putString("siteId", siteId);
    setArguments(arguments);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() is null when no arguments were set, so the dialog must have been built
    // through the siteId constructor.
    mSiteId = getArguments().getString("siteId");
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dialog_sitelocked, container, false);

    //getting dialog's views
    mButtonX = root.findViewById(R.id.buttonXDialogPinCode);
    ImageView imageIcon = root.findViewById(R.id.imageViewIconDialogSiteLocked);
    TextView title = root.findViewById(R.id.textViewMessageDialogSiteLocked);
    TextView message = root.findViewById(R.id.textViewMessage2DialogSiteLocked);
    mProgressBar = root.findViewById(R.id.progressBarDialogSiteLocked);
    ImageView imageProgressFrame = root.findViewById(R.id.imageViewProgressFrameDialogSiteLocked);
    mButtonPositive = root.findViewById(R.id.buttonPositiveDialogSiteLocked);

    FragmentActivity activity = getActivity();
    // Weak references let a tick that is still queued return quietly instead of keeping a closed
    // dialog or a finished activity reachable.
    WeakReference<DialogSiteLocked> wrThis = new WeakReference<>(this);
    WeakReference<FragmentActivity> wrActivity = new WeakReference<>(activity);

    mHandler = new Handler(Looper.getMainLooper());
    // refreshes the progress every second until the site lock expires, then closes the dialog
    mRunnableClose = new Runnable() {
      @Override
      public void run() {
        FragmentActivity activity = wrActivity.get();
        if (activity == null) {
          return;
        }

        DialogSiteLocked dsl = wrThis.get();
        if (dsl == null) {
          return;
        }

        // An expiration of 0 leaves mTimeout at 0, which closes the dialog on this tick. The int
        // cast stays in range while the stored expiration lies at most SITELOCK_TIMEOUT_MS ahead,
        // as the helpers here write it.
        long expTime = getSiteLockExpiration(activity, dsl.mSiteId);
        dsl.mTimeout = 0;
        if (expTime != 0) {
          dsl.mTimeout = (int) (expTime - System.currentTimeMillis());
        }

        // Example: with 30 000 ms left, progress is (90 000 - 30 000) / 1000 = 60 and the tick is
        // posted again one second later; once the expiration has passed, the positive button's
        // click dismisses the dialog.
        if (dsl.mTimeout <= 0) {
          dsl.mButtonPositive.callOnClick();
        } else {
          dsl.mProgressBar.setProgress((SITELOCK_TIMEOUT_MS - dsl.mTimeout) / 1000);
          dsl.mHandler.postDelayed(dsl.mRunnableClose, 1000);
        }
      }
    };

    // activity is dereferenced here, so the view must be created while the fragment is attached.
    final Typeface lato = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

    title.setTypeface(lato);
    message.setTypeface(lato);
    mButtonPositive.setTypeface(lato);

    mButtonPositive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogSiteLocked dsl = wrThis.get();
        if (dsl == null) {
          return;
        }

        dsl.dismiss();
      }
    });

    mButtonX.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogSiteLocked dsl = wrThis.get();
        if (dsl == null) {
          return;
        }

        dsl.dismiss();
      }
    });

    DesignController designController = DesignController.getInstance(activity);
    // Custom styling applies only for a non-default design controller; otherwise the layout's own
    // colors stay.
    if (designController != null && !(designController instanceof DefaultDesignController)) {
      ViewGroup linearLayout = root.findViewById(R.id.linearLayoutBackgroundDialogSiteLocked);
      designController.setScreenBackground(linearLayout);
      designController.setImageColor(imageIcon);
      designController.setGeneralTextColor(title);
      designController.setGeneralTextColor(message);
      designController.setGeneralTextColor(mButtonPositive);
      designController.styleProgressBar(mProgressBar);
      designController.styleMainButton(mButtonPositive);
      // Assumes the frame's background is a GradientDrawable. The 4 px frame stroke and the
      // progress tint both use mainButtonColor, with white as the default passed to getColor.
      GradientDrawable frameDrawable = (GradientDrawable) imageProgressFrame.getBackground();
      frameDrawable.clearColorFilter();
      int buttonColor = DesignController.getColor("mainButtonColor",
              Color.WHITE);
      frameDrawable.clearColorFilter();

      if (buttonColor != Color.WHITE) {
        frameDrawable.setStroke(4, buttonColor);
        mProgressBar.getProgressDrawable().setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
      } else {
        frameDrawable.setStroke(4, Color.WHITE);
        mProgressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
      }
    }

    return root;
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // With cancelable false, back presses and outside touches cannot close the dialog; only the
    // two buttons or the countdown do.
    Window window = getDialog().getWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    this.setCancelable(false);
  }

  @Override
  public void onResume() {
    super.onResume();

    // mHandler is normally set by onCreateView; if it is still null, a fallback tick is created
    // that closes the dialog without checking the lock.
    if (mHandler == null) {
      WeakReference<DialogSiteLocked> wrThis = new WeakReference<>(this);

      mHandler = new Handler(Looper.getMainLooper());
      mRunnableClose = new Runnable() {
        @Override
        public void run() {

          DialogSiteLocked dsl = wrThis.get();
          if (dsl == null) {
            return;
          }

          dsl.mButtonPositive.callOnClick();
        }
      };
    }

    // The first tick runs 100 ms after every resume and reads the stored expiration afresh, so
    // time spent paused still counts down.
    mHandler.postDelayed(mRunnableClose, 100);
    DialogManager.getInstance().dismissDialog();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Stops the ticks while paused; onResume restarts them.
    if (mHandler != null) {
      mHandler.removeCallbacks(mRunnableClose);
    }
  }

  /**
   * Counts one failed attempt for the site and saves the new total. Each call with the total at or
   * past PINCODE_ATTEMPTS_LIMIT sets the expiration to now plus SITELOCK_TIMEOUT_MS, so failures
   * during a lock renew it. The dialog is shown only when isFromThisActivity is true. Example:
   * with 9 stored, the call saves 10 and locks the site for 90 s.
   */
  public static void addPinCodeAttempt(@NonNull FragmentActivity activity, @NonNull String siteId, boolean isFromThisActivity) {

    final long attemptsCounter = getPinCodeAttempts(activity, siteId) + 1;
    DataStorageManager.saveToSharedPreferencesLong(activity, "pincodeerrorattempts" + siteId, attemptsCounter);

    if (attemptsCounter >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT) {
      setSiteLockExpiration(activity, siteId, System.currentTimeMillis() + DialogSiteLocked.SITELOCK_TIMEOUT_MS);

      if (isFromThisActivity) {
        DialogSiteLocked siteLocked = new DialogSiteLocked(siteId);
        siteLocked.show(activity.getSupportFragmentManager(), null);
      }
    }
  }

  /**
   * Same as the overload above, but always shows the dialog once the limit is reached.
   */
  public static void addPinCodeAttempt(@NonNull FragmentActivity activity, @NonNull String siteId) {
    final long attemptsCounter = getPinCodeAttempts(activity, siteId) + 1;
    DataStorageManager.saveToSharedPreferencesLong(activity, "pincodeerrorattempts" + siteId, attemptsCounter);

    if (attemptsCounter >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT) {
      setSiteLockExpiration(activity, siteId, System.currentTimeMillis() + DialogSiteLocked.SITELOCK_TIMEOUT_MS);

      DialogSiteLocked siteLocked = new DialogSiteLocked(siteId);
      siteLocked.show(activity.getSupportFragmentManager(), null);
    }
  }

  /**
   * Integer site id variant; concatenating the int gives the same key text as String.valueOf, so
   * it shares storage with the String overloads.
   */
  public static void addPinCodeAttempt(@NonNull FragmentActivity activity, int siteId) {
    final long attemptsCounter = getPinCodeAttempts(activity, String.valueOf(siteId)) + 1;
    DataStorageManager.saveToSharedPreferencesLong(activity, "pincodeerrorattempts" + siteId, attemptsCounter);

    if (attemptsCounter >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT) {
      setSiteLockExpiration(activity, String.valueOf(siteId), System.currentTimeMillis() + DialogSiteLocked.SITELOCK_TIMEOUT_MS);

      DialogSiteLocked siteLocked = new DialogSiteLocked(String.valueOf(siteId));
      siteLocked.show(activity.getSupportFragmentManager(), null);
    }
  }

  /**
   * Removes both the attempt counter and the expiration, which unlocks the site at once.
   */
  public static void clearPinCodeAttempts(@NonNull FragmentActivity activity, int siteId) {
    DataStorageManager.deleteFromSharedPreferences(activity, "pincodeerrorattempts" + siteId);
    DataStorageManager.deleteFromSharedPreferences(activity, "sitelockexpiration" + siteId);
  }

  public static void clearPinCodeAttempts(@NonNull FragmentActivity activity, @NonNull String siteId) {
    DataStorageManager.deleteFromSharedPreferences(activity, "pincodeerrorattempts" + siteId);
    DataStorageManager.deleteFromSharedPreferences(activity, "sitelockexpiration" + siteId);
  }

  public static long getPinCodeAttempts(@NonNull FragmentActivity activity, @NonNull String siteId) {
    return DataStorageManager.getFromSharedPreferencesLong(activity, "pincodeerrorattempts" + siteId);
  }

  /**
   * Returns the expiration as epoch milliseconds, as written by setSiteLockExpiration.
   */
  public static long getSiteLockExpiration(@NonNull FragmentActivity activity, @NonNull String siteId) {
    return DataStorageManager.getFromSharedPreferencesLong(activity, "sitelockexpiration" + siteId);
  }

  public static void setSiteLockExpiration(@NonNull FragmentActivity activity, @NonNull String siteId, long time) {
    DataStorageManager.saveToSharedPreferencesLong(activity, "sitelockexpiration" + siteId, time);
  }

  /**
   * True while the stored expiration lies in the future. Any other call, including one for a site
   * that was never locked, clears both keys, so the attempt counter restarts from 0.
   */
  public static boolean isSiteLocked(@NonNull FragmentActivity activity, @NonNull String siteId) {
    if (getSiteLockExpiration(activity, siteId) - System.currentTimeMillis() > 0) {
      return true;
    } else {
      clearPinCodeAttempts(activity, siteId);
      return false;
    }
  }
}
