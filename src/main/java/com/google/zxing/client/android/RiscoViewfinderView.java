/*
 * Draws a bracket-style viewfinder in place of the parent's drawing: each redraw takes the camera
 * manager's framing rectangle, shrinks it to a central box and strokes an L-shaped mark at each of
 * its four corners. Result bitmaps and possible result points are ignored, and drawViewfinder only
 * schedules a redraw.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

public class RiscoViewfinderView extends ViewfinderView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private CameraManager cameraManager;

	public RiscoViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(10);
		paint.setColor(0xFF51A4CF);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until setCameraManager has been called and both framing rectangles are
		// available.
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		Rect previewFrame = cameraManager.getFramingRectInPreview();
		if (frame == null || previewFrame == null) {
			return;
		}

		// Keeps the middle quarter of the width and half of the height: for a 400x300 frame the
		// insets are 150 and 75, leaving a 100x150 box, so each corner arm r is 20 pixels.
		frame.inset(frame.width() * 3 / 8, frame.height() / 4);
		int w = frame.width();
		float r = w * 0.2f;
		// Half the 10-pixel stroke, 5, moves each line inward so the whole stroke lies inside the
		// box edge.
		float sw = paint.getStrokeWidth() / 2;
		canvas.drawLine(frame.left, frame.top + sw, frame.left + r, frame.top
				+ sw, paint);
		canvas.drawLine(frame.left + sw, frame.top, frame.left + sw, frame.top
				+ r, paint);
		canvas.drawLine(frame.left, frame.bottom - sw, frame.left + r,
				frame.bottom - sw, paint);
		canvas.drawLine(frame.left + sw, frame.bottom, frame.left + sw,
				frame.bottom - r, paint);
		canvas.drawLine(frame.right, frame.top + sw, frame.right - r, frame.top
				+ sw, paint);
		canvas.drawLine(frame.right - sw, frame.top, frame.right - sw, frame.top
				+ r, paint);
		canvas.drawLine(frame.right, frame.bottom - sw, frame.right - r,
				frame.bottom - sw, paint);
		canvas.drawLine(frame.right - sw, frame.bottom, frame.right - sw,
				frame.bottom - r, paint);

	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	public void drawResultBitmap(Bitmap barcode) {

	}

	@Override
	public void addPossibleResultPoint(ResultPoint point) {

	}

	public void setFrameColor(int color) {
		paint.setColor(color);
	}
}
