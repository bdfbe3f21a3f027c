/*
 * Robolectric tests that start PixelDashboardActivity in a 1280×720 landscape configuration and
 * drive the real view tree: they find views by their text with the Ui helper, feed input through
 * Robolectric shadows (permissions, GPS fixes, audio, app-ops, system settings, broadcasts), then
 * check started intents, toasts, shared preferences and what the views show. start() builds a
 * fresh resumed dashboard, and fix() delivers one GPS fix and then idles long enough for the map
 * to take it. resolve() turns the asynchronous AmapNavigationResolver callback into a single
 * string, and draw() renders a view off-screen so single pixels can be checked. The tests share
 * state with the app only through named preference files: "cockpit", "map_location_bridge" and the
 * weather cache.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The home dashboard as the app joins it: map card, weather, controls, voice chip, tiles, home mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "cockpit" file the dashboard reads, so writing amap_privacy_agreed here before
     * start() skips the consent dialog.
     */
    private final SharedPreferences cockpit = app.getSharedPreferences("cockpit", Context.MODE_PRIVATE);

    /**
     * setup() takes the activity through create, start and resume to a visible window, so its
     * views exist and its start-up requests (permissions, services) have already been issued; each
     * call builds a new instance.
     */
    private PixelDashboardActivity start() {
        ActivityController<PixelDashboardActivity> controller = Robolectric.buildActivity(PixelDashboardActivity.class).setup();
        return controller.get();
    }

    @Test
    public void startShowsMapCardWeatherVoiceControlsAndTiles() {
        PixelDashboardActivity dashboard = start();
        View root = dashboard.getWindow().getDecorView();
        Ui.text(root, "启用高德实时地图");
        Ui.text(root, "天气：等待地图定位");
        Ui.text(root, "语音");
        // Ui.text finds the view by part of its text; the full label gives the music stream volume
        // as current/maximum, and the shadow audio service starts at 0 of 15.
        assertEquals("音量 0/15", Ui.text(root, "音量 ").getText().toString());
        // At start the dashboard asks for the microphone, and it is the first permission in that
        // request.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        Ui.text(root, "设置").performClick();
        // getNextStartedActivity pops the intent the settings chip fired, so the check sees that
        // launch and nothing earlier.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Ui.text(root, "地图").performClick();
        // No map app is installed in the shadow package manager, so the map tile falls back to a
        // toast instead of launching anything.
        assertEquals("未找到高德地图车机版或手机版", ShadowToast.getTextOfLatestToast());
        Ui.text(root, "电话").performClick();
        assertEquals("未找到电话应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentThenGpsFixMovesTheMapSharesTheLocationAndFetchesTheWeather() {
        // Location is granted before start so the dashboard can register for GPS updates once the
        // map is enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PixelDashboardActivity dashboard = start();
        // Until the user agrees, the map card is only a prompt; tapping it opens the consent
        // dialog, and its positive button stores amap_privacy_agreed.
        Ui.text(dashboard.getWindow().getDecorView(), "启用高德实时地图").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(10);
        assertTrue(cockpit.getBoolean("amap_privacy_agreed", false));
        // The first TextureMapView in the window is the map card; its AMap gives the camera the
        // fixes move.
        AMap map = Ui.all(dashboard.getWindow().getDecorView(), TextureMapView.class).get(0).getMap();

        // As the first fix, its bearing of 90° is applied as it stands, with nothing to smooth
        // against yet.
        fix(31.2215, 121.5447, 90f, 5f);
        assertEquals(31.2215, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(90f, map.getCameraPosition().bearing, 0.01f);
        // The bridge keeps each coordinate as the raw bits of the double in a long, so it must be
        // read back with longBitsToDouble; the default 0L would decode to 0.0.
        assertEquals(31.2215, Double.longBitsToDouble(app.getSharedPreferences("map_location_bridge",
                Context.MODE_PRIVATE).getLong("latitude", 0L)), 1e-9);
        // Lets the weather request started by the fix complete and post its result to the label.
        Ui.idle(10);
        assertEquals("上海市 · 多云 18°C", Ui.text(dashboard.getWindow().getDecorView(), "上海市").getText().toString());
        // The cache keeps city and district, which is more than the weather label shows.
        assertEquals("上海市 · 浦东新区", app.getSharedPreferences("weather_cache_v254", Context.MODE_PRIVATE)
                .getString("city", ""));
        // A fresh dashboard shows the cached city while no location is shared.
        app.getSharedPreferences("map_location_bridge", Context.MODE_PRIVATE).edit().clear().apply();
        assertNotNull(Ui.text(start().getWindow().getDecorView(), "上海市 · 浦东新区"));
    }

    @Test
    public void headingFollowsTheShortestArcIgnoresSlowGpsAndSharingIsThrottled() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Consent stored ahead of time, so the map comes up at start without the dialog.
        cockpit.edit().putBoolean("amap_privacy_agreed", true).apply();
        PixelDashboardActivity dashboard = start();
        // Gives the map time to come up and start requesting fixes before the first one is sent.
        Ui.idle(1_000);
        AMap map = Ui.all(dashboard.getWindow().getDecorView(), TextureMapView.class).get(0).getMap();
        SharedPreferences bridge = app.getSharedPreferences("map_location_bridge", Context.MODE_PRIVATE);

        // First fix of this run: bearing 350° is taken directly.
        fix(30.2594, 120.13, 350f, 5f);
        assertEquals(350f, map.getCameraPosition().bearing, 0.01f);
        fix(30.2595, 120.13, 10f, 5f);
        // 350° towards 10° moves +20° × 0.28 across north, not back through 180°.
        assertEquals(355.6f, map.getCameraPosition().bearing, 0.01f);
        // At 0.5 m/s the reported 180° bearing is ignored, so the camera keeps the 355.6° from the
        // previous fix.
        fix(30.2596, 120.13, 180f, 0.5f);
        assertEquals(355.6f, map.getCameraPosition().bearing, 0.01f);
        // Only the first fix of the 120 s window was shared.
        assertEquals(30.2594, Double.longBitsToDouble(bridge.getLong("latitude", 0L)), 1e-9);
    }

    @Test
    public void volumeSliderAndButtonsChangeMusicVolumeAndReportThroughTheCallback() {
        PixelDashboardActivity dashboard = start();
        View root = dashboard.getWindow().getDecorView();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Of the two glass sliders in the window, index 0 is the music progress bar and index 1
        // the volume slider.
        List<LiquidGlassSeekBar> bars = Ui.all(root, LiquidGlassSeekBar.class);
        SeekBar volume = bars.get(1);
        volume.setProgress(50);
        // setProgress alone does not apply the volume; the change is applied when the touch ends,
        // so the test calls the listener's onStopTrackingTouch itself.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        Ui.idle(200);
        // Progress 50 becomes stream volume 8 of 15, half of 15 being 7.5 rounded up; the status
        // and the label then report the value read back.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("音量：系统媒体音量已验证", Ui.text(root, "音量：").getText().toString());
        assertEquals("音量 8/15", Ui.text(root, "音量 ").getText().toString());

        // Stream already at its maximum of 15, so the first "＋" (the volume one) has nothing to
        // raise, and the status explains why.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "＋".contentEquals(v.getText()))
                .findFirst().get().performClick();
        Ui.idle(300);
        assertEquals("系统音量：系统媒体音量已到最大，或由原车 MCU 独立管理", Ui.text(root, "系统音量：").getText().toString());
    }

    @Test
    public void brightnessAsksForWriteAccessThenWritesTheSystemValue() {
        PixelDashboardActivity dashboard = start();
        View root = dashboard.getWindow().getDecorView();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED on OP_WRITE_SETTINGS makes the app lack write-settings access, so
        // brightness cannot be written yet.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        List<android.widget.TextView> plus = new ArrayList<>();
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "＋".contentEquals(v.getText())).forEach(plus::add);
        // The second "＋" in the tree belongs to brightness; without access it shows the status and
        // opens the system's write-settings screen.
        plus.get(1).performClick();
        assertEquals("亮度：需要一次系统修改权限", Ui.text(root, "亮度：").getText().toString());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Start from a known brightness of 128 out of 255.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        plus.get(1).performClick();
        Ui.idle(300);
        // One press adds 25, giving 153, which the label shows as 153 / 255 = 60%.
        assertEquals(153, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals("亮度：系统亮度已验证", Ui.text(root, "亮度：").getText().toString());
        assertEquals("亮度 60%", Ui.text(root, "亮度 ").getText().toString());
    }

    @Test
    public void voiceButtonStartsCommandListeningAndStatusBroadcastsShowOnTheChip() {
        // With the microphone granted, start() also starts the voice service in wake-word mode,
        // which is the first service intent popped below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PixelDashboardActivity dashboard = start();
        assertEquals(VehicleVoiceAssistantService.ACTION_ENABLE_WAKE, shadowOf(app).getNextStartedService().getAction());
        View root = dashboard.getWindow().getDecorView();
        Ui.text(root, "语音").performClick();
        assertEquals(VehicleVoiceAssistantService.ACTION_LISTEN_COMMAND, shadowOf(app).getNextStartedService().getAction());
        // The status broadcast is sent only to this package, carrying the text for the chip and
        // the listening phase.
        app.sendBroadcast(new Intent(VehicleVoiceAssistantService.ACTION_STATUS).setPackage(app.getPackageName())
                .putExtra(VehicleVoiceAssistantService.EXTRA_STATUS, "请说，我在听")
                .putExtra(VehicleVoiceAssistantService.EXTRA_PHASE, VehicleVoiceAssistantService.PHASE_LISTENING));
        Ui.idle(10);
        // The chip shows "语音", two spaces, then the status text, and the listening phase colours
        // it map blue.
        assertEquals(AdaptiveTheme.mapBlue(), Ui.text(root, "语音  请说，我在听").getCurrentTextColor());
    }

    @Test
    public void voiceCommandsSwitchTheHomeModeAndReopenTheDashboard() {
        // The controller is kept so the same activity can be paused and resumed after each mode
        // change.
        ActivityController<PixelDashboardActivity> controller = Robolectric.buildActivity(PixelDashboardActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // Three parents up from the empty-music label is the music card as a whole, so its
        // visibility shows whether compact mode hides it.
        View musicCard = (View) Ui.text(root, "音乐未启动").getParent().getParent().getParent();
        // The receiver is called directly with recognised text, as the voice service would pass
        // it; it reopens the dashboard on top with CLEAR_TOP instead of starting a second one.
        new VoiceCommandReceiver().onReceive(app, new Intent(VehicleVoiceAssistantService.ACTION_COMMAND).putExtra("text", "切换简洁模式"));
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(PixelDashboardActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Pause and resume make the running dashboard reapply the stored mode to its existing
        // views.
        controller.pause().resume();
        assertEquals("简洁驾驶模式", Ui.text(root, "简洁驾驶模式").getText().toString());
        assertEquals(View.GONE, musicCard.getVisibility());
        new VoiceCommandReceiver().onReceive(app, new Intent(VehicleVoiceAssistantService.ACTION_COMMAND).putExtra("text", "标准模式"));
        controller.pause().resume();
        assertEquals(View.VISIBLE, musicCard.getVisibility());
        Ui.text(root, "标准模式");
    }

    @Test
    public void resolverFindsTheEntranceRanksTheCachedCityAndAnswersEveryError() {
        assertEquals("上海虹桥国际机场 31.1946", resolve("虹桥国际机场"));
        assertEquals("上海浦东国际机场 31.1443", resolve("浦东国际机场"));
        // The shorter name matches both airports; with no city cached, the Hongqiao entrance is
        // ranked first.
        assertEquals("上海虹桥国际机场 31.1946", resolve("国际机场"));
        app.getSharedPreferences("weather_cache_v254", Context.MODE_PRIVATE).edit().putString("city", "杭州市 · 西湖区").apply();
        // Once the weather cache names the city, an airport in that city ranks first.
        assertEquals("杭州萧山国际机场 30.2355", resolve("国际机场"));
        assertEquals("还没有说目的地", resolve("  "));
        assertEquals("没有找到“火星基地”", resolve("火星基地"));
        // The name is found, but the result has no coordinates to navigate to.
        assertEquals("目的地缺少可导航位置", resolve("西湖断桥"));
        // Pointing the search data at a missing file makes the lookup itself fail; the finally
        // block clears the property so later tests use the usual data.
        System.setProperty("amap.search.data", "/nonexistent/search-data.json");
        try {
            assertEquals("暂时无法查找“虹桥”", resolve("虹桥"));
        } finally {
            System.clearProperty("amap.search.data");
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewAndSeekBarDrawTheirMarkerAndBead() {
        MapPreviewView preview = new MapPreviewView(app);
        Bitmap map = draw(preview, 400, 300);
        // A corner pixel shows the preview's plain background colour.
        assertEquals(Color.rgb(13, 35, 54), map.getPixel(20, 20));
        // The centre of the preview holds the blue position marker.
        assertTrue(Color.blue(map.getPixel(200, 150)) > 180);

        LiquidGlassSeekBar bar = new LiquidGlassSeekBar(app, AdaptiveTheme.mapBlue());
        bar.setProgress(0);
        Bitmap empty = draw(bar, 324, 60);
        bar.setProgress(50);
        Bitmap half = draw(bar, 324, 60);
        // The track starts 12 px in and is 300 px long inside the 324 px view, so progress 50 puts
        // the bead at x = 12 + 150 = 162.
        int beadX = 12 + 300 / 2;
        // The bead sits at 52% of the height: round(60 × 0.52) = 31.
        int y = Math.round(60 * 0.52f);
        // At progress 0 the bead is at the left end, so the point 8 px above x = 162 is fully
        // transparent.
        assertEquals(0, Color.alpha(empty.getPixel(beadX, y - 8)));
        assertTrue(Color.blue(half.getPixel(beadX, y)) > 200 && Color.alpha(half.getPixel(beadX, y)) > 200);
        // Still mostly opaque 8 px above the centre, so the bead's radius is more than 8 px.
        assertTrue(Color.alpha(half.getPixel(beadX, y - 8)) > 150);
    }

    /**
     * Gathers whichever callback fires into one string, "name latitude" or the error message; if
     * neither fires within the 10 ms idle it returns null.
     */
    private String resolve(String destination) {
        AtomicReference<String> answer = new AtomicReference<>();
        AmapNavigationResolver.resolve(app, destination, new AmapNavigationResolver.Callback() {
            @Override public void onResolved(AmapNavigationResolver.Target target) {
                answer.set(target.name + " " + target.latitude);
            }
            @Override public void onError(String message) { answer.set(message); }
        });
        Ui.idle(10);
        return answer.get();
    }

    /**
     * Exact measure specs force the given size, and layout must come before draw; ARGB_8888 keeps
     * alpha so transparency can be checked.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * times so it counts as fresh, and hands it to the shadow LocationManager's registered
     * listeners.
     */
    private void fix(double latitude, double longitude, float bearing, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Past the 1 s interval the map asks fixes for.
        Ui.idle(1_100);
    }
}
