// Stand-in for the AMap map SDK (a renderer and the GPS device, which can't be had here): only what
// Amap3dPanel calls. A camera target.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
