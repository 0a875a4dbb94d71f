/*
 * Gives access to two native string methods through one lazily created shared instance; the native
 * library is loaded once, when the class is first initialized.
 */
package com.common.jnilib;

import com.bribevel.doorbell.LogUtils;

public class WebBase64 {
	private static WebBase64 wb;

	static {
		LogUtils.LOGI("WebBase64", "Loading webbase64 JNI");
		System.loadLibrary("webbase64");
	}

	public static WebBase64 getInstance() {
		if (wb == null) {
			synchronized (WebBase64.class) {
				if (wb == null) {
					wb = new WebBase64();
				}
			}
		}

		return wb;
	}

	public native String base64Encode(String data, int offset, int length);

	public native String base64Decode(String data, int offset, int length,
			boolean urlSafe);
}
