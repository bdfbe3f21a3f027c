// Stand-in for the AMap map SDK (a renderer and the GPS device, which can't be had here): only what
// Amap3dPanel calls. 
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final BitmapDescriptor icon;
    private float rotateAngle;
    private boolean flat;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        icon = options.icon;
    }

    public void setFlat(boolean value) { flat = value; }
    public void setPosition(LatLng value) { position = value; }
    public void setRotateAngle(float value) { rotateAngle = value; }
    public float getRotateAngle() { return rotateAngle; }
    public BitmapDescriptor getIcon() { return icon; }
    public void remove() { owner.remove(this); }
}
