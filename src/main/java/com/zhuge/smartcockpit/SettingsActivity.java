/*
 * Builds a scrolling list of setting cards in code; section() makes each card and returns a value
 * line that refresh() rewrites from the cockpit preferences and the launcher status. Toggles write
 * straight to those preferences and then call refresh(), and PixelDashboardActivity reads
 * home_mode on its next resume. Update checks, downloads and installs all report through one
 * listener, which may chain from download to install. onResume also asks the user to confirm a
 * pending launcher return test, which must pass before HOME can be enabled. Diagnostic uploads
 * start only from their confirmation dialog.
 */
package com.zhuge.smartcockpit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 车机设置：音乐应用、联网语音、地图朝向、主页模式、系统权限、原厂桌面安全返回、检查更新和诊断上传。
 */
public final class SettingsActivity extends Activity {
    /**
     * Stored under voice_mode; anything other than MODE_ONLINE, including a missing value, reads
     * as offline.
     */
    private static final String MODE_OFFLINE = "offline";
    private static final String MODE_ONLINE = "online_preferred";
    private static final int REQUEST_MICROPHONE = 501;
    private static final int REQUEST_HOME = 502;

    private AdaptiveTheme theme;
    private SharedPreferences prefs;
    private LinearLayout list;
    private TextView musicValue;
    private TextView cloudValue;
    private TextView modeValue;
    private TextView headingValue;
    private TextView homeModeValue;
    private TextView launcherStatus;
    private TextView updateStatus;
    private TextView diagnosticStatus;
    private AppUpdateManager updates;
    private DiagnosticUploadManager diagnostics;
    /**
     * Passed to both check() and resume(), so either path reports into the same status line.
     */
    private final AppUpdateManager.Listener updateListener = new AppUpdateManager.Listener() {
        @Override public void onChecking() { updateStatus.setText("正在检查更新…"); }

        @Override public void onNoUpdate(AppUpdateManager.UpdateInfo update) {
            updateStatus.setText("已是最新版本（当前版本号 31，服务器版本 " + update.versionName + "）");
        }

        @Override public void onUpdateAvailable(AppUpdateManager.UpdateInfo update) {
            updateStatus.setText("发现新版本 " + update.versionName);
            // The positive button starts the download with this same listener, so progress and
            // install steps also arrive here.
            AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(update.title)
                    .setMessage("版本 " + update.versionName + "\n" + update.changelog)
                    .setCancelable(!update.forceUpdate)
                    .setPositiveButton("立即更新", (d, which) -> updates.download(update, this));
            // A forced update gets no later button and is not cancelable, leaving the update
            // action as the only way out.
            if (!update.forceUpdate) dialog.setNegativeButton("稍后", null);
            dialog.show();
        }

        @Override public void onDownloadStarted(AppUpdateManager.UpdateInfo update) {
            updateStatus.setText("开始下载 " + update.versionName);
        }

        @Override public void onDownloadProgress(AppUpdateManager.UpdateInfo update, int percent,
                                                 long downloadedBytes, long totalBytes) {
            // A negative percent means the total size is unknown; the downloaded size is then
            // shown instead, e.g. 204800 bytes as 200 KB.
            updateStatus.setText(percent >= 0 ? "下载中 " + percent + "%" : "已下载 " + (downloadedBytes / 1024) + " KB");
        }

        @Override public void onReadyToInstall(AppUpdateManager.UpdateInfo update, File apk) {
            updateStatus.setText("更新包已通过校验，正在打开安装程序");
            // Installation opens as soon as the package is ready, with no further prompt here.
            updates.install(SettingsActivity.this, update, apk);
        }

        @Override public void onError(String message) { updateStatus.setText(message); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = AdaptiveTheme.current();
        prefs = getSharedPreferences("cockpit", MODE_PRIVATE);
        updates = new AppUpdateManager(this);
        diagnostics = new DiagnosticUploadManager(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.v2_pixel_home_shell);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(24), dp(18), dp(24), dp(18));
        scroll.addView(list);
        setContentView(scroll);

        list.addView(text("设置", 24, theme.text));
        musicValue = section("音乐应用", "选择音乐应用", v -> chooseMusicApp());
        cloudValue = section("联网语音识别", "同意或撤回", v -> toggleCloudConsent());
        modeValue = section("识别模式", "切换", v -> {
            // A missing value counts as offline, so the first press selects online.
            boolean online = MODE_ONLINE.equals(prefs.getString("voice_mode", MODE_OFFLINE));
            prefs.edit().putString("voice_mode", online ? MODE_OFFLINE : MODE_ONLINE).apply();
            refresh();
        });
        headingValue = section("地图朝向", "切换", v -> {
            // Heading-up defaults to true, so the first press switches to north-up.
            prefs.edit().putBoolean("map_heading_up", !prefs.getBoolean("map_heading_up", true)).apply();
            refresh();
        });
        homeModeValue = section("主页模式", "切换", v -> {
            // Writes the same strings that PixelDashboardActivity compares in onResume.
            boolean compact = PixelDashboardActivity.MODE_COMPACT.equals(
                    prefs.getString("home_mode", PixelDashboardActivity.MODE_STANDARD));
            prefs.edit().putString("home_mode", compact
                    ? PixelDashboardActivity.MODE_STANDARD : PixelDashboardActivity.MODE_COMPACT).apply();
            refresh();
        });
        // These three rows keep fixed explanation text, which refresh() never overwrites.
        section("通知使用权", "打开设置", v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)))
                .setText("媒体会话、歌曲信息和 QQ 音乐歌词需要通知使用权");
        section("系统修改权限", "申请", v -> new SystemControlAdapter(this).requestBrightnessAccess())
                .setText("调节屏幕亮度需要修改系统设置的权限");
        section("麦克风权限", "申请", v -> requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_MICROPHONE)).setText("语音唤醒与命令需要麦克风");

        launcherStatus = section("原厂桌面", "选择备用桌面", v -> chooseBackupLauncher());
        // The buttons follow the launcher test flow: save a backup, launch it for a test, confirm
        // on return, then enable HOME.
        actions(button("保存当前默认桌面", v -> {
                    toast(OriginalLauncherManager.saveCurrentDefaultAsBackup(this) ? "已保存当前默认桌面" : "当前默认桌面不可用作备用");
                }),
                button("返回测试", v -> {
                    if (!OriginalLauncherManager.launchForTest(this)) toast("未找到可测试的原厂桌面");
                }),
                button("启用 HOME", v -> {
                    // HOME selection opens only after enableHomeAfterTest succeeds; refresh runs
                    // in every branch so the launcher status updates.
                    if (!OriginalLauncherManager.enableHomeAfterTest(this)) toast("请先完成原厂桌面返回测试");
                    else if (!OriginalLauncherManager.openHomeSelection(this, REQUEST_HOME)) toast("系统未提供默认主页设置入口");
                    refresh();
                }),
                button("返回原厂桌面", v -> {
                    if (!OriginalLauncherManager.returnToOriginal(this, true)) toast("未找到原厂桌面");
                    refresh();
                }));

        updateStatus = section("检查更新", "检查更新", v -> updates.check(updateListener));
        updateStatus.setText("当前版本号 31");
        diagnosticStatus = section("上传诊断报告", "上传诊断报告", v -> confirmDiagnosticUpload());
        diagnosticStatus.setText("仅在你确认后上传脱敏的运行报告");
        // Called after updateStatus exists, because the listener writes to it.
        updates.resume(updateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume so changes made in system screens or in other activities show
        // up.
        refresh();
        // The launch test leaves this app, so the question comes up on return; the dialog cannot
        // be dismissed without an answer.
        if (OriginalLauncherManager.hasPendingTest(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("原厂桌面返回测试")
                    .setMessage("刚才是否已正常打开原厂桌面，并能回到本应用？")
                    .setCancelable(false)
                    .setPositiveButton("可以正常返回", (d, which) -> {
                        OriginalLauncherManager.confirmTestPassed(this);
                        refresh();
                    })
                    .setNegativeButton("不能返回", (d, which) -> {
                        OriginalLauncherManager.invalidateTest(this);
                        refresh();
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Still refused: no new permission screen; the pending package stays for a later try.
        if (requestCode == AppUpdateManager.REQUEST_INSTALL_PERMISSION && (!getPackageManager().canRequestPackageInstalls()
                || !updates.installPending(this))) {
            // The && order means installPending only runs once install permission is granted.
            updateStatus.setText("未获得安装权限，更新包已保留");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results mean the request was cancelled, so only a real grant starts the voice
        // service.
        if (requestCode == REQUEST_MICROPHONE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            VehicleVoiceAssistantService.start(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases both managers created in onCreate.
        updates.close();
        diagnostics.close();
        super.onDestroy();
    }

    private void refresh() {
        // An empty package means none chosen; the dashboard music tile then falls back to its
        // built-in package list.
        String music = prefs.getString("music_package", "");
        musicValue.setText(music.isEmpty() ? "未选择（使用 QQ 音乐、网易云音乐或酷狗）" : appLabel(music) + "\n" + music);
        cloudValue.setText(prefs.getBoolean("voice_cloud_consent", false)
                ? "已同意：识别时音频发送到腾讯云" : "未同意：只使用本机固定命令");
        modeValue.setText(MODE_ONLINE.equals(prefs.getString("voice_mode", MODE_OFFLINE))
                ? "联网优先（需同意联网识别）" : "仅本机");
        headingValue.setText(prefs.getBoolean("map_heading_up", true) ? "车头向上" : "正北向上");
        homeModeValue.setText(prefs.getString("home_mode", PixelDashboardActivity.MODE_STANDARD));
        launcherStatus.setText(OriginalLauncherManager.statusText(this));
    }

    private void chooseMusicApp() {
        PackageManager manager = getPackageManager();
        List<String> packages = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Lists every launcher activity; the checks drop this app and repeat entries of a package,
        // keeping labels and packages index-aligned.
        for (ResolveInfo info : manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(getPackageName()) || packages.contains(packageName)) continue;
            packages.add(packageName);
            labels.add(String.valueOf(info.loadLabel(manager)));
        }
        if (packages.isEmpty()) {
            toast("没有找到可选的应用");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("选择音乐应用")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // which indexes the labels array, and by construction it matches the same
                    // position in packages.
                    prefs.edit().putString("music_package", packages.get(which)).apply();
                    refresh();
                })
                .show();
    }

    private void toggleCloudConsent() {
        // Withdrawing consent needs no confirmation; granting it goes through the dialog below.
        if (prefs.getBoolean("voice_cloud_consent", false)) {
            prefs.edit().putBoolean("voice_cloud_consent", false).apply();
            refresh();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("联网语音识别")
                .setMessage("同意后，按下语音按钮时的命令录音会发送到腾讯云实时语音识别，用于提高识别准确度。"
                        + "唤醒词始终在本机识别。可随时在此撤回。")
                .setNegativeButton("不同意", null)
                .setPositiveButton("同意", (d, which) -> {
                    prefs.edit().putBoolean("voice_cloud_consent", true).apply();
                    refresh();
                })
                .show();
    }

    private void chooseBackupLauncher() {
        List<OriginalLauncherManager.Candidate> candidates = OriginalLauncherManager.candidates(this);
        if (candidates.isEmpty()) {
            toast("没有找到其他桌面");
            return;
        }
        String[] labels = new String[candidates.size()];
        // System apps get a suffix so built-in launchers can be told apart.
        for (int i = 0; i < labels.length; i++) {
            labels[i] = candidates.get(i).label + (candidates.get(i).systemApp ? "（系统）" : "");
        }
        new AlertDialog.Builder(this)
                .setTitle("选择备用桌面")
                .setItems(labels, (d, which) -> {
                    // Uses the candidate list captured when the dialog opened, so the index
                    // matches the labels shown.
                    OriginalLauncherManager.selectBackup(this, candidates.get(which));
                    refresh();
                })
                .show();
    }

    private void confirmDiagnosticUpload() {
        // Nothing uploads until the positive button; the listener then moves diagnosticStatus
        // through preparing, progress and success or error.
        new AlertDialog.Builder(this)
                .setTitle("上传诊断报告")
                .setMessage("将上传：设备能力报告（型号、系统版本、权限与功能可用性）、脱敏后的本机运行报告和本次确认记录。\n"
                        + "不包含联系人、短信、VIN、IMEI或精确定位；运行报告中的令牌、手机号、设备号码和坐标会先脱敏。")
                .setNegativeButton("取消", null)
                .setPositiveButton("同意并上传", (d, which) -> diagnostics.uploadWithUserConsent(
                        new DiagnosticUploadManager.Listener() {
                            @Override public void onPreparing() { diagnosticStatus.setText("正在准备诊断包…"); }

                            @Override public void onUploading(long uploadedBytes, long totalBytes) {
                                // Integer division drops partial kilobytes; 1500 bytes shows as 1.
                                diagnosticStatus.setText("正在上传 " + uploadedBytes / 1024 + " / " + totalBytes / 1024 + " KB");
                            }

                            @Override public void onSuccess(String uploadId) {
                                diagnosticStatus.setText("上传成功，编号：" + uploadId);
                            }

                            @Override public void onError(String message) { diagnosticStatus.setText(message); }
                        }))
                .show();
    }

    /**
     * Any lookup failure, such as an uninstalled package, falls back to the package name itself.
     */
    private String appLabel(String packageName) {
        try {
            PackageManager manager = getPackageManager();
            return String.valueOf(manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)));
        } catch (Exception ignored) {
            return packageName;
        }
    }

    /** Adds a titled row with one button and returns its value line. */
    private TextView section(String title, String action, View.OnClickListener click) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.surface);
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), theme.line);
        card.setBackground(background);
        card.addView(text(title, 17, theme.text));
        TextView value = text("", 14, theme.subtext);
        card.addView(value);
        card.addView(button(action, click));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(10), 0, 0);
        list.addView(card, params);
        // Callers keep this view to fill in later; the title and button never change after this.
        return value;
    }

    /**
     * Puts the buttons in one unweighted horizontal row below the previous card.
     */
    private void actions(TextView... buttons) {
        LinearLayout row = new LinearLayout(this);
        for (TextView button : buttons) row.addView(button);
        list.addView(row);
    }

    private TextView button(String label, View.OnClickListener click) {
        TextView button = text(label, 15, theme.text);
        button.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.surfaceStrong);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), AdaptiveTheme.mapBlue());
        button.setBackground(background);
        button.setOnClickListener(click);
        return button;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private void toast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel, the same way as the dashboard helper.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
