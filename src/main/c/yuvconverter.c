/*
 * Native side of cn.milalia.recorder.media.YUVConverter, over libyuv. RGBA here is the byte order
 * R, G, B, A in memory (libyuv calls it ABGR); RGB565 is little-endian 16-bit. The outputs are
 * packed planes of width * height * 3 / 2 bytes. The handle keeps scratch room for the U and V
 * planes that RGB565 to NV12 goes through. A call whose buffers are not direct or too small does
 * nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libyuv.h>

typedef struct {
    uint8_t *scratch;
    size_t size;
} Converter;

static int buffers(JNIEnv *env, jobject in, jlong inSize, jobject out, jint w, jint h, uint8_t **src, uint8_t **dst) {
    *src = in ? (*env)->GetDirectBufferAddress(env, in) : NULL;
    *dst = out ? (*env)->GetDirectBufferAddress(env, out) : NULL;
    return *src && *dst && w > 0 && h > 0 && (*env)->GetDirectBufferCapacity(env, in) >= inSize
            && (*env)->GetDirectBufferCapacity(env, out) >= (jlong) w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
}

JNIEXPORT jlong JNICALL Java_cn_milalia_recorder_media_YUVConverter_nativeNew(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Converter));
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_YUVConverter_rgbaToI420(JNIEnv *env, jclass cls,
        jlong h, jobject in, jobject out, jint w, jint ht, jint stride) {
    uint8_t *src, *dst;
    int cw = (w + 1) / 2;
    if (!buffers(env, in, (jlong) stride * ht, out, w, ht, &src, &dst) || stride < w * 4) return;
    ABGRToI420(src, stride, dst, w, dst + w * ht, cw, dst + w * ht + cw * ((ht + 1) / 2), cw, w, ht);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_YUVConverter_rgbaToNv21(JNIEnv *env, jclass cls,
        jlong h, jobject in, jobject out, jint w, jint ht, jint stride) {
    uint8_t *src, *dst;
    if (!buffers(env, in, (jlong) stride * ht, out, w, ht, &src, &dst) || stride < w * 4) return;
    ABGRToNV21(src, stride, dst, w, dst + w * ht, 2 * ((w + 1) / 2), w, ht);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_YUVConverter_rgb565ToI420(JNIEnv *env, jclass cls,
        jlong h, jobject in, jobject out, jint w, jint ht) {
    uint8_t *src, *dst;
    int cw = (w + 1) / 2;
    if (!buffers(env, in, (jlong) w * 2 * ht, out, w, ht, &src, &dst)) return;
    RGB565ToI420(src, w * 2, dst, w, dst + w * ht, cw, dst + w * ht + cw * ((ht + 1) / 2), cw, w, ht);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_media_YUVConverter_rgb565ToNv12(JNIEnv *env, jclass cls,
        jlong h, jobject in, jobject out, jint w, jint ht) {
    Converter *c = (Converter *) (intptr_t) h;
    uint8_t *src, *dst;
    int cw = (w + 1) / 2, ch = (ht + 1) / 2;
    size_t need = (size_t) 2 * cw * ch;
    if (!c || !buffers(env, in, (jlong) w * 2 * ht, out, w, ht, &src, &dst)) return;
    if (c->size < need) {
        free(c->scratch);
        c->scratch = malloc(need);
        c->size = need;
    }
    RGB565ToI420(src, w * 2, dst, w, c->scratch, cw, c->scratch + cw * ch, cw, w, ht);
    MergeUVPlane(c->scratch, cw, c->scratch + cw * ch, cw, dst + w * ht, 2 * cw, cw, ch);
}
