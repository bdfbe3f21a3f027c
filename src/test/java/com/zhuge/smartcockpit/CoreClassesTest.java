/*
 * Robolectric tests of the packaged app. They check that resource ids, the launcher, an activity
 * alias, the file provider and a keyword asset come out of the build. They also check that
 * RuntimeReport writes formatted, size-capped lines, that ChineseTextNormalizer simplifies text,
 * and that CockpitNotificationListener keeps the latest media notification. Finally they check
 * that VehicleSpeechService reads, measures, times out and reports read errors; these speech tests
 * swap in fake ShadowAudioRecord sources and advance the main looper by hand for timeouts.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The classes the first commit lacked, and the packaged app around them. */
@RunWith(RobolectricTestRunner.class)
public class CoreClassesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The audio source is static shadow state, so it is cleared after each test to keep tests
     * independent.
     */
    @After
    public void clearAudio() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void packagedResourcesKeepTheIdsOfRJavaAndTheManifestJoinsTheParts() throws Exception {
        // Each R constant must resolve back to its own entry name in the packaged resources.
        assertEquals("launcher_icon", app.getResources().getResourceEntryName(R.drawable.launcher_icon));
        assertEquals("v2_pixel_apps_shell", app.getResources().getResourceEntryName(R.drawable.v2_pixel_apps_shell));
        assertEquals("v2_pixel_home_shell", app.getResources().getResourceEntryName(R.drawable.v2_pixel_home_shell));
        assertEquals("zth_logo_reference", app.getResources().getResourceEntryName(R.drawable.zth_logo_reference));
        assertEquals("AppTheme", app.getResources().getResourceEntryName(R.style.AppTheme));
        assertEquals("file_paths", app.getResources().getResourceEntryName(R.xml.file_paths));
        PackageManager pm = app.getPackageManager();
        assertEquals(PixelDashboardActivity.class.getName(),
                pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // The alias must be declared and in its default enabled state; MATCH_DISABLED_COMPONENTS
        // lets getActivityInfo find it even if it is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(
                new ComponentName(app, "com.zhuge.smartcockpit.HomeAlias")));
        assertTrue(pm.getActivityInfo(new ComponentName(app, "com.zhuge.smartcockpit.HomeAlias"),
                PackageManager.MATCH_DISABLED_COMPONENTS) != null);
        // The provider authority must resolve to the androidx FileProvider class.
        ProviderInfo provider = pm.resolveContentProvider("com.zhuge.smartcockpit.fileprovider", 0);
        assertEquals("androidx.core.content.FileProvider", provider.name);
        assertTrue(new String(app.getAssets().open("voice/sherpa-kws-cn/keywords.txt").readAllBytes(),
                StandardCharsets.UTF_8).contains("@泰好了"));
    }

    @Test
    public void runtimeReportAppendsTimestampedLinesToOneSmallFile() throws Exception {
        // No report file exists before the first write.
        assertNull(RuntimeReport.latest(app));
        RuntimeReport.event(app, "地图已启动");
        RuntimeReport.error(app, "下载失败", new IllegalStateException("磁盘已满"));
        File report = RuntimeReport.latest(app);
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.matches("(?s)\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} I 地图已启动\n"
                + "\\d{4}-.* E 下载失败：java.lang.IllegalStateException: 磁盘已满.*"));
        // 600 lines of 4096 characters is about 2.4 MB of text, yet the latest file must stay
        // within 1 MiB plus 8 KiB of slack.
        String line = "x".repeat(4096);
        for (int i = 0; i < 600; i++) RuntimeReport.event(app, line);
        assertTrue(RuntimeReport.latest(app).length() <= 1024 * 1024 + 8192);
    }

    @Test
    public void normalizerTurnsTraditionalIntoSimplified() {
        assertEquals("后来 我总算学会了", ChineseTextNormalizer.simplified("後來 我總算學會了"));
        // A null input yields an empty string, not an exception.
        assertEquals("", ChineseTextNormalizer.simplified(null));
    }

    @Test
    public void notificationListenerKeepsTheLatestMediaSnapshotAndQqMusicLyric() {
        CockpitNotificationListener listener = Robolectric.setupService(CockpitNotificationListener.class);
        // A plain notification without MediaStyle must not replace the snapshot.
        listener.onNotificationPosted(posted("com.example.chat", new Notification.Builder(app, "c")
                .setContentTitle("新消息").setContentText("你好").build(), 1L));
        assertTrue(!"com.example.chat".equals(CockpitNotificationListener.latestSnapshot().packageName));
        // For this package the title maps to title, the subtext to artist, the content text to
        // lyric and postTime 42 to postedAt.
        listener.onNotificationPosted(posted("com.tencent.qqmusic", new Notification.Builder(app, "c")
                .setContentTitle("晴天").setContentText("故事的小黄花").setSubText("周杰伦")
                .setStyle(new Notification.MediaStyle()).build(), 42L));
        CockpitNotificationListener.Snapshot snapshot = CockpitNotificationListener.latestSnapshot();
        assertEquals("com.tencent.qqmusic|晴天|周杰伦|故事的小黄花|42", snapshot.packageName + "|" + snapshot.title
                + "|" + snapshot.artist + "|" + snapshot.lyric + "|" + snapshot.postedAt);
        assertEquals("故事的小黄花", CockpitNotificationListener.latestQqMusicText());
        // For this other player the content text becomes artist and lyric stays empty, so the
        // field mapping depends on the package.
        listener.onNotificationPosted(posted("com.kugou.android", new Notification.Builder(app, "c")
                .setContentTitle("稻香").setContentText("周杰伦").setStyle(new Notification.MediaStyle()).build(), 50L));
        assertEquals("周杰伦", CockpitNotificationListener.latestSnapshot().artist);
        assertEquals("", CockpitNotificationListener.latestSnapshot().lyric);
        // QQ Music's line is only its current one: another player's media notification ends it.
        assertEquals("", CockpitNotificationListener.latestQqMusicText());
    }

    @Test
    public void speechServiceFeedsTheSinkThenTimesOutAndTellsWhyNothingWasHeard() throws Exception {
        // A source level of 120 gives a peak of 120, below QUIET_PEAK of 600.
        ShadowAudioRecord.setSource(source((short) 120));
        AtomicInteger samples = new AtomicInteger();
        AtomicReference<String> outcome = new AtomicReference<>("");
        VehicleSpeechService speech = new VehicleSpeechService(app, 16_000, (pcm, count) -> samples.addAndGet(count));
        VehicleSpeechService.Listener listener = listener(outcome);
        assertTrue(speech.startListening(listener, 1_000));
        // 3200 samples means at least two 1600-sample reads at 16 kHz reached the sink.
        Ui.waitFor(() -> samples.get() >= 3200);
        // The 1000 ms timeout waits on the paused main looper; advancing it by one second fires
        // the timeout, which cancels the round and records timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertEquals("timeout", outcome.get());
        assertEquals("声音太小，请靠近麦克风再说一次", speech.inputProblemText());
        // shutdown waits for the audio thread so its recorder is released before the next service
        // starts.
        speech.shutdown();

        ShadowAudioRecord.setSource(source((short) 9000));
        VehicleSpeechService loud = new VehicleSpeechService(app, 16_000, (pcm, count) -> samples.addAndGet(count));
        // The default 30 s timeout does not fire here because the main looper is not advanced;
        // before makes the wait count only this service's samples.
        assertTrue(loud.startListening(listener(outcome)));
        int before = samples.get();
        Ui.waitFor(() -> samples.get() > before);
        // Level 9000 clears QUIET_PEAK, so with samples present the generic retry text is chosen.
        assertEquals("没有听清，请再按一次语音按钮", loud.inputProblemText());
        loud.shutdown();
        // A service that was never started has zero samples, which selects the first message.
        assertEquals("没有收到麦克风声音，请检查麦克风连接或权限",
                new VehicleSpeechService(app, 16_000, (pcm, count) -> { }).inputProblemText());
    }

    @Test
    public void speechServiceReportsAFailedRead() throws Exception {
        // A negative read count makes readLoop throw, cancel the round and post onError with the
        // code in the message.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
        AtomicReference<String> outcome = new AtomicReference<>("");
        VehicleSpeechService speech = new VehicleSpeechService(app, 16_000, (pcm, count) -> { });
        // The 10 s timeout leaves the error as the only possible outcome.
        assertTrue(speech.startListening(listener(outcome), 10_000));
        Ui.waitFor(() -> !outcome.get().isEmpty());
        assertTrue(outcome.get(), outcome.get().startsWith("error:麦克风读取失败"));
    }

    static ShadowAudioRecord.AudioRecordSource source(short level) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The short sleep paces reads so the audio thread does not spin.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                // Alternating +level and -level fill every requested slot, so measure's peak
                // equals level, and the full size is always reported as read.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? level : -level);
                return size;
            }
        };
    }

    private static VehicleSpeechService.Listener listener(AtomicReference<String> outcome) {
        // Folds both callbacks into one string so a test can compare the outcome directly.
        return new VehicleSpeechService.Listener() {
            @Override public void onError(Exception error) { outcome.set("error:" + error.getMessage()); }
            @Override public void onTimeout() { outcome.set("timeout"); }
        };
    }


    private static StatusBarNotification posted(String pkg, Notification notification, long postTime) {
        // pkg serves as both the package and the op package; postTime becomes the snapshot's
        // postedAt, as in 42.
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), null, postTime);
    }
}
