/*
 * JNI glue of the native stand-ins: each native method hands its arguments to the static method of
 * the same name of the Java stand-in class STANDIN (stubs/java), which does the work. FindClass in
 * a native method uses the class loader of the method's class, which also loaded the stand-in.
 */
#include <jni.h>

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, STANDIN);
}

/* calls STANDIN.name (Java signature sig), returning a T (Int, Long, Object, Void) */
#define CALL(T, name, sig, ...) \
    (*env)->CallStatic##T##Method(env, standin(env), \
            (*env)->GetStaticMethodID(env, standin(env), name, sig), ##__VA_ARGS__)
