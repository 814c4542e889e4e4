/*
 * STAND-IN for libzkfv, the finger vein algorithm library: the natives of
 * com.quanetia.biometric.ZKBioFV the app calls, handed to stubs.finger.VeinEngine with the ZKBioFV.
 */
#define STANDIN "stubs/finger/VeinEngine"
#include "standin.h"

#define FN(name) JNICALL Java_com_quanetia_biometric_ZKBioFV_##name
#define FV "Lcom/quanetia/biometric/ZKBioFV;"
#define STR "Ljava/lang/String;"

JNIEXPORT jlong FN(init)(JNIEnv *env, jobject fv, jint w, jint h, jstring db) {
    return CALL(Long, "init", "(" FV "II" STR ")J", fv, w, h, db);
}

JNIEXPORT jstring FN(extract)(JNIEnv *env, jobject fv, jbyteArray image) {
    return CALL(Object, "extract", "(" FV "[B)" STR, fv, image);
}

JNIEXPORT jint FN(verify)(JNIEnv *env, jobject fv, jstring t1, jstring t2) {
    return CALL(Int, "verify", "(" FV STR STR ")I", fv, t1, t2);
}

JNIEXPORT jint FN(dbReset)(JNIEnv *env, jobject fv) {
    return CALL(Int, "dbReset", "(" FV ")I", fv);
}

JNIEXPORT jint FN(dbDel)(JNIEnv *env, jobject fv, jstring name) {
    return CALL(Int, "dbDel", "(" FV STR ")I", fv, name);
}

JNIEXPORT jint FN(dbSet)(JNIEnv *env, jobject fv, jstring name, jobjectArray templates) {
    return CALL(Int, "dbSet", "(" FV STR "[" STR ")I", fv, name, templates);
}

JNIEXPORT jobjectArray FN(dbGet)(JNIEnv *env, jobject fv, jstring name) {
    return CALL(Object, "dbGet", "(" FV STR ")[" STR, fv, name);
}

JNIEXPORT jstring FN(dbIdentify)(JNIEnv *env, jobject fv, jstring t, jint baseScore, jint maxCount) {
    return CALL(Object, "dbIdentify", "(" FV STR "II)" STR, fv, t, baseScore, maxCount);
}

JNIEXPORT jint FN(getParem)(JNIEnv *env, jobject fv, jint i) {
    return CALL(Int, "getParem", "(" FV "I)I", fv, i);
}

JNIEXPORT jint FN(setParam)(JNIEnv *env, jobject fv, jint i, jint value) {
    return CALL(Int, "setParam", "(" FV "II)I", fv, i, value);
}

/* the stand-in has no sensor to check, so it never calls back */
JNIEXPORT void FN(SetCallBack)(JNIEnv *env, jclass c, jobject callback) {
}

JNIEXPORT void FN(ResetCallBack)(JNIEnv *env, jclass c, jobject callback) {
}
