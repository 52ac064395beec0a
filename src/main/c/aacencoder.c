/*
 * Native side of cn.milalia.recorder.media.FAACEncoder: an AAC-LC encoder over libavcodec's AAC
 * encoder. Input is interleaved 16-bit PCM, one encoder frame (1024 samples per channel) per
 * encode call; a shorter input is padded with silence. Output is raw AAC (no ADTS header); the
 * AudioSpecificConfig comes from getDecoderSpecificInfo. The encoder holds back its first frame,
 * so encode returns 0 (nothing yet) at first, then one AAC frame per call. open returns 0 and
 * close 0 for a failure; encode returns less than 0 for an error (no handle, not a direct buffer,
 * input over one frame, output buffer too small, encoder error).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *packet;
    int channels;
    int64_t pts;
} Aac;

#define AAC(h) ((Aac *) (intptr_t) (h))

static void release(Aac *a) {
    av_packet_free(&a->packet);
    av_frame_free(&a->frame);
    avcodec_free_context(&a->ctx);
    free(a);
}

JNIEXPORT jlong JNICALL Java_cn_milalia_recorder_media_FAACEncoder_open(JNIEnv *env, jobject self,
        jint sampleRate, jint channels, jint bitRate) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    Aac *a;
    if (!codec || sampleRate <= 0 || channels < 1 || channels > 2 || bitRate <= 0) return 0;
    av_log_set_level(AV_LOG_QUIET);
    a = calloc(1, sizeof(Aac));
    a->channels = channels;
    a->ctx = avcodec_alloc_context3(codec);
    a->ctx->sample_rate = sampleRate;
    av_channel_layout_default(&a->ctx->ch_layout, channels);
    a->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    a->ctx->bit_rate = bitRate;
    a->ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(a->ctx, codec, NULL) < 0) {
        release(a);
        return 0;
    }
    a->frame = av_frame_alloc();
    a->frame->nb_samples = a->ctx->frame_size;
    a->frame->format = AV_SAMPLE_FMT_FLTP;
    a->frame->sample_rate = sampleRate;
    av_channel_layout_copy(&a->frame->ch_layout, &a->ctx->ch_layout);
    a->packet = av_packet_alloc();
    if (av_frame_get_buffer(a->frame, 0) < 0) {
        release(a);
        return 0;
    }
    return (jlong) (intptr_t) a;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_FAACEncoder_getMaxPCMBufferSize(JNIEnv *env, jobject self, jlong h) {
    return AAC(h) ? AAC(h)->ctx->frame_size * AAC(h)->channels * 2 : -1;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_FAACEncoder_getMaxACCBufferSize(JNIEnv *env, jobject self, jlong h) {
    /* 6144 bits per channel is AAC's limit for one frame */
    return AAC(h) ? 768 * AAC(h)->channels : -1;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_FAACEncoder_getDecoderSpecificInfo(JNIEnv *env, jobject self,
        jlong h, jobject buffer) {
    Aac *a = AAC(h);
    uint8_t *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!a) return -1;
    if (!p || (*env)->GetDirectBufferCapacity(env, buffer) < a->ctx->extradata_size) return -2;
    memcpy(p, a->ctx->extradata, a->ctx->extradata_size);
    return a->ctx->extradata_size;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_FAACEncoder_encode(JNIEnv *env, jobject self,
        jlong h, jobject in, jint inSize, jobject out) {
    Aac *a = AAC(h);
    const int16_t *pcm = in ? (*env)->GetDirectBufferAddress(env, in) : NULL;
    uint8_t *dst = out ? (*env)->GetDirectBufferAddress(env, out) : NULL;
    int i, c, samples, size;
    if (!a) return -1;
    if (!pcm || !dst) return -2;
    if (inSize < 0 || inSize > a->ctx->frame_size * a->channels * 2
            || inSize > (*env)->GetDirectBufferCapacity(env, in)) return -3;
    if (av_frame_make_writable(a->frame) < 0) return -4;
    samples = inSize / (2 * a->channels);
    for (c = 0; c < a->channels; c++) {
        float *plane = (float *) a->frame->data[c];
        for (i = 0; i < a->ctx->frame_size; i++) {
            plane[i] = i < samples ? pcm[i * a->channels + c] / 32768.0f : 0;
        }
    }
    a->frame->pts = a->pts;
    a->pts += a->ctx->frame_size;
    if (avcodec_send_frame(a->ctx, a->frame) < 0) return -4;
    i = avcodec_receive_packet(a->ctx, a->packet);
    if (i == AVERROR(EAGAIN)) return 0;
    if (i < 0) return -4;
    size = a->packet->size;
    if (size > (*env)->GetDirectBufferCapacity(env, out)) size = -5;
    else memcpy(dst, a->packet->data, size);
    av_packet_unref(a->packet);
    return size;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_FAACEncoder_close(JNIEnv *env, jobject self, jlong h) {
    if (!AAC(h)) return 0;
    release(AAC(h));
    return 1;
}
