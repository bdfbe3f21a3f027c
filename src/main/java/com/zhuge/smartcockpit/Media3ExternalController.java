/*
 * Follows one external media player, turns its state into immutable State snapshots for a single
 * Listener, and sends transport commands to whichever connection is live. start listens for
 * active-session changes and runs a 500 ms ticker on the main looper. selectSession scores the
 * platform's active sessions. When none scores above zero, discoverMediaBrowsers tries exported
 * MediaBrowserService components one at a time until one hands over a session token. Any platform
 * session found is then upgraded to a Media3 controller asynchronously, and a generation counter
 * discards stale futures. publish reports the best available layer in order: Media3, platform
 * session, recent notification snapshot, preferred package, placeholder.
 */
package com.zhuge.smartcockpit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * 外部音乐会话控制器。
 *
 * 优先通过 Media3 接入；系统 MediaSession 作为第一层保底；
 * MediaBrowserService 作为第二层发现入口；最后回退到通知兼容信息。
 */
final class Media3ExternalController {
    /**
     * Receives every snapshot that publish builds; publish builds nothing while no listener has
     * been set by start.
     */
    interface Listener {
        void onState(State state);
    }

    /**
     * connected is true for the Media3, platform and notification layers and false for the two
     * placeholders; canPrevious and canNext are real capability checks only on the Media3 layer
     * and are fixed to true for the platform and notification layers.
     */
    static final class State {
        final String title, artist, lyric, source, packageName;
        final long positionMs, durationMs;
        final boolean playing, connected, canPrevious, canNext;
        final Bitmap artwork;

        State(String title, String artist, String lyric, String source, String packageName,
              long positionMs, long durationMs, boolean playing, boolean connected,
              boolean canPrevious, boolean canNext, Bitmap artwork) {
            this.title = title; this.artist = artist; this.lyric = lyric;
            this.source = source; this.packageName = packageName;
            this.positionMs = positionMs; this.durationMs = durationMs;
            this.playing = playing; this.connected = connected;
            this.canPrevious = canPrevious; this.canNext = canNext; this.artwork = artwork;
        }
    }

    private final Context context;
    /**
     * Session-change callbacks, the ticker and every deferred connectNextBrowser retry run on this
     * main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts to the same handler, so Media3 future listeners also run on the main thread.
     */
    private final Executor mainExecutor = handler::post;
    private final MediaSessionManager sessionManager;
    /**
     * Passed to getActiveSessions, which the platform allows only while this notification listener
     * has access; otherwise start catches the SecurityException.
     */
    private final ComponentName notificationListener;
    /**
     * Kept in descending browserScore order; browserCandidateIndex points at the next one to try,
     * and browserDiscoveryRunning stops a second discovery pass from starting mid-chain.
     */
    private final List<ComponentName> browserCandidates = new ArrayList<>();
    private boolean browserDiscoveryRunning;
    private int browserCandidateIndex;
    /**
     * Appended to the source text of the Media3 and platform layers, naming how the session was
     * found.
     */
    private String connectionLayer = "未连接";
    private Listener listener;

    private MediaBrowser mediaBrowser;
    private android.media.session.MediaController platformController;
    private ListenableFuture<SessionToken> tokenFuture;
    private ListenableFuture<MediaController> controllerFuture;
    private MediaController media3Controller;
    /**
     * Bumped by every releaseMedia3 and connectMedia3; async callbacks compare their captured
     * value against it and drop results from superseded attempts.
     */
    private long media3Generation;
    private boolean started;
    /**
     * Cache for decodeArtwork keyed on content hash plus length; a length of -1 marks the cache as
     * empty.
     */
    private Bitmap cachedArtwork;
    private int cachedArtworkHash;
    private int cachedArtworkLength = -1;

