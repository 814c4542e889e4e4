/*
 * STAND-IN for the palm camera's lens correction library (libzkpalmveindistort,
 * com.quanetia.biometric.ZKBioPalmVeinDistort): takes the barrel distortion of the palm camera's
 * lens out of a grey frame of 480 columns, in place. The lens shows a point at radius r (1 = half
 * the diagonal) at r(1 - K r^2), as the camera stand-in (com.serenegiant.usb.UVCCamera) does.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define COLUMNS 480
#define LENS_K 0.04

/* Rounded to the nearest pixel; -1 for anything left of pixel 0. */
static int pixel(double v) { return v < -0.5 ? -1 : (int) (v + 0.5); }

static double root(double v) {
    double r = v > 1 ? v : 1;
    for (int i = 0; i < 40; i++) r = (r + v / r) / 2;
    return r;
}

JNIEXPORT void JNICALL Java_com_quanetia_biometric_ZKBioPalmVeinDistort_distort(JNIEnv *env, jobject thiz, jbyteArray data)
{
    if (data == NULL) return;
    jsize n = (*env)->GetArrayLength(env, data);
    int rows = n / COLUMNS;
    if (rows == 0 || rows * COLUMNS != n) return;
    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *seen = malloc(n);
    if (pixels == NULL || seen == NULL) {
        free(seen);
        if (pixels != NULL) (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
        return;
    }
    memcpy(seen, pixels, n);
    double cx = (COLUMNS - 1) / 2.0, cy = (rows - 1) / 2.0, half = root(cx * cx + cy * cy);
    for (int y = 0, i = 0; y < rows; y++) {
        for (int x = 0; x < COLUMNS; x++, i++) {
            double dx = (x - cx) / half, dy = (y - cy) / half, f = 1 - LENS_K * (dx * dx + dy * dy);
            int sx = pixel(cx + dx * f * half), sy = pixel(cy + dy * f * half);
            pixels[i] = (sx >= 0 && sx < COLUMNS && sy >= 0 && sy < rows) ? seen[sy * COLUMNS + sx] : 0;
        }
    }
    free(seen);
    (*env)->ReleaseByteArrayElements(env, data, pixels, 0);
}
