// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. Reverse geocoding: the
// data file's district whose centre lies nearest the point, within 50 km (an address with empty
// names beyond it).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Location;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.SearchData;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        SearchData.answer(data -> {
            if (data == null) {
                listener.onRegeocodeSearched(null, SearchData.UNAVAILABLE);
                return;
            }
            JSONObject nearest = null;
            // A fixed 50 km cap, not the query's radius; a point beyond every district still
            // succeeds with empty names.
            float best = 50_000f;
            JSONArray districts = data.optJSONArray("districts");
            for (int i = 0; districts != null && i < districts.length(); i++) {
                JSONObject district = districts.optJSONObject(i);
                float[] metres = new float[1];
                Location.distanceBetween(query.point.getLatitude(), query.point.getLongitude(),
                        district.optDouble("latitude"), district.optDouble("longitude"), metres);
                if (metres[0] <= best) {
                    best = metres[0];
                    nearest = district;
                }
            }
            listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(
                    nearest == null ? "" : nearest.optString("city"),
                    nearest == null ? "" : nearest.optString("district"))), AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
