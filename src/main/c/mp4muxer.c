/*
 * Native side of cn.milalia.recorder.media.Mp4Muxer: writes an MP4 file with one H.264 video track
 * and one AAC audio track, plus a comment in the file's metadata (udta/meta/ilst, "\251cmt").
 * Encoded samples go into one mdat as they arrive; their sizes, offsets and times are kept in memory
 * and the moov box is written after the mdat at stop. Video comes in Annex-B form (start codes, as
 * MediaCodec and x264 give it) and is stored length-prefixed, with SPS/PPS moved into the avcC box;
 * audio comes as raw AAC frames. Flags: 2 = codec config, 1 = key frame. Samples written between
 * pauseRecord and resumeRecord are dropped (the time stamps given already leave the pause out).
 * Writes return 0, or less than 0 for an error (no handle, not started, not a direct buffer, bad
 * size, I/O).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint32_t *sizes;
    uint64_t *offsets;
    int64_t *times;
    uint8_t *sync;
    int count, cap;
} Samples;

typedef struct {
    int width, height, fps, rate, channels;
    char *path;
    char *comment;
    FILE *file;
    uint64_t mdatStart, offset;
    int started, paused;
    uint8_t sps[256], pps[256], asc[16];
    int spsLen, ppsLen, ascLen;
    Samples video, audio;
} Muxer;

typedef struct {
    uint8_t *d;
    size_t len, cap;
} Buf;

#define MUX(h) ((Muxer *) (intptr_t) (h))

static void put(Buf *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 256;
        b->d = realloc(b->d, b->cap);
    }
    memcpy(b->d + b->len, p, n);
    b->len += n;
}

static void u8(Buf *b, unsigned v) { uint8_t c = (uint8_t) v; put(b, &c, 1); }
static void u16(Buf *b, unsigned v) { u8(b, v >> 8); u8(b, v); }
static void u32(Buf *b, uint32_t v) { u16(b, v >> 16); u16(b, v & 0xffff); }
static void u64(Buf *b, uint64_t v) { u32(b, (uint32_t) (v >> 32)); u32(b, (uint32_t) v); }
static void zeros(Buf *b, int n) { while (n-- > 0) u8(b, 0); }

static size_t box(Buf *b, const char *type) {
    size_t at = b->len;
    u32(b, 0);
    put(b, type, 4);
    return at;
}

static size_t fullbox(Buf *b, const char *type, int version, uint32_t flags) {
    size_t at = box(b, type);
    u32(b, ((uint32_t) version << 24) | flags);
    return at;
}

static void end(Buf *b, size_t at) {
    uint32_t n = (uint32_t) (b->len - at);
    b->d[at] = n >> 24; b->d[at + 1] = n >> 16; b->d[at + 2] = n >> 8; b->d[at + 3] = n;
}

static void matrix(Buf *b) {
    u32(b, 0x10000); u32(b, 0); u32(b, 0);
    u32(b, 0); u32(b, 0x10000); u32(b, 0);
    u32(b, 0); u32(b, 0); u32(b, 0x40000000);
}

static void add_sample(Samples *s, uint64_t offset, uint32_t size, int64_t time, int sync) {
    if (s->count == s->cap) {
        s->cap = s->cap * 2 + 64;
        s->sizes = realloc(s->sizes, s->cap * sizeof(uint32_t));
        s->offsets = realloc(s->offsets, s->cap * sizeof(uint64_t));
        s->times = realloc(s->times, s->cap * sizeof(int64_t));
        s->sync = realloc(s->sync, s->cap);
    }
    s->sizes[s->count] = size;
    s->offsets[s->count] = offset;
    s->times[s->count] = time;
    s->sync[s->count] = (uint8_t) sync;
    s->count++;
}

static void free_samples(Samples *s) {
    free(s->sizes); free(s->offsets); free(s->times); free(s->sync);
    memset(s, 0, sizeof(Samples));
}

/* Sample durations in the track's time scale: video from the time stamps (µs), the last one a
 * frame at fps; audio one AAC frame (1024 samples) each. */
static uint32_t sample_delta(Muxer *m, Samples *s, int i, int video) {
    if (!video) return 1024;
    int64_t d = i + 1 < s->count ? (s->times[i + 1] - s->times[i]) * 90 / 1000 : 90000 / (m->fps > 0 ? m->fps : 30);
    return d > 0 ? (uint32_t) d : 1;
}

