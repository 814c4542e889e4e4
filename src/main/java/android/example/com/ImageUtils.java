/*
 * Java entry points for native image routines: YUV decoding and format conversion, plus or minus
 * 90 degree rotation, luminance extraction, mirroring, cropping and reading Y values at a given
 * position. Every method is native and bound to the PalmImageUtils library, which the static block
 * loads once when the class initializes. Callers supply both the source and destination buffers
 * along with the image dimensions.
 */
package android.example.com;

/**
 * 提供图片解码和处理函数
 */

public class ImageUtils {

    static {
        // Loading happens before any native method can run; if the library is absent, class
        // initialization fails with UnsatisfiedLinkError and no method here can be called.
        System.loadLibrary("PalmImageUtils");
        }
    /**  YUV图片解码
     * @param yuv yuv图片数据（buffer）
     * @param rgb rgb图片数据（buffer）
     * @param width 图片宽
     * @param height 图片高
     */
    public static native void decodeYUVImage(byte[] yuv, int[] rgb, int width, int height);

    /**
     * 旋转图像90度
     * @param src 原始图片
     * @param dst 旋转90度后图片
     * @param width 宽度
     * @param height 高度
     */
    public static native void YUV420PRotate90(byte[] src, byte[] dst, int width, int height);

    public static native void YUV420PRotateNegative90(byte[] src, byte[] dst, int width, int height);

    public static native void LuminanceRotate90(byte[] src, byte[] dst, int width, int height);

    public static native void LuminanceRotateNegative90(byte[] src, byte[] dst, int width, int height);

    public static native void GetYLuminanceFromYUV420(byte[] yuv420Src, byte[] yDst, int width, int height);

    /**
     * Unlike the other conversions, this one receives no width or height, only the two buffers.
     */
    public static native void yuv2rgb(byte[] yuv_texture, byte[] rgb_texture);

    public static native void NV21P2RGB(byte[] nv21src, byte[] rgbdst, int width, int height);

    /**
     * 图像镜像
     */
    public static native void imageMirror(byte[] image, int width, int height);

    /**
     * 图像分割，把一幅图像的指定位置分割出来
     */
    public static native void imageSegment(byte[] data, byte[] dst, int width, int height, int cutX, int cutY, int cutWidth, int cutHeight);

    /**
     * 把原始像素从YUV420P转换成YUV420SP
     */
    public static native void YUV420p2YUV420SP(byte[] src, byte[] dst, int width, int height);

    public static native void cropRgbImage(int[] src_img, int[] dst_img, int ori_img_width, int ori_img_height, int tartget_img_width, int tartget_img_height, int color);

    /**
     * 提取图像指定位置的y值
     * @param image 原始图像（yuv420p)
     */
    public static native int get_yavg(byte[] image, int width, int height, int index, int offset);


}
