/*
 * Checks three things. VoiceCommandRouter's phrase-to-action rules, written as action plus
 * destination plus target. The effects VoiceCommandReceiver produces: started activities, media
 * keys, volume, brightness and session transport calls. And the Listener event order of
 * TencentCloudAsrSession against StubServers, including an error code.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.servers.StubServers;

/** The router's rules, every receiver action, and the cloud session's message handling. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {SharedSessions.Controller.class, SharedSessions.Transport.class})
public class VoiceCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // One router instance serves every assertRoute call.
    private final VoiceCommandRouter router = new VoiceCommandRouter();

    @Test
    public void routerRules() {
        // Everything after "去" becomes the destination, so "听音乐" stays part of it rather than
        // becoming a music request.
        assertRoute("NAVIGATE 机场听音乐", "我要去机场听音乐");
        assertRoute("BLUETOOTH ", "打开蓝牙");
        assertRoute("SETTINGS ", "打开设置");
        assertRoute("HOME ", "打开主页");
        assertRoute("BLUETOOTH ", "连接蓝牙");
        assertRoute("NAVIGATE 机场", "请导航到机场的路线怎么走");
        assertRoute("NAVIGATE 机场", "导航机场");
        assertRoute("NAVIGATION_CLARIFY ", "导航到哪里");
        assertRoute("NAVIGATION_CLARIFY ", "导航");
        assertRoute("NAVIGATION_CLARIFY ", "导航开始");
        assertRoute("MAP ", "打开导航");
        assertRoute("PLAY_MUSIC 晴天", "播放一下歌曲晴天吧");
        assertRoute("PLAY_MUSIC 周杰伦", "我想听周杰伦");
        assertRoute("CLARIFY ", "播放什么");
        assertRoute("OPEN_APP qq音乐", "打开qq音乐");
        assertRoute("OPEN_APP 微信", "请打开微信可以吗");
        assertRoute("CLARIFY ", "打开哪个应用");
        assertRoute("MUSIC ", "打开音乐");
        assertRoute("PLAY_PAUSE ", "继续播放");
        // Spaces and end punctuation are ignored, so this still reads as play/pause.
        assertRoute("PLAY_PAUSE ", "播 放。");
        assertRoute("PLAY_PAUSE ", "暂停音乐");
        // "播放音乐" toggles playback; it does not search for a song named "音乐".
        assertRoute("PLAY_PAUSE ", "播放音乐");
        assertRoute("NEXT ", "下一首");
        assertRoute("PREVIOUS ", "上一曲");
        assertRoute("VOLUME_UP ", "音量大一点");
        assertRoute("BRIGHTNESS_DOWN ", "屏幕暗一点");
        assertRoute("COMPACT_MODE ", "简洁驾驶");
        // Null input gives UNKNOWN with both fields empty, not null, since the expected string has
        // no "null" in it.
        assertRoute("UNKNOWN ", null);
    }

    private void assertRoute(String expected, String spoken) {
        VoiceCommandRouter.Result result = router.route(spoken);
        // The phrase is the failure message, so a broken case names itself. Destination and target
        // are joined with no separator, and only one is expected to be non-empty.
        assertEquals(spoken, expected, result.action + " " + result.destination + result.target);
    }

    @Test
    public void receiverActionsReachTheirEffects() {
        Ui.installApp(app, "com.autonavi.amapauto", "高德车机版", false, Ui.viewFilter("geo"));
        Ui.installApp(app, "com.android.dialer", "电话", true);
        Ui.installApp(app, "com.tencent.mm", "微信", false);
        Ui.installApp(app, "com.example.wechathelper", "微信助手", false);
        Ui.installApp(app, "com.netease.cloudmusic", "网易云音乐", false);

        assertEquals("com.autonavi.amapauto", say("打开高德").getComponent().getPackageName());
        assertEquals("com.android.dialer", say("打电话").getComponent().getPackageName());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, say("连接蓝牙").getAction());
        assertEquals(SettingsActivity.class.getName(), say("进入设置").getComponent().getClassName());
        assertEquals(PixelDashboardActivity.class.getName(), say("返回首页").getComponent().getClassName());
        assertEquals(PixelDashboardActivity.class.getName(), say("所有应用").getComponent().getClassName());
        // Exact label 100 beats containment 80; a package-name hit scores 60.
        assertEquals("com.tencent.mm", say("打开微信").getComponent().getPackageName());
        // Only "微信助手" contains "助手", so the containment score picks it.
        assertEquals("com.example.wechathelper", say("打开助手").getComponent().getPackageName());
        // No label holds "wechathelper"; the package-name score of 60 picks the helper.
        assertEquals("com.example.wechathelper", say("打开wechathelper").getComponent().getPackageName());
        // Nothing matches "相机", so no activity starts.
        assertNull(say("打开相机"));
        // No active session and no saved app: the known music apps in their order.
        assertEquals("com.netease.cloudmusic", say("播放晴天").getComponent().getPackageName());
        // Unlike a song search, opening music launches nothing while no music_package is saved;
        // after it is saved below, it does.
        assertNull(say("打开音乐"));

        // Keyword navigation falls to a geo search on the car app when no app takes AMap's keyword link.
        Intent keyword = say("导航到西湖");
        // With no app claiming the keyword link, the geo query carries zero coordinates and the
        // percent-encoded name, addressed to the car app.
        assertEquals("geo:0,0?q=%E8%A5%BF%E6%B9%96", keyword.getDataString());
        assertEquals("com.autonavi.amapauto", keyword.getPackage());
        Intent route = new Intent(VehicleVoiceAssistantService.ACTION_COMMAND).putExtra("text", "导航到虹桥机场")
                .putExtra("navigation_name", "上海虹桥国际机场").putExtra("navigation_poi_id", "B00155L3DS")
                .putExtra("navigation_latitude", 31.1946).putExtra("navigation_longitude", 121.3278);
        // When latitude and longitude extras are present, the geo URI uses them in place of 0,0.
        new VoiceCommandReceiver().onReceive(app, route);
        Intent coordinates = shadowOf(app).getNextStartedActivity();
        assertTrue(coordinates.getDataString(), coordinates.getDataString().startsWith("geo:31.1946,121.3278?q="));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        say("暂停");
        say("下一首");
        say("上一首");
        List<Integer> keys = new ArrayList<>();
        // Each event is encoded as keyCode × 10 + action: play/pause is 85, so 850 is its press
        // and 851 its release, followed by next (87) and previous (88).
        for (KeyEvent event : shadowOf(audio).getDispatchedMediaKeyEvents()) keys.add(event.getKeyCode() * 10 + event.getAction());
        assertEquals(List.of(850, 851, 870, 871, 880, 881), keys);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        say("音量大一点");
        // One step up: 5 becomes 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
        say("亮度高一点");
        // Raising from 250 ends at 255, the top of the brightness range.
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
        say("降低亮度");
        // Lowering from 30 ends at 18.
        assertEquals(18, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        app.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit().putString("music_package", "com.tencent.mm").apply();
        // A saved music_package is used even when that app is not a player, both for opening music
        // and for a song request.
        assertEquals("com.tencent.mm", say("打开音乐").getComponent().getPackageName());
        assertEquals("com.tencent.mm", say("我想听稻香").getComponent().getPackageName());
        // With a player's session active, the search goes to it.
        SharedSessions.reset();
        shadowOf((android.media.session.MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(SharedSessions.publish(app, new android.media.session.MediaSession(app, "p"), "com.example.player",
                        "", "", 0, android.media.session.PlaybackState.STATE_PAUSED, 0, 0f, 0));
        // With an active session, the song search goes to its transport as "search 晴天" and no
        // activity starts.
        assertNull(say("播放晴天"));
        assertEquals(List.of("search 晴天"), SharedSessions.COMMANDS);
    }

    private Intent say(String text) {
        // Cleared first so a null return means this phrase started nothing.
        shadowOf(app).clearNextStartedActivities();
        new VoiceCommandReceiver().onReceive(app, new Intent(VehicleVoiceAssistantService.ACTION_COMMAND).putExtra("text", text));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void cloudSessionHandlesHandshakePartialFinalAndErrorCodes() throws Exception {
        try (StubServers servers = StubServers.start()) {
            List<String> events = new ArrayList<>();
            TencentCloudAsrSession session = new TencentCloudAsrSession(app, new TencentCloudAsrSession.Listener() {
                @Override public void onReady() { events.add("ready"); }
                @Override public void onPartial(String text) { events.add("partial " + text); }
                @Override public void onFinal(String text) { events.add("final " + text); }
                @Override public void onError(String message) { events.add("error " + message); }
            });
            short[] pcm = new short[1600];
            // Sending before connect() is refused.
            assertTrue(!session.send(pcm, pcm.length));
            session.connect(System.currentTimeMillis());
            Ui.waitFor(() -> events.contains("ready"));
            servers.hear("下一首");
            assertTrue(session.send(pcm, pcm.length));
            Ui.waitFor(() -> events.contains("partial 下一"));
            session.finishAudio();
            Ui.waitFor(() -> events.contains("final 下一首"));
            // The error code is set only after the first session has finished, so just the second
            // session sees it.
            servers.asrErrorCode = 4008;
            TencentCloudAsrSession failing = new TencentCloudAsrSession(app, new TencentCloudAsrSession.Listener() {
                // onReady only records "ready again"; audio is sent afterwards from the test
                // thread.
                @Override public void onReady() { failingSend(); }
                @Override public void onPartial(String text) { }
                @Override public void onFinal(String text) { }
                @Override public void onError(String message) { events.add("error " + message); }
                private void failingSend() { events.add("ready again"); }
            });
            failing.connect(System.currentTimeMillis());
            Ui.waitFor(() -> events.contains("ready again"));
            failing.send(pcm, pcm.length);
            Ui.waitFor(() -> events.contains("error 腾讯云识别错误 4008：recognition failed"));
            // The first five events must arrive in exactly this order, and the first session
            // reports no error.
            assertEquals(List.of("ready", "partial 下一", "final 下一首", "ready again",
                    "error 腾讯云识别错误 4008：recognition failed"), events.subList(0, 5));
            session.close();
            failing.close();
        }
    }
}
