/*
 * Runs VehicleVoiceAssistantService end to end under Robolectric. Each test seeds preferences and
 * a media session, then starts the service, either through the dashboard or through
 * VehicleVoiceAssistantService.start. run() builds the service from the captured start intent.
 * Speech comes in through KeywordSpotter.hear or StubServers, and the test waits on the
 * ACTION_STATUS broadcasts that statuses() collects. The service field carries the last built
 * instance from run() into the test body and into stop(), which destroys it. Android14Foreground
 * stands in for Service.startForeground in every test, so a microphone service without the
 * permission fails as it would on Android 14.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.k2fsa.sherpa.onnx.KeywordSpotter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubs.servers.StubServers;

/** The voice assistant as the dashboard starts it: wake word, command, cloud recognition, feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {SharedSessions.Controller.class, SharedSessions.Transport.class,
        VoiceAssistantTest.Android14Foreground.class})
public class VoiceAssistantTest {
    /** Android 14's rule, which the host lacks: apps targeting it may not start a microphone service without the permission. */
    @Implements(Service.class)
    public static class Android14Foreground extends ShadowService {
        /**
         * Throws only when all three conditions hold: the type is microphone, the target SDK is 34
         * or above, and RECORD_AUDIO is not granted. In every other case it passes on to
         * ShadowService.
         */
        @Implementation
        protected void startForeground(int id, Notification notification, int type) throws Exception {
            // Reads the application's target SDK and permission state, so grants and denials made
            // through shadowOf(app) in a test decide the outcome.
            Application app = RuntimeEnvironment.getApplication();
            if (type == ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE && app.getApplicationInfo().targetSdkVersion >= 34
                    && app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Starting FGS with type microphone requires RECORD_AUDIO");
            }
            super.startForeground(id, notification, type);
        }
    }

    // service is reassigned by each run() call, and stop() only ever destroys the latest one.
    private final Application app = RuntimeEnvironment.getApplication();
    private VehicleVoiceAssistantService service;

    @Before
    public void microphone() {
        // Granted by default; errorsReachTheDriver revokes it to reach the permission error.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A source at level 3000 is loud enough to be heard; errorsReachTheDriver swaps in level
        // 100 to get the "too quiet" reply.
        ShadowAudioRecord.setSource(CoreClassesTest.source((short) 3000));
        // Saving the installed player as music_package is what makes "打开音乐" launch
        // com.example.player, as asserted later in the first test.
        Ui.installApp(app, "com.example.player", "播放器", false);
        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit().putString("music_package", "com.example.player").apply();
    }

    @After
    public void stop() {
        // The null check covers a test that fails before run() is reached. The static audio source
        // is cleared so it does not carry into the next test.
        if (service != null) service.onDestroy();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void wakeWordThenOfflineCommandReachesTheReceiver() throws Exception {
        // Reset first so COMMANDS compares against only this test's transport calls.
        SharedSessions.reset();
        shadowOf((android.media.session.MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(SharedSessions.publish(app, new android.media.session.MediaSession(app, "player"),
                        "com.example.player", "晴天", "周杰伦", 269_000, android.media.session.PlaybackState.STATE_PLAYING, 0, 1f, 0));
        // Setting up the dashboard is what starts the service here; the next line picks up that
        // start intent and builds it.
        PixelDashboardActivity dashboard = Robolectric.buildActivity(PixelDashboardActivity.class).setup().get();
        run(shadowOf(app).getNextStartedService());
        // Checking the microphone type shows the service went through startForeground with that
        // type, so Android14Foreground's check ran.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        Ui.waitFor(() -> statuses().contains("离线待命：说“泰好了”唤醒"));

        // A non-wake phrase is heard before the wake word.
        KeywordSpotter.hear("你好");
        KeywordSpotter.hear("泰好了");
        Ui.waitFor(() -> statuses().contains("请说，我在听"));
        Ui.idle(1_100);
        // Waits for a count of two, not mere presence, because the first prompt is already in the
        // list.
        Ui.waitFor(() -> statuses().stream().filter("请说，我在听"::equals).count() == 2);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Audio focus must have been requested once listening began.
        assertTrue(shadowOf(audio).getLastAudioFocusRequest() != null);
        // Music playing in another app is paused while a command is heard.
        assertEquals(List.of("pause"), SharedSessions.COMMANDS);

        // The status pairs the heard text with the chosen action; the dashboard then echoes it in
        // its voice line.
        KeywordSpotter.hear("打开音乐");
        Ui.waitFor(() -> statuses().contains("我听到：打开音乐\n准备执行：打开音乐"));
        Ui.idle(10);
        Ui.text(dashboard.getWindow().getDecorView(), "语音  我听到：打开音乐");
        assertEquals("com.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // After three idle seconds "play" joins "pause", so the paused music resumes once the
        // command is done.
        Ui.idle(3_000);
        assertEquals(List.of("pause", "play"), SharedSessions.COMMANDS);
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_PROP_ACK));
    }

    // Two halves share one session. While music plays, a pause command goes through the session
    // transport and sends no media key. Once the session shows paused, "继续播放" sends a play/pause
    // key and the transport still holds only the first "pause".
    @Test
    public void pauseKeepsTheMusicPausedAndPlayStartsMusicTheUserPaused() throws Exception {
        SharedSessions.reset();
        MediaSession session = new MediaSession(app, "player");
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(
                SharedSessions.publish(app, session, "com.example.player", "晴天", "周杰伦", 269_000, PlaybackState.STATE_PLAYING, 0, 1f, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With true the service goes straight to listening ("请说，我在听"), rather than the offline
        // standby that false gives further down.
        VehicleVoiceAssistantService.start(app, true);
        run(shadowOf(app).getNextStartedService());
        Ui.waitFor(() -> statuses().contains("请说，我在听"));
        KeywordSpotter.hear("暂停音乐");
        Ui.waitFor(() -> statuses().contains("我听到：暂停音乐\n准备执行：切换播放状态"));
        Ui.idle(3_000);
        assertEquals(List.of("pause"), SharedSessions.COMMANDS);
        assertTrue(shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty());
        // Destroyed before the second half so the next run() builds a fresh instance.
        service.onDestroy();

        // Republishing the same session as paused with speed 0 makes the second start see music
        // the user stopped.
        SharedSessions.publish(app, session, "com.example.player", "晴天", "周杰伦", 269_000, PlaybackState.STATE_PAUSED, 0, 0f, 0);
        VehicleVoiceAssistantService.start(app, true);
        run(shadowOf(app).getNextStartedService());
        // statuses() keeps the first half's broadcasts, so the second prompt is the second
        // occurrence.
        Ui.waitFor(() -> statuses().stream().filter("请说，我在听"::equals).count() == 2);
        KeywordSpotter.hear("继续播放");
        Ui.waitFor(() -> statuses().contains("我听到：继续播放\n准备执行：切换播放状态"));
        Ui.idle(10);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        assertEquals(List.of("pause"), SharedSessions.COMMANDS);
    }

    @Test
    public void modeCommandKeepsTheDashboardSoTheReplyEndsAndTheMusicResumes() throws Exception {
        // Online-preferred mode needs the cloud consent flag as well; the same pair is set in each
        // cloud test.
        SharedSessions.reset();
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(SharedSessions.publish(app,
                new MediaSession(app, "player"), "com.example.player", "晴天", "周杰伦", 269_000, PlaybackState.STATE_PLAYING, 0, 1f, 0));
        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit()
                .putBoolean("voice_cloud_consent", true).putString("voice_mode", "online_preferred").apply();
        try (StubServers servers = StubServers.start()) {
            ActivityController<PixelDashboardActivity> dashboard = Robolectric.buildActivity(PixelDashboardActivity.class).setup();
            // Clears the dashboard's own service start so getNextStartedService returns the one
            // from start(app, true).
            shadowOf(app).clearStartedServices();
            servers.hear("切换到简洁模式");
            VehicleVoiceAssistantService.start(app, true);
            run(shadowOf(app).getNextStartedService());
            Ui.waitFor(() -> statuses().contains("我听到：切换到简洁模式\n准备执行：切换简洁驾驶模式"));
            Intent home = shadowOf(app).getNextStartedActivity();
            // Android hands the intent to a single-task activity it keeps; a standard one is made again,
            // and its start of the voice service would cut the reply short.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(home.getComponent(), 0).launchMode);
            // Delivers the intent to the existing dashboard instead of building a new one, which
            // is what Android does for a single-task activity.
            dashboard.pause().newIntent(home).resume();
            Ui.text(dashboard.get().getWindow().getDecorView(), "简洁驾驶模式");
            Ui.idle(4_000);
            assertEquals(List.of("pause", "play"), SharedSessions.COMMANDS);
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // The request abandoned is the same one last requested, so focus is fully given back
            // after the reply.
            assertEquals(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        }
    }

    @Test
    public void cloudRecognitionDrivesTheCommandAndFallsBackToLocalWords() throws Exception {
        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit()
                .putBoolean("voice_cloud_consent", true).putString("voice_mode", "online_preferred").apply();
        try (StubServers servers = StubServers.start()) {
            servers.hear("打开音乐");
            VehicleVoiceAssistantService.start(app, true);
            run(shadowOf(app).getNextStartedService());
            Ui.waitFor(() -> statuses().contains("我听到：打开音乐\n准备执行：打开音乐"));
            assertTrue(statuses().contains("正在连接腾讯云高精度识别…"));
            assertTrue(statuses().contains("我听到：打开"));
            assertTrue(report().contains("腾讯云语音命令=打开音乐"));
            service.onDestroy();

            int fallbacks = 0;
            // Each breaker also undoes the previous one, so exactly one fault is active per pass:
            // a 503 from the gateway, a different socket host, then a grant that has already
            // expired.
            for (Runnable breakIt : new Runnable[]{() -> servers.asrGatewayStatus = 503,
                    () -> { servers.asrGatewayStatus = 200; servers.asrSocketHost = "asr.evil.example"; },
                    () -> { servers.asrSocketHost = "asr.cloud.tencent.com"; servers.asrGrantLifetimeMs = -1_000L; }}) {
                breakIt.run();
                VehicleVoiceAssistantService.start(app, true);
                run(shadowOf(app).getNextStartedService());
                // The expected count rises by one per pass because statuses() holds every
                // broadcast since the test began.
                int expected = ++fallbacks;
                Ui.waitFor(() -> statuses().stream().filter("联网识别暂不可用，已切换本机固定命令"::equals).count() == expected);
                // After the fallback, the last status must be the listening prompt, meaning local
                // listening took over.
                Ui.waitFor(() -> statuses().get(statuses().size() - 1).equals("请说，我在听"));
                service.onDestroy();
            }

            // Pressed again while the first attempt's refusal is on its way: that stale error ends nothing of the new one.
            servers.asrGatewayStatus = 503;
            VehicleVoiceAssistantService.start(app, false);
            run(shadowOf(app).getNextStartedService());
            Ui.waitFor(() -> statuses().get(statuses().size() - 1).startsWith("离线待命"));
            VehicleVoiceAssistantService.start(app, true);
            // Calling onStartCommand on the existing instance with startId 2 (run() used 1) makes
            // both presses land on one service.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            // Polls for up to 800 × 10 ms = 8 s. Splitting with limit -1 keeps trailing pieces, so
            // a length of 3 means the refusal text appears twice.
            for (int i = 0; i < 800 && report().split("授权接口返回 503", -1).length < 3; i++) Thread.sleep(10);
            servers.asrGatewayStatus = 200;
            servers.asrGrantLifetimeMs = 60_000L;
            servers.hear("下一首");
            VehicleVoiceAssistantService.start(app, true);
            // The third press, startId 3, must still reach the "下一首" command even though a 503
            // reply from the earlier attempt may arrive late.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
            Ui.waitFor(() -> statuses().contains("我听到：下一首\n准备执行：下一曲"));
        }
    }

    @Test
    public void cloudCommandTimeoutSendsEndThenReportsWhenNoFinalCame() throws Exception {
        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit()
                .putBoolean("voice_cloud_consent", true).putString("voice_mode", "online_preferred").apply();
        try (StubServers ignored = StubServers.start()) {
            VehicleVoiceAssistantService.start(app, true);
            run(shadowOf(app).getNextStartedService());
            Ui.waitFor(() -> report().contains("语音模式=腾讯云命令"));
            // The real sleep comes before advancing the clock, giving work on other threads time
            // to run.
            Thread.sleep(300);
            Ui.idle(10_000);
            assertTrue(statuses().contains("正在确认识别结果…"));
            Ui.idle(2_200);
            assertEquals("没有听清，请再按一次语音按钮", statuses().get(statuses().size() - 1));
        }
    }

    @Test
    public void errorsReachTheDriver() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VehicleVoiceAssistantService.start(app, false);
        run(shadowOf(app).getNextStartedService());
        assertEquals("需要麦克风权限才能启用语音助手", statuses().get(statuses().size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(CoreClassesTest.source((short) 100));
        VehicleVoiceAssistantService.start(app, true);
        run(shadowOf(app).getNextStartedService());
        Ui.waitFor(() -> statuses().contains("请说，我在听"));
        Thread.sleep(300);
        Ui.idle(10_000);
        assertEquals("声音太小，请靠近麦克风再说一次", statuses().get(statuses().size() - 1));
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_PROP_NACK));

        // With TTS ready the reply is spoken, and listening resumes when it is done.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // TTS is taken from the service's last created instance and reported as initialised with
        // Chinese available, so later replies are spoken rather than only broadcast.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // A negative count is what AudioRecord returns for a read error, which produces
                // the microphone-fault reply.
                return -3;
            }
        });
        Ui.idle(4_000);
        Ui.waitFor(() -> statuses().contains("语音输入异常，请检查麦克风"));
        assertEquals("语音输入异常，请检查麦克风", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void navigationStopsInputAndHandsTheDestinationToTheMapAfter700Ms() throws Exception {
        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit()
                .putBoolean("voice_cloud_consent", true).putString("voice_mode", "online_preferred").apply();
        Ui.installApp(app, "com.autonavi.minimap", "高德地图", false, Ui.viewFilter("androidamap"));
        try (StubServers servers = StubServers.start()) {
            servers.hear("导航到虹桥机场");
            VehicleVoiceAssistantService.start(app, true);
            run(shadowOf(app).getNextStartedService());
            Ui.waitFor(() -> statuses().contains("我听到：导航到虹桥机场\n高德正在查找：虹桥机场"));
            // No ACTION_COMMAND is broadcast until 700 ms have passed; the status comes first.
            assertTrue(commands().isEmpty());
            Ui.idle(700);
            assertEquals("虹桥机场", commands().get(0).getStringExtra(VehicleVoiceAssistantService.EXTRA_NAV_NAME));
            Intent navigation = shadowOf(app).getNextStartedActivity();
            // The link names the source app and the keyword percent-encoded and sets style=0; it
            // must go to the installed map package.
            assertEquals("androidamap://keywordNavi?sourceApplication=%E6%B3%B0%E5%A5%BD%E7%94%A8%E6%99%BA%E8%83%BD%E8%BD%A6%E6%9C%BA"
                    + "&keyword=%E8%99%B9%E6%A1%A5%E6%9C%BA%E5%9C%BA&style=0", navigation.getDataString());
            assertEquals("com.autonavi.minimap", navigation.getPackage());
        }
    }

    private void run(Intent intent) {
        // Runs create() and then one start with flags 0 and startId 1, which is why later direct
        // calls use startIds 2 and 3.
        service = Robolectric.buildService(VehicleVoiceAssistantService.class, intent).create().startCommand(0, 1).get();
    }

    private List<String> statuses() {
        // Returns every status broadcast since the test began, in order, so callers count
        // occurrences or read the last one.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> VehicleVoiceAssistantService.ACTION_STATUS.equals(i.getAction()))
                .map(i -> i.getStringExtra(VehicleVoiceAssistantService.EXTRA_STATUS)).collect(Collectors.toList());
    }

    private List<Intent> commands() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> VehicleVoiceAssistantService.ACTION_COMMAND.equals(i.getAction())).collect(Collectors.toList());
    }

    private String report() {
        // Reads the latest runtime report as UTF-8. Any failure, including no report yet, gives
        // "", so polling callers simply see no match.
        try {
            return new String(Files.readAllBytes(RuntimeReport.latest(app).toPath()), StandardCharsets.UTF_8);
        } catch (Exception error) {
            return "";
        }
    }
}
