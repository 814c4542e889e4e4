/*
 * Overlay view that outlines its whole area and draws a translucent green recognition rectangle
 * near the bottom, marked at its four corners. The rectangle is inset by 10*ratio on the left,
 * right and bottom. Its height follows the ROI_RAW_HEIGHT to ROI_RAW_WIDTH ratio of
 * PalmVeinConfig, applied to its inner width. ratio comes from initRoiAreaSize.
 */
package com.quanetia.palm.lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {
	private Paint mGridLinePaint;
	private Paint mRecognizeAreaPaint;
	/**
	 * Inset scale; it stays 0 until initRoiAreaSize runs, which leaves the rectangle flush with
	 * the left, right and bottom edges.
	 */
	private float ratio;

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public MaskView(Context context) {
		super(context);
		initPaint();
	}

	/**
	 * Only stores the scale; nothing here triggers a redraw, so the new value takes effect on the
	 * next onDraw.
	 */
	public void initRoiAreaSize(float newSizeScale) {
		this.ratio = newSizeScale;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {

		canvas.save();

		int tNewWidth = getWidth();
		int tNewHeight = getHeight();
		// The 5 pixel outline stroke is centered on the view edges, so about half of it falls
		// outside the view.
		canvas.drawRect(0, 0, tNewWidth, tNewHeight, mGridLinePaint);

		// The shared paint is reset here because the corner drawing below leaves it in stroke
		// style with a darker color from the previous frame.
		mRecognizeAreaPaint.setStyle(Style.FILL);
		mRecognizeAreaPaint.setColor(Color.argb(32, 152, 251, 152));

		int tBottomPos = (int) (tNewHeight * 1.0f - 10 * ratio);
		int tLeftPos = (int) (10 * ratio);
		int tRightPos = (int) (tNewWidth - 10 * ratio);
		// For a 500 by 800 view with ratio 1: bottom is 790, left 10, right 490, and top =
		// (int)(790 - 480*480/460) = 289. That gives a rectangle about 480 by 501.
		int tTopPos = (int) (tBottomPos - (tNewWidth - 20 * ratio) * PalmVeinConfig.ROI_RAW_HEIGHT
				/ PalmVeinConfig.ROI_RAW_WIDTH);
		Rect recognizeArea = new Rect(tLeftPos, tTopPos, tRightPos, tBottomPos);
		canvas.drawRect(recognizeArea, mRecognizeAreaPaint);

		// 绘制左上角
		Path tTLPath = new Path();
		// The top-left and bottom-right corners are filled right triangles with 30 pixel legs.
		tTLPath.moveTo(tLeftPos, tTopPos);
		tTLPath.lineTo(tLeftPos, tTopPos + 30);
		tTLPath.lineTo(tLeftPos + 30, tTopPos);
		tTLPath.close();
		mRecognizeAreaPaint.setStyle(Style.FILL);
		mRecognizeAreaPaint.setColor(Color.argb(128, 76, 233, 27));
		canvas.drawPath(tTLPath, mRecognizeAreaPaint);

		// 绘制左下角
		Path tBLPath = new Path();
		// The bottom-left and top-right corners are L-shaped 5 pixel strokes. The 2.5 offsets move
		// each stroke center half its width inward so the lines stay inside the rectangle.
		tBLPath.moveTo(tLeftPos + 2.5f, tBottomPos - 27.5f);
		tBLPath.lineTo(tLeftPos + 2.5f, tBottomPos);
		tBLPath.moveTo(tLeftPos + 2.5f, tBottomPos - 2.5f);
		tBLPath.lineTo(tLeftPos + 27, tBottomPos - 2.5f);
		tBLPath.close();
		mRecognizeAreaPaint.setStyle(Style.STROKE);
		mRecognizeAreaPaint.setStrokeWidth(5.0f);
		mRecognizeAreaPaint.setColor(Color.argb(128, 76, 233, 27));
		canvas.drawPath(tBLPath, mRecognizeAreaPaint);

		// 绘制右下角
		Path tBRPath = new Path();
		tBRPath.moveTo(tRightPos - 30, tBottomPos);
		tBRPath.lineTo(tRightPos, tBottomPos);
		tBRPath.lineTo(tRightPos, tBottomPos - 30);
		tBRPath.close();
		mRecognizeAreaPaint.setColor(Color.argb(128, 76, 233, 27));
		mRecognizeAreaPaint.setStyle(Style.FILL);
		canvas.drawPath(tBRPath, mRecognizeAreaPaint);

		// 绘制右上角
		Path tTRPath = new Path();
		tTRPath.moveTo(tRightPos - 27.5f, tTopPos + 2.5f);
		tTRPath.lineTo(tRightPos, tTopPos + 2.5f);
		tTRPath.moveTo(tRightPos - 2.5f, tTopPos + 2.5f);
		tTRPath.lineTo(tRightPos - 2.5f, tTopPos + 27.5f);
		tTRPath.close();
		mRecognizeAreaPaint.setStyle(Style.STROKE);
		mRecognizeAreaPaint.setStrokeWidth(5.0f);
		mRecognizeAreaPaint.setColor(Color.argb(128, 76, 233, 27));
		canvas.drawPath(tTRPath, mRecognizeAreaPaint);

		canvas.restore();
	}

	private void initPaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setColor(Color.argb(128, 238, 180, 180));
		mGridLinePaint.setStyle(Style.STROKE);
		mGridLinePaint.setStrokeWidth(5);

		// These initial values matter little, since onDraw sets style, color and stroke width
		// before each use.
		mRecognizeAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRecognizeAreaPaint.setColor(Color.argb(32, 152, 251, 152));
		mRecognizeAreaPaint.setStyle(Style.FILL);
		mRecognizeAreaPaint.setStrokeWidth(3);

	}

}
