// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. Live weather: the data
// file's entry for the query's city; an unknown city answers with no live result.
package com.amap.api.services.weather;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.SearchData;

import org.json.JSONObject;

public class WeatherSearch {
    public interface OnWeatherSearchListener {
        void onWeatherLiveSearched(LocalWeatherLiveResult result, int code);

        void onWeatherForecastSearched(LocalWeatherForecastResult result, int code);
    }

    private WeatherSearchQuery query;
    private OnWeatherSearchListener listener;

    public WeatherSearch(Context context) {
    }

    public void setQuery(WeatherSearchQuery query) {
        this.query = query;
    }

    public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    public void searchWeatherAsyn() {
        SearchData.answer(data -> {
            if (data == null) {
                listener.onWeatherLiveSearched(null, SearchData.UNAVAILABLE);
                return;
            }
            JSONObject cities = data.optJSONObject("weather");
            JSONObject live = cities == null ? null : cities.optJSONObject(query.city);
            listener.onWeatherLiveSearched(new LocalWeatherLiveResult(live == null ? null
                    : new LocalWeatherLive(live.optString("weather"), live.optString("temperature"))),
                    AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
