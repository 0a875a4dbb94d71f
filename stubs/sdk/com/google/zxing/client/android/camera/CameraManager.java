package com.google.zxing.client.android.camera;

import android.graphics.Rect;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ZXing Android client's CameraManager (not served by any registry) with a camera
 * that can't be had on the host: each frame is the image file named by the system property
 * "camera.image" (PNG, JPEG, ...), read with the JDK's ImageIO. No file, no frame.
 */
public class CameraManager {

    /** The system property naming the image file the stand-in camera sees. */
    public static final String IMAGE_PROPERTY = "camera.image";

    private int width;
    private int height;
    private boolean torch;

    /** The size of the preview, from the view that shows it. */
    public void setPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The area of the preview where codes are looked for: the middle three quarters. */
    public Rect getFramingRect() {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new Rect(width / 8, height / 8, width * 7 / 8, height * 7 / 8);
    }

    /** The same area in preview coordinates (the stand-in's preview is the view itself). */
    public Rect getFramingRectInPreview() {
        return getFramingRect();
    }

    public void setTorch(boolean on) {
        torch = on;
    }

    public boolean isTorchOn() {
        return torch;
    }

    /** The current frame as luminance, or null when the camera sees no image. */
    public LuminanceSource readFrame() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                return null;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            return new RGBLuminanceSource(w, h, pixels);
        } catch (Exception e) {
            return null;
        }
    }
}
