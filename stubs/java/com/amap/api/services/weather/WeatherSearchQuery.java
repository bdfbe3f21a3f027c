// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. 
package com.amap.api.services.weather;

public class WeatherSearchQuery {
    public static final int WEATHER_TYPE_LIVE = 1;

    final String city;

    /**
     * The type is ignored; this stub answers only live weather, while AMap also returns forecasts.
     */
    public WeatherSearchQuery(String city, int type) {
        this.city = city;
    }
}
