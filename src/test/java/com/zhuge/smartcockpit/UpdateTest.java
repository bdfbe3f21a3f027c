/*
 * Tests the self-update flow from the settings screen against StubServers, which serve the release
 * manifest and the APK. Robolectric's DownloadManager never downloads anything, so deliver
 * completes each request itself by fetching its URL, writing the file and setting the status
 * columns. PackageManager cannot read an APK's signers here, so trustRelease supplies them. The
 * download id that links startDownload, deliver and the screen is read back from the
 * "app_update_v1" preferences under "download_id".
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import stubs.servers.StubServers;

/** Self-update from the settings screen's "检查更新" entry: check, download, verify, install. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Test
    public void checkDownloadVerifyAndInstallAfterTheUnknownSourcesRoundTrip() throws Exception {
        // Closing the servers at the end of the block stops them before the next test.
        try (StubServers servers = StubServers.start()) {
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            SettingsActivity settings = controller.get();
            // The first task is abandoned; only the id returned by the second start is delivered.
            startDownload(settings);
            // Asked again while the first download is followed: the new task is the one installed.
            long id = startDownload(settings);
            // The request points at the primary release URL built for version code 32.
            assertEquals("https://updates.example/releases/smartcockpit-32.apk", shadowOf(request(id)).getUri().toString());
            // Damage 0 writes the exact bytes the server served.
            File apk = deliver(id, DownloadManager.STATUS_SUCCESSFUL, 0);
            trustRelease(apk, releaseCertificate());
            // 900 ms of looper time lets the screen see the finished download before the test
            // waits for the permission request.
            Ui.idle(900);
            Intent permission = Ui.waitForResult(settings);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
            // Still refused: the package is kept and the screen is not opened again.
            shadowOf(settings).receiveResult(permission, Activity.RESULT_CANCELED, null);
            Ui.text(settings.getWindow().getDecorView(), "未获得安装权限，更新包已保留");
            assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());

            // With installs now allowed, a RESULT_OK return must lead straight to the installer.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(settings).receiveResult(permission, Activity.RESULT_OK, null);
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            // The APK is handed out through the file provider under a fixed name, not as a file
            // path.
            assertEquals("content://com.zhuge.smartcockpit.fileprovider/updates/taihaoyong-update.apk",
                    installer.getDataString());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // Without the read grant the installer could not open the content URI.
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void noUpdateWrongPackageAndManifestRules() throws Exception {
        try (StubServers servers = StubServers.start()) {
            // The served manifest is edited on disk and restored in finally, so the edits cannot
            // outlast this block.
            File manifest = new File(servers.releaseFolder, "latest.json");
            String served = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            try {
                // A manifest version code of 31 equals the installed version reported, 31, so it
                // is not newer.
                Files.write(manifest.toPath(), served.replace("\"versionCode\": 32", "\"versionCode\": 31").getBytes(StandardCharsets.UTF_8));
                assertEquals("已是最新版本（当前版本号 31，服务器版本 2.8.0）", check(settings));
                // A manifest for another package is refused outright.
                Files.write(manifest.toPath(), served.replace("\"packageName\": \"com.zhuge.smartcockpit\"",
                        "\"packageName\": \"com.other.app\"").getBytes(StandardCharsets.UTF_8));
                assertEquals("检查更新失败：更新清单包名不匹配", check(settings));
            } finally {
                Files.write(manifest.toPath(), served.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A lowercase 64-character hash, which the assertion below expects back in upper case.
        String sha = "a".repeat(64);
        // The device's first ABI wins over universal when both are listed.
        String abi = Build.SUPPORTED_ABIS[0];
        AppUpdateManager.UpdateInfo chosen = update("{'" + abi + "':" + pkg("https://u.example/a.apk", sha, 5)
                + ",'universal':" + pkg("https://u.example/u.apk", sha, 5) + "}");
        assertEquals(abi + " https://u.example/a.apk " + "A".repeat(64), chosen.selectedAbi + " " + chosen.apkUrl + " " + chosen.sha256);
        // Changelog entries become bullet lines and a blank entry is dropped: ['新功能', ' ', '修复']
        // becomes two lines.
        assertEquals("• 新功能\n• 修复", chosen.changelog);
        // With no entry for the device's ABI the universal package is chosen.
        assertEquals("universal", update("{'universal':" + pkg("https://u.example/u.apk", sha, 5) + "}").selectedAbi);
        // Plain HTTP is refused before anything else about the package is checked.
        assertRejected("更新地址必须使用 HTTPS", "{'universal':" + pkg("http://u.example/u.apk", sha, 5) + "}");
        // A three-character hash is not a valid SHA-256.
        assertRejected("更新清单字段无效", "{'universal':" + pkg("https://u.example/u.apk", "abc", 5) + "}");
        // A size of 0 is rejected as invalid.
        assertRejected("更新清单字段无效", "{'universal':" + pkg("https://u.example/u.apk", sha, 0) + "}");
        // An ABI the device does not list leaves no usable package.
        assertRejected("没有适合本车机架构的更新包", "{'mips':" + pkg("https://u.example/m.apk", sha, 5) + "}");
    }

    @Test
    public void sizeHashAndSignerMismatchesAreRejectedAndTheFileDropped() throws Exception {
        try (StubServers servers = StubServers.start()) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            View root = settings.getWindow().getDecorView();
            long id = startDownload(settings);
            // Damage −1 drops the last byte, so the size check fails and the stored download id is
            // cleared.
            deliver(id, DownloadManager.STATUS_SUCCESSFUL, -1);
            Ui.idle(900);
            Ui.waitFor(() -> Ui.shows(root, "更新包验证失败：文件大小不一致"));
            assertFalse(app.getSharedPreferences("app_update_v1", Context.MODE_PRIVATE).contains("download_id"));

            id = startDownload(settings);
            // Damage 1 flips a bit in the middle byte: the size still matches but the hash does
            // not, and the file must be deleted.
            File apk = deliver(id, DownloadManager.STATUS_SUCCESSFUL, 1);
            Ui.idle(900);
            Ui.waitFor(() -> Ui.shows(root, "更新包验证失败：SHA-256 不一致"));
            assertFalse(apk.exists());

            id = startDownload(settings);
            apk = deliver(id, DownloadManager.STATUS_SUCCESSFUL, 0);
            // An archive signed with bytes {1, 2, 3} does not match the release certificate
            // installed for the app.
            trustRelease(apk, new Signature(new byte[]{1, 2, 3}));
            Ui.idle(900);
            Ui.waitFor(() -> Ui.shows(root, "更新包验证失败：签名不一致或车机无法读取安装包签名"));
        }
    }

    @Test
    public void failedPrimaryDownloadTriesTheFallbackOnceAndResumeSurvivesARestart() throws Exception {
        try (StubServers servers = StubServers.start()) {
            ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
            long id = startDownload(first.get());
            // The primary download fails, so the screen must start a second request against the
            // mirror.
            deliver(id, DownloadManager.STATUS_FAILED, 0);
            Ui.idle(900);
            long fallback = app.getSharedPreferences("app_update_v1", Context.MODE_PRIVATE).getLong("download_id", -1);
            assertEquals("https://updates.example/releases/mirror/smartcockpit-32.apk", shadowOf(request(fallback)).getUri().toString());
            // When the mirror also fails there is no third attempt, only the error text.
            deliver(fallback, DownloadManager.STATUS_FAILED, 0);
            Ui.idle(900);
            assertEquals("更新下载失败，请检查网络后重试", Ui.text(first.get().getWindow().getDecorView(), "更新下载失败").getText().toString());

            id = startDownload(first.get());
            // The activity is destroyed before the download finishes, so completion must be picked
            // up by a new instance.
            first.pause().stop().destroy();
            File apk = deliver(id, DownloadManager.STATUS_SUCCESSFUL, 0);
            trustRelease(apk, releaseCertificate());
            SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            Ui.idle(900);
            // The new activity finds the stored download, verifies it and goes on to ask for
            // install permission.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Ui.waitForResult(again).getAction());
        }
    }

    private String check(SettingsActivity settings) throws Exception {
        View root = settings.getWindow().getDecorView();
        // The last matching "检查更新" view in tree order is clicked, since more than one view can
        // carry that text.
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "检查更新".contentEquals(v.getText()))
                .reduce((a, b) -> b).get().performClick();
        Ui.waitFor(() -> Ui.all(root, android.widget.TextView.class).stream().map(v -> v.getText().toString())
                .anyMatch(t -> t.startsWith("已是最新") || t.startsWith("检查更新失败")));
        String answer = Ui.all(root, android.widget.TextView.class).stream().map(v -> v.getText().toString())
                .filter(t -> t.startsWith("已是最新") || t.startsWith("检查更新失败")).findFirst().get();
        // The answer is blanked so a later check cannot be satisfied by the previous result.
        Ui.text(root, answer).setText("");
        return answer;
    }

    private long startDownload(SettingsActivity settings) throws Exception {
        View root = settings.getWindow().getDecorView();
        // The dialog seen before the click lets the wait spot a newly shown one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Ui.all(root, android.widget.TextView.class).stream().filter(v -> "检查更新".contentEquals(v.getText()))
                .reduce((a, b) -> b).get().performClick();
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本 2.8.0\n• 语音命令更快响应\n• 地图车头更平稳", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(10);
        // −1 means the screen stored no download id.
        return app.getSharedPreferences("app_update_v1", Context.MODE_PRIVATE).getLong("download_id", -1);
    }

    private DownloadManager.Request request(long id) {
        return shadowOf(downloads).getRequest(id);
    }

    /** Does the host's part: fetches what the request names, writes it (damaged when asked) and sets the columns. */
    private File deliver(long id, int status, int damage) throws Exception {
        DownloadManager.Request request = request(id);
        // Writes to the destination the request names, where the screen will look for the file.
        File target = new File(shadowOf(request).getDestination().getPath());
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            byte[] data;
            // The bytes come from the stub servers over a real connection, not from Robolectric.
            try (InputStream input = new URL(shadowOf(request).getUri().toString()).openStream()) {
                data = input.readAllBytes();
            }
            if (damage < 0) data = java.util.Arrays.copyOf(data, data.length - 1);
            // Flips the lowest bit of the middle byte; for 1,000 bytes that is index 500, so the
            // length stays the same.
            if (damage > 0) data[data.length / 2] ^= 1;
            Files.write(target.toPath(), data);
            // Total size and bytes so far both equal what was written, including the truncated
            // case.
            shadowOf(request).setTotalSize(data.length);
            shadowOf(request).setBytesSoFar(data.length);
        }
        // The status is set for failures as well, which write no file.
        shadowOf(request).setStatus(status);
        return target;
    }

    /** PackageManager here can't read an APK's signers: the host's stand-in gets them from the release key. */
    private void trustRelease(File apk, Signature archiveSigner) throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        // The archive claims version code 32 and the given signer.
        archive.setLongVersionCode(32);
        archive.signingInfo = signing(archiveSigner);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The installed app is given the release certificate, so verification passes only when the
        // archive signer is the release certificate too.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signing(releaseCertificate());
    }

    /**
     * The one signature stands as both the current signer and the signing history.
     */
    private static SigningInfo signing(Signature signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signature});
        shadowOf(info).setPastSigningCertificates(new Signature[]{signature});
        return info;
    }

    private static Signature releaseCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The keystore lives under the directory in the stub.build system property, defaulting to
        // target, and holds the certificate under the alias "release".
        try (InputStream input = new FileInputStream(new File(System.getProperty("stub.build", "target"), "stub-tls/release.p12"))) {
            store.load(input, "changeit".toCharArray());
        }
        return new Signature(store.getCertificate("release").getEncoded());
    }

    private static String pkg(String url, String sha, long size) {
        // Written with single quotes, which update turns into double quotes before parsing.
        return "{'apkUrl':'" + url + "','sha256':'" + sha + "','size':" + size + "}";
    }

    private static AppUpdateManager.UpdateInfo update(String packages) throws Exception {
        // Every single quote becomes a double quote, so no value passed in can contain an
        // apostrophe.
        return new AppUpdateManager.UpdateInfo(new JSONObject(("{'versionCode':32,'versionName':'2.8.0',"
                + "'packageName':'com.zhuge.smartcockpit','changelog':['新功能',' ','修复'],'packages':" + packages + "}")
                .replace('\'', '"')));
    }

    private static void assertRejected(String message, String packages) {
        try {
            update(packages);
            // AssertionError is an Error, not an Exception, so it passes the catch below and fails
            // the test when the manifest is accepted.
            throw new AssertionError("accepted " + packages);
        } catch (Exception error) {
            // Only the start of the message is compared, so a rejection may add detail after the
            // expected text.
            assertTrue(error.getMessage(), error.getMessage().startsWith(message));
        }
    }
}
