/*
 * Stand-in for the face detection library behind com.tmall.wireless.face.FaceJni (loaded by
 * unnamed.FacePlugin as "FaceJni"). The face is the bounding box of the frame's luma (Y plane)
 * pixels at or above the detection model's threshold, when at least its minimum count of them
 * are, laid where the preview shows it: a front camera's frame mirrored (u -> 1 - u), then
 * turned clockwise as the display orientation CameraUtils sets for the usual mountings (back 90,
 * front 270 degrees) turns it, (1 - direction) quarter turns, direction being the display's
 * rotation (Surface.ROTATION_*); the box is then scaled to the view. The 68 landmarks are the
 * normal or the yaw landmark model's template (x y pairs within the box), chosen by the
 * classifier model's minimum width/height ratio of a frontal face. Models are plain text: detect
 * "threshold minPixels", landmark 136 numbers, classifier "ratio".
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    float detect[2], normal[136], yaw[136], ratio;
} Module;

static int readModel(JNIEnv *env, jstring path, float *out, int n) {
    int i = 0;
    if (path == NULL) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    while (i < n && fscanf(f, "%f", &out[i]) == 1) i++;
    fclose(f);
    return i == n;
}

JNIEXPORT jlong JNICALL Java_com_tmall_wireless_face_FaceJni_nInitFaceModule(JNIEnv *env, jobject self,
        jstring fd, jstring ldNormal, jstring ldYaw, jstring classifier) {
    Module *m = malloc(sizeof(Module));
    if (readModel(env, fd, m->detect, 2) && readModel(env, ldNormal, m->normal, 136)
            && readModel(env, ldYaw, m->yaw, 136) && readModel(env, classifier, &m->ratio, 1)) {
        return (jlong) (intptr_t) m;
    }
    free(m);
    return 0;
}

JNIEXPORT void JNICALL Java_com_tmall_wireless_face_FaceJni_nDeInitFaceModule(JNIEnv *env, jobject self, jlong handle) {
    free((Module *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_com_tmall_wireless_face_FaceJni_nGetSupportMaxFaceNum(JNIEnv *env, jobject self, jlong handle) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_tmall_wireless_face_FaceJni_nGetSupportMaxFeatureNum(JNIEnv *env, jobject self, jlong handle) {
    return 68;
}

JNIEXPORT jint JNICALL Java_com_tmall_wireless_face_FaceJni_nDetectFaceAndLandmark(JNIEnv *env, jobject self, jlong handle,
        jint w, jint h, jint direction, jboolean front, jbyteArray yuv, jintArray faceRect, jfloatArray landmarks,
        jint viewWidth, jint viewHeight) {
    Module *m = (Module *) (intptr_t) handle;
    jbyte *y = (*env)->GetByteArrayElements(env, yuv, NULL);
    int x0 = w, y0 = h, x1 = -1, y1 = -1, count = 0;
    for (int r = 0; r < h; r++) {
        for (int c = 0; c < w; c++) {
            if ((uint8_t) y[r * w + c] >= m->detect[0]) {
                count++;
                if (c < x0) x0 = c;
                if (c > x1) x1 = c;
                if (r < y0) y0 = r;
                if (r > y1) y1 = r;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuv, y, JNI_ABORT);
    if (count == 0 || count < m->detect[1]) return 0;

    float u0 = (float) x0 / w, u1 = (float) (x1 + 1) / w, v0 = (float) y0 / h, v1 = (float) (y1 + 1) / h, t;
    if (front) {
        t = u0; u0 = 1 - u1; u1 = 1 - t;
    }
    for (int q = (5 - direction) % 4; q > 0; q--) { /* (u, v) -> (1 - v, u) */
        t = u0; u0 = 1 - v1; v1 = u1; u1 = 1 - v0; v0 = t;
    }
    jint rect[4] = { u0 * viewWidth, v0 * viewHeight, (u1 - u0) * viewWidth, (v1 - v0) * viewHeight };
    float *template = rect[2] >= m->ratio * rect[3] ? m->normal : m->yaw, marks[136];
    for (int i = 0; i < 68; i++) {
        marks[2 * i] = rect[0] + template[2 * i] * rect[2];
        marks[2 * i + 1] = rect[1] + template[2 * i + 1] * rect[3];
    }
    (*env)->SetIntArrayRegion(env, faceRect, 0, 4, rect);
    (*env)->SetFloatArrayRegion(env, landmarks, 0, 136, marks);
    return 1;
}
