/*
 * STAND-IN for the palm vein engine library (libzkpalmvein): JNI glue that forwards each native
 * method of com.quanetia.biometric.ZKBioPalmVein that the code calls to the Java stand-in
 * com.quanetia.biometric.PalmVeinEngine (stubs/java), with the engine handle that init keeps in
 * the object's handle field.
 */
#include <jni.h>

#define ENGINE "com/quanetia/biometric/PalmVeinEngine"
#define PALM "Lcom/quanetia/biometric/ZKBioPalmVein;"
#define STRING "Ljava/lang/String;"

static jclass engine(JNIEnv *env) { return (*env)->FindClass(env, ENGINE); }

static jfieldID handleField(JNIEnv *env, jobject thiz)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "handle", "J");
}

static jlong handle(JNIEnv *env, jobject thiz) { return (*env)->GetLongField(env, thiz, handleField(env, thiz)); }

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

JNIEXPORT jlong JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_init(JNIEnv *env, jobject thiz, jint width, jint height, jstring dbFile)
{
    jclass cls = engine(env);
    jlong h = (*env)->CallStaticLongMethod(env, cls, method(env, cls, "init", "(II" STRING ")J"), width, height, dbFile);
    (*env)->SetLongField(env, thiz, handleField(env, thiz), h);
    return h;
}

JNIEXPORT void JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_finish(JNIEnv *env, jobject thiz)
{
    jclass cls = engine(env);
    (*env)->CallStaticVoidMethod(env, cls, method(env, cls, "finish", "(J)V"), handle(env, thiz));
    (*env)->SetLongField(env, thiz, handleField(env, thiz), 0);
}

JNIEXPORT jstring JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_extract(JNIEnv *env, jobject thiz, jbyteArray image, jint flag)
{
    jclass cls = engine(env);
    return (*env)->CallStaticObjectMethod(env, cls, method(env, cls, "extract", "(J" PALM "[BI)" STRING),
            handle(env, thiz), thiz, image, flag);
}

JNIEXPORT jint JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_verify(JNIEnv *env, jobject thiz, jstring t1, jstring t2)
{
    jclass cls = engine(env);
    return (*env)->CallStaticIntMethod(env, cls, method(env, cls, "verify", "(J" STRING STRING ")I"), handle(env, thiz), t1, t2);
}

JNIEXPORT jint JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_dbCount(JNIEnv *env, jobject thiz)
{
    jclass cls = engine(env);
    return (*env)->CallStaticIntMethod(env, cls, method(env, cls, "dbCount", "(J)I"), handle(env, thiz));
}

JNIEXPORT jint JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_dbReset(JNIEnv *env, jobject thiz)
{
    jclass cls = engine(env);
    return (*env)->CallStaticIntMethod(env, cls, method(env, cls, "dbReset", "(J)I"), handle(env, thiz));
}

JNIEXPORT jint JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_dbSet(JNIEnv *env, jobject thiz, jstring name, jobjectArray templates)
{
    jclass cls = engine(env);
    return (*env)->CallStaticIntMethod(env, cls, method(env, cls, "dbSet", "(J" STRING "[" STRING ")I"),
            handle(env, thiz), name, templates);
}

JNIEXPORT jobjectArray JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_dbGet(JNIEnv *env, jobject thiz, jstring name)
{
    jclass cls = engine(env);
    return (*env)->CallStaticObjectMethod(env, cls, method(env, cls, "dbGet", "(J" STRING ")[" STRING), handle(env, thiz), name);
}

JNIEXPORT jstring JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_dbIdentify(JNIEnv *env, jobject thiz, jstring template, jint baseScore, jint maxCount)
{
    jclass cls = engine(env);
    return (*env)->CallStaticObjectMethod(env, cls, method(env, cls, "dbIdentify", "(J" PALM STRING "II)" STRING),
            handle(env, thiz), thiz, template, baseScore, maxCount);
}

JNIEXPORT jint JNICALL Java_com_quanetia_biometric_ZKBioPalmVein_getParem(JNIEnv *env, jobject thiz, jint id)
{
    jclass cls = engine(env);
    return (*env)->CallStaticIntMethod(env, cls, method(env, cls, "getParem", "(JI)I"), handle(env, thiz), id);
}
