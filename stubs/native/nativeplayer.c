/* Stand-in for the native cloud-phone player behind com.caldalor.player.core.NativePlayer: keeps the
 * handle, listener and properties it is given, logs each call through android.util.Log (tag
 * "NativePlayer") and answers success; a pad JSON without a sessionId is reported to the listener
 * as a connection error (onPlayError). */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PROPS 16

typedef struct {
    jobject listener;
    jobject property;
    int started;
    int count;
    char keys[MAX_PROPS][32];
    int values[MAX_PROPS];
} player_t;

static jclass log_class;

static void log_line(JNIEnv *env, const char *text) {
    jmethodID info = (*env)->GetStaticMethodID(env, log_class, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log_class, info, (*env)->NewStringUTF(env, "NativePlayer"),
                                (*env)->NewStringUTF(env, text));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return -1;
    }
    log_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
    return JNI_VERSION_1_6;
}

#define FN(name) Java_com_caldalor_player_core_NativePlayer_##name
#define P ((player_t *) (intptr_t) handle)

JNIEXPORT jboolean JNICALL FN(globalNativeInit)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jint JNICALL FN(nativeGetVersionCode)(JNIEnv *env, jclass cls) { return 1; }
JNIEXPORT jstring JNICALL FN(nativeGetVersionName)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "1.0-standin"); }

JNIEXPORT jlong JNICALL FN(nativeInit)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(player_t));
}

JNIEXPORT void JNICALL FN(nativeFinalize)(JNIEnv *env, jobject self, jlong handle) {
    if (!P) return;
    if (P->listener) (*env)->DeleteGlobalRef(env, P->listener);
    if (P->property) (*env)->DeleteGlobalRef(env, P->property);
    free(P);
}

JNIEXPORT void JNICALL FN(nativeSetListener)(JNIEnv *env, jobject self, jobject listener, jlong handle) {
    if (P->listener) (*env)->DeleteGlobalRef(env, P->listener);
    P->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}

static jint start(JNIEnv *env, jstring pad, jobject property, jlong handle) {
    const char *json = (*env)->GetStringUTFChars(env, pad, NULL);
    const char *id = strstr(json, "\"sessionId\"");
    char text[160];
    snprintf(text, sizeof text, "start %s", id ? "ok" : "without sessionId");
    (*env)->ReleaseStringUTFChars(env, pad, json);
    log_line(env, text);
    if (P->property) (*env)->DeleteGlobalRef(env, P->property);
    P->property = property ? (*env)->NewGlobalRef(env, property) : NULL;
    P->started = 1;
    if (!id && P->listener) {
        jclass cls = (*env)->GetObjectClass(env, P->listener);
        jmethodID onError = (*env)->GetMethodID(env, cls, "onPlayError", "(IIILjava/lang/String;)V");
        if (onError) {
            (*env)->CallVoidMethod(env, P->listener, onError, 1, 0, -1, (*env)->NewStringUTF(env, "sessionId missing"));
        } else {
            (*env)->ExceptionClear(env);
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeStart)(JNIEnv *env, jobject self, jstring pad, jstring url, jobject property, jlong handle) {
    return start(env, pad, property, handle);
}

JNIEXPORT jint JNICALL FN(nativeStartEx)(JNIEnv *env, jobject self, jstring pad, jstring url, jstring appData, jobject property, jlong handle) {
    return start(env, pad, property, handle);
}

JNIEXPORT jint JNICALL FN(nativeStop)(JNIEnv *env, jobject self, jlong handle) {
    P->started = 0;
    log_line(env, "stop");
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeSetProperty)(JNIEnv *env, jobject self, jstring key, jint value, jlong handle) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    int i = 0;
    while (i < P->count && strcmp(P->keys[i], name) != 0) i++;
    if (i < MAX_PROPS) {
        snprintf(P->keys[i], sizeof P->keys[i], "%s", name);
        P->values[i] = value;
        if (i == P->count) P->count++;
    }
    char text[64];
    snprintf(text, sizeof text, "property %s %d", name, value);
    (*env)->ReleaseStringUTFChars(env, key, name);
    log_line(env, text);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeSendKeyCode)(JNIEnv *env, jobject self, jint type, jint code, jint meta, jlong handle) {
    char text[64];
    snprintf(text, sizeof text, "keycode %d %d %d", type, code, meta);
    log_line(env, text);
    return P->started ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(nativeSendKeyEvent)(JNIEnv *env, jobject self, jint action, jint key, jlong handle) {
    char text[64];
    snprintf(text, sizeof text, "key %d %d", action, key);
    log_line(env, text);
    return P->started ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(nativeSendTouchEvent)(JNIEnv *env, jobject self, jint action, jint count, jintArray xs, jintArray ys, jfloatArray pressures, jlong handle) {
    char text[64];
    jint x = 0, y = 0;
    if (count > 0) {
        (*env)->GetIntArrayRegion(env, xs, 0, 1, &x);
        (*env)->GetIntArrayRegion(env, ys, 0, 1, &y);
    }
    snprintf(text, sizeof text, "touch %d %d %d,%d", action, count, x, y);
    log_line(env, text);
    return P->started ? 0 : -1;
}
