/*
 * Taps the Unity game's sound for UnityRecorder. It is an AudioTrack of the format the engine plays
 * in, put in place of the UnityPlayer's own sound output (its AudioTrack field, found by type as
 * UnityRecorder finds the player): what the game plays goes on to the speaker and, copied unless the
 * recorder takes the microphone, to the recorder's offerSample. attach also tells the recorder the
 * rate and channels of that sound.
 */
package cn.milalia.recorder.impl;

import android.media.AudioTrack;

import cn.milalia.core.biz.Logger;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class AudioCapture extends AudioTrack {
	private UnityRecorder recorder;

	public AudioCapture(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
		super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
	}

	public void attach(UnityRecorder recorder, UnityPlayer player) {
		this.recorder = recorder;
		recorder.setSampleRate(getSampleRate());
		recorder.setChannelCount(getChannelCount());
		try {
			for (Field f : UnityPlayer.class.getDeclaredFields()) {
				if (AudioTrack.class.isAssignableFrom(f.getType())) {
					f.setAccessible(true);
					f.set(player, this);
				}
			}
			play();
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		int written = super.write(audioData, offsetInBytes, sizeInBytes);
		if (!recorder.micEnabled) {
			recorder.offerSample(audioData, offsetInBytes, sizeInBytes);
		}
		return written;
	}
}
