// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. 
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;

    /**
     * Radius and coordinate type are ignored here, unlike AMap's query, which uses both.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }
}