static void write_esds(Buf *b, Muxer *m) {
    size_t at = fullbox(b, "esds", 0, 0);
    int dsi = 2 + m->ascLen, dcd = 2 + 13 + dsi, es = 3 + dcd + 3;
    u8(b, 0x03); u8(b, es); u16(b, 2); u8(b, 0);
    u8(b, 0x04); u8(b, 13 + dsi); u8(b, 0x40); u8(b, 0x15);
    u8(b, 0); u16(b, 0); u32(b, 128000); u32(b, 64000);
    u8(b, 0x05); u8(b, m->ascLen); put(b, m->asc, m->ascLen);
    u8(b, 0x06); u8(b, 1); u8(b, 0x02);
    end(b, at);
}

static void write_stsd(Buf *b, Muxer *m, int video) {
    size_t stsd = fullbox(b, "stsd", 0, 0), entry, avcc;
    u32(b, 1);
    if (video) {
        entry = box(b, "avc1");
        zeros(b, 6); u16(b, 1); zeros(b, 16);
        u16(b, m->width); u16(b, m->height);
        u32(b, 0x00480000); u32(b, 0x00480000); u32(b, 0); u16(b, 1);
        zeros(b, 32); u16(b, 0x18); u16(b, 0xffff);
        avcc = box(b, "avcC");
        u8(b, 1); u8(b, m->sps[1]); u8(b, m->sps[2]); u8(b, m->sps[3]); u8(b, 0xff);
        u8(b, 0xe1); u16(b, m->spsLen); put(b, m->sps, m->spsLen);
        u8(b, 1); u16(b, m->ppsLen); put(b, m->pps, m->ppsLen);
        end(b, avcc);
    } else {
        entry = box(b, "mp4a");
        zeros(b, 6); u16(b, 1); zeros(b, 8);
        u16(b, m->channels); u16(b, 16); u32(b, 0);
        u32(b, m->rate > 0xffff ? 0 : (uint32_t) m->rate << 16);
        write_esds(b, m);
    }
    end(b, entry);
    end(b, stsd);
}

static uint64_t write_trak(Buf *b, Muxer *m, int video) {
    Samples *s = video ? &m->video : &m->audio;
    uint32_t scale = video ? 90000 : (uint32_t) m->rate;
    uint64_t duration = 0;
    int i, runs = 0, syncs = 0, wide = 0;
    for (i = 0; i < s->count; i++) {
        duration += sample_delta(m, s, i, video);
        if (i == 0 || sample_delta(m, s, i, video) != sample_delta(m, s, i - 1, video)) runs++;
        syncs += s->sync[i];
        if (s->offsets[i] > 0xffffffffu) wide = 1;
    }
    uint64_t movie = duration * 1000 / scale;

    size_t trak = box(b, "trak"), at;
    at = fullbox(b, "tkhd", 0, 3);
    u32(b, 0); u32(b, 0); u32(b, video ? 1 : 2); u32(b, 0); u32(b, (uint32_t) movie);
    zeros(b, 8); u16(b, 0); u16(b, 0); u16(b, video ? 0 : 0x100); u16(b, 0);
    matrix(b);
    u32(b, video ? (uint32_t) m->width << 16 : 0); u32(b, video ? (uint32_t) m->height << 16 : 0);
    end(b, at);

    size_t mdia = box(b, "mdia");
    at = fullbox(b, "mdhd", 0, 0);
    u32(b, 0); u32(b, 0); u32(b, scale); u32(b, (uint32_t) duration); u16(b, 0x55c4); u16(b, 0);
    end(b, at);
    at = fullbox(b, "hdlr", 0, 0);
    u32(b, 0); put(b, video ? "vide" : "soun", 4); zeros(b, 12);
    put(b, video ? "VideoHandler" : "SoundHandler", 13);
    end(b, at);

    size_t minf = box(b, "minf");
    if (video) { at = fullbox(b, "vmhd", 0, 1); zeros(b, 8); }
    else { at = fullbox(b, "smhd", 0, 0); zeros(b, 4); }
    end(b, at);
    size_t dinf = box(b, "dinf"), dref = fullbox(b, "dref", 0, 0);
    u32(b, 1);
    end(b, fullbox(b, "url ", 0, 1));
    end(b, dref);
    end(b, dinf);

    size_t stbl = box(b, "stbl");
    write_stsd(b, m, video);
    at = fullbox(b, "stts", 0, 0);
    u32(b, runs);
    for (i = 0; i < s->count;) {
        uint32_t delta = sample_delta(m, s, i, video), n = 0;
        while (i < s->count && sample_delta(m, s, i, video) == delta) { n++; i++; }
        u32(b, n); u32(b, delta);
    }
    end(b, at);
    if (video) {
        at = fullbox(b, "stss", 0, 0);
        u32(b, syncs);
        for (i = 0; i < s->count; i++) if (s->sync[i]) u32(b, i + 1);
        end(b, at);
    }
    at = fullbox(b, "stsz", 0, 0);
    u32(b, 0); u32(b, s->count);
    for (i = 0; i < s->count; i++) u32(b, s->sizes[i]);
    end(b, at);
    at = fullbox(b, "stsc", 0, 0);
    u32(b, 1); u32(b, 1); u32(b, 1); u32(b, 1);
    end(b, at);
    at = fullbox(b, wide ? "co64" : "stco", 0, 0);
    u32(b, s->count);
    for (i = 0; i < s->count; i++) {
        if (wide) u64(b, s->offsets[i]); else u32(b, (uint32_t) s->offsets[i]);
    }
    end(b, at);
    end(b, stbl);
    end(b, minf);
    end(b, mdia);
    end(b, trak);
    return movie;
}

