// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. Keyword search over the
// data file's POIs: titles containing the keyword, those in the query's city first.
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.SearchData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;
        private boolean cityLimit;

        /**
         * The type argument is ignored in this stub, so results are not narrowed by POI category,
         * unlike the AMap SDK, which filters on that type.
         */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword.trim();
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int size) { pageSize = size; }
        public void setPageNum(int num) { pageNum = num; }
        public void setCityLimit(boolean limit) { cityLimit = limit; }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    /**
     * An empty body: the chosen language is ignored and titles come back exactly as the data file
     * holds them, unlike the AMap SDK, which returns results in the chosen language.
     */
    public void setLanguage(String language) {
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        SearchData.answer(data -> {
            if (data == null) {
                listener.onPoiSearched(null, SearchData.UNAVAILABLE);
                return;
            }
            ArrayList<PoiItem> inCity = new ArrayList<>();
            ArrayList<PoiItem> elsewhere = new ArrayList<>();
            JSONArray pois = data.optJSONArray("pois");
            for (int i = 0; pois != null && i < pois.length(); i++) {
                JSONObject poi = pois.optJSONObject(i);
                String title = poi.optString("title");
                if (query.keyword.isEmpty() || !title.contains(query.keyword)) continue;
                String city = poi.optString("city");
                boolean local = !city.isEmpty() && query.city.contains(city);
                if (!local && query.cityLimit) continue;
                PoiItem item = new PoiItem(poi.optString("id"), SearchData.point(poi.optJSONObject("location")),
                        title, SearchData.point(poi.optJSONObject("enter")));
                (local ? inCity : elsewhere).add(item);
            }
            inCity.addAll(elsewhere);
            int from = Math.min(inCity.size(), Math.max(0, query.pageNum - 1) * query.pageSize);
            int to = Math.min(inCity.size(), from + query.pageSize);
            listener.onPoiSearched(new PoiResult(new ArrayList<>(inCity.subList(from, to))), AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
