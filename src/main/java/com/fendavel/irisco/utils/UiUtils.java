package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fendavel.irisco.RiscoApplication;

public class UiUtils {
	/**
	 * TRACE prints only when this is true.
	 */
	private static boolean LOGGER = false;
	
	public static void hideKeyboard(Activity modalActivity)
	{
		if (modalActivity != null) {
			View focusView = modalActivity.getCurrentFocus();
			if (focusView != null) {
				InputMethodManager imm = (InputMethodManager) modalActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
			}
		}
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * 
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float dipToPixels(float dp) {
	    Resources resources = RiscoApplication.getCurrentInstance().getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	    return px;
	}

	public static int dipToPixels(int dp) {
		Resources resources = RiscoApplication.getCurrentInstance().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		// Truncates toward zero. For example, 3 dp at density 1.5 is 4.5 px and is returned as 4.
		return (int)px;
	}
	
 public static int sp2px(float sp){
  final float scale = RiscoApplication.getCurrentInstance().getResources().getDisplayMetrics().scaledDensity;
  // Adding 0.5 rounds positive values to the nearest pixel. For example, 11 sp at scale 1.5 is
  // 16.5, plus 0.5 gives 17.
  return (int) (sp * scale + 0.5f);
 }
	public static void TRACE(String what, String text)
	{
		if (!LOGGER) return;
		String className = UiUtils.class.getName();
		String methodName = "TRACE";

		// Passing TRACE's own class and method makes the returned frame the code that called
		// TRACE.
		StackTraceElement stackTraceElement = getStackTraceElement(className, methodName);
		
		String tmp1 = stackTraceElement.getFileName() + ": " + stackTraceElement.getLineNumber() + ", " + stackTraceElement.getClassName() + ": " + stackTraceElement.getMethodName();
		
		System.out.println(tmp1 + " TRACE: " + what + ": " + text);
		
	}
	
	// returns the stack frame of the caller of the given method
	private static StackTraceElement getStackTraceElement(String className, String methodName)
	{
		StackTraceElement[] cause = Thread.currentThread().getStackTrace();
		boolean isFlag = false;
		// Frames run innermost first, so the first frame after the matching ones is the caller.
		// Returns null if nothing matches or the match is the last frame.
		for(int i = 0; i < cause.length; i++){
			StackTraceElement ste = cause[i];
			if (ste.getClassName().equals(className) && ste.getMethodName().equals(methodName))
			{
				isFlag = true;
			} else
			if (isFlag)
				return ste;
		}
		return null;
	}
}