    /**
     * A null list becomes empty, which makes selectSession drop the session and fall back to
     * browser discovery.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener activeListener =
            controllers -> selectSession(controllers == null ? Collections.emptyList() : controllers);

    /**
     * Republishes every 500 ms so the estimated platform position keeps advancing without
     * callbacks; it stops rescheduling once stop clears started.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            publish();
            if (started) handler.postDelayed(this, 500);
        }
    };

    Media3ExternalController(Context context) {
        // Keeps the application context, so this long-lived object holds no reference to a
        // caller's Activity.
        this.context = context.getApplicationContext();
        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        notificationListener = new ComponentName(context, CockpitNotificationListener.class);
    }

    /**
     * The listener and started are set before selectSession, because the first publish needs the
     * listener and the browser and Media3 paths bail out while started is false.
     */
    void start(Listener listener) {
        this.listener = listener;
        started = true;
        try {
            if (sessionManager != null) {
                sessionManager.addOnActiveSessionsChangedListener(
                        activeListener, notificationListener, handler);
                selectSession(sessionManager.getActiveSessions(notificationListener));
            } else {
                selectSession(Collections.emptyList());
            }
        } catch (SecurityException e) {
            // Without notification access, the controller acts as if no sessions exist, so browser
            // discovery and the lower publish layers take over.
            selectSession(Collections.emptyList());
        }
        // Removing first keeps repeated start calls from running two tickers.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    void stop() {
        // Clearing started makes in-flight Media3 and browser callbacks stop at their guards;
        // releaseMedia3 also bumps the generation.
        started = false;
        handler.removeCallbacks(ticker);
        try {
            if (sessionManager != null) sessionManager.removeOnActiveSessionsChangedListener(activeListener);
        } catch (Exception ignore) {}
        releaseMedia3();
        disconnectBrowser();
        // A disconnected browser calls back no more, so the attempt chain ends here too.
        browserDiscoveryRunning = false;
        platformController = null;
    }

    void refresh() { publish(); }

    /**
     * Prefers Media3, then the platform session; with neither, it sends a play/pause key through
     * AudioManager so the app holding media-button focus can respond.
     */
    void toggle() {
        if (media3Controller != null) {
            if (media3Controller.isPlaying()) media3Controller.pause();
            else media3Controller.play();
        } else if (platformController != null) {
            PlaybackState state = platformController.getPlaybackState();
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                platformController.getTransportControls().pause();
            } else {
                platformController.getTransportControls().play();
            }
        } else {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    }

    /**
     * Unlike toggle, it sends no media key and does nothing when no controller is attached.
     */
    void play() {
        if (media3Controller != null) media3Controller.play();
        else if (platformController != null) platformController.getTransportControls().play();
    }

    /**
     * The Media3 path is used only when the command is available; otherwise a connected Media3
     * controller is bypassed and the platform session's skipToPrevious is used, if there is one.
     */
    void previous() {
        if (media3Controller != null && media3Controller.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)) {
            media3Controller.seekToPreviousMediaItem();
        } else if (platformController != null) {
            platformController.getTransportControls().skipToPrevious();
        } else {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
    }

