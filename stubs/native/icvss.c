/*
 * Stand-in for libicvss, the vendor's native media and transport library, which can't be had.
 * It implements every native method of com.brivaro.icvss.jni so that the SDK runs on this machine:
 * creates return non-zero handles that keep a global reference to their listener, gather reports
 * this machine's loopback address with a real UDP port, punch, permit, peer creation and video start
 * call their listeners back at once, and capture writes a plain one-colour BMP image of the asked
 * size. No media is sent or played.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define LOOPBACK "127.0.0.1"

typedef struct {
    jobject listener;
    jobject surface;
    char *relay_ip;
    int relay_port;
    int udp_fd;
    jlong channel;
    int video_record, video_play, audio_record, audio_play, voice_call;
    int audio_play_paused, audio_record_paused, started;
} handle_t;

static int global_refs = 0;

static handle_t *H(jlong h) { return (handle_t *) (intptr_t) h; }

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jlong make(JNIEnv *env, jobject listener) {
    handle_t *h = calloc(1, sizeof(handle_t));
    h->udp_fd = -1;
    if (listener != NULL) h->listener = (*env)->NewGlobalRef(env, listener);
    return (jlong) (intptr_t) h;
}

static void destroy(JNIEnv *env, jlong p) {
    handle_t *h = H(p);
    if (h == NULL) return;
    if (h->listener != NULL) (*env)->DeleteGlobalRef(env, h->listener);
    if (h->surface != NULL) (*env)->DeleteGlobalRef(env, h->surface);
    if (h->udp_fd >= 0) close(h->udp_fd);
    free(h->relay_ip);
    free(h);
}

/* calls a void method of the listener; sig describes the arguments that follow */
static void call(JNIEnv *env, jobject listener, const char *name, const char *sig, ...) {
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, listener, m, args);
    va_end(args);
}

static void permit(JNIEnv *env, handle_t *h) {
    jstring ip = h->relay_ip ? (*env)->NewStringUTF(env, h->relay_ip) : NULL;
    call(env, h->listener, "onPermitSuccess", "(Ljava/lang/String;I)V", ip, (jint) h->relay_port);
}

