/*
 * Static helpers that open ScannerActivity for a result, then turn that result into a status code
 * or into a dialog, storing a scanned http or https URL as the server address.
 */
package com.fendavel.irisco;

import android.app.Activity;
import android.content.Intent;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

public class ScannerManager {

    /**
     * Callers must pass results for this request code from onActivityResult to analizeScanResult
     * or handleScanResult.
     */
    public static final int SCANNER_REQUEST_CODE = 31094;

    public static void startScanner(Activity activity) {
        activity.startActivityForResult(new Intent(activity, ScannerActivity.class), SCANNER_REQUEST_CODE);
    }

    /**
     * RESULT_OK yields the stored status, or SCAN_RESULT_CANCELED when none was stored. Any other
     * result code, such as a back press, gives SCAN_RESULT_FAILURE.
     */
    public static int analizeScanResult(Activity activity, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            return data.getIntExtra(ScannerActivity.EXTRA_SCAN_RESULT, ScannerActivity.SCAN_RESULT_CANCELED);
        }
        return ScannerActivity.SCAN_RESULT_FAILURE;
    }

    public static void handleScanResult(Activity activity, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing status defaults to SCAN_RESULT_CANCELED, which has no case here, so a
            // non-QR scan shows no dialog.
            switch (data.getIntExtra(ScannerActivity.EXTRA_SCAN_RESULT, ScannerActivity.SCAN_RESULT_CANCELED)) {
                case ScannerActivity.SCAN_RESULT_FAILURE:
                    DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.incorrect_qr_code_error), activity.getString(R.string.scan_failure));
                    break;
                case ScannerActivity.SCAN_RESULT_OK:
                    if (ScannerManager.isQRCodeValid(data.getStringExtra(ScannerActivity.EXTRA_QRCODE))) {
                        RGSystem.getInstance().setElasURL(data.getStringExtra(ScannerActivity.EXTRA_QRCODE));
                        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.server_url_was_set), activity.getString(R.string.scan_success));
                    } else {
                        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.incorrect_qr_code_error), activity.getString(R.string.scan_failure));
                    }
                    break;
            }
        }
    }

    public static boolean isQRCodeValid(String qrCode) {
        return qrCode.matches("\\b(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

    }


}
