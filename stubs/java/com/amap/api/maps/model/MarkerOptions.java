// Stand-in for the AMap map SDK (a renderer and the GPS device, which can't be had here): only what
// Amap3dPanel calls. 
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;
    float anchorU = 0.5f, anchorV = 1f, zIndex;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng value) { position = value; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions zIndex(float value) { zIndex = value; return this; }
    public MarkerOptions icon(BitmapDescriptor value) { icon = value; return this; }
}
