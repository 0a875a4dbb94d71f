/*
 * Runs one authenticated ICAPI request supplied by a subclass and sends the reply to a success,
 * timeout or error hook, with a loading dialog before and an error dialog on failure. run calls
 * authenticate first, then getResponse, then one hook, and onFinish last in the finally block;
 * subclasses supply getResponse and onSuccess.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils.runnables;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.homeguard.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.net.HttpURLConnection;

public abstract class AbstractICAPIRunnable implements Runnable {

    private static final String TAG = AbstractICAPIRunnable.class.getSimpleName();
    @Nullable
    private final Activity activity;
    @Nullable
    private final String waitingMessage;
    @Nullable
    private final Fragment fragment;
    /**
     * Cleared by the default timeout and error hooks so the finally block does not dismiss the
     * error dialog they just showed; it is never set back to true.
     */
    private boolean dismissDialogAfterRun = true;

    public AbstractICAPIRunnable(@Nullable final String waitingMessage, @Nullable final Activity activity, @Nullable final Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.waitingMessage = waitingMessage;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected abstract ResponseProtoBuf getResponse();

    protected abstract void onSuccess(@NonNull final ResponseProtoBuf response) throws Exception;

    /**
     * Default for status 504: acts only with an activity present and when ICAPI says a fragment or
     * activity can still take the result, replacing the loading dialog with a fixed error text
     * from resources.
     */
    protected void onTimeout(@NonNull final ResponseProtoBuf response) {
        if (activity != null && (ICAPI.canReturnResponseToFragment(fragment) || ICAPI.canReturnResponseToActivity())) {
            dismissDialogAfterRun = false;
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().showErrorDialog(fragment.getActivity(), activity.getString(R.string.error_1037), activity.getString(R.string.general_error));
        }
    }

    /**
     * Same guard as onTimeout for other failing statuses, but the dialog shows the server text
     * from getErrorResponse.
     */
    protected void onError(@NonNull final ResponseProtoBuf response) {
        if (activity != null && (ICAPI.canReturnResponseToFragment(fragment) || ICAPI.canReturnResponseToActivity())) {
            dismissDialogAfterRun = false;
            final String errorMessage = response.getErrorResponse();
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().showErrorDialog(fragment.getActivity(), errorMessage, activity.getString(R.string.general_error));
        }
    }

    protected void onFinish() {
    }

    @Override
    public void run() {
        // A loading dialog needs both an activity and a message; with a null message the request
        // runs without one.
        if (activity != null && waitingMessage != null) {
            DialogManager.getInstance().showLoadingDialog(activity, waitingMessage);
        }
        try {
            final ICAPI icapi = new ICAPI();
            final RGUser user = RGUser.getInstance();

            // If authentication fails, no request is sent and only the finally block runs.
            if (icapi.authenticate(activity, user.getUserName(), user.getPassword())) {
                final ResponseProtoBuf response = getResponse();
                // Success if the status is within 200 to 299 per Utils.between or a body is
                // present: 500 with a body goes to onSuccess, 504 without one to onTimeout, 404
                // without one to onError.
                if (Utils.between(response.getStatusCode(), 200, 299) || response.getResponse() != null) {
                    onSuccess(response);
                } else {
                    if (response.getStatusCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                        onTimeout(response);
                    } else {
                        onError(response);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Catching Throwable means an exception from any hook also ends in a dismissed loading
            // dialog and, with an activity, a generic error dialog.
            LogDebug.e(TAG, throwable.getMessage(), throwable);
            DialogManager.getInstance().dismissDialog();
            if (activity != null) {
                DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.general_error), activity.getString(R.string.general_error));
            }
        } finally {
            if (dismissDialogAfterRun) {
                DialogManager.getInstance().dismissDialog();
            }
            onFinish();
        }
    }
}
