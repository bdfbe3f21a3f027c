/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the matching APK through
 * the system DownloadManager, verifies it and hands it to the package installer. check fetches and
 * parses the manifest on one worker thread and reports back on the main thread. download queues
 * the primary URL, and the poll loop in monitor switches to the fallback URL when that fails, then
 * verifyAsync re-checks the finished file on the worker. The download id, the manifest JSON, the
 * source index and an install-pending flag live in SharedPreferences, so resume and installPending
 * can pick the flow up after a restart; close stops the worker and drops queued main-thread work.
 */
package com.zhuge.smartcockpit;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自更新流程：
 * 1. 通过 HTTPS 清单获取版本、下载地址和校验信息；
 * 2. 根据设备支持的 ABI 选择安装包，没有匹配时使用 universal；
 * 3. 主地址下载失败时改用备用地址下载；
 * 4. 校验大小、SHA-256、包名、递增 versionCode 和签名证书；
 * 5. 通过 FileProvider 交给系统覆盖安装。
 */
final class AppUpdateManager {

    /**
     * Preference file holding the four keys below; clearState removes all of them together.
     */
    private static final String PREFS = "app_update_v1";
    private static final String KEY_DOWNLOAD_ID = "download_id";
    /**
     * The raw manifest is stored so resume and installPending can rebuild UpdateInfo, which
     * re-runs all validation, including ABI selection.
     */
    private static final String KEY_UPDATE_JSON = "update_json";
    /**
     * 0 means the primary apkUrl and 1 the fallbackUrl; monitor reads this to decide whether a
     * failed download may still be retried.
     */
    private static final String KEY_SOURCE_INDEX = "source_index";
    /**
     * Set before install asks for the unknown-sources permission, so installPending can retry once
     * the activity comes back.
     */
    private static final String KEY_INSTALL_PENDING = "install_pending";

    private static final String MANIFEST_URL = "https://updates.example/releases/latest.json";

    // versionCode of the currently installed build; updates must be newer.
    static final int INSTALLED_VERSION_CODE = 31;

    /**
     * Request code used when install opens the unknown-sources settings screen; the calling
     * activity can match it in its result callback.
     */
    static final int REQUEST_INSTALL_PERMISSION = 0x5c;

    /**
     * Callbacks from the worker and the poll loop arrive on the main thread; onChecking and
     * onDownloadStarted run on whichever thread called check or download, and so do the immediate
     * onError calls those two methods make.
     */
    interface Listener {
        void onChecking();
        void onNoUpdate(UpdateInfo update);
        void onUpdateAvailable(UpdateInfo update);
        void onDownloadStarted(UpdateInfo update);
        /**
         * percent is -1 while the total size is unknown (total <= 0); otherwise it is clamped to
         * 0..100.
         */
        void onDownloadProgress(UpdateInfo update, int percent, long downloadedBytes, long totalBytes);
        void onReadyToInstall(UpdateInfo update, File apk);
        void onError(String message);
    }

    /**
     * Validated view of one manifest; the constructor throws on any missing or invalid required
     * field, so no half-filled instance exists.
     */
    static final class UpdateInfo {
        final int versionCode;
        final String versionName;
        final String packageName;
        final String title;
        final String changelog;
        final String selectedAbi;
        final String apkUrl;
        final String fallbackUrl;
        final String sha256;
        final long size;
        final boolean forceUpdate;
        /**
         * Kept so the object can be persisted with toString and parsed again later.
         */
        final JSONObject raw;

