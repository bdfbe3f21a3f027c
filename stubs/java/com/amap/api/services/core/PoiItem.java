// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. 
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId;
    private final LatLonPoint point;
    private final String title;
    private final LatLonPoint enter;

    public PoiItem(String poiId, LatLonPoint point, String title, LatLonPoint enter) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
        this.enter = enter;
    }

    public String getPoiId() { return poiId; }
    public LatLonPoint getLatLonPoint() { return point; }
    public String getTitle() { return title; }
    public LatLonPoint getEnter() { return enter; }
}
