/*
 * Turns a spoken destination into a navigable point by running an asynchronous point-of-interest
 * search and taking its first hit. resolve trims the input, rejects blanks early, and builds a
 * query biased towards the cached weather city. The listener checks the result in stages: search
 * status, an empty list, a missing location, then a missing title. Outcomes reach the caller only
 * through Callback, as a Target or as an error message.
 */
package com.zhuge.smartcockpit;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class AmapNavigationResolver {
    private AmapNavigationResolver() {
    }

    interface Callback {
        void onResolved(Target target);
        void onError(String message);
    }

    /**
     * Immutable result of a lookup, built once from the first POI.
     */
    static final class Target {
        final String name;
        final String poiId;
        final double latitude;
        final double longitude;

        Target(String name, String poiId, double latitude, double longitude) {
            this.name = name;
            this.poiId = poiId;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    static void resolve(Context context, String destination, Callback callback) {
        // Null and whitespace-only input both become empty, so both get the early error and no
        // search is started.
        String name = destination == null ? "" : destination.trim();
        if (name.isEmpty()) {
            callback.onError("还没有说目的地");
            return;
        }
        try {
            // The cached weather city biases the search towards the current area.
            String city = context.getSharedPreferences("weather_cache_v254", Context.MODE_PRIVATE)
                .getString("city", "").replace(" · ", "").trim();
            PoiSearch.Query query = new PoiSearch.Query(name, "", city);
            // Only one page of five is requested, and only the first item is used.
            query.setPageSize(5);
            query.setPageNum(1);
            // With the limit off, the city only ranks results; matches elsewhere can still be
            // returned.
            query.setCityLimit(false);
            PoiSearch search = new PoiSearch(context.getApplicationContext(), query);
            search.setLanguage("zh-CN");
            search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int code) {
                    // Any code other than success, or a null result, is reported as a lookup
                    // failure rather than "not found".
                    if (code != AMapException.CODE_AMAP_SUCCESS || result == null) {
                        callback.onError("暂时无法查找“" + name + "”");
                        return;
                    }
                    ArrayList<PoiItem> pois = result.getPois();
                    if (pois == null || pois.isEmpty()) {
                        callback.onError("没有找到“" + name + "”");
                        return;
                    }
                    PoiItem first = pois.get(0);
                    // The entrance point is preferred; the POI's own point is the fallback when no
                    // entrance is given.
                    LatLonPoint point = first.getEnter() == null ? first.getLatLonPoint() : first.getEnter();
                    if (point == null) {
                        callback.onError("目的地缺少可导航位置");
                        return;
                    }
                    // A missing or blank title falls back to the trimmed spoken name.
                    String title = first.getTitle() == null || first.getTitle().trim().isEmpty()
                        ? name : first.getTitle().trim();
                    callback.onResolved(new Target(title, first.getPoiId(), point.getLatitude(), point.getLongitude()));
                }

                @Override
                public void onPoiItemSearched(PoiItem item, int code) {}
            });
            search.searchPOIAsyn();
        } catch (Exception error) {
            // Setup failures are logged and still reported through onError, so the caller hears
            // back even when no search starts.
            RuntimeReport.error(context, "高德语音目的地解析失败", error);
            callback.onError("目的地搜索暂不可用");
        }
    }
}
