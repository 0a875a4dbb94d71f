/*
 * Builds Android state-driven drawables and colour lists from lists of selector elements. Each
 * element's int state code is turned into an attribute array with State.getAttributes and paired
 * with the element's colour or drawable. Entries are added in list order, and Android picks the
 * first entry whose state set matches. Specific states must therefore come before NORMAL, whose
 * wildcard matches everything.
 */
package com.fendavel.irisco.views.selectors;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.List;

public class SelectorGenerator {
	private static final String TAG = "SelectorGenerator";

	public static StateListDrawable createSelector(List<SelectorColorElement> selectorColorElements) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		for(SelectorColorElement selectorColorElement : selectorColorElements) {
			// Each colour becomes a 1x1 bitmap that BitmapDrawable stretches across the view's
			// bounds, giving a flat fill.
			stateListDrawable.addState(State.getAttributes(selectorColorElement.getState()), new BitmapDrawable(createBitmap(selectorColorElement.getColor())));
		}
		return stateListDrawable;
	}

	public static StateListDrawable createSelector(List<SelectorColorElement> selectorColorElements, int cornerRadius) {

		float rad = cornerRadius;
		// RoundRectShape takes an x and a y radius for each of the four corners, so a cornerRadius
		// of 8 yields eight entries of 8f and equal round corners.
		float[] radii = {rad, rad,rad, rad,rad, rad,rad, rad};


		// One shape is shared by every ShapeDrawable; null inset and inner radii give a filled
		// rectangle with no hole.
		RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
		StateListDrawable stateListDrawable = new StateListDrawable();
		for(SelectorColorElement selectorColorElement : selectorColorElements) {
			ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
			// SRC_IN paints the element colour only where the shape has pixels, which keeps the
			// rounded outline.
			shapeDrawable.setColorFilter(selectorColorElement.getColor(), PorterDuff.Mode.SRC_IN);
			stateListDrawable.addState(State.getAttributes(selectorColorElement.getState()), shapeDrawable);
		}
		return stateListDrawable;
	}

	public static ColorStateList createColorStateList(List<SelectorColorElement> selectorColorElements) {

		// Parallel arrays indexed by i keep the list order; an empty list gives zero-length
		// arrays.
		int[][] states = new int[selectorColorElements.size()][];
		int[] colors = new int[selectorColorElements.size()];

		int i=0;
		for (SelectorColorElement selectorColorElement : selectorColorElements){
			states[i] = State.getAttributes(selectorColorElement.getState());
			colors[i] = selectorColorElement.getColor();
			i++;
		}

		return new ColorStateList(states,colors);
	}

	public static StateListDrawable createDrawableSelector(List<SelectorDrawableElement> selectorDrawableElements) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		for(SelectorDrawableElement selectorDrawableElement : selectorDrawableElements) {
			stateListDrawable.addState(State.getAttributes(selectorDrawableElement.getState()), selectorDrawableElement.getDrawable());
		}
		return stateListDrawable;
	}

	// 1x1 bitmap filled with the given color
	private static Bitmap createBitmap(int color) {
		Rect rect = new Rect(0, 0, 1, 1);
		Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(rect, paint);
		return bitmap;
	}
}
