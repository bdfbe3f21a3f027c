/*
 * Takes the recognized voice text carried by a command broadcast, maps it to one action through
 * VoiceCommandRouter and carries that action out on the spot: launching apps, starting map
 * navigation, searching or controlling media, changing volume or brightness, or bringing up the
 * dashboard or settings screens. Navigation, music and app launching are built as fallback chains
 * in which each helper returns a boolean, so the caller moves on to the next candidate only when
 * the previous one could not start. The private "cockpit" preferences file is the only state
 * shared between steps: "music_package" is read for music actions and "home_mode" is written
 * before the dashboard is reopened. The routed action and most outcomes are written to
 * RuntimeReport.
 */
package com.zhuge.smartcockpit;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VoiceCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so the receiver only ever reacts to the
        // command action.
        if (intent == null || !VehicleVoiceAssistantService.ACTION_COMMAND.equals(intent.getAction())) return;
        // 这里只负责把已识别的文本映射到确定动作。
        String text = intent.getStringExtra(VehicleVoiceAssistantService.EXTRA_TEXT);
        // A new router is built for each broadcast, so routing keeps no state between commands.
        VoiceCommandRouter.Result command = new VoiceCommandRouter().route(text);
        RuntimeReport.event(context, "离线语音路由 action=" + command.action);
        switch (command.action) {
            case MAP -> launchFirst(context, "com.autonavi.amapauto", "com.autonavi.minimap");
            // The whole intent is passed on because coordinates and the POI id travel as extras;
            // the routed destination is used only as a label fallback.
            case NAVIGATE -> launchNavigation(context, intent, command.destination);
            case MUSIC -> launchSaved(context, "music_package");
            case PLAY_MUSIC -> playFromSearch(context, command.target);
            case OPEN_APP -> launchBySpokenName(context, command.target);
            case PLAY_PAUSE -> mediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            case PREVIOUS -> mediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            case NEXT -> mediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
            case PHONE -> launchFirst(context, "com.android.dialer", "com.android.contacts");
            case BLUETOOTH -> context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            case APPS -> context.startActivity(new Intent(context, PixelDashboardActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            case VOLUME_UP -> volume(context, AudioManager.ADJUST_RAISE);
            case VOLUME_DOWN -> volume(context, AudioManager.ADJUST_LOWER);
            // The argument is a percent step that brightness() converts to the 0 to 255 system
            // scale.
            case BRIGHTNESS_UP -> brightness(context, 10);
            case BRIGHTNESS_DOWN -> brightness(context, -10);
            case SETTINGS -> context.startActivity(new Intent(context, SettingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            case STANDARD_MODE -> setMode(context, "标准模式");
            case COMPACT_MODE -> setMode(context, "简洁驾驶模式");
            case HOME -> openHome(context);
            // Any other action does nothing beyond the routing log line written above.
            default -> { }
        }
    }

    /**
     * Missing coordinate extras default to NaN, which is how this method tells a coordinate route
     * apart from a name-only request.
     */
    private static void launchNavigation(Context context, Intent intent, String fallbackName) {
        String name = intent.getStringExtra(VehicleVoiceAssistantService.EXTRA_NAV_NAME);
        String poiId = intent.getStringExtra(VehicleVoiceAssistantService.EXTRA_NAV_POI_ID);
        double lat = intent.getDoubleExtra(VehicleVoiceAssistantService.EXTRA_NAV_LATITUDE, Double.NaN);
        double lon = intent.getDoubleExtra(VehicleVoiceAssistantService.EXTRA_NAV_LONGITUDE, Double.NaN);
        // A null or blank extra name falls back to the routed destination, which may itself be
        // null.
        String label = name == null || name.trim().isEmpty() ? fallbackName : name;
        // A route needs both values, so if either coordinate is missing the request becomes a
        // keyword search on the label.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            launchKeywordNavigation(context, label);
            return;
        }
        Uri uri = new Uri.Builder().scheme("amapuri").authority("route").appendPath("plan")
                .appendQueryParameter("sourceApplication", "泰好用智能车机")
                .appendQueryParameter("did", poiId == null ? "" : poiId)
                .appendQueryParameter("dlat", String.valueOf(lat))
                .appendQueryParameter("dlon", String.valueOf(lon))
                .appendQueryParameter("dname", label == null ? "目的地" : label)
                .appendQueryParameter("dev", "0").appendQueryParameter("t", "0").build();
        // 车机版和手机版包名不同，按顺序依次尝试唤起高德导航。
        if (startRoute(context, uri, "com.autonavi.minimap")) return;
        // For lat 31.2, lon 121.5 and label X this builds "geo:31.2,121.5?q=31.2%2C121.5(X)",
        // since Uri.encode escapes the comma but leaves the parentheses as they are.
        Uri geoUri = Uri.parse("geo:" + lat + "," + lon + "?q=" + Uri.encode(
                lat + "," + lon + "(" + label + ")"));
        if (startRoute(context, geoUri, "com.autonavi.amapauto")) return;
        // The last attempt sets no package, letting any app that handles geo URIs take the route.
        startRoute(context, geoUri, null);
    }

    // 坐标缺失时改用高德关键词导航，仍失败则退回通用 geo 搜索。
    private static void launchKeywordNavigation(Context context, String fallbackName) {
        // A null name is treated as empty, and an empty destination ends the attempt with a log
        // entry instead of opening a map.
        String destination = fallbackName == null ? "" : fallbackName.trim();
        if (destination.isEmpty()) {
            RuntimeReport.event(context, "高德关键词导航取消：目的地为空");
            return;
        }
        Uri keywordUri = new Uri.Builder().scheme("androidamap").authority("keywordNavi")
                .appendQueryParameter("sourceApplication", "泰好用智能车机")
                .appendQueryParameter("keyword", destination)
                .appendQueryParameter("style", "0").build();
        if (startRoute(context, keywordUri, "com.autonavi.minimap")) {
            RuntimeReport.event(context, "高德手机版关键词导航=" + destination);
            return;
        }
        if (startRoute(context, keywordUri, "com.autonavi.amapauto")) {
            RuntimeReport.event(context, "高德车机版关键词导航=" + destination);
            return;
        }
        // The 0,0 point with a q parameter asks the handler to search by text rather than go to a
        // coordinate.
        Uri fallbackUri = Uri.parse("geo:0,0?q=" + Uri.encode(destination));
        if (startRoute(context, fallbackUri, "com.autonavi.amapauto")
                || startRoute(context, fallbackUri, "com.autonavi.minimap")
                || startRoute(context, fallbackUri, null)) {
            RuntimeReport.event(context, "地图通用关键词导航=" + destination);
            return;
        }
        RuntimeReport.event(context, "关键词导航失败：未找到兼容地图应用 keyword=" + destination);
    }

    /**
     * Returns true only when an activity was actually started; a null package leaves the choice of
     * handler to the system.
     */
    private static boolean startRoute(Context context, Uri uri, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (packageName != null) intent.setPackage(packageName);
            // Checking resolution first lets a missing handler return false quietly, so the next
            // fallback is tried without an error log.
            if (intent.resolveActivity(context.getPackageManager()) == null) return false;
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 失败后由调用方继续按优先级尝试，并把异常写入排障日志。
            RuntimeReport.error(context, "语音导航启动失败", e);
            return false;
        }
    }

    private static void launchSaved(Context context, String key) {
        // An empty default means no saved music app, in which case nothing is launched.
        String pkg = context.getSharedPreferences("cockpit", Context.MODE_PRIVATE).getString(key, "");
        if (!pkg.isEmpty()) launch(context, pkg);
    }

    // 指定歌曲和歌手时优先走 MediaSession 搜索，让真正的音乐应用完成匹配。
    private static void playFromSearch(Context context, String query) {
        String cleaned = query == null ? "" : query.trim();
        if (cleaned.isEmpty()) return;
        try {
            MediaSessionManager manager = (MediaSessionManager) context.getSystemService(
                    Context.MEDIA_SESSION_SERVICE);
            ComponentName listener = new ComponentName(context, CockpitNotificationListener.class);
            if (manager != null) {
                // Only the first active session receives the search, and the method returns at
                // once; an empty session list falls through to launching an app.
                for (MediaController controller : manager.getActiveSessions(listener)) {
                    controller.getTransportControls().playFromSearch(cleaned, null);
                    RuntimeReport.event(context, "语音音乐搜索 package="
                            + controller.getPackageName() + " query=" + cleaned);
                    return;
                }
            }
        } catch (Throwable t) {
            // Errors while listing sessions or sending the search are caught here and fall through
            // to the app-launch fallbacks below.
            RuntimeReport.error(context, "媒体会话不支持语音搜索，改为打开音乐应用", t);
        }
        String saved = context.getSharedPreferences("cockpit", Context.MODE_PRIVATE)
                .getString("music_package", "");
        // The saved music app is only opened; the query is not passed to it and appears only in
        // the log.
        if (!saved.isEmpty() && launch(context, saved)) {
            RuntimeReport.event(context, "语音音乐搜索降级为打开应用 query=" + cleaned);
            return;
        }
        // Last resort: the listed packages are tried in order and the first one that launches
        // wins.
        launchFirst(context, "com.tencent.qqmusic", "com.tencent.qqmusicpad",
                "com.netease.cloudmusic", "com.kugou.android");
    }

    // 按启动器名称匹配已安装应用，从得分最高者开始尝试打开。
    private static void launchBySpokenName(Context context, String name) {
        // A name that normalizes to empty cancels the lookup before any package query.
        String normalized = normalizeAppName(name);
        if (normalized.isEmpty()) return;
        PackageManager manager = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = new ArrayList<>(
                manager.queryIntentActivities(launcherIntent, 0));
        // The sort is ascending by score, so walking the list from its end visits the best matches
        // first; scores are recomputed on each comparison.
        activities.sort((left, right) -> Integer.compare(
                appMatchScore(manager, left, normalized),
                appMatchScore(manager, right, normalized)));
        for (int i = activities.size() - 1; i >= 0; i--) {
            ResolveInfo activity = activities.get(i);
            int matchScore = appMatchScore(manager, activity, normalized);
            // Because the walk runs from the highest score down, the first entry below 60 means no
            // later entry can qualify.
            if (matchScore < 60) break;
            String packageName = activity.activityInfo == null ? "" : activity.activityInfo.packageName;
            if (!packageName.isEmpty() && launch(context, packageName)) {
                RuntimeReport.event(context, "语音打开应用 name=" + name
                        + " package=" + packageName + " score=" + matchScore);
                return;
            }
        }
        RuntimeReport.event(context, "语音打开应用未匹配 name=" + name);
    }

    /**
     * Exact label match scores 100, a label and spoken name where either contains the other scores
     * 80, a package name containing the spoken name scores 60, and anything else 0; for example
     * spoken "music" against label "Music Player" gives "musicplayer", which contains it, so 80.
     */
    private static int appMatchScore(PackageManager manager, ResolveInfo activity, String spokenName) {
        String label = normalizeAppName(String.valueOf(activity.loadLabel(manager)));
        if (label.equals(spokenName)) return 100;
        if (label.contains(spokenName) || spokenName.contains(label)) return 80;
        String packageName = activity.activityInfo == null ? "" : activity.activityInfo.packageName;
        return normalizeAppName(packageName).contains(spokenName) ? 60 : 0;
    }

    /**
     * Lowercases with the root locale and strips spaces and every "app" and "应用" substring, so "My
     * App" becomes "my" and "Happy" becomes "hpy".
     */
    private static String normalizeAppName(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
                .replace(" ", "").replace("app", "").replace("应用", "");
    }

    /**
     * Argument order is the priority order; if none can be launched the method ends silently.
     */
    private static void launchFirst(Context context, String... packages) {
        for (String pkg : packages) if (launch(context, pkg)) return;
    }

    /**
     * Returns false when the package has no launcher intent or starting it throws, which is what
     * lets launchFirst and the music fallback move on.
     */
    private static boolean launch(Context context, String pkg) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) return false;
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void mediaKey(Context context, int keyCode) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        // A down and an up event with the same timestamp are sent so the key reads as one complete
        // press.
        long now = SystemClock.uptimeMillis();
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private static void volume(Context context, int direction) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags of 0 change the music stream by one platform step without showing the volume
        // panel.
        if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
    }

    private static void brightness(Context context, int delta) {
        // Without the write-settings grant the request is dropped silently.
        if (!Settings.System.canWrite(context)) return;
        try {
            int current = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 150);
            // With the default 150 and delta 10 the step is round(25.5) = 26, giving 176; delta
            // -10 rounds -25.5 to -25, giving 125; the result is clamped to 18..255.
            int target = Math.max(18, Math.min(255, current + Math.round(delta * 2.55f)));
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, target);
        } catch (Exception ignored) { }
    }

    private static void setMode(Context context, String mode) {
        context.getSharedPreferences("cockpit", Context.MODE_PRIVATE)
                .edit().putString("home_mode", mode).apply();
        openHome(context);
    }

    private static void openHome(Context context) {
        // CLEAR_TOP together with NEW_TASK closes any activities stacked above an existing
        // dashboard instead of opening a second copy.
        context.startActivity(new Intent(context, PixelDashboardActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
