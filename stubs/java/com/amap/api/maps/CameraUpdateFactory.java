// Stand-in for the AMap map SDK (a renderer and the GPS device, which can't be had here): only what
// Amap3dPanel calls. 
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
