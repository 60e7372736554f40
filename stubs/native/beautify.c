/* Stand-in for the beauty engine's makeup library (libbeautify.so) used by
 * com.tmall.wireless.magicmirror.render.beautyengine.BeautifyEngine. setCosmeticParam accepts
 * len model files joined by ';' when each can be read. realCosmeticByVideo2 makes an NV21 frame
 * from the given one: each luma byte y becomes y + (255 - y) * k / 2, k the mean of the weights
 * (0 to 1); the chroma bytes are copied. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_com_tmall_wireless_magicmirror_render_beautyengine_BeautifyEngine_setCosmeticParam(
        JNIEnv *env, jclass cls, jstring path, jint len) {
    const char *paths = (*env)->GetStringUTFChars(env, path, NULL);
    char name[4096];
    int count = 0, ok = 1;
    for (const char *p = paths; *p != '\0'; count++) {
        size_t n = strcspn(p, ";");
        snprintf(name, sizeof name, "%.*s", (int) n, p);
        FILE *file = fopen(name, "rb");
        ok = ok && file != NULL;
        if (file != NULL) fclose(file);
        p += n + (p[n] == ';');
    }
    (*env)->ReleaseStringUTFChars(env, path, paths);
    return ok && count == len ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_tmall_wireless_magicmirror_render_beautyengine_BeautifyEngine_realCosmeticByVideo2(
        JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jfloatArray params, jint size, jbyteArray result) {
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    jfloat *weights = (*env)->GetFloatArrayElements(env, params, NULL);
    float k = 0;
    for (int i = 0; i < size; i++) k += weights[i] / size;
    k = k < 0 ? 0 : k > 1 ? 1 : k;
    for (int i = 0; i < width * height; i++) {
        int y = (unsigned char) in[i];
        out[i] = (jbyte) (y + (int) ((255 - y) * k / 2));
    }
    memcpy(out + width * height, in + width * height, (size_t) (width * height / 2));
    (*env)->ReleaseFloatArrayElements(env, params, weights, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
}
