package com.fendavel.irisco.views.selectors;

/**
 * One entry of a colour selector: a State code and the colour shown in it (SelectorGenerator).
 */
public class SelectorColorElement {
	private final int state;
	private final int color;

	public SelectorColorElement(int state, int color) {
		this.state = state;
		this.color = color;
	}

	public int getState() {
		return state;
	}

	public int getColor() {
		return color;
	}
}
