// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. Reads the small data file
// amap/search-data.json from the classpath, or the file the system property amap.search.data names,
// and answers on the main looper with AMap's codes (1000 success, 1900 data unavailable).
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SearchData {
    public static final int UNAVAILABLE = 1900;

    public interface Answer {
        void run(JSONObject data);
    }

    private SearchData() {
    }

    /** Posts the answer; data is null when the data file can't be read. */
    public static void answer(Answer answer) {
        new Handler(Looper.getMainLooper()).post(() -> answer.run(load()));
    }

    private static JSONObject load() {
        String path = System.getProperty("amap.search.data", "");
        try (InputStream input = path.isEmpty()
                ? SearchData.class.getResourceAsStream("/amap/search-data.json") : new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception error) {
            return null;
        }
    }

    public static LatLonPoint point(JSONObject object) {
        return object == null || !object.has("latitude") ? null
                : new LatLonPoint(object.optDouble("latitude"), object.optDouble("longitude"));
    }
}
