package com.fendavel.irisco.views.selectors;

import android.graphics.drawable.Drawable;

/**
 * One entry of a drawable selector: a State code and the drawable shown in it (SelectorGenerator).
 */
public class SelectorDrawableElement {
	private final int state;
	private final Drawable drawable;

	public SelectorDrawableElement(int state, Drawable drawable) {
		this.state = state;
		this.drawable = drawable;
	}

	public int getState() {
		return state;
	}

	public Drawable getDrawable() {
		return drawable;
	}
}
