/* Stand-in for the beauty engine's face model library (libface_cosmetic.so) used by
 * com.tmall.wireless.magicmirror.render.beautyengine.BeautifyEngine: the face model loads when its
 * file can be read and is not empty, for a preview of positive size; the rotation must be a right angle;
 * nothing is kept, so destroy has nothing to free. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL Java_com_tmall_wireless_magicmirror_render_beautyengine_BeautifyEngine_initFaceModel(
        JNIEnv *env, jclass cls, jstring path, jint width, jint height) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    int loaded = file != NULL && fgetc(file) != EOF && width > 0 && height > 0;
    if (file != NULL) fclose(file);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_tmall_wireless_magicmirror_render_beautyengine_BeautifyEngine_setRotate(
        JNIEnv *env, jclass cls, jint rotate) {
    return rotate % 90 == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_tmall_wireless_magicmirror_render_beautyengine_BeautifyEngine_destroy(
        JNIEnv *env, jclass cls) {
}
