/*
 * Tests diagnostic uploads through DiagnosticUploadManager and the settings screen against the
 * local servers from StubServers, which record each registered upload's size and SHA-256, store
 * the zip in uploadFolder, and can be made to refuse through registrationOpen, uploadHost and
 * storageOpen. Each manager reports through a Listener, which listener() turns into a list of
 * strings: "preparing", "uploading", "success", or the error message itself. upload() runs one
 * upload until its first other event and returns that outcome. The cooldown lives in the
 * "diagnostic_upload_v1" preferences as last_upload_at, which the tests rewrite to move the clock.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.servers.StubServers;

/** Diagnostic upload from the settings screen, and the runtime report it carries, redacted. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds last_upload_at, the stamp the ten-minute cooldown is measured from.
     */
    private final SharedPreferences uploads = app.getSharedPreferences("diagnostic_upload_v1", Context.MODE_PRIVATE);

    @Test
    public void consentedUploadStoresTheRedactedBundle() throws Exception {
        // Seeds the runtime report with a token, a phone number, a device number and exact
        // coordinates, each of which must reach the zip only in redacted form.
        RuntimeReport.event(app, "云端鉴权 token=abc123secret 手机 13812345678 设备 860123456789012 位置 31.2304,121.4737");
        try (StubServers servers = StubServers.start()) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            View root = settings.getWindow().getDecorView();
            Ui.all(root, android.widget.TextView.class).stream().filter(v -> "上传诊断报告".contentEquals(v.getText()))
                    .reduce((a, b) -> b).get().performClick();
            AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(org.robolectric.Shadows.shadowOf(consent).getMessage().toString().contains("不包含联系人、短信、VIN、IMEI或精确定位"));
            consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.idle(10);
            // The upload finishes on another thread, so the test polls until a status starting
            // with the success prefix appears; the upload id follows that prefix.
            Ui.waitFor(() -> Ui.all(root, android.widget.TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith("上传成功，编号：")));
            String uploadId = Ui.text(root, "上传成功，编号：").getText().toString().substring("上传成功，编号：".length());

            File stored = new File(servers.uploadFolder, uploadId + ".zip");
            byte[] zip = Files.readAllBytes(stored.toPath());
            JSONObject registered = servers.registeredUploads.get(uploadId);
            // The size and SHA-256 the client registered must match the bytes the server stored;
            // hex() writes the digest in lowercase to match the registered string.
            assertEquals(registered.getLong("size"), zip.length);
            assertEquals(registered.getString("sha256"), hex(MessageDigest.getInstance("SHA-256").digest(zip)));
            Map<String, String> entries = unzip(stored);
            // unzip keeps entry order, so this also checks the order the three files were written
            // in.
            assertEquals(List.of("capability-report.json", "runtime-report-redacted.txt", "consent.txt"), new ArrayList<>(entries.keySet()));
            JSONObject report = new JSONObject(entries.get("capability-report.json"));
            assertEquals(1, report.getInt("schemaVersion"));
            assertEquals("com.zhuge.smartcockpit 31", report.getJSONObject("app").getString("packageName") + " "
                    + report.getJSONObject("app").getLong("versionCode"));
            JSONObject privacy = report.getJSONObject("privacy");
            for (String flag : new String[]{"containsPreciseLocation", "containsPhoneIdentifiers", "containsContacts", "containsFullAppList"}) {
                assertFalse(privacy.getBoolean(flag));
            }
            // The report names five compatible apps, and only that count is checked.
            assertEquals(5, report.getJSONObject("compatibleApps").length());
            String runtime = entries.get("runtime-report-redacted.txt");
            assertTrue(runtime, runtime.contains("token=[已脱敏] 手机 [手机号已脱敏] 设备 [设备号码已脱敏] 位置 [精确坐标已脱敏]"));
            // None of the original sensitive values may remain anywhere in the redacted text.
            assertFalse(runtime.contains("abc123secret") || runtime.contains("13812345678") || runtime.contains("121.4737"));
            assertTrue(entries.get("consent.txt").startsWith("用户在应用界面主动确认上传。"));
        }
    }

    @Test
    public void cooldownClockAndServerRefusals() throws Exception {
        try (StubServers servers = StubServers.start()) {
            // The first upload succeeds and stamps last_upload_at, so the second, at once after
            // it, is refused by the cooldown.
            assertEquals("success", upload());
            assertEquals("为保护云端空间，每台设备十分钟内只能上传一次", upload());
            // commit() writes before returning, so the next manager reads the stamp moved back ten
            // minutes and one millisecond, just outside the window.
            uploads.edit().putLong("last_upload_at", System.currentTimeMillis() - 10 * 60_000L - 1).commit();
            assertEquals("success", upload());
            // A clock moved backwards does not lock uploads out.
            uploads.edit().putLong("last_upload_at", System.currentTimeMillis() + 3_600_000L).commit();
            // With a stamp in the future, the next upload is not held by the cooldown and reaches
            // the closed registration, which answers 503.
            servers.registrationOpen = false;
            assertEquals("授权接口返回 503", upload());
            servers.registrationOpen = true;
            // The upload address returned for a host other than the expected log host is refused
            // before any bytes are sent.
            servers.uploadHost = "logs.evil.example";
            assertEquals("上传地址不是受信任的日志空间", upload());
            servers.uploadHost = "logs.lumora.example";
            servers.storageOpen = false;
            long before = uploads.getLong("last_upload_at", 0L);
            assertEquals("云端拒绝上传：403", upload());
            // A refused upload leaves last_upload_at as it was, so it does not start a new
            // cooldown.
            assertEquals(before, uploads.getLong("last_upload_at", 0L));

            servers.storageOpen = true;
            DiagnosticUploadManager manager = new DiagnosticUploadManager(app);
            List<String> events = new ArrayList<>();
            manager.uploadWithUserConsent(listener(events));
            // Closing the manager right after starting stops the upload: after half a second only
            // "preparing" was reported and the stamp is unchanged.
            manager.close();
            Thread.sleep(500);
            Ui.idle(10);
            assertEquals(List.of("preparing"), events);
            assertEquals(before, uploads.getLong("last_upload_at", 0L));
        }
    }

    private String upload() throws Exception {
        List<String> events = new ArrayList<>();
        DiagnosticUploadManager manager = new DiagnosticUploadManager(app);
        manager.uploadWithUserConsent(listener(events));
        // Waits for the first event that is neither progress step, that is success or an error
        // message, then returns the last event, which is that outcome.
        Ui.waitFor(() -> events.stream().anyMatch(e -> !e.equals("preparing") && !e.equals("uploading")));
        manager.close();
        return events.get(events.size() - 1);
    }

    private static DiagnosticUploadManager.Listener listener(List<String> events) {
        return new DiagnosticUploadManager.Listener() {
            @Override public void onPreparing() { events.add("preparing"); }
            @Override public void onUploading(long uploadedBytes, long totalBytes) { events.add("uploading"); }
            @Override public void onSuccess(String uploadId) { events.add("success"); }
            @Override public void onError(String message) { events.add(message); }
        };
    }

    private static Map<String, String> unzip(File file) throws Exception {
        Map<String, String> entries = new java.util.LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Two lowercase hex digits per byte; Formatter treats a negative byte as unsigned, so -1
     * prints as "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value));
        return out.toString();
    }
}
