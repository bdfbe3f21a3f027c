// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. 
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String city;
    private final String district;

    RegeocodeAddress(String city, String district) {
        this.city = city;
        this.district = district;
    }

    public String getCity() { return city; }
    public String getDistrict() { return district; }
}