/* Global */
JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_Global_init(JNIEnv *env, jclass c) { global_refs++; return 0; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_Global_fini(JNIEnv *env, jclass c) { global_refs--; }

/* TransportP2P */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativeCreate(JNIEnv *env, jobject o, jint controlling, jobject l) {
    return make(env, l);
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativeDestroy(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }
JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativeGather(JNIEnv *env, jobject o, jlong p, jstring stunip, jint stunport) {
    handle_t *h = H(p);
    if (h == NULL) return -1;
    struct sockaddr_in addr;
    socklen_t len = sizeof(addr);
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (h->udp_fd < 0) {
        h->udp_fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (h->udp_fd < 0 || bind(h->udp_fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
            call(env, h->listener, "onError", "(I)V", (jint) 4500);
            return -1;
        }
    }
    getsockname(h->udp_fd, (struct sockaddr *) &addr, &len);
    jint port = ntohs(addr.sin_port);
    jstring host = (*env)->NewStringUTF(env, LOOPBACK);
    jstring srv = (*env)->NewStringUTF(env, LOOPBACK);
    call(env, h->listener, "onGatherSuccess", "(Ljava/lang/String;ILjava/lang/String;I)V", host, port, srv, port);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_TransportP2P_nativePunch(JNIEnv *env, jobject o, jlong p, jstring hip, jint hport, jstring sip, jint sport) {
    if (H(p) == NULL) return -1;
    call(env, H(p)->listener, "onPunchSuccess", "()V");
    return 0;
}

/* TransportTurnClient */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeCreate(JNIEnv *env, jobject o, jstring ip, jint port, jstring peer, jobject l) {
    jlong p = make(env, l);
    H(p)->relay_ip = copy_string(env, ip);
    H(p)->relay_port = port;
    return p;
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeDestroy(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeSetCredential(JNIEnv *env, jobject o, jlong p, jstring u, jstring pw) {}
JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_TransportTurnClient_nativeStart(JNIEnv *env, jobject o, jlong p) {
    if (H(p) == NULL) return -1;
    permit(env, H(p));
    return 0;
}

/* TransportTurnPeer */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportTurnPeer_nativeCreate(JNIEnv *env, jobject o, jstring ip, jint port, jobject l) {
    jlong p = make(env, l);
    call(env, l, "onSuccess", "()V");
    return p;
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportTurnPeer_nativeDestroy(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }

/* TransportRelayClient */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportRelayClient_nativeCreate(JNIEnv *env, jobject o, jstring ip, jint port, jstring peer, jstring id, jobject l) {
    jlong p = make(env, l);
    H(p)->relay_ip = copy_string(env, ip);
    H(p)->relay_port = port;
    return p;
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportRelayClient_nativeDestroy(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }
JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_TransportRelayClient_nativeStart(JNIEnv *env, jobject o, jlong p) {
    if (H(p) == NULL) return -1;
    permit(env, H(p));
    return 0;
}

/* TransportRelayPeer */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportRelayPeer_nativeCreate(JNIEnv *env, jobject o, jstring ip, jint port, jstring id, jobject l) {
    jlong p = make(env, l);
    call(env, l, "onSuccess", "()V");
    return p;
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportRelayPeer_nativeDestroy(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }

/* TransportLanPeer */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportLanPeer_nativeCreate(JNIEnv *env, jobject o, jstring dev, jstring ip, jint port, jobject l) {
    jlong p = make(env, l);
    call(env, l, "onSuccess", "()V");
    return p;
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportLanPeer_nativeDestroy(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }

/* TransportLanServer */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeCreateServer(JNIEnv *env, jobject o) { return make(env, NULL); }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeDestroyServer(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeAcquire(JNIEnv *env, jobject o, jlong server, jstring ip, jobject l) {
    return server == 0 ? 0 : make(env, l);
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_TransportLanServer_nativeRelease(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }

/* VideoCall */
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeCreate(JNIEnv *env, jobject o) { return make(env, NULL); }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeUseVoiceCall(JNIEnv *env, jobject o, jlong p, jboolean f) { H(p)->voice_call = f; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeSetChannel(JNIEnv *env, jobject o, jlong p, jlong ch) { H(p)->channel = ch; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeEnableVideoRecord(JNIEnv *env, jobject o, jlong p, jboolean f) { H(p)->video_record = f; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeEnableVideoPlay(JNIEnv *env, jobject o, jlong p, jboolean f) { H(p)->video_play = f; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeEnableAudioRecord(JNIEnv *env, jobject o, jlong p, jboolean f) { H(p)->audio_record = f; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeEnableAudioPlay(JNIEnv *env, jobject o, jlong p, jboolean f) { H(p)->audio_play = f; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativePauseAudioPlay(JNIEnv *env, jobject o, jlong p) { H(p)->audio_play_paused = 1; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeResumeAudioPlay(JNIEnv *env, jobject o, jlong p) { H(p)->audio_play_paused = 0; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativePauseAudioRecord(JNIEnv *env, jobject o, jlong p) { H(p)->audio_record_paused = 1; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeResumeAudioRecord(JNIEnv *env, jobject o, jlong p) { H(p)->audio_record_paused = 0; }
JNIEXPORT jlong JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativePrepare(JNIEnv *env, jobject o, jlong p, jobject l) {
    handle_t *h = H(p);
    if (h->listener != NULL) (*env)->DeleteGlobalRef(env, h->listener);
    h->listener = l == NULL ? NULL : (*env)->NewGlobalRef(env, l);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeStart(JNIEnv *env, jobject o, jlong p) {
    handle_t *h = H(p);
    if (h->channel == 0) return -1;
    h->started = 1;
    call(env, h->listener, "onVideoDataPlaying", "()V");
    return 0;
}
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeStop(JNIEnv *env, jobject o, jlong p) { if (H(p)) H(p)->started = 0; }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeDestroy(JNIEnv *env, jobject o, jlong p) { destroy(env, p); }
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeSetSurface(JNIEnv *env, jobject o, jlong p, jobject s) {
    if (H(p)->surface != NULL) (*env)->DeleteGlobalRef(env, H(p)->surface);
    H(p)->surface = s == NULL ? NULL : (*env)->NewGlobalRef(env, s);
}
JNIEXPORT jbyteArray JNICALL Java_com_brivaro_icvss_jni_VideoCall_testSurface(JNIEnv *env, jclass c) {
    return (*env)->NewByteArray(env, 0);
}

static void put16(unsigned char *b, int v) { b[0] = v; b[1] = v >> 8; }
static void put32(unsigned char *b, int v) { b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24; }

/* writes a width x height 24-bit BMP of one grey colour at filename */
JNIEXPORT void JNICALL Java_com_brivaro_icvss_jni_VideoCall_nativeCapture(JNIEnv *env, jclass c, jstring filename, jint width, jint height, jlong p) {
    if (filename == NULL || width <= 0 || height <= 0) return;
    char *path = copy_string(env, filename);
    FILE *f = fopen(path, "wb");
    free(path);
    if (f == NULL) return;
    int row = (width * 3 + 3) & ~3;
    unsigned char head[54];
    memset(head, 0, sizeof(head));
    head[0] = 'B'; head[1] = 'M';
    put32(head + 2, 54 + row * height);
    put32(head + 10, 54);
    put32(head + 14, 40);
    put32(head + 18, width);
    put32(head + 22, height);
    put16(head + 26, 1);
    put16(head + 28, 24);
    put32(head + 34, row * height);
    fwrite(head, 1, sizeof(head), f);
    unsigned char *line = malloc(row);
    memset(line, 0x80, row);
    for (int y = 0; y < height; y++) fwrite(line, 1, row, f);
    free(line);
    fclose(f);
}
