/* Stand-in for the outside AR SDK's native renderer (not ours): the native side of
 * DalteNixContentVideo. Nothing is drawn; create hands out a non-zero handle, the rest do nothing. */
#include <jni.h>
#include "com_daltenix_DalteNixContentVideo.h"

static jlong next_handle = 0;

JNIEXPORT jlong JNICALL Java_com_daltenix_DalteNixContentVideo_createNativeVideoContent(JNIEnv *env, jobject self) {
    return ++next_handle;
}

JNIEXPORT void JNICALL Java_com_daltenix_DalteNixContentVideo_destroyNativeVideoContent(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_daltenix_DalteNixContentVideo_drawNativeVideoContentWithItemPose(
        JNIEnv *env, jobject self, jfloatArray matrix, jfloatArray projection, jint mvp_handle) {
}

JNIEXPORT void JNICALL Java_com_daltenix_DalteNixContentVideo_updateNativeVideoContent(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_daltenix_DalteNixContentVideo_setNativeTouchEvent(JNIEnv *env, jobject self, jint event) {
}

JNIEXPORT void JNICALL Java_com_daltenix_DalteNixContentVideo_updateNativeContentVideoAttribs(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_daltenix_DalteNixContentVideo_stopVideoNative(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_daltenix_DalteNixContentVideo_onVideoLoadedNative(
        JNIEnv *env, jobject self, jint content_id, jint width, jint height) {
}
