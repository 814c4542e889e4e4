/*
 * Static helpers that judge a palm region given as four corner points in parallel x and y arrays.
 * They check whether points exist, whether any coordinate is negative, how large the bounding-box
 * area is against fixed bounds, and how far the points' center lies from a fixed reference point.
 * The box math takes indices 0 and 3 as the left side, 1 and 2 as the right, 0 and 1 as the top,
 * and 2 and 3 as the bottom. The area and distance methods index up to 3, so callers should check
 * existRois first.
 */
package com.quanetia.palm.lib.utils;

import android.graphics.Point;
import android.graphics.Rect;

public final class RoiUtils {
	public static final int ROI_RANGE_POINTTOPOINT = 260;
	public static final int ROI_RECOGNIZE_MIN_AREA = 40000;
	public static final int ROI_RECOGNIZE_MAX_AREA = 130000;

	public static int STATUS_START_PUT_PALM = 1;
	public static int STATUS_PALM_REPEAT = 2;
	public static int STATUS_PALM_MOVE_BACK = 3;
	public static int STATUS_PALM_MOVE_FORWARD = 4;
	public static int STATUS_PUT_CENTER = 5;
	public static int STATUS_OPEN_FINGER = 6;

	/**
	 * Takes the outer bounding box, from the lesser left point to the greater right one. For
	 * x={10,110,110,10} and y={20,20,120,120} it returns 100*100 = 10000, which is below
	 * ROI_RECOGNIZE_MIN_AREA.
	 */
	public static int calculateArea(int[] x, int[] y) {

		Rect rt = new Rect();
		rt.left = Math.min(x[0], x[3]);
		rt.right = Math.max(x[1], x[2]);
		rt.top = Math.min(y[0], y[1]);
		rt.bottom = Math.max(y[2], y[3]);

		return (rt.right - rt.left) * (rt.bottom - rt.top);
	}

	/**
	 * 检测当前位置
	 */
	public static int checkDistance(int[] x, int[] y) {

		// Unlike calculateArea, this uses the inner box (greater of the lefts, lesser of the
		// rights), so its center follows the overlap of the corners. The distance to the fixed
		// point (240, 320) is truncated to whole pixels.
		Rect rt = new Rect();
		rt.left = Math.max(x[0], x[3]);
		rt.right = Math.min(x[1], x[2]);
		rt.top = Math.max(y[0], y[1]);
		rt.bottom = Math.min(y[2], y[3]);
		Point palmPoint = new Point(rt.centerX(), rt.centerY());
		Point originPoint = new Point(240, 320);
		return calculateDistance(palmPoint, originPoint);

	}

	/**
	 * 检测当前面积
	 */
	public static int checkArea(int[] x, int[] y) {
		return -1;
	}

	public static boolean isDistanceTooNear(int area) {
		return area > ROI_RECOGNIZE_MAX_AREA;
	}

	public static boolean isDistanceTooFar(int area) {
		// A zero or negative area, as from all-zero points, counts as neither too far here nor too
		// near in isDistanceTooNear.
		return area > 0 && area < ROI_RECOGNIZE_MIN_AREA;
	}

	/**
	 * Any negative coordinate in either array is treated as a closed palm; a null array is skipped
	 * rather than rejected.
	 */
	public static boolean isPalmCLosed(int[] x, int[] y) {
		if (x != null) {
			for (int p : x) {
				if (p < 0) {
					return true;
				}
			}
		}
		if (y != null) {
			for (int p : y) {
				if (p < 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 检测点的距离
	 */
	public static int calculateDistance(Point first, Point second) {
		double distanceX = Math.abs(first.x - second.x);
		double distanceY = Math.abs(first.y - second.y);
		return (int) Math.sqrt((distanceX * distanceX + distanceY * distanceY));
	}

	public static boolean existRois(int[] x, int[] y) {
		if (x == null || y == null || x.length < 4 || y.length < 4) {
			return false;
		}

		// Exactly four zeros in both arrays means no region; longer arrays of zeros still count as
		// present.
		if (x.length == 4 && x[0] == 0 && x[1] == 0 && x[2] == 0 && x[3] == 0) {
			if (y.length == 4 && y[0] == 0 && y[1] == 0 && y[2] == 0
					&& y[3] == 0) {
				return false;
			}
		}

		return true;
	}

}
