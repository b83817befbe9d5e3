/*
 * Stand-in for the game engine's native library (libriven), which MainActivity loads.
 * It implements only OptionsActivity's native callbacks: it keeps the values it receives
 * and prints each call through android.util.Log (tag "RivenEngine"), for example
 * "onTransitionSeek 40" or "onRestartGame". No game runs here.
 */
#include <jni.h>
#include <stdio.h>

static int transitionValue = -1;
static int interactionValue = -1;
static int restartCount = 0;

static void print(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "RivenEngine"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_obvilor_riven_OptionsActivity_setOnInteractionSeek(JNIEnv *env, jclass cls) {
    print(env, "setOnInteractionSeek");
}

JNIEXPORT void JNICALL Java_com_obvilor_riven_OptionsActivity_setOnTransitionSeek(JNIEnv *env, jclass cls) {
    print(env, "setOnTransitionSeek");
}

JNIEXPORT void JNICALL Java_com_obvilor_riven_OptionsActivity_onInteractionSeek(JNIEnv *env, jclass cls, jint value) {
    char message[64];
    interactionValue = value;
    snprintf(message, sizeof message, "onInteractionSeek %d", interactionValue);
    print(env, message);
}

JNIEXPORT void JNICALL Java_com_obvilor_riven_OptionsActivity_onTransitionSeek(JNIEnv *env, jclass cls, jint value) {
    char message[64];
    transitionValue = value;
    snprintf(message, sizeof message, "onTransitionSeek %d", transitionValue);
    print(env, message);
}

JNIEXPORT void JNICALL Java_com_obvilor_riven_OptionsActivity_onRestartGame(JNIEnv *env, jclass cls) {
    restartCount++;
    print(env, "onRestartGame");
}
