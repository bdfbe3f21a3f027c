/*
 * Gathers a JSON snapshot of the running app and device for diagnostics. collect reads package,
 * build, display, storage, permission, sensor, audio and settings state through the Android
 * framework and assembles it into one JSONObject. That object is tagged with SCHEMA_VERSION, the
 * caller's installation id and a collection timestamp. Small private helpers turn each probe into
 * a boolean or a uniform sub-object: capability wraps a supported flag with a method label,
 * addPackage records whether each of five package names is installed, and safe replaces null build
 * strings with empty ones. The class keeps no state, so calls are independent.
 */
package com.zhuge.smartcockpit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds a versioned, privacy-bounded capability snapshot of the device and app. */
final class DeviceCapabilityReport {
    /**
     * Written into every report and also sent separately as reportSchemaVersion by
     * DiagnosticUploadManager, so the upload request and the bundled report carry the same number.
     */
    static final int SCHEMA_VERSION = 1;

    /**
     * Private constructor: the class only offers static methods and is never instantiated.
     */
    private DeviceCapabilityReport() {
    }

    /**
     * Builds the report top-down into root, so callers get either a whole report or an exception.
     * It throws when getPackageInfo cannot find the app's own package or when a JSON put fails.
     * The privacy block is a set of constant false flags written into every report. Below,
     * location is only checked as a permission and never read.
     */
    static JSONObject collect(Context context, String installationId) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        JSONObject root = new JSONObject();
        root.put("schemaVersion", SCHEMA_VERSION);
        root.put("installationId", installationId);
        root.put("collectedAt", System.currentTimeMillis());
        root.put("privacy", new JSONObject()
                .put("containsPreciseLocation", false)
                .put("containsPhoneIdentifiers", false)
                .put("containsContacts", false)
                .put("containsFullAppList", false));