static void write_moov(Buf *b, Muxer *m) {
    int video = m->video.count > 0 && m->spsLen > 0 && m->ppsLen > 0;
    int audio = m->audio.count > 0 && m->ascLen > 0 && m->rate > 0;
    Buf tracks = {0};
    uint64_t duration = 0, d;
    if (video) duration = write_trak(&tracks, m, 1);
    if (audio && (d = write_trak(&tracks, m, 0)) > duration) duration = d;

    size_t moov = box(b, "moov"), at;
    at = fullbox(b, "mvhd", 0, 0);
    u32(b, 0); u32(b, 0); u32(b, 1000); u32(b, (uint32_t) duration);
    u32(b, 0x10000); u16(b, 0x100); zeros(b, 10);
    matrix(b);
    zeros(b, 24); u32(b, 3);
    end(b, at);
    if (tracks.len) put(b, tracks.d, tracks.len);
    free(tracks.d);
    if (m->comment) {
        size_t udta = box(b, "udta"), meta = fullbox(b, "meta", 0, 0), ilst, cmt, data;
        at = fullbox(b, "hdlr", 0, 0);
        u32(b, 0); put(b, "mdir", 4); put(b, "appl", 4); zeros(b, 9);
        end(b, at);
        ilst = box(b, "ilst");
        cmt = box(b, "\251cmt");
        data = box(b, "data");
        u32(b, 1); u32(b, 0); put(b, m->comment, strlen(m->comment));
        end(b, data);
        end(b, cmt);
        end(b, ilst);
        end(b, meta);
        end(b, udta);
    }
    end(b, moov);
}

static int write_out(Muxer *m, const void *p, size_t n) {
    if (fwrite(p, 1, n, m->file) != n) return -5;
    m->offset += n;
    return 0;
}

/* Finds the next Annex-B start code at or after i; returns its position, or n. */
static int next_start(const uint8_t *p, int i, int n) {
    for (; i + 2 < n; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) return i;
    }
    return n;
}

static int write_video(Muxer *m, const uint8_t *p, int n, int64_t time, int flags) {
    uint64_t start = m->offset;
    uint32_t size = 0;
    int sync = flags & 1, i = next_start(p, 0, n);
    if (i == n) i = -3; /* no start code: the whole buffer is one NAL unit */
    while (i < n) {
        int s = i + 3, e = next_start(p, s, n), len;
        len = e - s;
        while (e < n && len > 0 && p[s + len - 1] == 0) len--; /* the 4-byte start code's zero */
        if (len > 0) {
            int type = p[s] & 0x1f;
            if (type == 7 && len <= (int) sizeof(m->sps)) { memcpy(m->sps, p + s, len); m->spsLen = len; }
            else if (type == 8 && len <= (int) sizeof(m->pps)) { memcpy(m->pps, p + s, len); m->ppsLen = len; }
            else if (type != 9 && !(flags & 2)) {
                uint8_t be[4] = { len >> 24, len >> 16, len >> 8, len };
                if (write_out(m, be, 4) || write_out(m, p + s, len)) return -5;
                size += 4 + len;
                if (type == 5) sync = 1;
            }
        }
        i = e;
    }
    if (size > 0) add_sample(&m->video, start, size, time, sync);
    return 0;
}

