/*
 * Drives the settings activity under Robolectric on a landscape 1280×720 screen and checks that
 * each choice made there reaches the code that reads it: the voice command receiver, the voice
 * service, the dashboard map, the stored home mode and the system settings intents. The second
 * test walks the launcher path end to end: pick a backup home, run the return test, enable the
 * HOME alias, then go back to the original launcher. The third calls OriginalLauncherManager
 * directly to show that changing the backup or a crash disables the alias again. Each test
 * installs its fake apps into Robolectric's package manager before it builds an activity or asks
 * for candidates, and all tests share the app's "cockpit" preferences.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The settings screen: each preference read back by its reader, and the safe return to the original launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SettingsTest {
    /**
     * The app's own home-entry component; its enabled state tells whether the app currently
     * answers HOME: DEFAULT at start, ENABLED after "启用 HOME", DISABLED after returning to the
     * original launcher, changing the backup or a crash.
     */
    private static final ComponentName HOME_ALIAS = new ComponentName("com.zhuge.smartcockpit", "com.zhuge.smartcockpit.HomeAlias");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the screen writes; the test sets the map privacy flag here directly
     * and reads the stored home mode back.
     */
    private final SharedPreferences cockpit = app.getSharedPreferences("cockpit", Context.MODE_PRIVATE);

    @Test
    public void preferencesAreWrittenByTheScreenAndReadByTheirReaders() throws Exception {
        // The label given here is what the picker dialog lists, so the dialog item is found by
        // label rather than by position.
        Ui.installApp(app, "com.example.player", "播放器", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();

        Ui.text(root, "选择音乐应用").performClick();
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem takes an index, so the item is located by its label among the dialog's
        // items.
        shadowOf(apps).clickOnItem(List.of(shadowOf(apps).getItems()).indexOf("播放器"));
        // Ui.text throws AssertionError when no view starts with the text, so this line asserts
        // that the row now shows the picked app.
        Ui.text(root, "播放器");
        // The receiver is called directly with a spoken-style command; the started activity proves
        // it read the package chosen above.
        new VoiceCommandReceiver().onReceive(app, new Intent(VehicleVoiceAssistantService.ACTION_COMMAND).putExtra("text", "打开音乐"));
        assertEquals("com.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        Ui.text(root, "同意或撤回").performClick();
        // Accepting the consent dialog; the short idle then runs whatever the click posted before
        // the mode is toggled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(10);
        // The first "切换" on the screen switches recognition mode; the full label checked next must
        // carry the consent suffix.
        Ui.text(root, "切换").performClick();
        assertEquals("联网优先（需同意联网识别）", Ui.text(root, "联网优先").getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is granted first so the listen command can proceed; startCommand(0, 1)
        // passes flags 0 and start id 1.
        VehicleVoiceAssistantService service = Robolectric.buildService(VehicleVoiceAssistantService.class,
                new Intent(app, VehicleVoiceAssistantService.class).setAction(VehicleVoiceAssistantService.ACTION_LISTEN_COMMAND))
                .create().startCommand(0, 1).get();
        // The service reports progress by broadcast, possibly from a background thread, so the
        // test polls until a broadcast carries the online-recognition status.
        Ui.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "正在连接腾讯云高精度识别…".equals(i.getStringExtra(VehicleVoiceAssistantService.EXTRA_STATUS))));
        // Stopped here so its work does not run on into the dashboard part.
        service.onDestroy();

        // The dashboard, a launcher, is kept while settings are open; back on it, its map obeys the heading.
        cockpit.edit().putBoolean("amap_privacy_agreed", true).apply();
        // Location permission lets the dashboard receive the simulated fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept so the same dashboard can be paused while settings change and
        // resumed afterwards.
        ActivityController<PixelDashboardActivity> kept = Robolectric.buildActivity(PixelDashboardActivity.class).setup();
        Ui.idle(1_000);
        // Pausing stands for leaving the dashboard while the settings screen is in front.
        kept.pause();
        Ui.text(root, "车头向上");
        // The second "切换" in view order flips the map orientation; adding or reordering toggles on
        // the screen changes which one skip(1) reaches.
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "切换".contentEquals(v.getText())).skip(1)
                .findFirst().get().performClick();
        Ui.text(root, "正北向上");
        // Resuming the same dashboard instance is where it must pick up the orientation just
        // saved.
        PixelDashboardActivity dashboard = kept.resume().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.4);
        fix.setBearing(90f);
        fix.setSpeed(6f);
        // Wall time and elapsed-realtime are both set to now so the fix counts as current rather
        // than stale.
        fix.setTime(System.currentTimeMillis());
        // A bearing of 90° with speed 6 m/s would turn a heading-up map; north-up must keep the
        // camera bearing at 0.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Slightly over one second of looper time lets the dashboard move its camera to the fix.
        Ui.idle(1_100);
        AMap map = Ui.all(dashboard.getWindow().getDecorView(), TextureMapView.class).get(0).getMap();
        assertEquals(31.2, map.getCameraPosition().target.latitude, 1e-9);
        // The camera follows the fix's latitude but not its 90° bearing, because north-up was
        // chosen above.
        assertEquals(0f, map.getCameraPosition().bearing, 0.01f);

        // The third "切换" switches the home layout, which is stored under "home_mode".
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "切换".contentEquals(v.getText())).skip(2)
                .findFirst().get().performClick();
        assertEquals(PixelDashboardActivity.MODE_COMPACT, cockpit.getString("home_mode", ""));

        Ui.text(root, "打开设置").performClick();
        // The notification-access entry opens the system notification-listener settings page.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The first "申请" asks for the write-settings special access through a system settings
        // page.
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "申请".contentEquals(v.getText())).findFirst().get().performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The second "申请" asks for microphone access through the runtime permission request
        // instead.
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "申请".contentEquals(v.getText())).skip(1).findFirst().get().performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so the next started service read below can only be the one caused by the
        // permission result.
        shadowOf(app).clearStartedServices();
        // The result is delivered by hand with request code 501; a grant must start the voice
        // service with the wake-word action.
        settings.onRequestPermissionsResult(501, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(VehicleVoiceAssistantService.ACTION_ENABLE_WAKE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void returnTestThenHomeThenBackToTheOriginalLauncher() {
        // A system app with a home filter; it is the expected original launcher.
        ComponentName oem = installHome("com.oem.carlauncher", "车机桌面", true);
        installHome("com.example.home", "Other Home", false);
        // A system home from the settings package, present only to check it is left out of the
        // choices.
        installHome("com.android.settings", "Settings Home", true);
        // With ROLE_HOME available, enabling HOME asks for the role; its removal later sends the
        // screen to the home settings instead.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // Before any choice the screen reports that no original launcher is known.
        Ui.text(root, "尚未识别原厂桌面");

        Ui.text(root, "选择备用桌面").performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // System apps named like a launcher rank first; the settings app is never offered.
        assertEquals(List.of("车机桌面（系统）", "Other Home"), List.of(shadowOf(choices).getItems()).stream().map(String::valueOf).toList());
        shadowOf(choices).clickOnItem(0);
        // After the pick the row shows the label and the component in short form, package/.Main.
        Ui.text(root, "车机桌面\ncom.oem.carlauncher/.Main · 已通过返回测试");

        // The return test launches the backup as a HOME intent and leaves a pending test to be
        // confirmed on return.
        Ui.text(root, "返回测试").performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(oem, home.getComponent());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(OriginalLauncherManager.hasPendingTest(app));
        // Pausing and resuming stands for coming back from the launcher, which brings up the
        // confirmation dialog.
        controller.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle runs what the confirmation posted before the passed state is read.
        Ui.idle(10);
        assertTrue(OriginalLauncherManager.isTestPassed(app));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(HOME_ALIAS));
        // Enabling HOME turns the alias on and then requests the home role through an activity
        // started for a result.
        Ui.text(root, "启用 HOME").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(HOME_ALIAS));
        assertEquals("android.app.role.action.REQUEST_ROLE",
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());

        // Returning disables the alias first and then starts the saved original launcher.
        Ui.text(root, "返回原厂桌面").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(HOME_ALIAS));
        assertEquals(oem, shadowOf(app).getNextStartedActivity().getComponent());

        // Without the role, enabling HOME falls back to the system's home settings.
        shadowOf(app.getSystemService(RoleManager.class)).removeAvailableRole(RoleManager.ROLE_HOME);
        // A system app answering ACTION_HOME_SETTINGS with the DEFAULT category gives the fallback
        // intent somewhere to resolve.
        Ui.installApp(app, "com.android.homesettings", "主页设置", true, new IntentFilter(Settings.ACTION_HOME_SETTINGS) {{
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        Ui.text(root, "启用 HOME").performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void changedBackupInvalidatesTheTestAndCrashesDropHome() {
        installHome("com.oem.carlauncher", "车机桌面", true);
        installHome("com.example.home", "Other Home", false);
        // The test only needs two different candidates; it switches between index 0 and index 1.
        List<OriginalLauncherManager.Candidate> candidates = OriginalLauncherManager.candidates(app);
        OriginalLauncherManager.selectBackup(app, candidates.get(0));
        // With a backup chosen the alias can be enabled, which is what the later steps undo.
        assertTrue(OriginalLauncherManager.enableHomeAfterTest(app));
        // Choosing a different backup voids the passed test, so the alias goes back to DISABLED.
        OriginalLauncherManager.selectBackup(app, candidates.get(1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(HOME_ALIAS));

        OriginalLauncherManager.selectBackup(app, candidates.get(0));
        assertTrue(OriginalLauncherManager.enableHomeAfterTest(app));
        // The dashboard is set up before the default handler is read, so the handler invoked below
        // is whatever is installed once it has started.
        Robolectric.buildActivity(PixelDashboardActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The crash handler is called directly on the test thread rather than by a real crash.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("崩溃"));
        } catch (RuntimeException handedOn) {
            // The previous handler may rethrow; recovery has already run.
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(HOME_ALIAS));
    }

    /**
     * Registers a fake launcher whose .Main activity answers MAIN with HOME and DEFAULT, the
     * categories an implicit home intent needs to resolve it.
     */
    private ComponentName installHome(String packageName, String label, boolean system) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return Ui.installApp(app, packageName, label, system, filter);
    }
}
