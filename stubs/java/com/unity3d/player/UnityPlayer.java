/*
 * Stand-in for Unity's player view (the game engine is not rebuilt here). It is the View the host
 * activity shows, and the end of the Java-to-C# bridge: UnitySendMessage prints each message on one
 * line (cut at 200 characters) and keeps it whole in `messages`, where a run or a test reads what
 * the game's scripts receive.
 * playAudio is the engine's sound output: the game's PCM (24 kHz, 16-bit stereo) goes out through
 * the player's AudioTrack, made on the first sound.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends View {
    public static Activity currentActivity;
    /** Every message sent to the game, as "gameObject.method(message)". */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();
    private AudioTrack audioOutput;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("UnitySendMessage " + line.substring(0, Math.min(line.length(), 200)));
    }

    public void playAudio(byte[] pcm, int offset, int length) {
        if (audioOutput == null) {
            audioOutput = new AudioTrack(AudioManager.STREAM_MUSIC, 24000, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
            audioOutput.play();
        }
        audioOutput.write(pcm, offset, length);
    }
}
