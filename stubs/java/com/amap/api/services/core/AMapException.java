// Replacement for the AMap search SDK (AMap's key-signed cloud can't be had here): only the result
// code that the search listeners compare against.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
