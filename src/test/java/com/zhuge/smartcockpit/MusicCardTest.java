/*
 * Tests the dashboard's music card and the classes behind it: Media3ExternalController picks an
 * external media session and reports States, MediaStateBridge passes those on, and
 * CockpitNotificationListener supplies a fallback from media notifications. Sessions are published
 * through SharedSessions, whose shadows for controller and transport record transport calls in
 * COMMANDS, and ListenerOnly makes session listing require a listener component. reset() runs
 * before each test and clears SharedSessions and the listener's static fields, which would
 * otherwise carry a notification over from an earlier test. last() starts a controller just long
 * enough to read its newest state, and media() builds a MediaStyle notification for a given
 * package.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.util.List;

import stubs.servers.StubServers;

/** The dashboard's music card: the best external session, its controls, lyrics and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {SharedSessions.Controller.class, SharedSessions.Transport.class,
        MusicCardTest.ListenerOnly.class})
public class MusicCardTest {
    /** Android's rule, which the host lacks: an app without MEDIA_CONTENT_CONTROL lists sessions only for its listener. */
    @Implements(MediaSessionManager.class)
    public static class ListenerOnly extends ShadowMediaSessionManager {
        /**
         * A null listener throws SecurityException, so the tests pass only if the code asks for
         * sessions with its notification listener component.
         */
        @Implementation
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            if (listener == null) throw new SecurityException("Missing permission to control media.");
            return super.getActiveSessions(listener);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);

    // Through reflection, qqMusicText and latest are reset to empty so the fallback starts blank.
    @Before
    public void reset() throws Exception {
        SharedSessions.reset();
        // No media notification seen yet in this test.
        java.lang.reflect.Field text = CockpitNotificationListener.class.getDeclaredField("qqMusicText");
        text.setAccessible(true);
        text.set(null, "");
        java.lang.reflect.Field latest = CockpitNotificationListener.class.getDeclaredField("latest");
        latest.setAccessible(true);
        latest.set(null, new CockpitNotificationListener.Snapshot("", "", "", "", 0L));
    }

    @Test
    public void playingSessionShowsTrackLyricsAndTakesTheControls() throws Exception {
        try (StubServers ignored = StubServers.start()) {
            MediaSession session = new MediaSession(app, "player");
            // The session plays at 30 s of 269 s at normal speed, updated now, so the card opens
            // at 0:30 / 4:29.
            shadowOf(sessions).addController(SharedSessions.publish(app, session, "com.example.musicplayer", "晴天", "周杰伦",
                    269_000, PlaybackState.STATE_PLAYING, 30_000, 1f, SystemClock.elapsedRealtime()));
            PixelDashboardActivity dashboard = Robolectric.buildActivity(PixelDashboardActivity.class).setup().get();
            View root = dashboard.getWindow().getDecorView();
            Ui.idle(600);
            // Lyrics load from the server in the background, so the test polls until the line for
            // 30 s shows.
            Ui.waitFor(() -> Ui.shows(root, "故事的小黄花"));
            Ui.text(root, "晴天");
            Ui.text(root, "周杰伦");
            Ui.text(root, "0:30 / 4:29");

            Ui.text(root, "暂停").performClick();
            Ui.text(root, "下一曲").performClick();
            SeekBar bar = Ui.all(root, LiquidGlassSeekBar.class).get(0);
            bar.setProgress(50);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            // Progress 50 seeks to half the duration: 269 000 / 2 = 134 500 ms; commands are
            // recorded in the order the buttons were used.
            assertEquals(List.of("pause", "next", "seek 134500"), SharedSessions.COMMANDS);
            // The player closes its session while the card still ticks: it goes on from the platform session.
            SharedSessions.destroy(session);
            Ui.idle(1_000);
            Ui.text(root, "晴天");
        }
    }

    @Test
    public void sessionScoresPreferPlayingThenTheChosenMusicApp() {
        MediaController paused = SharedSessions.publish(app, new MediaSession(app, "a"), "com.example.radio", "新闻",
                "电台", 0, PlaybackState.STATE_PAUSED, 0, 0f, 0);
        MediaController preferred = SharedSessions.publish(app, new MediaSession(app, "b"), "com.example.player", "稻香",
                "周杰伦", 223_000, PlaybackState.STATE_PAUSED, 0, 0f, 0);
        shadowOf(sessions).addController(paused);
        shadowOf(sessions).addController(preferred);
        // music_package names the chosen app; with both sessions paused, it decides which one is
        // reported.
        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit().putString("music_package", "com.example.player").apply();
        List<String> titles = new java.util.ArrayList<>();
        Media3ExternalController media = new Media3ExternalController(app);
        media.start(state -> titles.add(state.title + " " + state.packageName));
        Ui.idle(10);
        assertEquals("稻香 com.example.player", titles.get(titles.size() - 1));
        media.stop();

        Ui.idle(5_000);
        MediaSession playing = new MediaSession(app, "c");
        // The session plays at 1.5× speed and was last updated 2 s ago, so its position must be
        // projected forward from that update.
        shadowOf(sessions).addController(SharedSessions.publish(app, playing, "com.example.video", "片头曲", "乐队",
                180_000, PlaybackState.STATE_PLAYING, 10_000, 1.5f, SystemClock.elapsedRealtime() - 2_000));
        media.start(state -> titles.add(state.title + " " + state.packageName + " " + state.positionMs));
        Ui.idle(10);
        // Before media3 connects the platform state is estimated: 10 s + 2 s × 1.5.
        assertEquals("片头曲 com.example.video 13000", titles.get(titles.size() - 1));
        media.stop();
        List<MediaStateBridge.State> bridged = new java.util.ArrayList<>();
        MediaStateBridge bridge = new MediaStateBridge();
        bridge.start(app, bridged::add);
        Ui.idle(10);
        bridge.stop();
        // The bridge reports the same session, with the position formatted as minutes and seconds.
        assertEquals("片头曲 0:13", bridged.get(0).title + " " + bridged.get(0).position);
    }

    @Test
    public void withoutSessionsTheNotificationOrNothingIsShown() {
        Media3ExternalController media = new Media3ExternalController(app);
        List<Media3ExternalController.State> states = new java.util.ArrayList<>();
        media.start(states::add);
        Ui.idle(10);
        Media3ExternalController.State none = states.get(states.size() - 1);
        // With no session and no notification, the state is the empty placeholder and connected is
        // false.
        assertEquals("音乐未启动 未发现活跃音乐播放器 false", none.title + " " + none.artist + " " + none.connected);
        media.stop();

        CockpitNotificationListener listener = Robolectric.setupService(CockpitNotificationListener.class);
        // Content title, text and subtext of this notification become title, lyric and artist in
        // the fallback state.
        listener.onNotificationPosted(media("com.tencent.qqmusic", "晴天", "刮风这天", "周杰伦"));
        media.start(states::add);
        Ui.idle(10);
        Media3ExternalController.State fallback = states.get(states.size() - 1);
        assertEquals("晴天 周杰伦 刮风这天", fallback.title + " " + fallback.artist + " " + fallback.lyric);
        assertTrue(fallback.source, fallback.source.endsWith(" · 通知兼容"));
        media.stop();

        // A music app's browser service that has not answered when the card stops is asked again when it starts.
        ResolveInfo browser = new ResolveInfo();
        browser.serviceInfo = new ServiceInfo();
        browser.serviceInfo.packageName = "com.example.musicplayer";
        browser.serviceInfo.name = "com.example.musicplayer.MusicService";
        browser.serviceInfo.exported = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.browse.MediaBrowserService"), browser);
        shadowOf(app).setComponentNameAndServiceForBindService(browser.serviceInfo.getComponentName(), new Binder());
        media.start(states::add);
        Ui.idle(10);
        media.stop();
        media.start(states::add);
        Ui.idle(10);
        // After a stop and a second start, only one connection to the browser service is bound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void theQqLineGoesWithItsNotificationAndOneShowingAtBindIsRead() {
        CockpitNotificationListener listener = Robolectric.setupService(CockpitNotificationListener.class);
        StatusBarNotification qq = media("com.tencent.qqmusic", "告白氣球", "親愛的 愛上你 從那天起", "周杰伦");
        // The notification is already active when the listener connects, so it is read at bind
        // time and not from onNotificationPosted.
        shadowOf(listener).addActiveNotification(qq);
        listener.onListenerConnected();
        assertEquals("告白氣球 親愛的 愛上你 從那天起", last().title + " " + last().lyric);
        listener.onNotificationRemoved(qq);
        // Removing the notification returns the card to the placeholder with an empty lyric.
        assertEquals("音乐未启动 ", last().title + " " + last().lyric);

        // Another player's song, reached through its session, is not given QQ Music's old line.
        listener.onNotificationPosted(qq);
        listener.onNotificationPosted(media("com.example.player", "告白氣球", "周杰伦", ""));
        shadowOf(sessions).addController(SharedSessions.publish(app, new MediaSession(app, "p"), "com.example.player", "告白氣球",
                "周杰伦", 215_000, PlaybackState.STATE_PLAYING, 28_000, 1f, SystemClock.elapsedRealtime()));
        assertEquals("告白氣球 ", last().title + " " + last().lyric);
    }

    // A fresh controller per call, stopped after one idle, so each reading reflects the current
    // sessions and notifications.
    private Media3ExternalController.State last() {
        List<Media3ExternalController.State> states = new java.util.ArrayList<>();
        Media3ExternalController media = new Media3ExternalController(app);
        media.start(states::add);
        Ui.idle(10);
        media.stop();
        return states.get(states.size() - 1);
    }

    // Posted under the test's own uid, with id 1, no tag and the current time; the subtext is read
    // as the artist.
    private StatusBarNotification media(String packageName, String title, String text, String subText) {
        Notification notification = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text)
                .setSubText(subText).setStyle(new Notification.MediaStyle()).build();
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }
}
