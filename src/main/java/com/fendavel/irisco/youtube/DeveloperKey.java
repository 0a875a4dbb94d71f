package com.fendavel.irisco.youtube;

/**
 * Static class for YouTube developer keys
 */
public class DeveloperKey {
	/**
	 * A compile-time constant, so referencing classes inline its value when compiled.
	 */
	public static final String DEVELOPER_KEY = "";
}
