/*
 * STAND-IN for the palm library's image conversions (libPalmImageUtils,
 * android.example.com.ImageUtils): only the two the code calls.
 */
#include <jni.h>

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

/* NV21 (a Y plane, then interleaved V and U at half resolution) to ARGB pixels. */
JNIEXPORT void JNICALL Java_android_example_com_ImageUtils_decodeYUVImage(JNIEnv *env, jclass cls,
        jbyteArray yuv, jintArray rgb, jint width, jint height)
{
    if (width <= 0 || height <= 0
            || (*env)->GetArrayLength(env, yuv) < width * height * 3 / 2
            || (*env)->GetArrayLength(env, rgb) < width * height) return;
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
    jint *out = (*env)->GetPrimitiveArrayCritical(env, rgb, NULL);
    const unsigned char *y0 = (const unsigned char *) in, *vu = y0 + width * height;
    for (int j = 0; j < height; j++) {
        for (int i = 0; i < width; i++) {
            int c = y0[j * width + i] - 16, k = (j / 2) * width + (i & ~1);
            int v = vu[k] - 128, u = vu[k + 1] - 128;
            if (c < 0) c = 0;
            int r = clamp((298 * c + 409 * v + 128) >> 8);
            int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
            int b = clamp((298 * c + 516 * u + 128) >> 8);
            out[j * width + i] = (jint) (0xff000000u | (r << 16) | (g << 8) | b);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, rgb, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yuv, in, JNI_ABORT);
}

/* The grey (Y) pixels of a palm frame to RGBA bytes, as many pixels as the RGBA buffer holds. */
JNIEXPORT void JNICALL Java_android_example_com_ImageUtils_yuv2rgb(JNIEnv *env, jclass cls,
        jbyteArray yuv, jbyteArray rgba)
{
    jsize n = (*env)->GetArrayLength(env, rgba) / 4;
    if ((*env)->GetArrayLength(env, yuv) < n) return;
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, rgba, NULL);
    for (jsize i = 0; i < n; i++) {
        out[4 * i] = out[4 * i + 1] = out[4 * i + 2] = in[i];
        out[4 * i + 3] = (jbyte) 0xff;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, rgba, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yuv, in, JNI_ABORT);
}
