/*
 * Records mono 16-bit microphone audio at the configured sample rate for speech input.
 * startListening arms a main-thread timeout and starts one audio thread. That thread opens an
 * AudioRecord, enables whichever effects the device offers, and hands each chunk to the PcmSink
 * while tracking peak level and sample count. cancel, the timeout and a failed read all clear
 * running, which ends the loop; the audio thread then releases the recorder and effects itself.
 * inputProblemText turns the last round's counters into a user message, and shutdown also waits
 * briefly for the audio thread.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 车机语音前端：16 kHz 单声道 16 位录音在独立线程读取，每次读到的 PCM 交给 PcmSink；
 * 可用时启用降噪、自动增益和回声消除。Listener 回调在主线程，超时由主线程计时。
 */
final class VehicleSpeechService {
    /**
     * Called on the audio thread with the same reused buffer every time; only the first count
     * samples are new, and the next read overwrites them, so a sink that keeps data must copy it.
     */
    interface PcmSink {
        void onPcm(short[] pcm, int count);
    }

    /**
     * Both callbacks run on the main looper; onError is posted there from the audio thread.
     */
    interface Listener {
        void onError(Exception error);

        void onTimeout();
    }

    /** Wake listening runs in rounds of this length; the caller starts the next round on timeout. */
    private static final long DEFAULT_TIMEOUT_MS = 30_000L;
    /** Peak amplitude below which speech counts as too quiet. */
    private static final int QUIET_PEAK = 600;

    private final Context context;
    private final int sampleRate;
    private final PcmSink sink;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AudioEffect> effects = new ArrayList<>();
    /**
     * Written from main-thread and audio-thread code alike, hence volatile; it gates both the read
     * loop and the timeout.
     */
    private volatile boolean running;
    /**
     * Published by the audio thread so that cancel, running on another thread, can stop the
     * recorder; cleared in release.
     */
    private volatile AudioRecord record;
    private Thread thread;
    private Runnable timeout;
    /**
     * Per-round counters written by the audio thread and read by inputProblemText; startListening
     * resets them.
     */
    private volatile long samplesRead;
    private volatile int peak;

    VehicleSpeechService(Context context, int sampleRate, PcmSink sink) {
        this.context = context.getApplicationContext();
        this.sampleRate = sampleRate;
        this.sink = sink;
    }

    boolean startListening(Listener listener) {
        return startListening(listener, DEFAULT_TIMEOUT_MS);
    }

    /** Returns whether the audio thread started; false while a round is already running. */
    synchronized boolean startListening(Listener listener, long timeoutMs) {
        // A call during a running round is refused instead of opening a second recorder.
        if (running) return false;
        running = true;
        samplesRead = 0;
        peak = 0;
        // The timeout rechecks running because it may already be queued when the round ends;
        // cancel also removes it from the handler.
        timeout = () -> {
            if (!running) return;
            cancel();
            listener.onTimeout();
        };
        main.postDelayed(timeout, timeoutMs);
        try {
            thread = new Thread(() -> readLoop(listener), "VehicleSpeech-Input");
            thread.start();
            return true;
        } catch (Throwable error) {
            cancel();
            return false;
        }
    }

    private void readLoop(Listener listener) {
        AudioRecord input = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported rate or format.
            if (minimum <= 0) throw new IllegalStateException("录音参数不受支持：" + minimum);
            // The buffer is the larger of the device minimum and sampleRate/5*2 bytes, which is
            // 200 ms of 16-bit mono: at 16000 Hz, 16000/5*2 = 6400 bytes = 3200 samples.
            input = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, sampleRate / 5 * 2));
            if (input.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("麦克风初始化失败");
            record = input;
            enableEffects(input.getAudioSessionId());
            input.startRecording();
            // Each read asks for a tenth of a second, which is 1600 samples at 16000 Hz.
            short[] buffer = new short[sampleRate / 10];
            while (running) {
                int read = input.read(buffer, 0, buffer.length);
                if (read < 0) throw new IllegalStateException("麦克风读取失败：" + read);
                // Rechecking running after the blocking read drops a chunk that arrives after
                // cancel, so the sink gets nothing once the round is over.
                if (read == 0 || !running) continue;
                measure(buffer, read);
                sink.onPcm(buffer, read);
            }
        } catch (Exception error) {
            // Errors raised after running is already false are not reported; only a live round
            // cancels and posts onError to the main looper.
            if (running) {
                cancel();
                main.post(() -> listener.onError(error));
            }
        } finally {
            // The audio thread owns release, so the recorder is freed whichever way the loop ends.
            release(input);
        }
    }

    private void measure(short[] buffer, int count) {
        // The peak accumulates across every read of the round; an int holds Math.abs(-32768) =
        // 32768 without overflow.
        int loudest = peak;
        for (int i = 0; i < count; i++) loudest = Math.max(loudest, Math.abs(buffer[i]));
        peak = loudest;
        samplesRead += count;
    }

    /** Why nothing was understood, judged from what this round measured. */
    String inputProblemText() {
        // The checks run in order: first no samples at all, then a peak under QUIET_PEAK (a ±120
        // signal gives peak 120 < 600), otherwise a generic retry. A service that was never
        // started has both counters at zero and gets the first text.
        if (samplesRead == 0) return "没有收到麦克风声音，请检查麦克风连接或权限";
        if (peak < QUIET_PEAK) return "声音太小，请靠近麦克风再说一次";
        return "没有听清，请再按一次语音按钮";
    }

    private void enableEffects(int sessionId) {
        // Each effect is optional. A throw from any create or setEnabled skips the remaining
        // effects and is logged to RuntimeReport, while recording still starts.
        try {
            if (NoiseSuppressor.isAvailable()) add(NoiseSuppressor.create(sessionId));
            if (AutomaticGainControl.isAvailable()) add(AutomaticGainControl.create(sessionId));
            if (AcousticEchoCanceler.isAvailable()) add(AcousticEchoCanceler.create(sessionId));
        } catch (Throwable error) {
            RuntimeReport.error(context, "语音前端音效启用失败", error);
        }
    }

    private void add(AudioEffect effect) {
        // create can return null when the effect cannot attach to the session.
        if (effect == null) return;
        effect.setEnabled(true);
        synchronized (effects) {
            effects.add(effect);
        }
    }

    /** Stops the round; the audio thread ends and releases the recorder. */
    void cancel() {
        // Clearing running first makes the loop exit and the timeout do nothing, even if stopping
        // the recorder throws.
        running = false;
        if (timeout != null) main.removeCallbacks(timeout);
        AudioRecord current = record;
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    void shutdown() {
        cancel();
        Thread current = thread;
        // Joining from the audio thread itself would wait on itself, so that case is skipped;
        // otherwise the join gives up after 500 ms.
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(500);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that join consumed.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void release(AudioRecord input) {
        // Once record is cleared, later cancel calls find no recorder to stop.
        record = null;
        // Effects are released before the recorder whose session they are attached to.
        synchronized (effects) {
            for (AudioEffect effect : effects) {
                try {
                    effect.release();
                } catch (Throwable ignored) {
                }
            }
            effects.clear();
        }
        if (input != null) {
            try {
                input.release();
            } catch (Throwable ignored) {
            }
        }
    }
}
