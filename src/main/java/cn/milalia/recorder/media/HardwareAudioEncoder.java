/*
 * AAC encoder over the device's MediaCodec. isSupported tells whether the device lists an AAC
 * encoder (Robolectric lists none, so AudioEncoder then uses the native FAACEncoder). encode feeds
 * 16-bit PCM and hands each output to the MediaOutput, the codec config first (flag 2), stamped
 * nanoTime / 1000 minus the paused time. start records the codec's name in RecorderConfig.
 * findEncoder and drain also serve RecordingSession's MediaCodec video encoder.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import cn.milalia.core.biz.RecorderConfig;
import cn.milalia.recorder.MediaOutput;

import java.nio.ByteBuffer;

public class HardwareAudioEncoder {
    private static final String AAC = "audio/mp4a-latm";
    private MediaCodec codec;
    private int bitRate;
    private int channels;
    private int sampleRate;

    public static boolean isSupported() {
        return findEncoder(AAC, -1) != null;
    }

    /** The name of an encoder for this type that takes this color format (any when -1), or null. */
    static String findEncoder(String mime, int colorFormat) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            for (String type : info.isEncoder() ? info.getSupportedTypes() : new String[0]) {
                if (type.equalsIgnoreCase(mime)) {
                    if (colorFormat == -1) {
                        return info.getName();
                    }
                    for (int format : info.getCapabilitiesForType(type).colorFormats) {
                        if (format == colorFormat) {
                            return info.getName();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hands each output buffer the codec has ready to the output; waits up to timeoutUs for one.
     * Returns true at the end of the stream.
     */
    static boolean drain(MediaCodec codec, MediaOutput output, boolean video, long timeoutUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        while ((index = codec.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue; // the output format or buffers changed
            }
            ByteBuffer buffer = codec.getOutputBuffers()[index];
            buffer.position(info.offset);
            ByteBuffer data = buffer.slice();
            if (video) {
                output.onVideo(data, info.size, info.presentationTimeUs,
                        info.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_KEY_FRAME));
            } else {
                output.onAudio(data, info.size, info.presentationTimeUs,
                        info.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_KEY_FRAME));
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
        return false;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void start() throws Throwable {
        String name = findEncoder(AAC, -1);
        MediaFormat format = MediaFormat.createAudioFormat(AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        codec = MediaCodec.createByCodecName(name);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        RecorderConfig.getInstance().setAudioEncoderName(name);
    }

    /** PCM the codec has no free input buffer for (within 10 ms) is dropped. */
    public void encode(byte[] data, int offset, int size, long pausedTimeUs, MediaOutput output) {
        while (size > 0) {
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                break;
            }
            ByteBuffer input = codec.getInputBuffers()[index];
            input.clear();
            int length = Math.min(size, input.remaining());
            input.put(data, offset, length);
            codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000 - pausedTimeUs, 0);
            offset += length;
            size -= length;
        }
        drain(codec, output, false, 0);
    }

    public void stop() {
        codec.stop();
    }

    public void release() {
        codec.release();
    }
}