        UpdateInfo(JSONObject object) throws Exception {
            raw = object;
            versionCode = object.getInt("versionCode");
            versionName = object.getString("versionName").trim();
            packageName = object.getString("packageName").trim();
            // The default title depends on versionName, which is why versionName is read first.
            title = object.optString("title", "泰好用智能车机 V" + versionName).trim();
            // Per-package fields come from the chosen ABI entry, or from the top-level object when
            // the manifest has no packages map.
            SelectedPackage selected = selectPackage(object);
            selectedAbi = selected.abi;
            JSONObject packageData = selected.data;
            apkUrl = requireHttps(packageData.getString("apkUrl"));
            // fallbackUrl defaults to apkUrl, so without a fallback the retry downloads the same
            // address again; both must pass the HTTPS check.
            fallbackUrl = requireHttps(packageData.optString("fallbackUrl", apkUrl));
            // Uppercased so that lowercase hex in the manifest passes the pattern below.
            sha256 = packageData.getString("sha256").trim().toUpperCase(Locale.ROOT);
            size = packageData.getLong("size");
            forceUpdate = object.optBoolean("forceUpdate", false);
            // For example, a 63-character hash or a size of 0 rejects the whole manifest.
            if (versionCode <= 0 || versionName.isEmpty() || packageName.isEmpty()
                    || size <= 0 || !sha256.matches("[0-9A-F]{64}")) {
                throw new IllegalArgumentException("更新清单字段无效");
            }
            changelog = readChangelog(object.optJSONArray("changelog"));
        }

        /**
         * SUPPORTED_ABIS is ordered by device preference, so the first ABI with an entry wins:
         * with arm64-v8a then armeabi-v7a, and a packages map holding armeabi-v7a and universal,
         * armeabi-v7a is chosen over universal.
         */
        private static SelectedPackage selectPackage(JSONObject object) throws Exception {
            JSONObject packages = object.optJSONObject("packages");
            if (packages == null) {
                // Without a packages map, the manifest itself must carry apkUrl, sha256 and size;
                // it is labeled universal.
                return new SelectedPackage("universal", object);
            }
            for (String abi : Build.SUPPORTED_ABIS) {
                JSONObject candidate = packages.optJSONObject(abi);
                if (candidate != null) return new SelectedPackage(abi, candidate);
            }
            JSONObject universal = packages.optJSONObject("universal");
            if (universal == null) {
                throw new IllegalArgumentException("没有适合本车机架构的更新包："
                        + TextUtils.join(", ", Build.SUPPORTED_ABIS));
            }
            return new SelectedPackage("universal", universal);
        }

        private static String requireHttps(String value) {
            String url = value == null ? "" : value.trim();
            if (!url.startsWith("https://")) {
                throw new IllegalArgumentException("更新地址必须使用 HTTPS");
            }
            return url;
        }

        private static final class SelectedPackage {
            final String abi;
            final JSONObject data;
            SelectedPackage(String abi, JSONObject data) {
                this.abi = abi;
                this.data = data;
            }
        }

