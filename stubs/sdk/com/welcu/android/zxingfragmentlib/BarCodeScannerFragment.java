package com.welcu.android.zxingfragmentlib;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.android.RiscoViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the zxing-fragment library's BarCodeScannerFragment (com.welcu, not served by any
 * registry): a framework fragment that shows the viewfinder, takes frames from the
 * CameraManager while it is resumed, decodes them with ZXing core and hands the first code found
 * to the callback, on the main thread.
 */
public class BarCodeScannerFragment extends Fragment {

    /** Told the decoded code. */
    public interface IResultCallback {
        void result(Result result);
    }

    /** Time between two frames while nothing is found. */
    private static final long FRAME_INTERVAL_MS = 500;

    private final CameraManager cameraManager = new CameraManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Runnable nextFrame = this::decodeFrame;
    private RiscoViewfinderView viewfinderView;
    private IResultCallback callBack;
    private Integer frameColor;
    private boolean scanning;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        viewfinderView = new RiscoViewfinderView(getActivity(), null);
        viewfinderView.setCameraManager(cameraManager);
        viewfinderView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                cameraManager.setPreviewSize(r - l, b - t));
        if (frameColor != null) {
            viewfinderView.setFrameColor(frameColor);
        }
        return viewfinderView;
    }

    @Override
    public void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    public void onPause() {
        stopScan();
        super.onPause();
    }

    public void setCallBack(IResultCallback callBack) {
        this.callBack = callBack;
    }

    /** The colour of the frame drawn around the scanning area. */
    public void setFrameColor(int color) {
        frameColor = color;
        if (viewfinderView != null) {
            viewfinderView.setFrameColor(color);
        }
    }

    public void setTorch(boolean on) {
        cameraManager.setTorch(on);
    }

    /** Starts taking frames (done on resume). */
    public void startScan() {
        scanning = true;
        handler.removeCallbacks(nextFrame);
        handler.post(nextFrame);
    }

    /** Stops taking frames; no further result arrives. */
    public void stopScan() {
        scanning = false;
        handler.removeCallbacks(nextFrame);
    }

    /** Decodes the current frame; reports a code, or waits for the next frame. */
    private void decodeFrame() {
        if (!scanning) {
            return;
        }
        LuminanceSource source = cameraManager.readFrame();
        if (source != null) {
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                if (callBack != null) {
                    callBack.result(result);
                }
                return;
            } catch (NotFoundException e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
        handler.postDelayed(nextFrame, FRAME_INTERVAL_MS);
    }
}
