/*
 * Where a recording's encoded audio and video go (by default an Mp4Muxer). The session sets the
 * stream formats with setFormat before onStart. onVideo / onAudio receive bytes [0, size) of the
 * buffer whatever its position, a time stamp in µs and MediaCodec's flags (2 = codec config,
 * 1 = key frame).
 */
package cn.milalia.recorder;

import java.nio.Buffer;

public abstract class MediaOutput {
    protected int width;
    protected int height;
    protected int fps;
    protected int sampleRate;
    protected int channels;

    public void setFormat(int width, int height, int fps, int sampleRate, int channels) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onVideo(Buffer buffer, int size, long timestamp, int flags);

    public abstract void onAudio(Buffer buffer, int size, long timestamp, int flags);
}