        /**
         * Each non-blank entry becomes a bullet line; for example, ["a", "", " b "] yields "• a\n•
         * b". A missing or all-blank array gives the default text.
         */
        private static String readChangelog(JSONArray array) {
            if (array == null || array.length() == 0) return "本次更新包含体验优化与问题修复。";
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < array.length(); index++) {
                String line = array.optString(index, "").trim();
                if (!line.isEmpty()) {
                    builder.append("• ").append(line).append('\n');
                }
            }
            // The substring drops the newline appended after the last bullet.
            return builder.length() == 0 ? "本次更新包含体验优化与问题修复。"
                    : builder.substring(0, builder.length() - 1);
        }
    }

    /**
     * The application context, so the manager keeps no reference to an activity.
     */
    private final Context app;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * Delivers listener callbacks and runs the download poll loop.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so manifest fetches and file verifications run one at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Set only by close; monitor will not start afterwards, and polls already queued return at
     * once.
     */
    private boolean closed;
    private boolean monitoring;

    AppUpdateManager(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The manifest is fetched and validated on the worker, and the version comparison runs on the
     * main thread: manifest versionCode 32 leads to onUpdateAvailable, while 31 leads to
     * onNoUpdate.
     */
    void check(Listener listener) {
        listener.onChecking();
        String manifestUrl = normalizedManifestUrl();
        if (manifestUrl.isEmpty()) {
            listener.onError("更新地址尚未完成配置");
            return;
        }
        worker.execute(() -> {
            try {
                JSONObject object = fetchJson(manifestUrl);
                UpdateInfo update = new UpdateInfo(object);
                // A manifest naming another package is reported as a failure.
                if (!app.getPackageName().equals(update.packageName)) {
                    throw new SecurityException("更新清单包名不匹配");
                }
                main.post(() -> {
                    if (update.versionCode > INSTALLED_VERSION_CODE) {
                        listener.onUpdateAvailable(update);
                    } else {
                        listener.onNoUpdate(update);
                    }
                });
            } catch (Exception exception) {
                // Network, parse and validation errors all end here, with the message text taken
                // from safeMessage.
                main.post(() -> listener.onError("检查更新失败：" + safeMessage(exception)));
            }
        });
    }

    /**
     * onError is reached only when both enqueue attempts fail, for example when the update
     * directory cannot be created.
     */
    void download(UpdateInfo update, Listener listener) {
        // false keeps the old file; enqueue deletes it before downloading anyway.
        clearOldDownload(false);
        // Lets the new task start its own poll loop; an old loop stops by itself because its id no
        // longer matches the stored one.
        monitoring = false;
        prefs.edit()
                .putString(KEY_UPDATE_JSON, update.raw.toString())
                .putInt(KEY_SOURCE_INDEX, 0)
                .apply();
        if (!enqueue(update, 0, listener)) {
            prefs.edit().putInt(KEY_SOURCE_INDEX, 1).apply();
            if (!enqueue(update, 1, listener)) {
                listener.onError("系统下载服务无法启动");
            }
        }
    }

    /**
     * Acts only when a download id is stored. If the stored JSON is missing or no longer
     * validates, all state is dropped silently.
     */
    void resume(Listener listener) {
        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        if (id < 0) return;
        try {
            UpdateInfo update = new UpdateInfo(new JSONObject(prefs.getString(KEY_UPDATE_JSON, "")));
            monitor(id, update, listener);
        } catch (Exception ignored) {
            clearState();
        }
    }

    /**
     * The file is verified again because it may have changed since onReadyToInstall. Returns true
     * only when the installer was launched; it returns false both when the settings screen was
     * opened and when verification failed.
     */
    boolean install(Activity activity, UpdateInfo update, File apk) {
        try {
            verifyPackage(apk, update);
            // Stored before the permission check so the flag survives the trip to the settings
            // screen.
            prefs.edit().putBoolean(KEY_INSTALL_PENDING, true).apply();
            // From Android 8.0 each app needs its own unknown-sources permission; older versions
            // skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !app.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + app.getPackageName()));
                activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                return false;
            }
            launchInstaller(activity, apk);
            prefs.edit().putBoolean(KEY_INSTALL_PENDING, false).apply();
            return true;
        } catch (Exception exception) {
            RuntimeReport.error(app, "安装前更新包复核失败", exception);
            prefs.edit().putBoolean(KEY_INSTALL_PENDING, false).apply();
            return false;
        }
    }

    /**
     * Returns false when nothing is pending; otherwise it reuses the stored manifest and the fixed
     * update file path.
     */
    boolean installPending(Activity activity) {
        if (!prefs.getBoolean(KEY_INSTALL_PENDING, false)) return false;
        try {
            UpdateInfo update = new UpdateInfo(new JSONObject(prefs.getString(KEY_UPDATE_JSON, "")));
            return install(activity, update, updateFile());
        } catch (Exception ignored) {
            prefs.edit().putBoolean(KEY_INSTALL_PENDING, false).apply();
            return false;
        }
    }

    /**
     * The executor is shut down here, so check and verifyAsync cannot run on this instance
     * afterwards.
     */
    void close() {
        closed = true;
        monitoring = false;
        worker.shutdownNow();
        // The null token removes every pending poll and posted callback.
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Reports any failure before the task is queued as false, so the caller can try the other
     * source.
     */
    private boolean enqueue(UpdateInfo update, int sourceIndex, Listener listener) {
        try {
            File apk = updateFile();
            File directory = apk.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) return false;
            // The destination is cleared first, so verification only ever sees the newly
            // downloaded file.
            if (apk.exists() && !apk.delete()) return false;
            String url = sourceIndex == 0 ? update.apkUrl : update.fallbackUrl;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("泰好用智能车机 V" + update.versionName)
                    .setDescription("正在下载覆盖更新，现有设置和数据将保留")
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                            | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(apk));
            // The id and source are stored so the poll loop's stale check and resume follow this
            // task.
            long id = downloads.enqueue(request);
            prefs.edit()
                    .putLong(KEY_DOWNLOAD_ID, id)
                    .putInt(KEY_SOURCE_INDEX, sourceIndex)
                    .apply();
            listener.onDownloadStarted(update);
            monitor(id, update, listener);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The monitoring flag keeps resume and enqueue from starting a second poll loop for the same
     * manager. Polls run on the main thread every 850 ms until the download succeeds, fails or the
     * query throws, and each of those outcomes resets the flag. download resets it too, and a poll
     * whose task is no longer the stored one ends quietly, so a new download gets its own loop.
     */
    private void monitor(long id, UpdateInfo update, Listener listener) {
        if (monitoring || closed) return;
        monitoring = true;
        Runnable poll = new Runnable() {
            @Override public void run() {
                // A poll ends quietly after close, or once a newer download has replaced the
                // stored id.
                if (closed || prefs.getLong(KEY_DOWNLOAD_ID, -1L) != id) return;
                Cursor cursor = null;
                try {
                    cursor = downloads.query(new DownloadManager.Query().setFilterById(id));
                    // A missing row goes to the catch block and is reported as a progress error.
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new IllegalStateException("下载任务不存在");
                    }
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        monitoring = false;
                        // Verification moves to the worker because hashing reads the whole file.
                        verifyAsync(update, listener);
                        return;
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        monitoring = false;
                        // Failover: the first failure on source 0 switches to the fallback; a
                        // failure on source 1, or a fallback that cannot be queued, clears state
                        // and reports an error.
                        int source = prefs.getInt(KEY_SOURCE_INDEX, 0);
                        if (source == 0) {
                            prefs.edit().putInt(KEY_SOURCE_INDEX, 1).apply();
                            if (enqueue(update, 1, listener)) return;
                        }
                        clearState();
                        listener.onError("更新下载失败，请检查网络后重试");
                        return;
                    }
                    // Computed in long before the cast: 3,000,000 of 12,000,000 bytes gives 25.
                    int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : -1;
                    listener.onDownloadProgress(update, percent, downloaded, total);
                    // Any non-final status, such as pending, running or paused, schedules another
                    // poll.
                    main.postDelayed(this, 850L);
                } catch (Exception exception) {
                    monitoring = false;
                    listener.onError("读取下载进度失败：" + safeMessage(exception));
                } finally {
                    // Runs on every path, including the early returns above.
                    if (cursor != null) cursor.close();
                }
            }
        };
        main.post(poll);
    }

    /**
     * On failure the file and all state are removed, so a later resume or installPending does not
     * reuse the bad file.
     */
    private void verifyAsync(UpdateInfo update, Listener listener) {
        worker.execute(() -> {
            File apk = updateFile();
            try {
                verifyPackage(apk, update);
                main.post(() -> listener.onReadyToInstall(update, apk));
            } catch (Exception exception) {
                RuntimeReport.error(app, "更新包验证失败", exception);
                if (apk.exists()) apk.delete();
                clearState();
                main.post(() -> listener.onError("更新包验证失败：" + safeMessage(exception)));
            }
        });
    }

    /**
     * Checks run from cheapest to most costly: existence and size, then the full SHA-256, then the
     * parsed package. Any mismatch throws.
     */
    private void verifyPackage(File apk, UpdateInfo update) throws Exception {
        RuntimeReport.event(app, "更新验证开始 version=" + update.versionName
                + " abi=" + update.selectedAbi + " expectedSize=" + update.size);
        if (!apk.isFile()) throw new IllegalStateException("更新文件不存在");
        if (apk.length() != update.size) throw new IllegalStateException("文件大小不一致");
        RuntimeReport.event(app, "更新验证文件大小通过 actualSize=" + apk.length());
        String actual = sha256(apk);
        if (!actual.equalsIgnoreCase(update.sha256)) {
            throw new SecurityException("SHA-256 不一致");
        }
        RuntimeReport.event(app, "更新验证SHA-256通过");
        PackageManager manager = app.getPackageManager();
        // On Android 9+ both flags are requested so that signingInfo and the legacy signatures are
        // both available to signaturesOf.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(app.getPackageName(), flags);
        if (archive == null || !app.getPackageName().equals(archive.packageName)) {
            throw new SecurityException("包名不一致");
        }
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode() : archive.versionCode;
        // The APK must match the manifest and be newer than the installed build; a manifest saying
        // 32 with an APK carrying 33 is rejected.
        if (archiveVersion != update.versionCode || archiveVersion <= INSTALLED_VERSION_CODE) {
            throw new SecurityException("版本号不是有效升级版本");
        }
        if (!sameSigner(installed, archive)) {
            throw new SecurityException("签名不一致或车机无法读取安装包签名");
        }
        RuntimeReport.event(app, "更新验证全部通过 package=" + archive.packageName
                + " versionCode=" + archiveVersion);
    }

    /**
     * Every archive signer's SHA-256 must appear among the installed hashes; extra installed
     * entries are allowed. Hashes are compared with MessageDigest.isEqual, and an empty archive
     * list fails.
     */
    private static boolean sameSigner(PackageInfo installed, PackageInfo archive)
            throws Exception {
        Signature[] installedSigners = signaturesOf(installed, true);
        Signature[] archiveSigners = signaturesOf(archive, false);
        if (installedSigners == null || archiveSigners == null || archiveSigners.length == 0) {
            return false;
        }
        List<byte[]> installedHashes = new ArrayList<>();
        for (Signature signature : installedSigners) {
            installedHashes.add(digest(signature.toByteArray()));
        }
        for (Signature signature : archiveSigners) {
            byte[] hash = digest(signature.toByteArray());
            boolean matched = false;
            for (byte[] installedHash : installedHashes) {
                if (MessageDigest.isEqual(hash, installedHash)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) return false;
        }
        return true;
    }

    /**
     * For the installed side with a single signer, the certificate history is used, so an APK
     * signed with a key in the installed lineage still matches. Otherwise the current content
     * signers are used, and the legacy signatures when signingInfo is absent or empty, or before
     * Android 9.
     */
    private static Signature[] signaturesOf(PackageInfo info, boolean historyWhenPossible) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            Signature[] signers = historyWhenPossible
                    && !info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getSigningCertificateHistory()
                    : info.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length > 0) return signers;
        }
        return info.signatures;
    }

    /**
     * The authority must match a FileProvider declared by this app whose paths cover the update
     * file; the read grant lets the installer open the content URI.
     */
    private void launchInstaller(Activity activity, File apk) {
        Uri apkUri = FileProvider.getUriForFile(app,
                app.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apkUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * One fixed path shared by download, verification and install: the app's external downloads
     * directory when available, internal files otherwise.
     */
    private File updateFile() {
        File directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) directory = app.getFilesDir();
        return new File(new File(directory, "updates"), "taihaoyong-update.apk");
    }

    private void clearOldDownload(boolean deleteFile) {
        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        // Cancels the previously stored download task, if any.
        if (id >= 0) downloads.remove(id);
        if (deleteFile) {
            File file = updateFile();
            if (file.exists()) file.delete();
        }
        clearState();
    }

    private void clearState() {
        prefs.edit()
                .remove(KEY_DOWNLOAD_ID)
                .remove(KEY_UPDATE_JSON)
                .remove(KEY_SOURCE_INDEX)
                .remove(KEY_INSTALL_PENDING)
                .apply();
    }

    /**
     * 10 s connect and 15 s read timeouts; any non-2xx status throws.
     */
    private static JSONObject fetchJson(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", "TaiHaoYong-SmartCockpit-Updater");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("服务器返回 " + status);
            }
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    // The cap is 262,144 bytes and is checked after each chunk, so at most one 4
                    // KiB buffer beyond it is read before failing.
                    if (output.size() > 256 * 1024) throw new IllegalStateException("更新清单过大");
                }
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An empty result means "not configured", which check reports as an error.
     */
    private static String normalizedManifestUrl() {
        return MANIFEST_URL.isEmpty() || !MANIFEST_URL.startsWith("https://")
                || !MANIFEST_URL.endsWith(".json") ? "" : MANIFEST_URL;
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 uppercase hex characters.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // For a byte argument, %02X formats -1 as FF rather than a sign-extended value.
            builder.append(String.format(Locale.ROOT, "%02X", value));
        }
        return builder.toString();
    }

    private static byte[] digest(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank.
     */
    private static String safeMessage(Exception exception) {
        if (exception == null) return "未知错误";
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? exception.getClass().getSimpleName() : message;
    }
}
