/*
 * Stand-in for the native engine (libngine): no game logic and no rendering. Each native method
 * of NgineActivity only logs its call and arguments under the tag "ngine" through
 * android.util.Log, since the JVM has no Android log library.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ACTIVITY(name) Java_com_nornelin_okey_NgineActivity_##name

static void ngine_log(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "ngine");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void ngine_log_strings(JNIEnv *env, const char *format, jstring first, jstring second)
{
    const char *a = (*env)->GetStringUTFChars(env, first, NULL);
    const char *b = (*env)->GetStringUTFChars(env, second, NULL);
    size_t size = strlen(format) + strlen(a) + strlen(b) + 1;
    char message[size];
    snprintf(message, size, format, a, b);
    (*env)->ReleaseStringUTFChars(env, second, b);
    (*env)->ReleaseStringUTFChars(env, first, a);
    ngine_log(env, message);
}

JNIEXPORT void JNICALL ACTIVITY(nativeInit)(JNIEnv *env, jobject self, jstring model, jstring language)
{
    ngine_log_strings(env, "nativeInit model=%s language=%s", model, language);
}

JNIEXPORT void JNICALL ACTIVITY(nativeSurfaceCreate)(JNIEnv *env, jobject self)
{
    ngine_log(env, "nativeSurfaceCreate");
}

JNIEXPORT void JNICALL ACTIVITY(nativeSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height)
{
    char message[64];
    snprintf(message, sizeof message, "nativeSurfaceChanged %dx%d", (int) width, (int) height);
    ngine_log(env, message);
}

JNIEXPORT void JNICALL ACTIVITY(nativeRender)(JNIEnv *env, jobject self)
{
    ngine_log(env, "nativeRender");
}

JNIEXPORT void JNICALL ACTIVITY(nativeSurfaceContextDestroyed)(JNIEnv *env, jobject self)
{
    ngine_log(env, "nativeSurfaceContextDestroyed");
}

static void ngine_log_vector(JNIEnv *env, const char *name, jfloat x, jfloat y, jfloat z)
{
    char message[128];
    snprintf(message, sizeof message, "%s %g %g %g", name, x, y, z);
    ngine_log(env, message);
}

JNIEXPORT void JNICALL ACTIVITY(nativeGyroscope)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    ngine_log_vector(env, "nativeGyroscope", x, y, z);
}

JNIEXPORT void JNICALL ACTIVITY(nativeAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    ngine_log_vector(env, "nativeAccelerometer", x, y, z);
}

JNIEXPORT void JNICALL ACTIVITY(nativeTouch)(JNIEnv *env, jobject self, jint type, jint action_index,
        jintArray pointer_ids, jfloatArray xs, jfloatArray ys, jfloatArray pressures)
{
    jsize count = (*env)->GetArrayLength(env, pointer_ids);
    jint *ids = (*env)->GetIntArrayElements(env, pointer_ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    jfloat *p = (*env)->GetFloatArrayElements(env, pressures, NULL);
    size_t size = 64 + 96 * (size_t) count;
    char message[size];
    int used = snprintf(message, size, "nativeTouch type=%d index=%d", (int) type, (int) action_index);
    for (jsize i = 0; i < count; ++i)
        used += snprintf(message + used, size - used, " [id=%d x=%g y=%g pressure=%g]", (int) ids[i], x[i], y[i], p[i]);
    (*env)->ReleaseFloatArrayElements(env, pressures, p, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pointer_ids, ids, JNI_ABORT);
    ngine_log(env, message);
}

JNIEXPORT void JNICALL ACTIVITY(nativePluginHandleThreadSafe)(JNIEnv *env, jobject self, jstring name, jstring message)
{
    ngine_log_strings(env, "nativePluginHandle %s %s", name, message);
}
