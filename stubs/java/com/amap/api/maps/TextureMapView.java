// Stand-in for the AMap map SDK (a renderer and the GPS device, which can't be had here): only what
// Amap3dPanel calls. A plain view: it fills itself with the map type's colour and draws
// each marker's icon, rotated, at the centre (the camera follows the vehicle).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.model.Marker;

public class TextureMapView extends View {
    private final AMap map;

    public TextureMapView(Context context) {
        super(context);
        if (!MapsInitializer.privacyShown || !MapsInitializer.privacyAgreed) {
            throw new IllegalStateException("AMap privacy compliance not confirmed");
        }
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) map.restore(savedInstanceState);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    public void onSaveInstanceState(Bundle outState) {
        map.save(outState);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == AMap.MAP_TYPE_NIGHT ? 0xFF1B2838 : 0xFFDCE6EE);
        // Every marker is drawn at the view centre whatever its position; AMap places each at its
        // coordinates.
        for (Marker marker : map.markers()) {
            if (marker.getIcon() == null) continue;
            canvas.save();
            canvas.rotate(-marker.getRotateAngle(), getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(marker.getIcon().getBitmap(),
                    getWidth() / 2f - marker.getIcon().getBitmap().getWidth() / 2f,
                    getHeight() / 2f - marker.getIcon().getBitmap().getHeight() / 2f, null);
            canvas.restore();
        }
    }
}
