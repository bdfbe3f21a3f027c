// Stand-in for the AMap map SDK (a renderer and the GPS device, which can't be had here): only what
// Amap3dPanel calls. Keeps camera, markers, UI settings and styles; setMyLocationEnabled(true)
// takes fixes from Android's LocationManager and hands them to the OnMyLocationChangeListener.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_NIGHT = 3;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final TextureMapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final LocationListener locationListener = this::deliver;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private OnMyLocationChangeListener myLocationListener;
    private boolean myLocationEnabled;

    AMap(TextureMapView view) {
        this.view = view;
        // The click passes the current camera target, not the tapped point, unlike the AMap SDK,
        // whose onMapClick receives the clicked position.
        view.setOnClickListener(v -> {
            if (mapClickListener != null) mapClickListener.onMapClick(camera.target);
        });
    }

    private OnMapClickListener mapClickListener;

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (!enabled) {
            manager.removeUpdates(locationListener);
            return;
        }
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, myLocationStyle.getInterval(), 0f,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException error) {
            myLocationEnabled = false;
        }
    }

    private void deliver(Location location) {
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    /**
     * The camera jumps immediately and onFinish runs synchronously; durationMs is ignored, unlike
     * the AMap SDK, which animates over the duration before finishing.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    List<Marker> markers() {
        return markers;
    }

    void save(Bundle out) {
        out.putDouble("amap.lat", camera.target.latitude);
        out.putDouble("amap.lon", camera.target.longitude);
        out.putFloat("amap.zoom", camera.zoom);
    }

    void restore(Bundle in) {
        if (!in.containsKey("amap.lat")) return;
        camera = new CameraPosition(new LatLng(in.getDouble("amap.lat"), in.getDouble("amap.lon")),
                in.getFloat("amap.zoom"), camera.tilt, camera.bearing);
    }
}