static void stop_file(Muxer *m) {
    Buf moov = {0};
    uint64_t mdat = m->offset - m->mdatStart;
    uint8_t be[8];
    int i;
    write_moov(&moov, m);
    write_out(m, moov.d, moov.len);
    free(moov.d);
    for (i = 0; i < 8; i++) be[i] = (uint8_t) (mdat >> (56 - 8 * i));
    fseek(m->file, (long) m->mdatStart + 8, SEEK_SET);
    fwrite(be, 1, 8, m->file);
    fclose(m->file);
    m->file = NULL;
    m->started = 0;
}

static const uint8_t *buffer_of(JNIEnv *env, jobject buffer, jint size) {
    const uint8_t *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (p && (size < 0 || size > (*env)->GetDirectBufferCapacity(env, buffer))) return NULL;
    return p;
}

JNIEXPORT jlong JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_initialize(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Muxer));
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_setVideoConfig(JNIEnv *env, jobject self,
        jlong h, jint width, jint height, jint fps) {
    Muxer *m = MUX(h);
    if (m) { m->width = width; m->height = height; m->fps = fps; }
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_setAudioConfig(JNIEnv *env, jobject self,
        jlong h, jint rate, jint channels) {
    Muxer *m = MUX(h);
    if (m) { m->rate = rate; m->channels = channels; }
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_setRecordFile(JNIEnv *env, jobject self,
        jlong h, jstring path) {
    Muxer *m = MUX(h);
    if (!m || !path) return;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    free(m->path);
    m->path = strdup(s);
    (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_startRecord(JNIEnv *env, jobject self, jlong h) {
    static const uint8_t head[] = {
        0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
        'i', 's', 'o', 'm', 'a', 'v', 'c', '1',
        0, 0, 0, 1, 'm', 'd', 'a', 't', 0, 0, 0, 0, 0, 0, 0, 0 };
    Muxer *m = MUX(h);
    if (!m || m->started) return;
    m->file = m->path ? fopen(m->path, "wb") : NULL;
    if (!m->file) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "cannot open the output file");
        return;
    }
    m->offset = 0;
    m->mdatStart = 24;
    write_out(m, head, sizeof(head));
    m->started = 1;
    m->paused = 0;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_stopRecord(JNIEnv *env, jobject self, jlong h) {
    Muxer *m = MUX(h);
    if (m && m->started) stop_file(m);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_pauseRecord(JNIEnv *env, jobject self, jlong h) {
    if (MUX(h)) MUX(h)->paused = 1;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_resumeRecord(JNIEnv *env, jobject self, jlong h) {
    if (MUX(h)) MUX(h)->paused = 0;
}

JNIEXPORT jboolean JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_setComments(JNIEnv *env, jobject self,
        jlong h, jstring info) {
    Muxer *m = MUX(h);
    if (!m || !info) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, info, NULL);
    free(m->comment);
    m->comment = strdup(s);
    (*env)->ReleaseStringUTFChars(env, info, s);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_writeVideoBuffer(JNIEnv *env, jobject self,
        jlong h, jobject buffer, jint size, jlong time, jint flags) {
    Muxer *m = MUX(h);
    const uint8_t *p = buffer_of(env, buffer, size);
    if (!m || !m->started) return -1;
    if (!p) return -2;
    return m->paused ? 0 : write_video(m, p, size, time, flags);
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_writeAudioBuffer(JNIEnv *env, jobject self,
        jlong h, jobject buffer, jint size, jlong time, jint flags) {
    Muxer *m = MUX(h);
    const uint8_t *p = buffer_of(env, buffer, size);
    if (!m || !m->started) return -1;
    if (!p) return -2;
    if (m->paused || size == 0) return 0;
    if (flags & 2) {
        m->ascLen = size < (int) sizeof(m->asc) ? size : (int) sizeof(m->asc);
        memcpy(m->asc, p, m->ascLen);
        return 0;
    }
    uint64_t start = m->offset;
    if (write_out(m, p, size)) return -5;
    add_sample(&m->audio, start, (uint32_t) size, time, 1);
    return 0;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_Mp4Muxer_releaseRecord(JNIEnv *env, jobject self, jlong h) {
    Muxer *m = MUX(h);
    if (!m) return;
    if (m->file) fclose(m->file);
    free_samples(&m->video);
    free_samples(&m->audio);
    free(m->path);
    free(m->comment);
    free(m);
}
