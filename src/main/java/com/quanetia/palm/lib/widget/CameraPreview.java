/*
 * SurfaceView that renders camera frames onto a portrait preview bitmap of 568 by 1112 pixels.
 * Surface callbacks drive its life: surfaceCreated allocates the bitmap, surfaceChanged records
 * the window size and picks a layout from the static showIRPreview flag, and surfaceDestroyed
 * recycles the bitmap. Visible-light frames are YUV-decoded into a shared int buffer and drawn
 * letterboxed into rect, optionally with a green face square. Infrared frames are expanded from
 * one gray byte per pixel and drawn through a 0.75 scale matrix. Each frame writes and draws the
 * bitmap under the bitmap's lock, and holds the holder's lock around lockCanvas.
 */
package com.quanetia.palm.lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.example.com.ImageUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.quanetia.palm.lib.service.UsbCameraService;

import java.lang.ref.WeakReference;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /*打印日志*/
    private static final String TAG = "CameraPreview";

    /*用于打印日志调试*/
    private static final boolean DEBUG = true;

    private static final int IMG_WIDTH = 1112;
    private static final int IMG_HEIGHT = 568;
    /*图片大小和矩形*/
    private Rect rect;
    private SurfaceHolder mSurfaceHolder;
    /*显示图片的*/
    private Bitmap mPreviewBitmap;
    private Paint faceRectPaint = new Paint();
    private Rect faceRect = new Rect();
    /**
     * Read only by the visible-light draw path; toggled by showFaceRect and hideFaceRect.
     */
    private boolean showFaceRect = false;
    /**
     * Built by setIRPreviewSize and used only when drawing infrared frames; stays null until
     * surfaceChanged has taken the IR branch.
     */
    private Matrix matrix;
    /**
     * Letterbox margins from obtainDisplayArea: the left and top offsets of rect.
     */
    private int dw, dh;
    /**
     * Reused as the decode target for every visible-light frame. setPixels reads width*height
     * entries from it, so a frame needs at least that many ints here and must also fit the 568 by
     * 1112 bitmap, or Android throws IllegalArgumentException.
     */
    private int[] rgbBuf = new int[947424];
    private int winWidth = 0;
    private int winHeight = 0;
    private OnIRFaceFrameListener onIRFaceFrameListener;
    private OnVLFaceFrameListener onVLFaceFrameListener;
    private WeakReference<UsbCameraService> ucs = null;
    /**
     * Static, so every instance shares it; surfaceChanged reads it to choose between the two
     * layouts.
     */
    private static volatile boolean showIRPreview = false;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
    }

    private void init() {
        mSurfaceHolder = getHolder();
        //设置SurfaceHolder.Callback
        mSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        if (DEBUG) Log.d(TAG, "surfaceCreated()");
        // 预览图为竖屏：宽 IMG_HEIGHT，高 IMG_WIDTH
        mPreviewBitmap = Bitmap.createBitmap(IMG_HEIGHT, IMG_WIDTH, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        if (DEBUG) Log.d(TAG, "surfaceChanged()");
        // The holder serves as the lock for the window size; it is the same object the draw paths
        // lock around lockCanvas.
        synchronized (h) {//同步块
            winWidth = width;
            winHeight = height;
        }
        if (DEBUG)
            Log.d(TAG, "winWidth = " + winWidth + " winHeight = " + winHeight + " showIRPreview = " + showIRPreview);
        if (showIRPreview) {
            setIRPreviewSize();
        } else {
            setVLPreviewSize();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        if (DEBUG) Log.d(TAG, "surfaceDestroyed()");
        // Recycling happens under the bitmap lock so a setPixels or draw already holding it finishes
        // first. The draw paths read the field once and skip the bitmap once it is recycled.
        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()){
            synchronized (mPreviewBitmap){
                mPreviewBitmap.recycle();
                mPreviewBitmap = null;
            }
        }
    }

    private void setVLPreviewSize() {
        /*设置显示位置和大小*/
        int centerX = winWidth / 2;
        int centerY = winHeight / 2;
        // The face square is 400 by 400 pixels centered on the window; a 1080 by 1920 surface
        // gives left 340, top 760, right 740, bottom 1160.
        faceRect.left = centerX - 200;
        faceRect.right = centerX + 200;
        faceRect.top = centerY - 200;
        faceRect.bottom = centerY + 200;
        // Must run after winWidth and winHeight are set. It returns early on a zero size and
        // leaves rect null, and showVLPreview then posts an empty frame.
        obtainDisplayArea();

        faceRectPaint.setAntiAlias(true);
        faceRectPaint.setColor(Color.GREEN);
        faceRectPaint.setStyle(android.graphics.Paint.Style.STROKE);
        faceRectPaint.setStrokeWidth(2);
    }

    private void setIRPreviewSize() {
        float scaleX = 0;
        float scaleY = 0;
        // The view is resized to 0.75 of the bitmap, 426 by 834 pixels, and the matrix scales
        // drawing by the same factor so the bitmap fills it exactly.
        float scale = 0.75f;
        scaleX = scale;
        scaleY = scale;
        // 取得窗口属性
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();//android.util.DisplayMetrics对象
        if (DEBUG) Log.d(TAG, "display metrics:height=" + dm.heightPixels + ",width=" + dm.widthPixels);

        // 取得SurfaceView属性
        ViewGroup.LayoutParams lp = getLayoutParams();
        // 重新设置SurfaceView属性
        lp.width = (int) (IMG_HEIGHT * scale);
        lp.height = (int) (IMG_WIDTH * scale);
        // 设置属性
        setLayoutParams(lp);

        matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
    }

    private void obtainDisplayArea() {

        // With either size zero, rect keeps its previous value, which is null on the first call.
        if (winWidth == 0 || winHeight == 0) {
            return;
        }
        // 按预览图宽高比居中显示
        if (winWidth * IMG_WIDTH / IMG_HEIGHT > winHeight) {
            dw = (winWidth - winHeight * IMG_HEIGHT / IMG_WIDTH) / 2;
            dh = 0;
            rect = new Rect(dw, dh, dw + winHeight * IMG_HEIGHT / IMG_WIDTH - 1, dh + winHeight - 1);
        } else {
            dw = 0;
            // Otherwise the image fits the width and is centered vertically; a 568 by 2000 window
            // gives an image 1112 high, dh = 444 and rect = (0, 444, 567, 1555).
            dh = (winHeight - winWidth * IMG_WIDTH / IMG_HEIGHT) / 2;
            rect = new Rect(dw, dh, dw + winWidth - 1, dh + winWidth * IMG_WIDTH / IMG_HEIGHT - 1);
        }
    }

    private void showVLPreview(byte[] data, int width, int height, boolean predict) {
        if (data == null) {
            if (DEBUG) Log.e(TAG, "data == null. return ");
            return;
        }

        // Decoding into rgbBuf runs before any lock is taken; only the copy into the bitmap is
        // guarded.
        ImageUtils.decodeYUVImage(data, rgbBuf, width, height);
        Bitmap bitmap = mPreviewBitmap;
        if(bitmap != null) {
            synchronized (bitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.setPixels(rgbBuf, 0, width, 0, 0, width, height);
                }
            }
        }

        Canvas canvas = null;
        try {
            // lockCanvas and unlockCanvasAndPost are paired through finally. When rect is null,
            // the locked canvas is posted without any drawing.
            synchronized (mSurfaceHolder) {
                canvas = mSurfaceHolder.lockCanvas(null);
                if (rect == null) {
                    if (DEBUG) Log.i(TAG, "rect == null");
                } else {
                    if (canvas == null) {
                        if (DEBUG) Log.i(TAG, "canvas == null");
                        // Returning here skips unlockCanvasAndPost in finally, which matches the
                        // fact that no canvas was locked.
                        return;
                    }
                    if (bitmap != null) {
                        synchronized (bitmap) {
                            if (!bitmap.isRecycled()) {
                                // A null source rectangle draws the whole bitmap scaled into rect,
                                // the letterboxed area.
                                canvas.drawBitmap(bitmap, null, rect, null);
                                if (showFaceRect) {
                                    canvas.drawRect(faceRect, faceRectPaint);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (canvas != null) {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void showIRPreview(byte[] data, int width, int height, boolean predict) {
        if (data == null) {
            if (DEBUG) Log.e(TAG, "data == null. return ");
            return;
        }

        Bitmap bitmap = mPreviewBitmap;
        if(bitmap != null) {
            synchronized (bitmap) {
                // A fresh array is allocated for each frame and filled under the bitmap lock. data
                // must hold at least width*height bytes, read row by row with k as the row start.
                int[] colors = new int[width * height];
                int k = 0, r = 0, c = 0, t = 0;
                for (r = 0; r < height; r++, k += width) {
                    for (c = 0; c < width; c++) {
                        // The mask turns the signed byte into 0 to 255, and multiplying by
                        // 0x00010101 copies it into red, green and blue. For example, 0x80 becomes
                        // 0xff808080, an opaque mid gray.
                        t = data[k + c] & 0xff;
                        // 灰度值复制到 R、G、B 三个通道
                        colors[r * width + c] = 0xff000000
                                | (t * 0x00010101);
                    }
                }
                if (!bitmap.isRecycled()) {
                    bitmap.setPixels(colors, 0, width, 0, 0, width, height);
                }
            }
        }

        Canvas canvas = null;
        try {
            synchronized (mSurfaceHolder) {
                canvas = mSurfaceHolder.lockCanvas(null);
                if (canvas == null) {
                    if (DEBUG) Log.i(TAG, "canvas == null");
                    return;
                }
                if (bitmap != null) {
                    synchronized (bitmap) {
                        if (!bitmap.isRecycled()) {
                            // The matrix scales the bitmap by 0.75 to match the view size set in
                            // setIRPreviewSize.
                            canvas.drawBitmap(bitmap, matrix, null);
                        }
                    }
                }
            }
        } finally {
            if (canvas != null) {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public void setCallback(final UsbCameraService usbCameraService) {
        // Held weakly so this view does not keep the service alive; waitForFinish reads it back.
        ucs = new WeakReference<>(usbCameraService);
    }

    public void waitForFinish() {
        // Resolves the weak reference and logs when the service was never set or has been
        // collected.
        UsbCameraService service = ucs != null ? ucs.get() : null;

        if (service == null) {
            if (DEBUG) Log.e(TAG, "WeakReference ucs == null. return");
            return;
        }
    }

    public void showFaceRect() {
        showFaceRect = true;
    }

    public void hideFaceRect() {
        showFaceRect = false;
    }

    public void setOnIRFaceFrameListener(OnIRFaceFrameListener verifyListener) {
        onIRFaceFrameListener = verifyListener;
    }

    public void setOnVLFaceFrameListener(OnVLFaceFrameListener verifyListener) {
        onVLFaceFrameListener = verifyListener;
    }

    public interface OnVLFaceFrameListener {
        void onVLFaceFrame(byte[] image, boolean yuvPreImage);
    }

    public interface OnIRFaceFrameListener {
        void onIRFaceFrame(byte[] image, boolean liveDetect);
    }
}
