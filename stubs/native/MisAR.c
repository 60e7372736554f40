/*
 * Stand-in for MisAR.so, the AR square's drawing engine (the natives of
 * com.tmall.wireless.misar.render.ARDrawEngine). It computes its draw results from what it is given:
 * the markers are the files the page's data was unzipped into (<cache dir>/Markers/, a marker's
 * features being its first showMode bytes); a marker is tracked in a camera frame where its features
 * appear in the frame's luma plane. A drawn frame gives the surface viewport, a perspective projection
 * turned by the display rotation, and per tracked marker a model matrix placing it at its spot in the
 * frame (mirrored for the front camera) and the product of both.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define MAX_MARKERS 16
#define FN(name) Java_com_tmall_wireless_misar_render_ARDrawEngine_##name

static char markerDir[512];
static int created, surfaceW, surfaceH, rotation, videoW, videoH, mirror, markerCount;
static struct { char name[256]; unsigned char features[256]; int size, found, x, y; } markers[MAX_MARKERS];

JNIEXPORT jboolean JNICALL FN(nativeCreate)(JNIEnv *env, jclass cls, jobject context) {
    jobject dir = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getCacheDir", "()Ljava/io/File;"));
    jstring path = (*env)->CallObjectMethod(env, dir,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(markerDir, sizeof markerDir, "%s/Markers/", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    markerCount = 0;
    created = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeLoadMarkers)(JNIEnv *env, jclass cls, jint showMode) {
    DIR *dir = opendir(markerDir);
    struct dirent *entry;
    markerCount = 0;
    while (dir != NULL && (entry = readdir(dir)) != NULL && markerCount < MAX_MARKERS) {
        char path[1024];
        FILE *file;
        if (entry->d_name[0] == '.' || strcmp(entry->d_name, "markers.zip") == 0) continue;
        snprintf(path, sizeof path, "%s%s", markerDir, entry->d_name);
        if ((file = fopen(path, "rb")) == NULL) continue;
        markers[markerCount].size = fread(markers[markerCount].features, 1,
                showMode < 1 ? 1 : showMode > 256 ? 256 : showMode, file);
        fclose(file);
        if (markers[markerCount].size == 0) continue;
        snprintf(markers[markerCount].name, sizeof markers[0].name, "%s", entry->d_name);
        strtok(markers[markerCount].name, ".");
        markers[markerCount++].found = 0;
    }
    if (dir != NULL) closedir(dir);
    return created && markerCount > 0;
}

JNIEXPORT jboolean JNICALL FN(nativeVideoInit)(JNIEnv *env, jclass cls, jint w, jint h, jint facing, jboolean mirrored) {
    videoW = w;
    videoH = h;
    mirror = mirrored;
    return created && w > 0 && h > 0;
}

JNIEXPORT void JNICALL FN(nativeVideoFrame)(JNIEnv *env, jclass cls, jbyteArray frame) {
    jsize length = (*env)->GetArrayLength(env, frame);
    jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
    int luma = videoW * videoH < length ? videoW * videoH : length;
    for (int i = 0; i < markerCount; i++) {
        unsigned char *at = memmem(data, luma, markers[i].features, markers[i].size);
        markers[i].found = at != NULL;
        if (at != NULL) {
            markers[i].x = (at - (unsigned char *) data) % videoW + markers[i].size / 2;
            markers[i].y = (at - (unsigned char *) data) / videoW;
        }
    }
    (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
}

static void multiply(const float *a, const float *b, float *out) {
    for (int c = 0; c < 4; c++)
        for (int r = 0; r < 4; r++)
            out[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
}

static jfloatArray floats(JNIEnv *env, const float *values) {
    jfloatArray array = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, array, 0, 16, values);
    return array;
}

JNIEXPORT jboolean JNICALL FN(nativeDrawFrame)(JNIEnv *env, jclass cls, jobject result) {
    if (!created || surfaceW <= 0 || surfaceH <= 0) return JNI_FALSE;
    jclass type = (*env)->GetObjectClass(env, result);
    jint viewport[4] = {0, 0, surfaceW, surfaceH};
    float f = 1.0f / tanf(M_PI / 6), aspect = surfaceH > 0 ? (float) surfaceW / surfaceH : 1;
    float perspective[16] = {f / aspect, 0, 0, 0, 0, f, 0, 0, 0, 0, -1.002f, -1, 0, 0, -0.2002f, 0};
    float c = cosf(rotation * M_PI / 2), s = sinf(rotation * M_PI / 2);
    float turn[16] = {c, s, 0, 0, -s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, projection[16];
    jintArray port = (*env)->NewIntArray(env, 4);
    multiply(perspective, turn, projection);
    (*env)->SetIntArrayRegion(env, port, 0, 4, viewport);
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, type, "cleanContent", "()V"));
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, type, "setCommonParam", "([I[F)V"), port, floats(env, projection));
    for (int i = 0; i < markerCount; i++) {
        float x = 2.0f * markers[i].x / videoW - 1, model[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -2, 1}, mvp[16];
        if (!markers[i].found) continue;
        model[12] = mirror ? -x : x;
        model[13] = 1 - 2.0f * markers[i].y / videoH;
        multiply(projection, model, mvp);
        (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, type, "addMarker", "([F[FLjava/lang/String;)V"),
                floats(env, model), floats(env, mvp), (*env)->NewStringUTF(env, markers[i].name));
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeSurfaceCreated)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL FN(nativeSurfaceChanged)(JNIEnv *env, jclass cls, jint w, jint h) {
    surfaceW = w;
    surfaceH = h;
}

JNIEXPORT void JNICALL FN(nativeDisplayParametersChanged)(JNIEnv *env, jclass cls, jint orientation, jint dpi) {
    rotation = orientation;
}

JNIEXPORT jboolean JNICALL FN(nativeResume)(JNIEnv *env, jclass cls, jboolean watermarkOnly) {
    return created;
}

JNIEXPORT jboolean JNICALL FN(nativePause)(JNIEnv *env, jclass cls) {
    return created;
}

JNIEXPORT jboolean JNICALL FN(nativeBackPressed)(JNIEnv *env, jclass cls) {
    return created;
}

JNIEXPORT jboolean JNICALL FN(nativeDestroy)(JNIEnv *env, jclass cls) {
    created = markerCount = 0;
    return JNI_TRUE;
}
