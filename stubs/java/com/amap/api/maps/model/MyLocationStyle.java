// Stand-in for the AMap map SDK (a renderer and the GPS device, which can't be had here): only what
// Amap3dPanel calls. 
package com.amap.api.maps.model;

public final class MyLocationStyle {
    public static final int LOCATION_TYPE_FOLLOW_NO_CENTER = 6;

    private long interval = 1000;
    private int type;
    private BitmapDescriptor icon;
    private int strokeColor, radiusFillColor;

    public MyLocationStyle interval(long value) { interval = value; return this; }
    public MyLocationStyle myLocationType(int value) { type = value; return this; }
    public MyLocationStyle myLocationIcon(BitmapDescriptor value) { icon = value; return this; }
    public MyLocationStyle strokeColor(int value) { strokeColor = value; return this; }
    public MyLocationStyle radiusFillColor(int value) { radiusFillColor = value; return this; }
    public long getInterval() { return interval; }
}
