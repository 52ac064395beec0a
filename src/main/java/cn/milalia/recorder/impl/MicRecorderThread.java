/*
 * Captures microphone PCM in mono 16-bit and hands it to a Recorder, or to a PCMReaderListener
 * when one is set, while the recorder is starting or recording. run checks RECORD_AUDIO first.
 * When it is missing, a FakeActivity asks for microphone and storage permission and, if both are
 * granted, records on a new thread. recordAudio picks a sample rate with findValidSampleRate and
 * then polls the recorder's state: states 1 and 3 to 5 wait, state 2 reads and forwards, and
 * stopping or stopped stops the microphone and drops the listener.
 */
package cn.milalia.recorder.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;

import cn.milalia.core.biz.Logger;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GlConfig;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.utils.DeviceHelper;

import java.util.ArrayList;

public class MicRecorderThread extends Thread {

    /**
     * Cached after the first successful probe; 0 means no rate has been chosen yet.
     */
    private int sampleRate;
    private Recorder recorder;
    /**
     * When set, PCM goes here instead of to recorder.offerSample. It is cleared when recording
     * ends, so it must be set again for each run.
     */
    private PCMReaderListener listener;

    public interface PCMReaderListener {
        void onPCMComes(byte[] buffer, int offset, int length);
    }

    public MicRecorderThread(Recorder recorder) {
        this.recorder = recorder;
    }

    private void requestPermission() {
        new FakeActivity() {
            @Override
            public void onCreate() {
                String[] permissions = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 1);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Both requested permissions must come back as something other than -1 (denied).
                // Recording is then started on its own thread rather than inside this callback.
                if (grantResults != null && grantResults.length >= 2
                        && grantResults[0] != PackageManager.PERMISSION_DENIED
                        && grantResults[1] != PackageManager.PERMISSION_DENIED) {
                    new Thread() {
                        @Override
                        public void run() {
                            recordAudio();
                        }
                    }.start();
                } else {
                    GlConfig cfg = new GlConfig();
                    cfg.onError("can not access RECORD_AUDIO or WRITE_EXTERNAL_STORAGE permission!");
                }

                // The helper activity finishes after either outcome.
                this.finish();
            }
        }.show(MobSDK.getContext(), null);
    }

    /**
     * Probes each listed rate with getMinBufferSize, which returns a negative error code for
     * unsupported settings, and keeps the rates that give a positive size.
     */
    public int findValidSampleRate() {
        if (sampleRate != 0) {
            return sampleRate;
        }

        int[] possibleRates = {
                8000,
                11025,
                16000,
                22050,
                32000,
                37800,
                44056,
                44100,
                47250,
                48000,
                50000,
                50400,
                88200,
                96000,
                176400,
                192000,
                352800,
                2822400,
                5644800};
        final ArrayList<Integer> array = new ArrayList<Integer>();
        for (int rate : possibleRates) {
            int buffSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            if (buffSize > 0) {
                array.add(rate);
            }
        }

        // 44100 is used when it was kept. Otherwise the kept rates are
        // walked from the end and the first one below 44100 is taken, so the pick follows list
        // order rather than size. If nothing qualifies, 0 is returned and the next call probes
        // again.
        if (array.indexOf(44100) < 0) {
            for (int i = array.size() - 1; i >= 0; i--) {
                int rate = array.get(i);
                if (rate < 44100) {
                    sampleRate = rate;
                    break;
                }
            }
        } else {
            sampleRate = 44100;
        }

        return sampleRate;
    }

    public void setListener(PCMReaderListener l) {
        this.listener = l;
    }

    @Override
    public void run() {
        boolean permissionOK = false;
        try {
            // A failed permission check is logged and treated as not granted.
            permissionOK = DeviceHelper.getInstance(MobSDK.getContext())
                    .checkPermission(Manifest.permission.RECORD_AUDIO);
        } catch (Throwable t) {
            Logger.getInstance().w(t);
        }

        if (permissionOK) {
            recordAudio();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        } else {
            // Below API 23 the request is still made, but the missing-permission error is reported
            // immediately without waiting for the result.
            requestPermission();
            GlConfig cfg = new GlConfig();
            cfg.onError("can not access RECORD_AUDIO permission!");
        }
    }

    @SuppressLint("MissingPermission")
    private void recordAudio() {
        AudioRecord audioRecord = null;
        try {
            findValidSampleRate();
            Logger.getInstance().d("============ found valid sample rate: " + sampleRate);

            // The buffer is exactly the minimum size, so each read returns at most that many
            // bytes.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            audioRecord = new AudioRecord(AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();

            byte[] buffer = new byte[bufferSize];
            // This first read happens before the state is checked, so its data is forwarded once
            // the recorder reaches state 2.
            int readBytes = audioRecord.read(buffer, 0, bufferSize);

            int state = recorder.getState();
            // States 1 and 3 to 5 wait without reading. State 2 forwards only positive read counts,
            // since read returns negative error codes. Stopping (7) or stopped (0) ends the loop.
            while (state >= Recorder.STATE_STARTING && state <= Recorder.STATE_RESUMING) {
                if (state == Recorder.STATE_STARTED) {
                    // 录制中，把PCM数据交给录制器或监听器
                    if (readBytes > 0) {
                        if (listener == null) {
                            recorder.offerSample(buffer, 0, readBytes);
                        } else {
                            listener.onPCMComes(buffer, 0, readBytes);
                        }
                    }
                    readBytes = audioRecord.read(buffer, 0, bufferSize);
                } else {
                    // 未在录制，稍后再检查
                    Thread.sleep(600);
                }

                state = recorder.getState();
            }

            // 已停止，停止麦克风
            audioRecord.stop();
            // 莫忘了销毁监听器
            listener = null;
        } catch (Throwable t) {
            Logger.getInstance().w(t);
        } finally {
            // the microphone is let go however recording ended
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

}
