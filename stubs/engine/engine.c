/*
 * Stand-in for the game engine (libdaltavik.so), which is not rebuilt here. It implements only
 * GameActivity's five native methods, so the app's own Java code runs against it:
 * - a short simulated shader pre-build: nativePrewarm() gives (done << 32) | total, one step
 *   further on each call, and -1 once it is over; nativeLoading() is 1 while it runs, 0 after;
 * - nativeFrames(): frames drawn, a steady 30 per second of wall time since the library loaded;
 * - nativePadConnected() and nativeGyro() keep what they are given.
 * An engine starts with its activity: on Android NativeActivity.onCreate calls into it; here the
 * host's shadow of NativeActivity (stubs/robolectric) calls nativeOnCreate, which starts the
 * pre-build and the frame count afresh.
 */
#include <jni.h>
#include <time.h>

#define PREBUILD_TOTAL 120
#define PREBUILD_STEP 10

static long long done_shaders;
static struct timespec started;
static jboolean pad_connected;
static float gyro_x, gyro_y;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	clock_gettime(CLOCK_MONOTONIC, &started);
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_daltavik_host_ShadowNativeActivity_nativeOnCreate(JNIEnv *env, jclass c) {
	done_shaders = 0;
	clock_gettime(CLOCK_MONOTONIC, &started);
}

JNIEXPORT jint JNICALL Java_com_daltavik_GameActivity_nativeLoading(JNIEnv *env, jclass c) {
	return done_shaders <= PREBUILD_TOTAL ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_com_daltavik_GameActivity_nativePrewarm(JNIEnv *env, jclass c) {
	if (done_shaders > PREBUILD_TOTAL) return -1;
	jlong pack = (jlong) (done_shaders << 32) | PREBUILD_TOTAL;
	done_shaders += PREBUILD_STEP;
	return pack;
}

JNIEXPORT jlong JNICALL Java_com_daltavik_GameActivity_nativeFrames(JNIEnv *env, jclass c) {
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	long long ms = (now.tv_sec - started.tv_sec) * 1000LL + (now.tv_nsec - started.tv_nsec) / 1000000;
	return (jlong) (ms * 30 / 1000);
}

JNIEXPORT void JNICALL Java_com_daltavik_GameActivity_nativePadConnected(JNIEnv *env, jclass c, jboolean on) {
	pad_connected = on;
}

JNIEXPORT void JNICALL Java_com_daltavik_GameActivity_nativeGyro(JNIEnv *env, jclass c, jfloat x, jfloat y) {
	gyro_x = x;
	gyro_y = y;
}
