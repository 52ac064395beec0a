/*
 * Native side of cn.milalia.recorder.media.X264Encoder, over libx264. Input frames are I420 in a
 * direct buffer (width * height * 3 / 2 bytes) with a time stamp in µs. Output is Annex-B: start()
 * queues SPS + PPS as a codec-config frame (flag 2), and each encoded frame is queued with its time
 * stamp and flag 1 when it is a key frame; readFrame hands them out in order. The encoder runs
 * with zero latency (no B-frames, no look-ahead), so a frame comes out of each encode.
 * open returns 0 and start/stop/close 0 for a failure; encode, readFrame and flush return less
 * than 0 for an error (no handle or not started, not a direct buffer, buffer too small).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

typedef struct Frame {
    struct Frame *next;
    uint8_t *data;
    int size, flags;
    int64_t pts;
} Frame;

typedef struct {
    x264_t *enc;
    int width, height, started, lastFlags;
    int64_t lastPts;
    Frame *head, *tail;
} Encoder;

#define ENC(h) ((Encoder *) (intptr_t) (h))

static void queue(Encoder *e, const uint8_t *data, int size, int64_t pts, int flags) {
    Frame *f = calloc(1, sizeof(Frame));
    f->data = malloc(size);
    memcpy(f->data, data, size);
    f->size = size;
    f->pts = pts;
    f->flags = flags;
    if (e->tail) e->tail->next = f; else e->head = f;
    e->tail = f;
}

static int encode(Encoder *e, x264_picture_t *in) {
    x264_nal_t *nals;
    int count;
    x264_picture_t out;
    int size = x264_encoder_encode(e->enc, &nals, &count, in, &out);
    if (size > 0) queue(e, nals[0].p_payload, size, out.i_pts, out.b_keyframe ? 1 : 0);
    return size;
}

JNIEXPORT jlong JNICALL Java_cn_milalia_recorder_media_X264Encoder_open(JNIEnv *env, jobject self,
        jint width, jint height, jint bitRate, jint frameRate, jint keyFrameInterval) {
    x264_param_t p;
    if (width <= 0 || height <= 0 || (width | height) & 1 || bitRate <= 0 || frameRate <= 0) return 0;
    if (x264_param_default_preset(&p, "ultrafast", "zerolatency") < 0) return 0;
    p.i_csp = X264_CSP_I420;
    p.i_width = width;
    p.i_height = height;
    p.i_fps_num = frameRate;
    p.i_fps_den = 1;
    p.i_timebase_num = 1;
    p.i_timebase_den = 1000000;
    p.b_vfr_input = 0; /* rate control by frame rate: no frame held back for the next time stamp */
    p.i_keyint_max = keyFrameInterval > 0 ? keyFrameInterval : frameRate;
    p.rc.i_rc_method = X264_RC_ABR;
    p.rc.i_bitrate = bitRate / 1000 > 0 ? bitRate / 1000 : 1;
    p.rc.i_vbv_max_bitrate = p.rc.i_bitrate;
    p.rc.i_vbv_buffer_size = p.rc.i_bitrate;
    p.b_repeat_headers = 0;
    p.b_annexb = 1;
    p.i_threads = 1;
    p.i_log_level = X264_LOG_NONE;
    if (x264_param_apply_profile(&p, "baseline") < 0) return 0;
    Encoder *e = calloc(1, sizeof(Encoder));
    e->enc = x264_encoder_open(&p);
    if (!e->enc) {
        free(e);
        return 0;
    }
    e->width = width;
    e->height = height;
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_X264Encoder_start(JNIEnv *env, jobject self, jlong h) {
    Encoder *e = ENC(h);
    x264_nal_t *nals;
    int count, i;
    uint8_t config[1024];
    int size = 0;
    if (!e) return 0;
    if (e->started) return 1;
    if (x264_encoder_headers(e->enc, &nals, &count) < 0) return 0;
    for (i = 0; i < count; i++) {
        if ((nals[i].i_type == NAL_SPS || nals[i].i_type == NAL_PPS) && size + nals[i].i_payload <= (int) sizeof(config)) {
            memcpy(config + size, nals[i].p_payload, nals[i].i_payload);
            size += nals[i].i_payload;
        }
    }
    queue(e, config, size, 0, 2);
    e->started = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_X264Encoder_encode(JNIEnv *env, jobject self,
        jlong h, jobject buffer, jlong pts) {
    Encoder *e = ENC(h);
    x264_picture_t pic;
    int luma;
    uint8_t *p;
    if (!e || !e->started) return -1;
    p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!p) return -2;
    luma = e->width * e->height;
    if ((*env)->GetDirectBufferCapacity(env, buffer) < luma * 3 / 2) return -3;
    x264_picture_init(&pic);
    pic.img.i_csp = X264_CSP_I420;
    pic.img.i_plane = 3;
    pic.img.plane[0] = p;
    pic.img.plane[1] = p + luma;
    pic.img.plane[2] = p + luma + luma / 4;
    pic.img.i_stride[0] = e->width;
    pic.img.i_stride[1] = pic.img.i_stride[2] = e->width / 2;
    pic.i_pts = pts;
    return encode(e, &pic) < 0 ? -4 : 0;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_X264Encoder_readFrame(JNIEnv *env, jobject self,
        jlong h, jobject buffer, jint outSize) {
    Encoder *e = ENC(h);
    Frame *f;
    uint8_t *p;
    if (!e) return -1;
    if (!(f = e->head)) return 0;
    p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!p) return -2;
    if (outSize < f->size || (*env)->GetDirectBufferCapacity(env, buffer) < f->size) return -3;
    memcpy(p, f->data, f->size);
    e->lastPts = f->pts;
    e->lastFlags = f->flags;
    e->head = f->next;
    if (!e->head) e->tail = NULL;
    int size = f->size;
    free(f->data);
    free(f);
    return size;
}

JNIEXPORT jlong JNICALL Java_cn_milalia_recorder_media_X264Encoder_readPresentation(JNIEnv *env, jobject self, jlong h) {
    return ENC(h) ? ENC(h)->lastPts : -1;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_X264Encoder_readFlag(JNIEnv *env, jobject self, jlong h) {
    return ENC(h) ? ENC(h)->lastFlags : -1;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_X264Encoder_flush(JNIEnv *env, jobject self, jlong h) {
    Encoder *e = ENC(h);
    int frames = 0;
    if (!e || !e->started) return -1;
    while (x264_encoder_delayed_frames(e->enc) > 0 && encode(e, NULL) >= 0) frames++;
    return frames;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_X264Encoder_stop(JNIEnv *env, jobject self, jlong h) {
    Encoder *e = ENC(h);
    if (!e || !e->started) return 0;
    e->started = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_X264Encoder_close(JNIEnv *env, jobject self, jlong h) {
    Encoder *e = ENC(h);
    if (!e) return 0;
    while (e->head) {
        Frame *f = e->head;
        e->head = f->next;
        free(f->data);
        free(f);
    }
    x264_encoder_close(e->enc);
    free(e);
    return 1;
}
