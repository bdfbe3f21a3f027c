/*
 * Polls the platform's active media sessions once a second on the main looper and hands a
 * display-ready State to the callback. start cancels any earlier loop, then posts a runnable that
 * reads, reports and reschedules itself; stop removes it. read prefers the first playing session
 * and formats title, artist, position and duration as strings, and any exception yields the
 * unavailable state.
 */
package com.zhuge.smartcockpit;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

final class MediaStateBridge {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable currently scheduled, kept so stop can remove that exact instance; null while
     * not polling.
     */
    private Runnable task;

    void start(Context context, Callback callback) {
        // Cancelling first keeps a repeated start from leaving two loops that each reschedule
        // themselves.
        stop();
        task = new Runnable() {
            @Override public void run() {
                callback.onMedia(read(context));
                // Reposts `this`, the same object held in task, so removeCallbacks(task) in stop
                // also cancels the pending next run.
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(task);
    }

    void stop() {
        if (task != null) handler.removeCallbacks(task);
        task = null;
    }

    private State read(Context context) {
        try {
            MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            // Needs notification-listener access for this listener; without it this throws
            // SecurityException, which ends in the unavailable state.
            List<MediaController> sessions = manager.getActiveSessions(
                    new ComponentName(context, CockpitNotificationListener.class));
            if (sessions == null || sessions.isEmpty()) return unavailable();
            // Falls back to the first listed session; the loop replaces it with the first one in
            // STATE_PLAYING, so [paused A, playing B] selects B.
            MediaController selected = sessions.get(0);
            for (MediaController session : sessions) {
                PlaybackState playback = session.getPlaybackState();
                if (playback != null && playback.getState() == PlaybackState.STATE_PLAYING) {
                    selected = session;
                    break;
                }
            }
            MediaMetadata metadata = selected.getMetadata();
            PlaybackState playback = selected.getPlaybackState();
            // Only STATE_PLAYING counts, so buffering or paused sessions report playing as false.
            boolean playing = playback != null && playback.getState() == PlaybackState.STATE_PLAYING;
            return new State(
                    metadata == null ? "音乐播放器等待播放" : value(metadata.getString(MediaMetadata.METADATA_KEY_TITLE), "未知歌曲"),
                    metadata == null ? "允许通知访问后显示歌手与歌词" : value(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), "未知歌手"),
                    appName(selected.getPackageName()),
                    // While playing, the position moves on from its last update at the player's speed.
                    clock(Media3ExternalController.estimatedPlatformPosition(playback,
                            metadata == null ? 0L : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))),
                    clock(metadata == null ? 0L : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)),
                    playing,
                    true
            );
        } catch (SecurityException ignored) {
            return unavailable();
        } catch (Exception ignored) {
            return unavailable();
        }
    }

    /**
     * available is false only here; every state built from a real session sets it true.
     */
    private State unavailable() {
        return new State("音乐状态待授权", "允许通知使用权后显示歌名、歌手、歌词与进度", "当前播放器", "—:—", "—:—", false, false);
    }

    private String value(String value, String fallback) {
        // Blank or whitespace-only text counts as missing; a non-blank value is returned
        // untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private String clock(long milliseconds) {
        // Zero or negative input, such as a missing duration read as 0, shows the placeholder
        // instead of "0:00".
        if (milliseconds <= 0) return "—:—";
        long seconds = milliseconds / 1000;
        // Minutes are not wrapped into hours: 125400 ms gives 125 s and "2:05", while 3723000 ms
        // gives "62:03".
        return (seconds / 60) + String.format(Locale.ROOT, ":%02d", seconds % 60);
    }

    private String appName(String packageName) {
        return "当前播放器";
    }

    interface Callback {
        void onMedia(State state);
    }

    static final class State {
        final String title, artist, app, position, duration;
        final boolean playing, available;
        State(String title, String artist, String app, String position, String duration,
              boolean playing, boolean available) {
            this.title = title;
            this.artist = artist;
            this.app = app;
            this.position = position;
            this.duration = duration;
            this.playing = playing;
            this.available = available;
        }
    }
}
