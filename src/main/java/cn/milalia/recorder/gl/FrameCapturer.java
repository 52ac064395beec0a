/*
 * Frame capture helpers for the GL recorders. adjustSize gives the frame width the video encoders
 * take (a multiple of 16, the size of their macroblocks), or -1 when the width already is one.
 */
package cn.milalia.recorder.gl;

public class FrameCapturer {
    public static int[] adjustSize(int width, int height) {
        return new int[] {width % 16 == 0 ? -1 : width - width % 16, height};
    }
}
