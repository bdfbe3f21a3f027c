/*
 * Keeps the latest published state and every shadow controller for each session token in static
 * maps. publish stores package, metadata and playback state, then pushes them into the controllers
 * already built for that token and fires their change callbacks; a controller built later reads
 * the stored state in its constructor. The state is static and outlives a single test, so reset
 * has to run between tests that publish sessions. Transport calls are only recorded into COMMANDS.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in for other apps' media sessions: Robolectric's MediaController only returns what a test
 * sets on that one instance, so this copies a session's package, metadata and playback state into every
 * controller made for its token (media3 makes its own), and records the transport commands that reach it.
 */
final class SharedSessions {
    /**
     * Each value holds package name, metadata and playback state in that order; apply casts by
     * position.
     */
    private static final Map<MediaSession.Token, Object[]> STATES = new HashMap<>();
    /**
     * Every controller built for a token, in construction order; entries are dropped only by
     * reset, so destroyed or unused controllers still get updates.
     */
    private static final Map<MediaSession.Token, List<Controller>> CONTROLLERS = new HashMap<>();
    /**
     * Transport calls as short strings in call order, for example "seek 5000" or "search jazz".
     */
    static final List<String> COMMANDS = new ArrayList<>();

    private SharedSessions() {
    }

    /**
     * Clears all three static collections; without it state and controllers from an earlier test
     * leak into the next.
     */
    static void reset() {
        STATES.clear();
        CONTROLLERS.clear();
        COMMANDS.clear();
    }

    /** Makes (or updates) another app's session and returns a controller for it. */
    static MediaController publish(Context context, MediaSession session, String packageName, String title,
                                   String artist, long durationMs, int state, long positionMs, float speed, long updatedAt) {
        // Title, artist and duration are the only metadata fields set.
        MediaMetadata metadata = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs).build();
        // The action mask marks play, pause, skip and seek as supported so code that checks
        // actions before sending them goes ahead.
        PlaybackState playback = new PlaybackState.Builder().setState(state, positionMs, speed, updatedAt)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SEEK_TO).build();
        MediaSession.Token token = session.getSessionToken();
        // Publishing again for the same token replaces the earlier state wholesale.
        STATES.put(token, new Object[]{packageName, metadata, playback});
        // Iterates over a copy because a callback may build another controller for this token,
        // which would add to the list being walked.
        for (Controller controller : new ArrayList<>(CONTROLLERS.getOrDefault(token, List.of()))) {
            // State is applied before the callbacks fire so a listener that reads the controller
            // sees the new values.
            controller.apply();
            controller.executeOnMetadataChanged(metadata);
            controller.executeOnPlaybackStateChanged(playback);
        }
        // The new controller's shadow constructor registers it and applies the state, so it is up
        // to date when returned.
        return new MediaController(context, token);
    }

    /** The player app closes its session: each controller of it hears so. */
    static void destroy(MediaSession session) {
        // Only fires the callback; the stored state and the controller list stay as they were.
        for (Controller controller : CONTROLLERS.getOrDefault(session.getSessionToken(), List.of())) controller.executeOnSessionDestroyed();
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        private MediaSession.Token token;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token sessionToken) {
            // The parent shadow constructor runs first so the base shadow is initialised before
            // the package, metadata and state are set.
            super.__constructor__(context, sessionToken);
            token = sessionToken;
            CONTROLLERS.computeIfAbsent(token, key -> new ArrayList<>()).add(this);
            apply();
        }

        /**
         * Copies the stored state into this controller; it does nothing while nothing has been
         * published for the token.
         */
        void apply() {
            Object[] state = STATES.get(token);
            if (state == null) return;
            setPackageName((String) state[0]);
            setMetadata((MediaMetadata) state[1]);
            setPlaybackState((PlaybackState) state[2]);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @Implementation protected void play() { COMMANDS.add("play"); }
        @Implementation protected void pause() { COMMANDS.add("pause"); }
        @Implementation protected void skipToNext() { COMMANDS.add("next"); }
        @Implementation protected void skipToPrevious() { COMMANDS.add("previous"); }
        @Implementation protected void seekTo(long position) { COMMANDS.add("seek " + position); }
        @Implementation protected void playFromSearch(String query, Bundle extras) { COMMANDS.add("search " + query); }
    }

    /**
     * Gives the Controller shadow of a MediaController made while this shadow is active.
     */
    static Controller shadow(MediaController controller) {
        return Shadow.extract(controller);
    }
}
