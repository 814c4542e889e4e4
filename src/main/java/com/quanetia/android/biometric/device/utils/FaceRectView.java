/*
 * Draws one stroked, anti-aliased rectangle, 4 pixels wide, in the bg_white_trans colour. Its
 * coordinates come from one static array that every instance shares and that setRect sets from
 * anywhere.
 */
package com.quanetia.android.biometric.device.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quanetia.android.R;

import java.util.Arrays;

public class FaceRectView extends View {

    /**
     * The array is static, so all views draw the same rectangle. Each constructor replaces it with
     * a fresh all-zero array, which drops any rectangle set earlier.
     */
    private static int[] mRect;
    private int WIDTH = 4;
    private Paint paint;

    public FaceRectView(Context context){
        super(context);
        mRect = new int[4];

        paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(WIDTH);
        paint.setColor(this.getResources().getColor(R.color.bg_white_trans));
        paint.setAntiAlias(true);
    }

    public FaceRectView(Context context, AttributeSet attrs){
        super(context, attrs);
        mRect = new int[4];

        paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(WIDTH);
        paint.setColor(this.getResources().getColor(R.color.bg_white_trans));
        paint.setAntiAlias(true);
    }

    /**
     * A null argument zeroes the current array in place. Any other array is kept by reference, so
     * later writes to it appear at the next draw. A later null also zeroes that same caller-owned
     * array.
     */
    public static void setRect(int[] faces) {
        if(faces == null) {
            Arrays.fill(mRect, 0);
        } else {
            mRect = faces;
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The array is read as left, top, width and height, so it needs at least four elements.
        // For example, {10, 20, 100, 50} strokes from (10,20) to (110,70).
        canvas.drawRect(mRect[0], mRect[1], mRect[0]+mRect[2], mRect[1]+mRect[3], this.paint);
    }
}