        // Flags 0 request only the base PackageInfo fields, which include the version name and
        // code used below.
        PackageInfo app = packageManager.getPackageInfo(context.getPackageName(), 0);
        // On API 28 (P) and later the long version code is used; older releases only have the
        // deprecated int versionCode, so the same key holds whichever the platform offers.
        root.put("app", new JSONObject()
                .put("packageName", context.getPackageName())
                .put("versionName", app.versionName)
                .put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? app.getLongVersionCode() : app.versionCode));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // dataFreeBytes is getUsableSpace of the app's internal files directory, the space this
        // app could still write there, not the total disk size.
        File dataDir = context.getFilesDir();
        // Build strings pass through safe because JSONObject.put with a null value removes the key
        // instead of writing it; this way every device field is present, possibly as "".
        root.put("device", new JSONObject()
                .put("manufacturer", safe(Build.MANUFACTURER))
                .put("brand", safe(Build.BRAND))
                .put("model", safe(Build.MODEL))
                .put("device", safe(Build.DEVICE))
                .put("product", safe(Build.PRODUCT))
                .put("androidRelease", safe(Build.VERSION.RELEASE))
                .put("apiLevel", Build.VERSION.SDK_INT)
                .put("securityPatch", safe(Build.VERSION.SECURITY_PATCH))
                .put("abis", new JSONArray(Build.SUPPORTED_ABIS))
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("screenWidth", metrics.widthPixels)
                .put("screenHeight", metrics.heightPixels)
                .put("densityDpi", metrics.densityDpi)
                .put("dataFreeBytes", dataDir.getUsableSpace())
                .put("externalStorageState", Environment.getExternalStorageState()));

        // granted compares checkSelfPermission with PERMISSION_GRANTED, so a runtime permission
        // that was never requested reports false.
        JSONObject permissions = new JSONObject();
        permissions.put("microphone", granted(context, Manifest.permission.RECORD_AUDIO));
        permissions.put("fineLocation", granted(context, Manifest.permission.ACCESS_FINE_LOCATION));
        permissions.put("coarseLocation", granted(context, Manifest.permission.ACCESS_COARSE_LOCATION));
        // WRITE_SETTINGS is a special permission that checkSelfPermission does not reflect, so its
        // state comes from Settings.System.canWrite.
        permissions.put("writeSystemSettings", Settings.System.canWrite(context));
        permissions.put("notificationListener", notificationListenerEnabled(context));
        // Before Android O (API 26) there is no per-app install grant and
        // canRequestPackageInstalls does not exist, so older devices report true without calling
        // it.
        permissions.put("installUnknownApps",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls());
        // A missing PowerManager service yields false instead of a NullPointerException.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        permissions.put("batteryOptimizationIgnored",
                powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        root.put("permissions", permissions);

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        JSONObject capabilities = new JSONObject();
        // Volume control is reported supported whenever the audio service exists; no volume call
        // is attempted.
        capabilities.put("mediaVolumeControl", capability(
                audioManager != null,
                "AudioManager",
                null));
        // The brightness entry is the only one here that passes a reason, and only when
        // WRITE_SETTINGS is not granted.
        capabilities.put("brightnessControl", capability(
                Settings.System.canWrite(context),
                "Settings.System",
                Settings.System.canWrite(context) ? null : "WRITE_SETTINGS未授权"));
        // getDefaultSensor returns null when the hardware has no rotation vector sensor, which
        // becomes supported=false.
        capabilities.put("rotationVector", capability(
                sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null,
                "TYPE_ROTATION_VECTOR",
                null));
        capabilities.put("notificationLyrics", capability(
                notificationListenerEnabled(context),
                "NotificationListenerService",
                null));
        // Only checks that the bundled asset folder is non-empty; no model is loaded.
        capabilities.put("offlineVoiceModel", capability(
                hasOfflineVoiceModel(context),
                "Sherpa ONNX KWS 3.3M int8",
                null));
        // voiceInput is a plain object rather than a capability entry: it records the 16 kHz mono
        // 16-bit recording setup and the minimum buffer AudioRecord reports for it.
        // getMinBufferSize returns a negative error code for an unsupported configuration, and
        // that number is stored as is.
        JSONObject voiceInput = new JSONObject();
        voiceInput.put("sampleRate", 16_000);
        voiceInput.put("minBufferBytes", AudioRecord.getMinBufferSize(16_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        // Each isAvailable call only asks whether the platform offers that audio pre-processing
        // effect; no effect instance is created.
        voiceInput.put("noiseSuppressorAvailable", NoiseSuppressor.isAvailable());
        voiceInput.put("automaticGainControlAvailable", AutomaticGainControl.isAvailable());
        voiceInput.put("acousticEchoCancelerAvailable", AcousticEchoCanceler.isAvailable());
        voiceInput.put("audioFrontEnd", "Lumora VehicleSpeechService");
        capabilities.put("voiceInput", voiceInput);
        // This and the home and unknown-sources entries are supported when some activity can
        // handle the settings intent; nothing is launched.
        capabilities.put("ttsSettingsAvailable", capability(
                canResolve(packageManager, new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)),
                "Android TTS",
                null));
        // Raw secure setting that may be null, in which case put leaves the defaultTtsEngine key
        // out.
        capabilities.put("defaultTtsEngine",
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH));
        capabilities.put("homeRole", capability(
                canResolve(packageManager, new Intent(Settings.ACTION_HOME_SETTINGS)),
                "Android HOME",
                null));
        capabilities.put("unknownSourcesSettings", capability(
                canResolve(packageManager, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)),
                "Package installer",
                null));
        root.put("capabilities", capabilities);

        // Each key maps to an object with the package name and installed flag, plus version name
        // and code when the package is present.
        JSONObject apps = new JSONObject();
        addPackage(packageManager, apps, "amapMobile", "com.autonavi.minimap");
        addPackage(packageManager, apps, "amapAuto", "com.autonavi.amapauto");
        addPackage(packageManager, apps, "qqMusic", "com.tencent.qqmusic");
        addPackage(packageManager, apps, "qqMusicHd", "com.tencent.qqmusicpad");
        addPackage(packageManager, apps, "kugou", "com.kugou.android");
        root.put("compatibleApps", apps);

        return root;
    }

    /**
     * Returns supported and method, adding reason only for an unsupported entry with a non-null
     * limitation. For example capability(false, "Settings.System", text) yields three keys, while
     * capability(true, "Settings.System", text) yields two.
     */
    private static JSONObject capability(boolean supported, String method, String limitation)
            throws Exception {
        JSONObject value = new JSONObject().put("supported", supported).put("method", method);
        if (!supported && limitation != null) {
            value.put("reason", limitation);
        }
        return value;
    }

    /**
     * NameNotFoundException means the package is absent and becomes installed=false; any other
     * exception propagates and aborts collect.
     */
    private static void addPackage(PackageManager packageManager, JSONObject destination,
                                   String key, String packageName) throws Exception {
        JSONObject value = new JSONObject().put("packageName", packageName);
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            value.put("installed", true)
                    .put("versionName", safe(packageInfo.versionName))
                    .put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
            value.put("installed", false);
        }
        destination.put(key, value);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the enabled notification listeners from secure settings and tests whether the text
     * contains this package name; a null setting counts as not enabled.
     */
    private static boolean notificationListenerEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        return enabled != null && enabled.contains(context.getPackageName());
    }

    /**
     * resolveActivity returns the component that would handle the intent, or null when none
     * exists.
     */
    private static boolean canResolve(PackageManager packageManager, Intent intent) {
        return intent.resolveActivity(packageManager) != null;
    }

    /**
     * A missing or empty asset directory, and any exception while listing it, all count as no
     * model.
     */
    private static boolean hasOfflineVoiceModel(Context context) {
        try {
            String[] files = context.getAssets().list("voice/sherpa-kws-cn");
            return files != null && files.length > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Maps null to "" so the JSON key is always written.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
