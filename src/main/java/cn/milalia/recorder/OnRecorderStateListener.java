/*
 * Told of every state change of a Recorder (the Recorder.STATE_* values).
 */
package cn.milalia.recorder;

public interface OnRecorderStateListener {
    void onStateChange(Recorder recorder, int state);
}