    void next() {
        if (media3Controller != null && media3Controller.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)) {
            media3Controller.seekToNextMediaItem();
        } else if (platformController != null) {
            platformController.getTransportControls().skipToNext();
        } else {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }
    }

    /**
     * Negative positions are clamped, e.g. -300 becomes 0; with no controller the call is ignored.
     */
    void seekTo(long positionMs) {
        long target = Math.max(0, positionMs);
        if (media3Controller != null && media3Controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            media3Controller.seekTo(target);
        } else if (platformController != null) {
            platformController.getTransportControls().seekTo(target);
        }
    }

    /**
     * Scores each session, e.g. a playing session from the preferred package with a title gets
     * 1000+500+120=1620, while a paused session whose package matches a keyword and has no
     * metadata gets 80.
     */
    private void selectSession(List<android.media.session.MediaController> controllers) {
        String preferred = preferredMusicPackage();
        android.media.session.MediaController match = null;
        int bestScore = Integer.MIN_VALUE;
        for (android.media.session.MediaController controller : controllers) {
            PlaybackState state = controller.getPlaybackState();
            MediaMetadata metadata = controller.getMetadata();
            int score = 0;
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) score += 1000;
            // An empty preference means none is set, so no session gets the bonus.
            if (!preferred.isEmpty() && preferred.equals(controller.getPackageName())) score += 500;
            if (metadata != null && metadata.getString(MediaMetadata.METADATA_KEY_TITLE) != null) score += 120;
            String pkg = controller.getPackageName().toLowerCase(Locale.ROOT);
            // Lowercased package-name substrings from a fixed keyword list add a small bonus.
            if (pkg.contains("music") || pkg.contains("audio") || pkg.contains("spotify")
                    || pkg.contains("kugou") || pkg.contains("netease")) score += 80;
            // Strict comparison keeps the earlier session on ties.
            if (score > bestScore) { bestScore = score; match = controller; }
        }
        // A session scoring zero or less counts as no match; an active session replaces any
        // browser connection.
        if (match != null && bestScore > 0) {
            disconnectBrowser();
            // Returning when the token is unchanged keeps repeated session-change callbacks from
            // rebuilding the Media3 controller.
            if (platformController != null
                    && platformController.getSessionToken().equals(match.getSessionToken())) return;
            platformController = match;
            connectionLayer = "活跃会话";
            connectMedia3(match.getSessionToken());
            RuntimeReport.event(context, "媒体连接层=活跃MediaSession package=" + match.getPackageName());
            return;
        }
        // With no usable session, both controllers are dropped, browsers are tried, and publish
        // shows the lower layers meanwhile.
        releaseMedia3();
        platformController = null;
        discoverMediaBrowsers();
        publish();
    }

    private void discoverMediaBrowsers() {
        // Does nothing while a chain is already running or a session is attached.
        if (browserDiscoveryRunning || platformController != null) return;
        browserCandidates.clear();
        Intent intent = new Intent("android.media.browse.MediaBrowserService");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                intent, PackageManager.GET_META_DATA);
        // The comparator puts the second argument first, giving descending score order.
        Collections.sort(services, (first, second) ->
                Integer.compare(browserScore(second), browserScore(first)));
        for (ResolveInfo service : services) {
            // Unexported services cannot be bound from here, and zero-score services are skipped,
            // so only plausible music services are tried.
            if (service.serviceInfo == null || !service.serviceInfo.exported) continue;
            if (browserScore(service) <= 0) continue;
            browserCandidates.add(new ComponentName(
                    service.serviceInfo.packageName, service.serviceInfo.name));
        }
        browserCandidateIndex = 0;
        // With no candidates, the flag stays false and connectNextBrowser finishes at once with a
        // publish.
        browserDiscoveryRunning = !browserCandidates.isEmpty();
        RuntimeReport.event(context, "媒体浏览服务候选数=" + browserCandidates.size());
        connectNextBrowser();
    }

    /**
     * Scores the combined lowercased package, class name and label, e.g. a preferred package whose
     * class name contains a music keyword gets 500+180=680, and a label mentioning only a car
     * keyword gets 40.
     */
    private int browserScore(ResolveInfo service) {
        if (service == null || service.serviceInfo == null) return -1;
        String label = "";
        try {
            CharSequence value = service.loadLabel(context.getPackageManager());
            if (value != null) label = value.toString();
        } catch (Throwable ignore) {}
        String text = (service.serviceInfo.packageName + " " + service.serviceInfo.name + " " + label)
                .toLowerCase(Locale.ROOT);
        int score = 0;
        if (service.serviceInfo.packageName.equals(preferredMusicPackage())) score += 500;
        if (text.contains("music") || text.contains("音乐") || text.contains("audio")
                || text.contains("spotify") || text.contains("kugou")
                || text.contains("netease") || text.contains("poweramp")) score += 180;
        if (text.contains("auto") || text.contains("car") || text.contains("车载")) score += 40;
        return score;
    }

    private void connectNextBrowser() {
        // Disconnecting first means at most one MediaBrowser exists at any time.
        disconnectBrowser();
        // The chain ends when stopped, when a session is already attached, or when candidates run
        // out; each case publishes the current state.
        if (!started || platformController != null || browserCandidateIndex >= browserCandidates.size()) {
            browserDiscoveryRunning = false;
            publish();
            return;
        }
        // Post-increment means every retry moves on to the next candidate rather than repeating
        // this one.
        ComponentName component = browserCandidates.get(browserCandidateIndex++);
        mediaBrowser = new MediaBrowser(context, component, new MediaBrowser.ConnectionCallback() {
            @Override public void onConnected() {
                try {
                    // Wraps the browser's session token as a platform controller and then starts
                    // the same Media3 upgrade as the active-session path.
                    platformController = new android.media.session.MediaController(
                            context, mediaBrowser.getSessionToken());
                    connectionLayer = "媒体浏览服务";
                    browserDiscoveryRunning = false;
                    connectMedia3(platformController.getSessionToken());
                    RuntimeReport.event(context, "媒体连接层=MediaBrowserService component="
                            + component.flattenToShortString());
                    publish();
                } catch (Throwable e) {
                    RuntimeReport.error(context, "媒体浏览服务令牌连接失败", e);
                    // Posting delays the retry until this callback returns, since
                    // connectNextBrowser disconnects the browser that is delivering it.
                    handler.post(Media3ExternalController.this::connectNextBrowser);
                }
            }
            @Override public void onConnectionFailed() {
                RuntimeReport.event(context, "媒体浏览服务拒绝连接 component="
                        + component.flattenToShortString());
                handler.post(Media3ExternalController.this::connectNextBrowser);
            }
            @Override public void onConnectionSuspended() {
                // A suspended service loses its session, and the chain goes on with the next
                // candidate.
                platformController = null;
                handler.post(Media3ExternalController.this::connectNextBrowser);
            }
        }, null);
        try {
            // A connect that throws moves straight on to the next candidate.
            mediaBrowser.connect();
        } catch (Throwable e) {
            RuntimeReport.error(context, "媒体浏览服务启动失败", e);
            handler.post(this::connectNextBrowser);
        }
    }

    private void disconnectBrowser() {
        if (mediaBrowser != null) {
            // Disconnect errors are ignored, and the field is always cleared.
            try { mediaBrowser.disconnect(); } catch (Throwable ignore) {}
            mediaBrowser = null;
        }
    }

    /**
     * Sends a matching down and up event with the same timestamp as one complete key press; used
     * only when no controller is attached.
     */
    private void dispatchMediaKey(int keyCode) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        long now = SystemClock.uptimeMillis();
        try {
            audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
            RuntimeReport.event(context, "媒体连接层=系统媒体键 key=" + keyCode);
        } catch (Throwable e) {
            RuntimeReport.error(context, "系统媒体键发送失败", e);
        }
    }

    /**
     * releaseMedia3 bumps the generation, and it is bumped again here, so each attempt captures a
     * unique value. Resolution takes two stages, token then controller, and each stage rechecks
     * started and the generation; a failure at any stage leaves platformController in place for
     * publish.
     */
    private void connectMedia3(MediaSession.Token token) {
        releaseMedia3();
        long generation = ++media3Generation;
        try {
            tokenFuture = SessionToken.createSessionToken(context, token);
        } catch (Throwable e) {
            RuntimeReport.error(context, "Media3 会话令牌创建失败，已降级系统媒体会话", e);
            publish();
            return;
        }
        ListenableFuture<SessionToken> future = tokenFuture;
        if (future == null) {
            RuntimeReport.event(context, "Media3 会话令牌不可用，使用系统媒体会话");
            publish();
            return;
        }
        future.addListener(() -> {
            // Checked before get so a superseded token is never turned into a controller.
            if (!started || generation != media3Generation) return;
            try {
                SessionToken sessionToken = future.get();
                if (!started || generation != media3Generation || sessionToken == null) return;
                ListenableFuture<MediaController> controllerFuture =
                        new MediaController.Builder(context, sessionToken).buildAsync();
                if (controllerFuture == null) {
                    RuntimeReport.event(context, "Media3 控制器不可用，使用系统媒体会话");
                    publish();
                    return;
                }
                // Stored so a later releaseMedia3 can release it if this attempt is superseded.
                this.controllerFuture = controllerFuture;
                controllerFuture.addListener(() -> {
                    // Stale controller futures are released instead of dropped, so their session
                    // connection is not left open.
                    if (!started || generation != media3Generation) {
                        MediaController.releaseFuture(controllerFuture);
                        return;
                    }
                    try {
                        MediaController controller = controllerFuture.get();
                        if (!started || generation != media3Generation) {
                            MediaController.releaseFuture(controllerFuture);
                            return;
                        }
                        media3Controller = controller;
                        // Every batch of player changes republishes at once instead of waiting for
                        // the ticker.
                        controller.addListener(new Player.Listener() {
                            @Override public void onEvents(Player player, Player.Events events) {
                                publish();
                            }
                        });
                        publish();
                    } catch (Exception e) {
                        RuntimeReport.error(context, "Media3 控制器连接失败", e);
                        publish();
                    }
                }, mainExecutor);
            } catch (Exception e) {
                RuntimeReport.error(context, "Media3 会话令牌创建失败", e);
                publish();
            }
        }, mainExecutor);
    }

    private void releaseMedia3() {
        // The bump makes the pending callbacks of both stages exit; the token future is only
        // dropped, not cancelled.
        media3Generation++;
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
        tokenFuture = null;
        media3Controller = null;
    }

    private void publish() {
        if (listener == null) return;
        // A controller whose session went away has no connected token and falls to the layers below.
        if (media3Controller != null && media3Controller.isConnected()) {
            androidx.media3.common.MediaMetadata metadata = media3Controller.getMediaMetadata();
            Bitmap artwork = decodeArtwork(metadata.artworkData);
            // getConnectedToken is read only after isConnected returned true.
            String packageName = media3Controller.getConnectedToken().getPackageName();
            listener.onState(new State(
                    text(metadata.title, "未知歌曲"),
                    text(metadata.artist, "未知歌手"),
                    lyric(),
                    playerName(packageName) + " · " + connectionLayer,
                    packageName,
                    Math.max(0, media3Controller.getCurrentPosition()),
                    Math.max(0, media3Controller.getDuration()),
                    media3Controller.isPlaying(), true,
                    media3Controller.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM),
                    media3Controller.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM),
                    artwork));
            return;
        }
        // The duration is read twice from metadata; the first copy caps the extrapolated position.
        if (platformController != null) {
            MediaMetadata metadata = platformController.getMetadata();
            PlaybackState playback = platformController.getPlaybackState();
            String packageName = platformController.getPackageName();
            listener.onState(new State(
                    metadata == null ? "未知歌曲" : value(metadata.getString(MediaMetadata.METADATA_KEY_TITLE), "未知歌曲"),
                    metadata == null ? "未知歌手" : value(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), "未知歌手"),
                    lyric(), playerName(packageName) + " · " + connectionLayer, packageName,
                    estimatedPlatformPosition(playback, metadata == null ? 0 : Math.max(0,
                            metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))),
                    metadata == null ? 0 : Math.max(0, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)),
                    playback != null && playback.getState() == PlaybackState.STATE_PLAYING, true, true, true,
                    metadata == null ? null : metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)));
            return;
        }

        // Used only when the snapshot names a package and was posted within 12 hours (43,200,000
        // ms); position and duration are 0 and playback is reported as paused.
        CockpitNotificationListener.Snapshot live = CockpitNotificationListener.latestSnapshot();
        if (!live.packageName.isEmpty()
                && System.currentTimeMillis() - live.postedAt < 12L * 60L * 60L * 1000L) {
            listener.onState(new State(value(live.title, "当前音乐"),
                    value(live.artist, "当前播放器"),
                    live.lyric,
                    playerName(live.packageName) + " · 通知兼容",
                    live.packageName,
                    0, 0, false, true, true, true, null));
            return;
        }

        // A preferred package that has a launch intent is reported as recognised but not
        // connected, with all capabilities false.
        String preferred = preferredMusicPackage();
        if (!preferred.isEmpty() && context.getPackageManager()
                .getLaunchIntentForPackage(preferred) != null) {
            listener.onState(new State(playerName(preferred), "默认播放器已识别，尚未启动",
                    "", "默认播放器待启动", preferred, 0, 0,
                    false, false, false, false, null));
            return;
        }
        listener.onState(new State("音乐未启动", "未发现活跃音乐播放器", "", "待连接",
                "", 0, 0, false, false, false, false, null));
    }

    /**
     * Extrapolates the last reported position while playing, e.g. position 60000, last update 2000
     * ms ago and speed 1.0 give 62000, capped to 61000 if that is the duration; paused states
     * return the stored position.
     */
    static long estimatedPlatformPosition(PlaybackState state, long duration) {
        if (state == null) return 0;
        long base = Math.max(0, state.getPosition());
        if (state.getState() == PlaybackState.STATE_PLAYING) {
            long updated = state.getLastPositionUpdateTime();
            if (updated > 0) {
                long elapsed = Math.max(0, SystemClock.elapsedRealtime() - updated);
                // A negative speed is clamped to 0, so elapsed time never lowers the position.
                base += Math.round(elapsed * Math.max(0, state.getPlaybackSpeed()));
            }
        }
        // A duration of 0 means unknown, so no cap applies.
        return duration > 0 ? Math.min(duration, base) : base;
    }

    /**
     * Read on every call, so a changed preference takes effect at the next selection or publish;
     * whitespace is trimmed and empty means unset.
     */
    private String preferredMusicPackage() {
        return context.getSharedPreferences("cockpit", Context.MODE_PRIVATE)
                .getString("music_package", "").trim();
    }

    /**
     * Returns the app label, or a generic name when the package is blank or its info cannot be
     * loaded.
     */
    private String playerName(String packageName) {
        if (packageName == null || packageName.trim().isEmpty()) return "音乐播放器";
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(
                    pm.getApplicationInfo(packageName, 0)));
        } catch (Exception e) { return "音乐播放器"; }
    }

    /**
     * The Media3 and platform layers take their lyric from the notification listener here; the
     * notification layer uses its snapshot's own lyric.
     */
    private String lyric() {
        return CockpitNotificationListener.latestQqMusicText();
    }

    /**
     * Cached by content hash and length so the 500 ms ticker does not decode the same bytes again.
     * A bounds-only pass sizes a power-of-two sample, e.g. 2000x1500 goes to sample 4 for 500x375,
     * so both sides end at or below 512.
     */
    private Bitmap decodeArtwork(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        int hash = Arrays.hashCode(bytes);
        if (cachedArtwork != null && cachedArtworkHash == hash
                && cachedArtworkLength == bytes.length) return cachedArtwork;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int sample = 1;
            while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sample);
            cachedArtwork = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            cachedArtworkHash = hash;
            cachedArtworkLength = bytes.length;
            return cachedArtwork;
        } catch (Throwable e) {
            RuntimeReport.error(context, "专辑封面解码失败", e);
            // Clearing the cache on failure means the next publish tries the decode again.
            cachedArtwork = null;
            cachedArtworkLength = -1;
            return null;
        }
    }

    /**
     * Blank values get the fallback, but non-blank values are returned untrimmed.
     */
    private static String text(CharSequence value, String fallback) {
        return value == null || value.toString().trim().isEmpty() ? fallback : value.toString();
    }
    /**
     * Same rule as text, for plain strings from platform metadata and notification snapshots.
     */
    private static String value(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }
}
