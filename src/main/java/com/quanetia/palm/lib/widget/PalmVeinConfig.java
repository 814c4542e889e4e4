/*
 * Fixes the raw ROI size whose height-to-width ratio MaskView uses for its recognition rectangle.
 * getStatusBarHeight reads the system status bar height through reflection on the internal
 * dimension class, and returns 75 pixels if any step of that lookup throws.
 */
package com.quanetia.palm.lib.widget;

import android.content.Context;

public class PalmVeinConfig {
	public static final int ROI_RAW_HEIGHT = 480;
	public static final int ROI_RAW_WIDTH = 460;

	public static int getStatusBarHeight(Context context) {
		int statusHeight = 75;
		try {
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			int resourceId = Integer.parseInt(clazz.getField("status_bar_height")
					.get(object).toString());
			statusHeight = context.getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}

}
