/*
 * Bridges the cockpit UI to Android's media volume and system screen brightness. Each write method
 * issues the system request and then, usually after a short delay on the main-thread handler,
 * re-reads the real value and reports through Callback whether it actually moved. Volume goes
 * through AudioManager on STREAM_MUSIC. Brightness is written to Settings.System after forcing
 * manual mode, which needs the write-settings permission, and the window-level override is reset
 * so the system value is what the screen shows. Slider methods report at once while dragging and
 * verify only when finish is true.
 */
package com.zhuge.smartcockpit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 系统音量与亮度桥接；写入后延迟复查真实系统状态并回调结果。
 */
final class SystemControlAdapter {
    /**
     * value is a percent, or -1 when the audio service is absent or brightness cannot be read;
     * changed reflects the re-read system state, not just whether the request was sent.
     */
    interface Callback {
        void onResult(String module, int value, boolean changed, String message);
    }

    private final Activity activity;
    private final AudioManager audio;
    /**
     * Bound to the main looper, so every delayed verification lambda, and the callback it fires,
     * runs on the UI thread regardless of the caller's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    SystemControlAdapter(Activity activity) {
        this.activity = activity;
        this.audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }
    // 返回系统媒体音量百分比，未取得音频服务时返回 -1。
    int volumePercent() {
        if (audio == null) return -1;
        // Clamping max to at least 1 keeps the division safe; e.g. current 7 of max 15 gives
        // round(46.67) = 47.
        int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        return Math.round(current * 100f / max);
    }

    String volumeLabel() {
        if (audio == null) return "音量 --";
        int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int current = Math.max(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        return "音量 " + current + "/" + max;
    }

    /**
     * Compares raw step indices, so it is true only when the stream sits on its top step; a
     * missing audio service reports false rather than full.
     */
    boolean isMusicVolumeAtMaximum() {
        if (audio == null) {
            return false;
        }
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                >= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // 把音量提高请求转交给系统媒体音量通道（显示系统音量界面），延迟复查是否提高。
    void attemptSystemVolumeHandoff(Callback callback) {
        if (audio == null) {
            callback.onResult("音量", -1, false, "系统未提供音频服务");
            return;
        }
        // The step index is captured before the request so the delayed check can tell whether a
        // raise really happened.
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        try {
            audio.adjustSuggestedStreamVolume(
                    AudioManager.ADJUST_RAISE, AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI);
            audio.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } catch (Throwable error) {
            RuntimeReport.error(activity, "系统音量接管请求失败", error);
        }
        // Only an increase counts as success here, because this path only ever asks for a raise.
        handler.postDelayed(() -> {
            int after = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            boolean changed = after > before;
            String message = changed ? "系统媒体音量已提高"
                    : "系统媒体音量已到最大，或由原车 MCU 独立管理";
            callback.onResult("系统音量", volumePercent(), changed, message);
            RuntimeReport.event(activity, "系统音量接管 before=" + before
                    + " after=" + after + " changed=" + changed);
        }, 260L);
    }
    // 按给定调节方向改变媒体音量，延迟复查状态；静音切换总视为已生效。
    void adjustVolume(int direction, Callback callback) {
        if (audio == null) {
            callback.onResult("音量", -1, false, "系统未提供音频服务");
            return;
        }
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The suggested-stream call is tried first; only if it throws is the direct stream call
        // tried, and only a second failure aborts without a delayed check.
        try {
            audio.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, 0);
        } catch (Throwable firstFailure) {
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
            } catch (Throwable secondFailure) {
                callback.onResult("音量", volumePercent(), false, secondFailure.getClass().getSimpleName());
                RuntimeReport.error(activity, "系统音量请求失败", secondFailure);
                return;
            }
        }
        handler.postDelayed(() -> {
            int after = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A mute toggle may leave the stored step value unchanged, so it is reported as changed
            // even when before equals after.
            boolean changed = after != before || direction == AudioManager.ADJUST_TOGGLE_MUTE;
            String message = changed ? "Android 音量已验证"
                    : "音量值未变化；可能由原车 MCU 独立管理";
            callback.onResult("音量", volumePercent(), changed, message);
            RuntimeReport.event(activity, "音量调节 before=" + before + " after=" + after + " changed=" + changed);
        }, 220L);
    }

    // 媒体音量滑条按系统档位范围写入，松手后再复查真实状态。
    void setVolumePercent(int percent, boolean finish, Callback callback) {
        if (audio == null) {
            callback.onResult("音量", -1, false, "系统未提供音频服务");
            return;
        }
        int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Converts percent to a step and clamps to [0, max]; e.g. 50% with max 15 gives round(7.5)
        // = 8, and 150% clamps to 15.
        int target = Math.max(0, Math.min(max, Math.round(max * percent / 100f)));
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        try {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        } catch (Throwable error) {
            RuntimeReport.error(activity, "系统音量滑条请求失败", error);
            callback.onResult("音量", volumePercent(), false, error.getClass().getSimpleName());
            return;
        }
        // While dragging, changed only means the target differs from the starting step; no re-read
        // is scheduled until the finger lifts.
        if (!finish) {
            callback.onResult("音量", volumePercent(), before != target, "音量已拖动");
            return;
        }
        handler.postDelayed(() -> {
            int after = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Success needs the exact target step, so a system that snaps or refuses the value is
            // reported as not accepted.
            boolean changed = after == target;
            callback.onResult("音量", volumePercent(), changed,
                    changed ? "系统媒体音量已验证" : "系统未接受目标音量，可能由原车 MCU 管理");
            RuntimeReport.event(activity, "音量滑条 before=" + before
                    + " target=" + target + " after=" + after + " changed=" + changed);
        }, 180L);
    }
    // 读取 Android 系统亮度百分比，读取失败时返回 -1。
    int brightnessPercent() {
        try {
            // The stored value is treated as 0–255 and scaled to a percent, e.g. 128 becomes
            // round(50.2) = 50; a missing setting or read error gives -1.
            return Math.round(Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) * 100f / 255f);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    boolean canWriteBrightness() {
        return Settings.System.canWrite(activity);
    }

    /**
     * Opens the per-app write-settings screen; if that intent cannot start, the general display
     * settings screen is opened instead.
     */
    void requestBrightnessAccess() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Throwable ignored) {
            activity.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
        }
    }
    // 按增量写入系统亮度并清除窗口亮度覆盖，延迟读取系统结果验证。
    void adjustBrightness(int deltaPercent, Callback callback) {
        // Without the permission nothing is written; the caller gets the current value with
        // changed false and the settings screen is opened.
        if (!canWriteBrightness()) {
            callback.onResult("亮度", brightnessPercent(), false, "需要一次系统修改权限");
            requestBrightnessAccess();
            return;
        }
        int before = brightnessPercent();
        // An unreadable current value falls back to 60% as the base for the step.
        int current = before >= 0 ? before : 60;
        // Clamped to 35–100%; e.g. from 60 with delta -40 the target is 35, not 20, and 70%
        // becomes round(178.5) = 179.
        int target = Math.max(35, Math.min(100, current + deltaPercent));
        int value = Math.round(target * 255f / 100f);
        try {
            // Manual mode is set first so automatic brightness does not immediately replace the
            // written value.
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            boolean written = Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, value);
            // Clearing the window override lets the screen follow the newly written system value
            // instead of a per-window level.
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(params);
            handler.postDelayed(() -> {
                int after = brightnessPercent();
                // A tolerance of 2 points absorbs the percent-to-0..255 round trip, e.g. target 70
                // writes 179, which reads back as 70.
                boolean changed = after >= 0 && Math.abs(after - target) <= 2;
                callback.onResult("亮度", after, changed, changed ? "系统亮度已验证" : "系统未接受亮度值，已保留原设置");
                RuntimeReport.event(activity, "亮度调节 before=" + before + " target=" + target
                        + " after=" + after + " accepted=" + written + " changed=" + changed);
            }, 250L);
        } catch (Throwable error) {
            callback.onResult("亮度", brightnessPercent(), false, error.getClass().getSimpleName());
            RuntimeReport.error(activity, "系统亮度请求失败", error);
        }
    }

    // 亮度滑条写入系统亮度，拖动时直接回调，松手后复查生效值。
    void setBrightnessPercent(int percent, boolean finish, Callback callback) {
        if (!canWriteBrightness()) {
            callback.onResult("亮度", brightnessPercent(), false, "需要一次系统修改权限");
            requestBrightnessAccess();
            return;
        }
        int before = brightnessPercent();
        // The slider allows a lower floor (20%) than the step method (35%).
        int target = Math.max(20, Math.min(100, percent));
        int value = Math.round(target * 255f / 100f);
        try {
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, value);
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(params);
        } catch (Throwable error) {
            RuntimeReport.error(activity, "系统亮度滑条请求失败", error);
            callback.onResult("亮度", brightnessPercent(), false, error.getClass().getSimpleName());
            return;
        }
        if (!finish) {
            // Dragging reports changed as true unconditionally; the real check happens only on
            // finish.
            callback.onResult("亮度", brightnessPercent(), true, "亮度已拖动");
            return;
        }
        handler.postDelayed(() -> {
            int after = brightnessPercent();
            boolean changed = after >= 0 && Math.abs(after - target) <= 2;
            callback.onResult("亮度", after, changed,
                    changed ? "系统亮度已验证" : "系统未接受目标亮度，已保留原设置");
            RuntimeReport.event(activity, "亮度滑条 before=" + before
                    + " target=" + target + " after=" + after + " changed=" + changed);
        }, 220L);
    }
    // 清除窗口层亮度覆盖，并删除旧版保存的窗口亮度偏好。
    void clearLegacyWindowOverride() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(params);
        // Removes the saved "launcher_brightness" preference from the "cockpit" store so it is no
        // longer kept there.
        activity.getSharedPreferences("cockpit", Context.MODE_PRIVATE).edit()
                .remove("launcher_brightness").apply();
    }
}
