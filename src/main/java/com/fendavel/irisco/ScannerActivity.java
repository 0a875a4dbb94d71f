/*
 * Full-screen QR scanner. A barcode fragment reports each decode to onScanResult, which packs the
 * QR text into the result intent and closes the activity. A toggle drives the torch, and the back
 * button closes the activity without a result. While started, the activity registers itself as the
 * application's current activity.
 */
package com.fendavel.irisco;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.google.zxing.Result;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

public class ScannerActivity extends Activity {

    /**
     * Values of EXTRA_SCAN_RESULT, read by ScannerManager; this activity only ever puts
     * SCAN_RESULT_OK.
     */
    public static final int SCAN_RESULT_CANCELED = 1;
    public static final int SCAN_RESULT_FAILURE = 2;
    public static final int SCAN_RESULT_OK = 3;

    public static final String EXTRA_SCAN_RESULT = "ScannerActivity.ScanResult";

    public static final String EXTRA_ERROR_MESSAGE = "ScannerActivity.ErrorMessage";
    public static final String EXTRA_QRCODE = "ScannerActivity.QRCode";

    private BarCodeScannerFragment scannerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        scannerFragment = (BarCodeScannerFragment) getFragmentManager().findFragmentById(R.id.scan_fragment);
        scannerFragment.setFrameColor(Color.RED);
        scannerFragment.setCallBack(new BarCodeScannerFragment.IResultCallback() {
            public void result(Result result) {
                onScanResult(result);
            }
        });
        findViewById(R.id.button_flash).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean checked = ((ToggleButton) view).isChecked();
                scannerFragment.setTorch(checked);
            }
        });
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        DesignController design = DesignController.getInstance(this);

        // Colors come from the design controller only when one exists; otherwise the red frame set
        // above stays.
        if (design != null) {
            design.setScannerActivityColors(this);
            design.setScannerInnerFrameColor(scannerFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Closes the scanner when the activity is re-created from saved state, so the caller
        // receives the canceled result.
        super.onRestoreInstanceState(savedInstanceState);
        finish();
    }

    private void onScanResult(Result result) {
        // Stops the fragment before the result is returned and the activity finishes.
        scannerFragment.stopScan();

        Intent data = new Intent();

        // only QR codes are accepted
        switch (result.getBarcodeFormat()) {
            // Other formats leave the intent without extras, but RESULT_OK is still returned, and
            // ScannerManager then reads the missing status as SCAN_RESULT_CANCELED.
            case QR_CODE:
                data.putExtra(EXTRA_SCAN_RESULT, SCAN_RESULT_OK);
                data.putExtra(EXTRA_QRCODE, result.getText());
                break;
            default:
                break;
        }

        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //register current activity
        ((RiscoApplication)getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        // Clears the current activity only if it still points here, so an activity started since
        // then keeps its registration.
        super.onStop();
        //clear current activity
        if (((RiscoApplication)getApplicationContext()).getCurrentActivity() == this)
            ((RiscoApplication)getApplicationContext()).setCurrentActivity(null);
    }
}
