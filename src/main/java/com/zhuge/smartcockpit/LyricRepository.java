/*
 * Finds lyrics for a track by title and artist, serving them from a SharedPreferences cache when
 * possible and otherwise querying a public lyrics web service on one background thread. resolve
 * checks in order for a usable key, a cached entry, a recent-failure cooldown and an in-flight
 * lookup for the same key, and only then queues a query whose answer is posted to the main thread.
 * rememberPublishedLyrics seeds the same cache from lyrics a player supplies. Lyrics.lineAt picks
 * the line to show for a playback position.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class LyricRepository {
    interface Callback { void onLyrics(String trackKey, Lyrics lyrics); }

    /**
     * Holds one track's lyrics, where synced is timestamped text and plain is untimed. Both are
     * trimmed, null becomes empty, and both pass through ChineseTextNormalizer.simplified.
     */
    static final class Lyrics {
        final String key; final String synced; final String plain;
        Lyrics(String key, String synced, String plain) {
            this.key = key; this.synced = ChineseTextNormalizer.simplified(synced == null ? "" : synced.trim());
            this.plain = ChineseTextNormalizer.simplified(plain == null ? "" : plain.trim());
        }
        boolean available() { return !synced.isEmpty() || !plain.isEmpty(); }
        /**
         * Scans every synced line and keeps the last one in file order whose timestamp is not
         * after positionMs and whose text is non-empty. If none qualifies, it returns the first
         * plain line, or an empty string.
         */
        String lineAt(long positionMs) {
            if (!synced.isEmpty()) {
                String current = ""; for (String raw : synced.split("\\r?\\n")) {
                    Matcher matcher = TIMESTAMP.matcher(raw); int last = -1;
                    // A line with several timestamps is keyed by the last one.
                    while (matcher.find()) {
                        // Example: [01:02.5] gives 60000 + 2000 + 5 × 100 = 62500 ms. A two-digit
                        // fraction such as .45 counts as 450 ms, and three digits count as
                        // milliseconds.
                        int time = parse(matcher.group(1)) * 60000 + parse(matcher.group(2)) * 1000;
                        String fraction = matcher.group(3);
                        time += fraction == null ? 0 : fraction.length() == 1 ? parse(fraction) * 100
                                : fraction.length() == 2 ? parse(fraction) * 10 : parse(fraction.substring(0, 3));
                        last = time;
                    }
                    // Removing every timestamp leaves the lyric text, and a line holding only
                    // timestamps leaves current unchanged.
                    if (last >= 0 && last <= positionMs) { String text = TIMESTAMP.matcher(raw).replaceAll("").trim(); if (!text.isEmpty()) current = text; }
                }
                if (!current.isEmpty()) return current;
            }
            return plain.isEmpty() ? "" : plain.split("\\r?\\n")[0].trim();
        }
        private static int parse(String value) { try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; } }
    }

    private static final String PREF = "network_lyric_cache_v1";
    /**
     * After a failed lookup the key gets no new query for 24 hours, which is 86,400,000 ms.
     */
    private static final long MISS_COOLDOWN_MS = 24L * 60L * 60L * 1000L;
    /**
     * Matches [m:ss] or [mm:ss], each with an optional fraction of one to three digits.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("\\[(\\d{1,2}):(\\d{2})(?:\\.(\\d{1,3}))?\\]");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the keys that have a query in flight. Both resolve and the worker lambda use it, so
     * every access synchronizes on the set itself.
     */
    private final Set<String> pending = new HashSet<>();

    void resolve(Context context, String title, String artist, long durationMs, Callback callback) {
        // The early answers call the callback synchronously on the caller's thread; only the
        // network path posts to the main thread.
        String key = key(title, artist, durationMs); if (key.isEmpty()) { callback.onLyrics("", new Lyrics("", "", "")); return; }
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE); Lyrics cached = readCache(prefs, key, durationMs);
        if (cached.available()) { RuntimeReport.event(context, "歌词缓存命中 key=" + key); callback.onLyrics(key, cached); return; }
        if (isCoolingDown(prefs, key)) { RuntimeReport.event(context, "网络歌词冷却命中 key=" + key); callback.onLyrics(key, new Lyrics(key, "", "")); return; }
        // A second request for a key that is already in flight returns without calling its
        // callback, so only the first caller is answered.
        synchronized (pending) { if (!pending.add(key)) return; }
        Context app = context.getApplicationContext(); RuntimeReport.event(app, "网络歌词查询开始 key=" + key);
        // Only an exception writes a miss and starts the cooldown; a non-200 reply or an empty
        // answer is neither cached nor marked. The key leaves pending before the callback is
        // posted, so a later resolve can queue again.
        worker.execute(() -> { Lyrics result; try { result = query(key, title, artist, durationMs); if (result.available()) { writeCache(prefs, result); RuntimeReport.event(app, "网络歌词查询成功 key=" + key + " synced=" + !result.synced.isEmpty()); } else { RuntimeReport.event(app, "网络歌词未找到 key=" + key); } } catch (Exception e) { writeMiss(prefs, key); RuntimeReport.error(app, "网络歌词查询失败", e); result = new Lyrics(key, "", ""); } synchronized (pending) { pending.remove(key); } final Lyrics finalResult = result; main.post(() -> callback.onLyrics(key, finalResult)); });
    }

    void rememberPublishedLyrics(Context context, String title, String artist, long durationMs, String rawLyrics) {
        String key = key(title, artist, durationMs); String value = rawLyrics == null ? "" : rawLyrics.trim();
        if (key.isEmpty() || value.isEmpty()) return;
        // Only text with a timestamp or with at least three lines is stored, so one or two untimed
        // lines are ignored.
        boolean synced = TIMESTAMP.matcher(value).find();
        boolean plainMultiline = value.split("\\r?\\n").length >= 3;
        if (!synced && !plainMultiline) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // An existing entry is never overwritten. A stored entry also clears any cooldown for the
        // key.
        if (readCache(prefs, key, durationMs).available()) return;
        Lyrics lyrics = new Lyrics(key, synced ? value : "", synced ? "" : value);
        if (!lyrics.available()) return;
        writeCache(prefs, lyrics); clearMiss(prefs, key);
        RuntimeReport.event(context, "播放器完整歌词已缓存 key=" + key + " synced=" + synced);
    }

    /**
     * shutdownNow drops any queued queries, so their callbacks never run.
     */
    void destroy() { worker.shutdownNow(); }
    private Lyrics query(String key, String title, String artist, long durationMs) throws Exception {
        // title cannot be null here, because key() returns empty for a null title and resolve
        // stops before queueing. The duration is sent in rounded seconds, so 215,600 ms becomes
        // 216.
        String path = "https://lrclib.net/api/get?track_name=" + URLEncoder.encode(title, "UTF-8")
                + "&artist_name=" + URLEncoder.encode(artist == null ? "" : artist, "UTF-8")
                + "&duration=" + Math.max(0, Math.round(durationMs / 1000.0));
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setConnectTimeout(3000); connection.setReadTimeout(3000); connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "TaiHaoYongCockpit/2.3");
        try {
            // A non-200 status gives empty lyrics instead of an exception.
            if (connection.getResponseCode() != 200) return new Lyrics(key, "", "");
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                // Lines are joined without separators, and the JSON stays valid because newlines
                // inside JSON strings are escaped.
                String line; while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONObject json = new JSONObject(body.toString()); return new Lyrics(key, json.optString("syncedLyrics", ""), json.optString("plainLyrics", ""));
        } finally { connection.disconnect(); }
    }
    /**
     * The key is the trimmed, lower-cased title|artist, and durationMs is not part of it. An empty
     * title, or one containing the placeholder text checked here, gives an empty key, which
     * resolve and rememberPublishedLyrics treat as unresolvable.
     */
    private static String key(String title, String artist, long durationMs) { String safeTitle = clean(title); String safeArtist = clean(artist); return safeTitle.isEmpty() || safeTitle.contains("未知歌曲") ? "" : safeTitle + "|" + safeArtist; }
    private static String clean(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Miss and cache entries are stored under the hex hash of the key, so distinct keys can share
     * a slot.
     */
    private static boolean isCoolingDown(SharedPreferences prefs, String key) { long time = prefs.getLong("miss_" + Integer.toHexString(key.hashCode()), 0); return time > 0 && System.currentTimeMillis() - time < MISS_COOLDOWN_MS; }
    private static void writeMiss(SharedPreferences prefs, String key) { prefs.edit().putLong("miss_" + Integer.toHexString(key.hashCode()), System.currentTimeMillis()).apply(); }
    private static void clearMiss(SharedPreferences prefs, String key) { prefs.edit().remove("miss_" + Integer.toHexString(key.hashCode())).apply(); }
    // Falls back to entries stored under the key with the rounded duration in seconds appended.
    private static Lyrics readCache(SharedPreferences prefs, String key, long durationMs) {
        Lyrics exact = readStored(prefs, key); if (exact.available()) return exact;
        // Example: key a|b with 215,600 ms looks up a|b|216, and a hit is returned re-keyed to
        // a|b.
        Lyrics rounded = readStored(prefs, key + "|" + Math.round(durationMs / 1000.0));
        return rounded.available() ? new Lyrics(key, rounded.synced, rounded.plain) : exact;
    }

    /**
     * A missing entry is read as an empty string, the JSON parse throws, and the result is empty
     * Lyrics. The stored key is compared, so a hash collision reads as a miss and not as another
     * track's lyrics.
     */
    private static Lyrics readStored(SharedPreferences prefs, String key) { try { JSONObject json = new JSONObject(prefs.getString("item_" + Integer.toHexString(key.hashCode()), "")); if (!key.equals(json.optString("key"))) return new Lyrics(key, "", ""); return new Lyrics(key, json.optString("synced", ""), json.optString("plain", "")); } catch (Exception ignored) { return new Lyrics(key, "", ""); } }
    /**
     * apply writes asynchronously, and any JSON failure silently skips the write.
     */
    private static void writeCache(SharedPreferences prefs, Lyrics lyrics) { try { JSONObject json = new JSONObject(); json.put("key", lyrics.key); json.put("synced", lyrics.synced); json.put("plain", lyrics.plain); prefs.edit().putString("item_" + Integer.toHexString(lyrics.key.hashCode()), json.toString()).apply(); } catch (Exception ignored) { } }
}
