/*
 * One recording's pipeline behind Recorder. A frame (RGBA, top row first, width * 4 bytes a row,
 * or with surface input the row stride offerFrame gives) is converted to I420 at once and queued
 * with its time stamp to the session's worker thread, which encodes it (with the device's
 * MediaCodec H.264 encoder when it takes I420 and software encoding is not forced, else with x264)
 * and hands it to the output: an Mp4Muxer writing getTmpPath(), unless setMediaOutput gave
 * another. PCM goes through an AudioEncoder. prepare, pause, resume and stop run on the worker
 * after the frames queued before them, and answer their Handler.Callback on the main thread,
 * what == 1 for success. Time stamps (µs) leave out the time spent paused.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.Logger;
import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.Recorder;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordingSession {
    private static final String AVC = "video/avc";
    private static final int I420 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    /** I420 frames waiting for the encoder at most; a frame offered beyond that is skipped. */
    private static final int FRAME_POOL = 3;

    private String outputPath;
    private int bitrate;
    private int frameRate;
    private int width;
    private int height;
    private int channelCount;
    private int sampleRate;
    private boolean forceSoftware;
    private boolean surfaceInput;
    private MediaOutput mediaOutput;

    private Handler worker;
    private MediaOutput output;
    private X264Encoder x264;
    private MediaCodec videoCodec;
    private volatile AudioEncoder audio;
    private ByteBuffer inputFrame;
    private ByteBuffer encoded;
    private final LinkedBlockingQueue<ByteBuffer> freeFrames = new LinkedBlockingQueue<ByteBuffer>();
    private volatile long pausedUs;
    private long pauseStartUs;

    public RecordingSession(Recorder recorder) {
    }

    /** Starts the worker thread the session's steps run on, once (also called prepare()). */
    public synchronized void start() {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("RecordingSession");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
    }

    public void prepare() {
        start();
    }

    /**
     * Frames come from a screen capture surface: the int offerFrame takes is then the row stride
     * of their RGBA rows (else it is ignored, and rows are width * 4 bytes apart).
     */
    public void enableSurfaceInput() {
        surfaceInput = true;
    }

    /** Opens the encoders and the output for a new recording. */
    public void prepare(final Handler.Callback callback) {
        start();
        worker.post(new Runnable() {
            public void run() {
                boolean prepared = false;
                try {
                    open();
                    prepared = true;
                } catch (Throwable t) {
                    Logger.getInstance().w(t);
                    close();
                }
                UIHandler.sendEmptyMessage(prepared ? 1 : 0, callback);
            }
        });
    }

    private void open() throws Throwable {
        Mp4Muxer muxer = null;
        output = mediaOutput;
        if (output == null) {
            muxer = new Mp4Muxer();
            muxer.setOutputPath(getTmpPath());
            muxer.setRecorderName(BaseBiz.recPlat);
            output = muxer;
        }
        String videoEncoder = forceSoftware ? null : HardwareAudioEncoder.findEncoder(AVC, I420);
        if (videoEncoder != null) {
            MediaFormat format = MediaFormat.createVideoFormat(AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, I420);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = MediaCodec.createByCodecName(videoEncoder);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoCodec.start();
        } else {
            videoEncoder = "x264";
            x264 = new X264Encoder();
            x264.setWidth(width);
            x264.setHeight(height);
            x264.setBitrateAndFps(bitrate, frameRate);
            x264.setKeyFrameInterval(frameRate);
            x264.open();
            x264.start();
        }
        if (muxer != null) {
            muxer.setVideoEncoderName(videoEncoder);
        }
        if (sampleRate > 0) {
            AudioEncoder audioEncoder = new AudioEncoder();
            audioEncoder.setSampleRate(sampleRate);
            audioEncoder.setChannels(channelCount);
            if (forceSoftware) {
                audioEncoder.setFaacOnly();
            }
            audioEncoder.start(output);
            audio = audioEncoder;
        }
        output.setFormat(width, height, frameRate, audio != null ? sampleRate : 0, audio != null ? channelCount : 0);
        output.onStart();
        freeFrames.clear();
        for (int i = 0; i < FRAME_POOL; i++) {
            freeFrames.add(ByteBuffer.allocateDirect(width * height * 3 / 2));
        }
        inputFrame = ByteBuffer.allocateDirect(width * height * 4);
        encoded = ByteBuffer.allocateDirect(width * height * 3);
        pausedUs = 0;
    }

    private void close() {
        try {
            if (x264 != null) {
                x264.release();
            }
            if (videoCodec != null) {
                videoCodec.release();
            }
            if (audio != null) {
                audio.stop();
            }
        } catch (Throwable t) {
            Logger.getInstance().w(t);
        }
        x264 = null;
        videoCodec = null;
        audio = null;
        inputFrame = null;
    }

    /** The buffer to put the next frame in, or null while the encoder is behind (skip the frame). */
    public ByteBuffer getInputBuffer() {
        if (inputFrame == null || freeFrames.isEmpty()) {
            return null;
        }
        inputFrame.clear();
        return inputFrame;
    }

    /** Stamps and converts the frame at once, so the caller may reuse its buffer on return. */
    public void offerFrame(ByteBuffer frame, int rowStride) {
        final ByteBuffer yuv = frame == null ? null : freeFrames.poll();
        if (yuv == null) {
            return;
        }
        final long pts = System.nanoTime() / 1000 - pausedUs;
        YUVConverter.convertRgbaToI420(frame, yuv, width, height, surfaceInput ? rowStride : width * 4);
        worker.post(new Runnable() {
            public void run() {
                encodeFrame(yuv, pts);
                freeFrames.add(yuv);
            }
        });
    }

    private void encodeFrame(ByteBuffer yuv, long pts) {
        if (videoCodec != null) {
            int index = videoCodec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = videoCodec.getInputBuffers()[index];
                input.clear();
                yuv.clear();
                input.put(yuv);
                videoCodec.queueInputBuffer(index, 0, yuv.capacity(), pts, 0);
            }
            HardwareAudioEncoder.drain(videoCodec, output, true, 0);
        } else if (x264 != null) {
            x264.encodeFrame(yuv, pts);
            drainX264();
        }
    }

    private void drainX264() {
        int size;
        while ((size = x264.readEncodedFrame(encoded, encoded.capacity())) > 0) {
            output.onVideo(encoded, size, x264.getPresentationTime(), x264.readFlags());
        }
    }

    public void offerSample(byte[] data, int offset, int length) {
        AudioEncoder audioEncoder = audio;
        if (audioEncoder != null) {
            audioEncoder.encode(data, offset, length);
        }
    }

    public void addPauseCallback(final Handler.Callback callback) {
        worker.post(new Runnable() {
            public void run() {
                pauseStartUs = System.nanoTime() / 1000;
                if (audio != null) {
                    audio.markPause();
                }
                output.onPause();
                UIHandler.sendEmptyMessage(1, callback);
            }
        });
    }

    public void addResumeCallback(final Handler.Callback callback) {
        worker.post(new Runnable() {
            public void run() {
                pausedUs += System.nanoTime() / 1000 - pauseStartUs;
                if (audio != null) {
                    audio.markResume();
                }
                output.onResume();
                UIHandler.sendEmptyMessage(1, callback);
            }
        });
    }

    /** Drains the encoders, closes them and finishes the output (the MP4 file is then complete). */
    public void addStopCallback(final Handler.Callback callback) {
        worker.post(new Runnable() {
            public void run() {
                try {
                    if (x264 != null) {
                        x264.flush();
                        drainX264();
                        x264.stop();
                    }
                    if (videoCodec != null) {
                        int index = videoCodec.dequeueInputBuffer(10000);
                        if (index >= 0) {
                            videoCodec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000 - pausedUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        for (int i = 0; i < 100 && !HardwareAudioEncoder.drain(videoCodec, output, true, 10000); i++) {
                        }
                        videoCodec.stop();
                    }
                } catch (Throwable t) {
                    Logger.getInstance().w(t);
                }
                close();
                try {
                    output.onStop();
                } catch (Throwable t) {
                    Logger.getInstance().w(t);
                }
                UIHandler.sendEmptyMessage(1, callback);
            }
        });
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /** The file being recorded: the path set, else ".mp4" in the "videoes" cache folder. */
    public String getTmpPath() {
        if (outputPath == null) {
            outputPath = new File(ResHelper.getCachePath(MobSDK.getContext(), "videoes"), ".mp4").getAbsolutePath();
        }
        return outputPath;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** enabled: x264 and the native AAC encoder even where the device has hardware encoders. */
    public void setForceSoftwareEncoding(boolean enabled, boolean imgFlaw) {
        forceSoftware = enabled;
    }

    public void setMediaOutput(MediaOutput mediaOutput) {
        this.mediaOutput = mediaOutput;
    }
}
