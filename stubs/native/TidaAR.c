/*
 * Stand-in for libTidaAR.so, the ARToolKit NFT wrapper behind com.telmemex.tmall.ear.ar.NativeInterface
 * (SoPrepareManager unzips it from MisAR.zip). A marker is a file named in markers.dat (relative to that
 * file); it is visible in a frame when the file's bytes occur in the frame's luma plane, and its
 * transformation is the translation to where they occur, at the depth of the focal length. The
 * projection is a pinhole camera whose focal length is the frame width, between the planes given to
 * arwStartRunning.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(name) Java_com_telmemex_tmall_ear_ar_NativeInterface_##name
#define MAX 32

static char resdir[1024] = ".";
static int running, width, height, captured;
static float nearPlane, farPlane;
static unsigned char *frame;
static struct { char *path; unsigned char *data; long len; int visible; float trans[16]; } m[MAX];

static void str(JNIEnv *env, jstring s, char *out) {
    const char *chars = (*env)->GetStringUTFChars(env, s, 0);
    snprintf(out, 1024, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void resolve(const char *p, char *out) {
    if (p[0] == '/') snprintf(out, 2048, "%s", p); else snprintf(out, 2048, "%s/%s", resdir, p);
}

static unsigned char *readAll(const char *p, long *len) {
    char full[2048];
    resolve(p, full);
    FILE *f = fopen(full, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    rewind(f);
    unsigned char *d = malloc(*len + 1);
    *len = fread(d, 1, *len, f);
    d[*len] = 0;
    fclose(f);
    return d;
}

static int add(const char *path) {
    long len = 0;
    unsigned char *d = readAll(path, &len);
    if (!d || len == 0) { free(d); return -1; }
    for (int i = 0; i < MAX; i++) if (!m[i].path) {
        m[i].path = strdup(path); m[i].data = d; m[i].len = len; m[i].visible = 0;
        return i;
    }
    free(d);
    return -1;
}

JNIEXPORT jboolean JNICALL F(arwInitialiseAR)(JNIEnv *env, jclass c) { return JNI_TRUE; }

JNIEXPORT jstring JNICALL F(arwGetARToolKitVersion)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "stand-in"); }

JNIEXPORT jboolean JNICALL F(arwChangeToResourcesDir)(JNIEnv *env, jclass c, jstring dir) {
    str(env, dir, resdir);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(arwStartRunning)(JNIEnv *env, jclass c, jstring vconf, jstring cpara, jfloat n, jfloat f) {
    nearPlane = n; farPlane = f; running = 1; width = height = captured = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(arwStopRunning)(JNIEnv *env, jclass c) {
    running = captured = 0;
    for (int i = 0; i < MAX; i++) m[i].visible = 0;
    return JNI_TRUE;
}

JNIEXPORT jfloatArray JNICALL F(arwGetProjectionMatrix)(JNIEnv *env, jclass c) {
    if (!running || width == 0) return NULL;
    float p[16] = {0};
    p[0] = 2.0f; p[5] = 2.0f * width / height;
    p[10] = -(farPlane + nearPlane) / (farPlane - nearPlane); p[11] = -1;
    p[14] = -2 * farPlane * nearPlane / (farPlane - nearPlane);
    jfloatArray a = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, a, 0, 16, p);
    return a;
}

JNIEXPORT jintArray JNICALL F(arwAddMarkers)(JNIEnv *env, jclass c, jstring datPath) {
    char dat[1024];
    long len = 0;
    str(env, datPath, dat);
    char *text = (char *) readAll(dat, &len), *save = NULL, *line;
    if (!text) return NULL;
    int uids[MAX], n = 0, count = -1, field = 0;
    const char *slash = strrchr(dat, '/');
    int dirLen = slash ? (int) (slash - dat) + 1 : 0;
    for (line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        if (line[0] == 0 || line[0] == '#') continue;
        if (count < 0) { count = atoi(line); continue; }
        if (field++ % 2 == 0 && n < count) {   /* a marker's path line, then its type line */
            char path[1024];
            snprintf(path, sizeof path, "%.*s%s", dirLen, dat, line);
            int uid = add(path);
            if (uid >= 0) uids[n++] = uid;
        }
    }
    free(text);
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, uids);
    return a;
}

JNIEXPORT jint JNICALL F(arwAddMarker)(JNIEnv *env, jclass c, jstring cfg) {
    char s[1024];
    str(env, cfg, s);
    char *semi = strchr(s, ';');
    return add(semi ? semi + 1 : s);
}

JNIEXPORT jboolean JNICALL F(arwRemoveMarker)(JNIEnv *env, jclass c, jint uid) {
    if (uid < 0 || uid >= MAX || !m[uid].path) return JNI_FALSE;
    free(m[uid].path); free(m[uid].data);
    m[uid].path = NULL; m[uid].data = NULL;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL F(arwGetNFTMarkerPathname)(JNIEnv *env, jclass c, jint uid) {
    return uid >= 0 && uid < MAX && m[uid].path ? (*env)->NewStringUTF(env, m[uid].path) : NULL;
}

JNIEXPORT jboolean JNICALL F(arwQueryMarkerVisibility)(JNIEnv *env, jclass c, jint uid) {
    return uid >= 0 && uid < MAX && m[uid].path && m[uid].visible;
}

JNIEXPORT jfloatArray JNICALL F(arwQueryMarkerTransformation)(JNIEnv *env, jclass c, jint uid) {
    if (!F(arwQueryMarkerVisibility)(env, c, uid)) return NULL;
    jfloatArray a = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, a, 0, 16, m[uid].trans);
    return a;
}

JNIEXPORT jboolean JNICALL F(arwAcceptVideoImage)(JNIEnv *env, jclass c, jbyteArray image, jint w, jint h, jint idx, jboolean front) {
    if (!running || (*env)->GetArrayLength(env, image) < w * h) return JNI_FALSE;
    frame = realloc(frame, (size_t) w * h);
    (*env)->GetByteArrayRegion(env, image, 0, w * h, (jbyte *) frame);
    width = w; height = h; captured = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(arwCapture)(JNIEnv *env, jclass c) { return running && captured; }

JNIEXPORT jboolean JNICALL F(arwUpdateAR)(JNIEnv *env, jclass c) {
    for (int i = 0; i < MAX; i++) if (m[i].path) {
        unsigned char *hit = memmem(frame, (size_t) width * height, m[i].data, m[i].len);
        m[i].visible = hit != NULL;
        if (hit) {
            long at = hit - frame;
            memset(m[i].trans, 0, sizeof m[i].trans);
            m[i].trans[0] = m[i].trans[5] = m[i].trans[10] = m[i].trans[15] = 1;
            m[i].trans[12] = at % width - width / 2.0f;
            m[i].trans[13] = height / 2.0f - at / width;
            m[i].trans[14] = -width;
        }
    }
    return running;
}
