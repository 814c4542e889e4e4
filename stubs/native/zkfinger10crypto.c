/*
 * STAND-IN for libzkfinger10crypto, the fingerprint algorithm library: the natives of
 * com.quanetia.zkfinger.FingerprintServiceCrypto the app calls, handed to stubs.finger.FingerprintEngine.
 */
#define STANDIN "stubs/finger/FingerprintEngine"
#include "standin.h"

#define FN(name) JNICALL Java_com_quanetia_zkfinger_FingerprintServiceCrypto_##name

JNIEXPORT jint FN(init)(JNIEnv *env, jclass c, jintArray maxSize) {
    return CALL(Int, "init", "([I)I", maxSize);
}

JNIEXPORT jint FN(version)(JNIEnv *env, jclass c, jbyteArray out) {
    return CALL(Int, "version", "([B)I", out);
}

JNIEXPORT jint FN(clear)(JNIEnv *env, jclass c) {
    return CALL(Int, "clear", "()I");
}

JNIEXPORT jint FN(extract)(JNIEnv *env, jclass c, jbyteArray image, jint w, jint h, jbyteArray t, jintArray len) {
    return CALL(Int, "extract", "([BII[B[I)I", image, w, h, t, len);
}

JNIEXPORT jint FN(merge)(JNIEnv *env, jclass c, jbyteArray t1, jbyteArray t2, jbyteArray t3, jbyteArray out) {
    return CALL(Int, "merge", "([B[B[B[B)I", t1, t2, t3, out);
}

JNIEXPORT jint FN(verify)(JNIEnv *env, jclass c, jbyteArray t1, jbyteArray t2) {
    return CALL(Int, "verify", "([B[B)I", t1, t2);
}

JNIEXPORT jint FN(identify)(JNIEnv *env, jclass c, jbyteArray t, jbyteArray out, jint threshold, jint count) {
    return CALL(Int, "identify", "([B[BII)I", t, out, threshold, count);
}

JNIEXPORT jint FN(save)(JNIEnv *env, jclass c, jbyteArray t, jstring id) {
    return CALL(Int, "save", "([BLjava/lang/String;)I", t, id);
}

JNIEXPORT jint FN(del)(JNIEnv *env, jclass c, jstring id) {
    return CALL(Int, "del", "(Ljava/lang/String;)I", id);
}

JNIEXPORT jint FN(verifyId)(JNIEnv *env, jclass c, jbyteArray t, jstring id) {
    return CALL(Int, "verifyId", "([BLjava/lang/String;)I", t, id);
}

/* the stand-in has no sensor to check, so it never calls back */
JNIEXPORT void FN(SetCallBack)(JNIEnv *env, jclass c, jobject callback) {
}

JNIEXPORT void FN(ResetCallBack)(JNIEnv *env, jclass c, jobject callback) {
}
