// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only what
// AmapNavigationResolver and the dashboard's weather chip call. 
package com.amap.api.services.weather;

public class LocalWeatherForecastResult {
}
