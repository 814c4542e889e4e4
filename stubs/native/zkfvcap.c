/*
 * STAND-IN for libzkfvcap, the finger vein sensor's capture library: the natives of
 * com.quanetia.android.biometric.ZKFVCap the app calls, handed to stubs.finger.VeinSensor.
 */
#define STANDIN "stubs/finger/VeinSensor"
#include "standin.h"

#define FN(name) JNICALL Java_com_quanetia_android_biometric_ZKFVCap_##name

JNIEXPORT jlong FN(openDevice)(JNIEnv *env, jclass c, jobject usb) {
    return CALL(Long, "openDevice", "(Ljava/lang/Object;)J", usb);
}

JNIEXPORT jint FN(closeDevice)(JNIEnv *env, jclass c, jlong device) {
    return CALL(Int, "closeDevice", "(J)I", device);
}

JNIEXPORT jint FN(captureEx)(JNIEnv *env, jclass c, jlong device, jbyteArray fp, jintArray fpLength,
                             jbyteArray vein, jintArray veinLength) {
    return CALL(Int, "captureEx", "(J[B[I[B[I)I", device, fp, fpLength, vein, veinLength);
}

JNIEXPORT jint FN(getParameter)(JNIEnv *env, jclass c, jlong device, jint code, jbyteArray value, jintArray size) {
    return CALL(Int, "getParameter", "(JI[B[I)I", device, code, value, size);
}
