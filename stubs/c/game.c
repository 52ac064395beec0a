/*
 * Stand-in for a Cocos2d-x game's C++ side of the recorder (the game is not rebuilt here): the two
 * natives Cocos2DRecorder declares. Each call is handed to the stand-in activity's
 * Cocos2dxActivity.gameReceived as "onStateChange(listener, state)" or
 * "onPlatformSelected(notifyId, key, video path)". Built by the pom into libgame.
 */
#include <jni.h>
#include <stdio.h>

static void tell(JNIEnv *env, const char *call) {
    jclass activity = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxActivity");
    jmethodID received = (*env)->GetStaticMethodID(env, activity, "gameReceived", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, activity, received, (*env)->NewStringUTF(env, call));
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_impl_Cocos2DRecorder_onStateChange(
        JNIEnv *env, jobject recorder, jint listener, jint state) {
    char call[64];
    snprintf(call, sizeof call, "onStateChange(%d, %d)", listener, state);
    tell(env, call);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_impl_Cocos2DRecorder_onPlatformSelected(
        JNIEnv *env, jobject recorder, jint notifyId, jstring key, jobject video) {
    jclass mp4 = (*env)->GetObjectClass(env, video);
    jmethodID getLocalPath = (*env)->GetMethodID(env, mp4, "getLocalPath", "()Ljava/lang/String;");
    jstring path = (*env)->CallObjectMethod(env, video, getLocalPath);
    const char *keyText = (*env)->GetStringUTFChars(env, key, NULL);
    const char *pathText = (*env)->GetStringUTFChars(env, path, NULL);
    char call[1024];
    snprintf(call, sizeof call, "onPlatformSelected(%d, %s, %s)", notifyId, keyText, pathText);
    (*env)->ReleaseStringUTFChars(env, key, keyText);
    (*env)->ReleaseStringUTFChars(env, path, pathText);
    tell(env, call);
}
