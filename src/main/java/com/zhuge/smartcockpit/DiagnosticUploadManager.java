/*
 * Packages local diagnostics and uploads them in two network steps once the user asks.
 * uploadWithUserConsent checks the closed flag, the API base and a ten-minute local cooldown on
 * the calling thread. It then hands off to a single worker thread that builds a zip (capability
 * report, redacted runtime report, consent note), hashes it, POSTs its metadata to get an upload
 * URL and id, and PUTs the zip there. Worker results reach the Listener through posts to the main
 * looper, and close stops the worker and drops pending posts. The installation id and last
 * successful upload time persist in a private SharedPreferences file.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Uploads redacted diagnostics only after an explicit user action. */
final class DiagnosticUploadManager {
    /**
     * Expected order for one upload: onPreparing, then any number of onUploading, then at most one
     * of onSuccess or onError. The early rejections in uploadWithUserConsent call onError
     * directly, without onPreparing.
     */
    interface Listener {
        void onPreparing();

        void onUploading(long uploadedBytes, long totalBytes);

        void onSuccess(String uploadId);

        void onError(String message);
    }

    /**
     * requireUploadUrl accepts only HTTPS URLs whose host equals this value, compared
     * case-insensitively.
     */
    private static final String LOG_HOST = "logs.lumora.example";
    private static final String PREFS = "diagnostic_upload_v1";
    private static final String KEY_INSTALL_ID = "installation_id";
    private static final String KEY_LAST_UPLOAD = "last_upload_at";
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes, the largest bundle allowed to upload.
     */
    private static final long MAX_UPLOAD_BYTES = 20L * 1024L * 1024L;
    /**
     * 10 × 60 × 1000 = 600,000 ms that must pass after a successful upload before another is
     * started.
     */
    private static final long LOCAL_COOLDOWN_MS = 10L * 60L * 1000L;
    /**
     * Matches a credential-like key, then ':' or '=', then its value up to whitespace, comma or
     * semicolon. The key is kept as group 1 so redact can write it back.
     */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)(token|secret|password|authorization|cookie|api[_-]?key)\\s*[:=]\\s*[^\\s,;]+");
    /**
     * An 11-digit run starting with 1 whose second digit is 3–9; the lookarounds reject matches
     * inside longer digit runs.
     */
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
    /**
     * Any standalone run of exactly 15 digits.
     */
    private static final Pattern IMEI = Pattern.compile("(?<!\\d)\\d{15}(?!\\d)");
    /**
     * Two decimals, each with at least four fractional digits, separated by a comma, a full-width
     * comma or a space. For example "12.3456, 65.4321" matches, while "12.34, 65.43" does not.
     */
    private static final Pattern COORDINATE = Pattern.compile(
            "(?<!\\d)[+-]?\\d{1,3}\\.\\d{4,}\\s*[,， ]\\s*[+-]?\\d{1,3}\\.\\d{4,}(?!\\d)");

    /**
     * Application context, so the manager does not keep an Activity alive.
     */
    private final Context app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued uploads one after another, so two quick requests never build
     * bundles at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    /**
     * volatile so the worker and main-thread lambdas see close() as soon as it is called.
     */
    private volatile boolean closed;

    DiagnosticUploadManager(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs its checks on the caller's thread. A fresh install has lastUploadAt 0, so elapsed is
     * huge and passes. With a last upload at time t, a request at t+300,000 is rejected (below
     * 600,000), while one at t+600,000 proceeds. A negative elapsed, from a clock set back, skips
     * the cooldown.
     */
    void uploadWithUserConsent(Listener listener) {
        if (closed) {
            return;
        }
        String apiBase = normalizedApiBase();
        if (apiBase.isEmpty()) {
            listener.onError("安全上传服务尚未完成云端部署");
            return;
        }
        long lastUploadAt = prefs.getLong(KEY_LAST_UPLOAD, 0L);
        long elapsed = System.currentTimeMillis() - lastUploadAt;
        if (elapsed >= 0L && elapsed < LOCAL_COOLDOWN_MS) {
            listener.onError("为保护云端空间，每台设备十分钟内只能上传一次");
            return;
        }
        listener.onPreparing();
        worker.execute(() -> {
            File bundle = null;
            try {
                String installationId = installationId(app);
                bundle = createBundle(installationId);
                // Size is checked before hashing: an empty zip or one over 20 MiB aborts through
                // onError.
                if (bundle.length() <= 0L || bundle.length() > MAX_UPLOAD_BYTES) {
                    throw new IllegalStateException("诊断包大小超出安全限制");
                }
                String sha256 = sha256(bundle);
                JSONObject requestBody = new JSONObject()
                        .put("installationId", installationId)
                        .put("appPackage", app.getPackageName())
                        .put("appVersionCode", AppUpdateManager.INSTALLED_VERSION_CODE)
                        .put("reportSchemaVersion", DeviceCapabilityReport.SCHEMA_VERSION)
                        .put("size", bundle.length())
                        .put("sha256", sha256)
                        .put("userConsentAt", System.currentTimeMillis());
                // The POST must return uploadUrl and uploadId; getString throws if either is
                // missing, which ends in onError.
                JSONObject response = postJson(apiBase + "/v1/log-uploads", requestBody);
                // The URL is validated before any bundle bytes are sent.
                String uploadUrl = requireUploadUrl(response.getString("uploadUrl"));
                String uploadId = response.getString("uploadId");
                putFile(uploadUrl, bundle, listener);
                // The cooldown starts only after the PUT succeeded, so a failed attempt can be
                // retried at once.
                prefs.edit().putLong(KEY_LAST_UPLOAD, System.currentTimeMillis()).apply();
                // closed is checked again on the main thread because close may run after this post
                // was queued.
                mainHandler.post(() -> { if (!closed) listener.onSuccess(uploadId); });
            } catch (Exception exception) {
                // The message is taken on the worker so the posted lambda only needs a final
                // String.
                final String message = safeMessage(exception);
                mainHandler.post(() -> { if (!closed) listener.onError(message); });
            } finally {
                // The temporary zip is deleted after success and failure alike.
                if (bundle != null && bundle.exists()) {
                    bundle.delete();
                }
            }
        });
    }

    void close() {
        closed = true;
        // shutdownNow interrupts the worker, and the closed flag also makes putFile's loop stop
        // between chunks. Posted callbacks still pending on the main thread are dropped, and the
        // worker's later result or cancel error is not delivered either.
        worker.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Writes a zip with a random UUID name under the cache directory. The capability report is
     * collected before the file stream opens, so a collection failure creates no file. Entries:
     * capability-report.json indented by 2, the redacted runtime report only when
     * RuntimeReport.latest returns an existing file, and consent.txt.
     */
    private File createBundle(String installationId) throws Exception {
        File diagnosticDir = new File(app.getCacheDir(), "diagnostic-upload");
        if (!diagnosticDir.exists() && !diagnosticDir.mkdirs()) {
            throw new IllegalStateException("无法创建诊断临时目录");
        }
        File output = new File(diagnosticDir, "diagnostic-" + UUID.randomUUID() + ".zip");
        JSONObject capability = DeviceCapabilityReport.collect(app, installationId);
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(output)))) {
            putEntry(zip, "capability-report.json",
                    capability.toString(2).getBytes(StandardCharsets.UTF_8));
            File runtime = RuntimeReport.latest(app);
            if (runtime != null && runtime.isFile()) {
                // The runtime report is capped at 4 × 1024 × 1024 = 4,194,304 bytes; a larger one
                // aborts the whole bundle rather than being truncated.
                String redacted = redact(readLimited(runtime, 4L * 1024L * 1024L));
                putEntry(zip, "runtime-report-redacted.txt",
                        redacted.getBytes(StandardCharsets.UTF_8));
            }
            String consent = "用户在应用界面主动确认上传。\n"
                    + "确认时间戳：" + System.currentTimeMillis() + "\n"
                    + "不包含联系人、短信、VIN、IMEI或精确定位。\n";
            putEntry(zip, "consent.txt", consent.getBytes(StandardCharsets.UTF_8));
        }
        return output;
    }

    /**
     * Streams the zip in 64 KiB chunks and posts progress after each one. A 150 KiB bundle posts
     * 65,536, 131,072 and then 153,600. Each chunk checks closed first, so close aborts between
     * chunks with an error.
     */
    private void putFile(String url, File bundle, Listener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(45_000);
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        // Fixed-length mode streams the body without buffering the whole file, and the request
        // promises exactly bundle.length() bytes.
        connection.setFixedLengthStreamingMode(bundle.length());
        connection.setRequestProperty("Content-Type", "application/zip");
        connection.setRequestProperty("x-cos-forbid-overwrite", "true");
        connection.setRequestProperty("User-Agent", "Lumora-SmartCockpit-Reporter/2.7.0");
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(bundle));
             OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            long uploaded = 0L;
            while ((read = input.read(buffer)) >= 0) {
                if (closed) {
                    throw new IllegalStateException("上传已取消");
                }
                output.write(buffer, 0, read);
                uploaded += read;
                final long progress = uploaded;
                mainHandler.post(() -> listener.onUploading(progress, bundle.length()));
            }
        }
        // getResponseCode waits for the server's answer after the body is sent; any non-2xx code
        // becomes an exception.
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("云端拒绝上传：" + code);
        }
    }

    /**
     * Refuses non-HTTPS URLs before connecting. The response is capped at 128 KiB, checked after
     * each 4 KiB read, so at most one buffer beyond the cap is read before it throws.
     */
    private static JSONObject postJson(String url, JSONObject body) throws Exception {
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new SecurityException("授权接口必须使用 HTTPS");
        }
        // The payload is encoded first so the fixed streaming length matches the bytes actually
        // written.
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(payload.length);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IllegalStateException("授权接口返回 " + code);
        }
        try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                if (output.size() > 128 * 1024) {
                    throw new IllegalStateException("授权响应过大");
                }
            }
            // The body must be a JSON object; anything else throws from the constructor.
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reuses the stored id when it is 36 characters of hex digits and hyphens, the shape of
     * UUID.toString(). Otherwise, including the first call where the default "" fails the match,
     * it creates a random UUID and stores it. Being static, it can be called without a manager
     * instance.
     */
    static String installationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_INSTALL_ID, "");
        if (!id.matches("[0-9a-fA-F-]{36}")) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    /**
     * Both the scheme and the host must match; the URL string is returned unchanged.
     */
    private static String requireUploadUrl(String url) throws Exception {
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())
                || !LOG_HOST.equalsIgnoreCase(parsed.getHost())) {
            throw new SecurityException("上传地址不是受信任的日志空间");
        }
        return url;
    }

    /**
     * Each call writes one complete entry and closes it before the next one.
     */
    private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * The size check uses file.length() before reading. The whole file is then held in memory and
     * decoded as UTF-8.
     */
    private static String readLimited(File file, long maxBytes) throws Exception {
        if (file.length() > maxBytes) {
            throw new IllegalStateException("本地运行报告过大");
        }
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * Secrets are replaced first, so a value such as "token=13912345678" is already gone before
     * the number patterns run. Phone and IMEI need different digit counts, and their lookarounds
     * keep one from matching inside the other.
     */
    private static String redact(String text) {
        String value = SECRET.matcher(text).replaceAll("$1=[已脱敏]");
        value = PHONE.matcher(value).replaceAll("[手机号已脱敏]");
        value = IMEI.matcher(value).replaceAll("[设备号码已脱敏]");
        return COORDINATE.matcher(value).replaceAll("[精确坐标已脱敏]");
    }

    /**
     * Hex SHA-256 of the zip: two lowercase digits per byte, 64 characters in total; Locale.ROOT
     * keeps the digits ASCII.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder output = new StringBuilder(64);
        for (byte value : digest.digest()) {
            output.append(String.format(Locale.ROOT, "%02x", value));
        }
        return output.toString();
    }

    private static String normalizedApiBase() {
        String value = "https://api.lumora.example";
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.isEmpty() || value.startsWith("https://")) {
            return value;
        }
        return "";
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a bare
     * NullPointerException reports "NullPointerException".
     */
    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? exception.getClass().getSimpleName() : message;
    }
}
