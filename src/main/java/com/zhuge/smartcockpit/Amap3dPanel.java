/*
 * Shows a rounded, read-only AMap driving view on the dashboard, gated by a stored privacy
 * consent, with a self-drawn vehicle arrow that follows the location and a smoothed heading.
 * Construction shows a placeholder, and after consent the map is built either 900 ms later or from
 * the consent dialog. Location callbacks and rotation-vector events both feed the shared
 * lastValidBearing, which drives the marker and, in heading-up mode, the camera. The host activity
 * must forward resume, pause, destroy, save-state and permission results to the matching methods
 * so the map view and sensor listener follow the screen's lifecycle.
 */
package com.zhuge.smartcockpit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

final class Amap3dPanel extends FrameLayout implements SensorEventListener {
    /**
     * Request code sent with the location permission request; onPermissionResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_LOCATION = 401;

    private final Activity activity;
    /**
     * Saved map state from the host; it is handed to the map view's onCreate on the first build
     * and then cleared.
     */
    private Bundle restoredState;
    private TextureMapView mapView;
    private AMap amap;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Marker vehicleMarker;
    /**
     * Set at the start of map construction and cleared again if construction throws, so only a
     * failed attempt lets a later call build again.
     */
    private boolean initialized;
    /**
     * True between onResumeMap and onPauseMap. The map may be built after the host has already
     * resumed, and then it needs onResume and sensor registration right away.
     */
    private boolean hostResumed;
    /**
     * False until the first camera move onto a location; that first move uses a fixed zoom and a
     * slower animation.
     */
    private boolean centered;
    private boolean headingUp = true;
    /**
     * Wall-clock time of the last location write, used for the 120-second throttle.
     */
    private long lastLocationSharedAt;
    private LatLng lastPosition;
    private long lastCameraAt;
    /**
     * Smoothed heading in degrees within [0,360), shared by the GPS and sensor paths; NaN means no
     * heading has been seen yet.
     */
    private float lastValidBearing = Float.NaN;
    /**
     * Sensor azimuth after its own smoothing, in degrees; NaN until the first rotation-vector
     * event.
     */
    private float sensorBearing = Float.NaN;

    Amap3dPanel(Activity activity, Bundle restoredState) {
        super(activity);
        this.activity = activity;
        this.restoredState = restoredState;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(7, 18, 29));
        background.setCornerRadius(dp(27));
        background.setStroke(dp(1), Color.argb(145, 180, 218, 239));
        setBackground(background);
        // Clipping to the background outline makes child views, including the map texture, follow
        // the 27 dp rounded corners.
        setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        setClipToOutline(true);
        showInitialState();
    }

    private void showInitialState() {
        removeAllViews();
        // Consent is stored in the cockpit preferences; without it only a tappable prompt is shown
        // and no map SDK call is made.
        SharedPreferences prefs = activity.getSharedPreferences("cockpit", Context.MODE_PRIVATE);
        boolean privacyAllowed = prefs.getBoolean("amap_privacy_agreed", false);
        if (!privacyAllowed) {
            TextView consent = message("启用高德实时地图", "点击确认隐私说明后加载当前位置与真实道路");
            consent.setOnClickListener(v -> requestPrivacyConsent());
            addView(consent, match());
            return;
        }
        addView(message("正在准备高德实时地图", "主页已先行启动，地图引擎将在后台阶段加载"), match());
        // Map construction runs 900 ms after the placeholder is added, not inside the constructor;
        // initializeMapSafely rechecks state when the post fires.
        postDelayed(this::initializeMapSafely, 900);
    }

    private void requestPrivacyConsent() {
        // Dismissing with the negative button leaves the flag unset, so the prompt stays and can
        // be tapped again.
        new AlertDialog.Builder(activity)
                .setTitle("启用高德实时地图")
                .setMessage("主页地图需要将设备位置提供给高德地图 Android SDK，用于显示当前位置、真实道路和 3D 车头向上视图。位置仅按高德服务规则处理，蓝岸车载不自行上传行驶轨迹。")
                .setNegativeButton("暂不启用", null)
                .setPositiveButton("同意并启用", (dialog, which) -> {
                    // The flag is stored before building, so later panels skip the dialog and go
                    // straight to the delayed build.
                    activity.getSharedPreferences("cockpit", Context.MODE_PRIVATE)
                            .edit().putBoolean("amap_privacy_agreed", true).apply();
                    initializeMapSafely();
                })
                .show();
    }

    private void initializeMapSafely() {
        // Consent dialog and delayed post can both reach here; only the first call builds the map,
        // and a post still pending when the screen was destroyed builds none.
        if (initialized || activity.isDestroyed()) return;
        try {
            initializeMap();
            RuntimeReport.event(activity, "高德地图引擎初始化完成");
        } catch (Throwable error) {
            // Resetting these fields lets the null checks in the lifecycle and location methods
            // treat the panel as having no map; the fallback tap still opens the external app.
            initialized = false;
            mapView = null;
            amap = null;
            removeAllViews();
            TextView fallback = message("高德地图暂时无法加载", "点击仍可进入高德车机版或手机版");
            fallback.setOnClickListener(v -> openAmap());
            addView(fallback, match());
            RuntimeReport.error(activity, "高德地图引擎初始化失败", error);
        }
    }

    private void initializeMap() {
        // The flag is set first so it is already set even if a later step throws; the caller's
        // catch undoes it.
        initialized = true;
        removeAllViews();
        // The SDK privacy flags are set before the map view is created, based on the consent
        // already stored.
        MapsInitializer.updatePrivacyShow(activity, true, true);
        MapsInitializer.updatePrivacyAgree(activity, true);
        mapView = new TextureMapView(activity);
        addView(mapView, match());
        // onCreate must run before getMap. The saved state is cleared afterwards, so any later
        // build passes null.
        mapView.onCreate(restoredState);
        // If the host resumed before this delayed build, onResumeMap found mapView still null, so
        // the new view is resumed here.
        if (hostResumed) mapView.onResume();
        restoredState = null;
        amap = mapView.getMap();
        // The map style uses the same hour rule as AdaptiveTheme and is read once at build time;
        // this class does not change it again.
        boolean night = AdaptiveTheme.current().night;
        amap.setMapType(night ? AMap.MAP_TYPE_NIGHT : AMap.MAP_TYPE_NORMAL);
        amap.getUiSettings().setZoomControlsEnabled(false);
        amap.getUiSettings().setMyLocationButtonEnabled(false);
        amap.getUiSettings().setCompassEnabled(false);
        amap.getUiSettings().setScaleControlsEnabled(false);

        // 主地图是只读驾驶视图，禁用全部手势；点击地图进入高德。
        // 车头角度由传感器与GPS平滑后刷新。
        amap.getUiSettings().setRotateGesturesEnabled(false);
        amap.getUiSettings().setTiltGesturesEnabled(false);
        amap.getUiSettings().setScrollGesturesEnabled(false);
        amap.getUiSettings().setZoomGesturesEnabled(false);

        SharedPreferences prefs = activity.getSharedPreferences("cockpit", Context.MODE_PRIVATE);
        // Heading-up is the default when the setting was never stored.
        headingUp = prefs.getBoolean("map_heading_up", true);

        // SDK原生小蓝点只作为内部定位数据源与精度圈显示，真正面向的车头由本地覆盖层绘制。
        MyLocationStyle style = new MyLocationStyle()
                .interval(1000)
                .myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER)
                .myLocationIcon(BitmapDescriptorFactory.fromBitmap(transparentLocationDot()))
                .strokeColor(Color.argb(120, 79, 177, 255))
                .radiusFillColor(Color.argb(45, 79, 177, 255));
        // FOLLOW_NO_CENTER with a 1000 ms interval leaves centering to updateHeadingPresentation,
        // while each fix reaches onLocation through the listener below.
        amap.setMyLocationStyle(style);
        amap.setOnMyLocationChangeListener(this::onLocation);
        amap.setOnMapClickListener(point -> openAmap());
        // If permission is missing, this call only requests it, and location is switched on later
        // from onPermissionResult.
        enableLocation();

        TextView label = chip("点击进入高德  ›");
        label.setOnClickListener(v -> openAmap());
        // The 132x40 dp chip sits 18 dp from the right edge and 16 dp from the bottom, above the
        // map view added earlier.
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(132), dp(40), Gravity.END | Gravity.BOTTOM);
        badge.setMargins(0, 0, dp(18), dp(16));
        addView(label, badge);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // Without a rotation-vector sensor, the heading comes only from the GPS bearing once
            // the vehicle moves.
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            RuntimeReport.event(activity, rotationSensor == null
                    ? "地图方向传感器不可用，将在车辆移动后使用GPS航向"
                    : "地图方向传感器可用");
            // This is the same late-build case as the map view: register now if the host has
            // already resumed.
            if (hostResumed) registerHeadingSensor();
        }

        CameraPosition current = amap.getCameraPosition();
        // The SDK's current target is kept and the zoom is raised to at least 16.5. If the camera
        // is null this step is skipped, and the first fix sets the view.
        if (current != null) {
            // 初始视角：至少16.5级缩放、58°倾角、正北朝上。
            amap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    current.target, Math.max(16.5f, current.zoom), 58f, 0f)));
        }
    }

    private void enableLocation() {
        // Only fine location is checked. Coarse is requested alongside it, but a coarse-only grant
        // does not enable location here.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_LOCATION);
            return;
        }
        amap.setMyLocationEnabled(true);
    }

    void onPermissionResult(int requestCode, int[] results) {
        // Only the first result, fine location, is checked; a denial leaves location off and this
        // class does not ask again.
        if (requestCode != REQUEST_LOCATION || results.length <= 0
                || results[0] != PackageManager.PERMISSION_GRANTED) return;
        if (amap != null) amap.setMyLocationEnabled(true);
    }

    private void onLocation(Location location) {
        // Null fixes are ignored, and so is every fix after a failed build, because amap is then
        // null.
        if (location == null || amap == null) return;
        // 定位写入本地共享配置供天气复用（120秒节流）。
        shareLocationLocally(location);
        lastPosition = new LatLng(location.getLatitude(), location.getLongitude());
        // The source is labeled GPS at a speed of 1.2 m/s or more, the same threshold
        // resolveBearing uses to trust the GPS bearing.
        updateHeadingPresentation(resolveBearing(location),
                location.hasSpeed() && location.getSpeed() >= 1.2f ? "GPS" : "传感器");
    }

    /** 把定位写入本地共享配置，供本机天气页复用。 */
    private void shareLocationLocally(Location location) {
        // Wall-clock milliseconds, also stored as updated_at for readers of the bridge
        // preferences.
        long now = System.currentTimeMillis();
        // A fix within 120,000 ms of the last write is skipped entirely, including the weather
        // refresh; a write at t=0 blocks all fixes until t=120000.
        if (now - lastLocationSharedAt < 120_000L) return;
        lastLocationSharedAt = now;
        // SharedPreferences has no double type, so the coordinates are stored as raw double bits
        // in longs and must be read back with Double.longBitsToDouble; an accuracy of -1 marks a
        // fix without accuracy.
        activity.getSharedPreferences("map_location_bridge", Context.MODE_PRIVATE)
                .edit()
                .putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()))
                .putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()))
                .putFloat("accuracy",
                        location.hasAccuracy() ? location.getAccuracy() : -1f)
                .putLong("updated_at", now)
                .apply();
        RuntimeReport.event(activity, "地图定位已供本机天气复用 accuracy="
                + Math.round(location.getAccuracy()));
        // 直接通知天气页用新定位刷新。
        if (activity instanceof PixelDashboardActivity) {
            ((PixelDashboardActivity) activity).refreshWeatherFromMapLocation();
        }
    }

    /** 更新车辆标记，并按节流把相机移到当前位置与朝向。 */
    private void updateHeadingPresentation(float bearing, String source) {
        if (amap == null || lastPosition == null) return;
        // Normalizing first keeps both the camera bearing and the marker angle within [0,360).
        float rawBearing = normalize(bearing);
        // 车头向上模式下相机随朝向旋转，否则保持正北朝上。
        float cameraBearing = headingUp ? rawBearing : 0f;
        // The marker moves on every call, even when the camera step below is throttled.
        updateVehicleMarker(rawBearing);
        long now = SystemClock.elapsedRealtime();
        // After the first centering, the camera moves at most once per 180 ms. For example, calls
        // at 0, 100 and 200 ms move the camera at 0 and 200.
        if (centered && now - lastCameraAt < 180) return;
        lastCameraAt = now;
        // The first move uses zoom 17.5 and a 700 ms animation. Later moves keep the current zoom,
        // never below 16.5, and animate over 260 ms.
        float zoom = centered ? amap.getCameraPosition().zoom : 17.5f;
        CameraPosition target = new CameraPosition(lastPosition, Math.max(16.5f, zoom), 58f, cameraBearing);
        amap.animateCamera(CameraUpdateFactory.newCameraPosition(target),
                centered ? 260 : 700, null);
        centered = true;
    }

    /** 创建或移动车辆箭头标记，并按朝向旋转。 */
    private void updateVehicleMarker(float bearing) {
        // The marker is created on the first update and reused afterwards, and onDestroyMap
        // removes it. For the angle below, bearing 90 gives 270 and bearing 0 gives 0.
        if (vehicleMarker == null) {
            vehicleMarker = amap.addMarker(new MarkerOptions()
                    .position(lastPosition)          // 锚点靠近箭头中心，始终落在车辆位置。
                    .anchor(0.5f, 0.56f)
                    .zIndex(100f)
                    .icon(BitmapDescriptorFactory.fromBitmap(vehicleArrow())));
            // Flat makes the arrow lie on the tilted map surface instead of facing the screen.
            vehicleMarker.setFlat(true);
        } else {
            vehicleMarker.setPosition(lastPosition);
        }
        // 箭头图标朝上绘制，旋转角取 360-朝向。
        vehicleMarker.setRotateAngle(normalize(360f - bearing));
    }

    private Bitmap transparentLocationDot() {
        // A newly created ARGB_8888 bitmap has all pixels cleared, so this image is fully
        // transparent.
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    }

    private Bitmap vehicleArrow() {
        // Drawn in a 58 dp square: a translucent halo of radius 43% sits behind an upward arrow
        // with its tip at 8% of the height and a notched tail at 64%, which is filled, shadowed,
        // then outlined in white.
        int size = dp(58);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setColor(Color.argb(105, 41, 153, 255));
        canvas.drawCircle(size / 2f, size / 2f, size * 0.43f, glow);
        Path arrow = new Path();
        arrow.moveTo(size * 0.50f, size * 0.08f);
        arrow.lineTo(size * 0.79f, size * 0.78f);
        arrow.lineTo(size * 0.50f, size * 0.64f);
        arrow.lineTo(size * 0.21f, size * 0.78f);
        arrow.close();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.rgb(54, 166, 255));
        fill.setStyle(Paint.Style.FILL);
        fill.setShadowLayer(dp(4), 0, dp(2), Color.argb(190, 21, 126, 255));
        canvas.drawPath(arrow, fill);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dp(2));
        stroke.setColor(Color.WHITE);
        canvas.drawPath(arrow, stroke);
        return bitmap;
    }

    private float resolveBearing(Location location) {
        // The GPS bearing is trusted when present and either no speed is reported or the speed is
        // at least 1.2 m/s; slower fixes fall back to the sensor.
        boolean hasUsefulGps = location.hasBearing()
                && (!location.hasSpeed() || location.getSpeed() >= 1.2f);
        if (hasUsefulGps) {
            float gps = normalize(location.getBearing());
            // 按最短弧每次走28%靠近GPS航向，避免绕圈和突跳。
            if (Float.isNaN(lastValidBearing)) {
                // The first usable heading is taken as it is, with no smoothing.
                lastValidBearing = gps;
            } else {
                float diff = shortestDelta(lastValidBearing, gps);
                // Example: last 350 and GPS 10 give a shortest delta of +20, so the step of 5.6
                // yields 355.6 instead of swinging back through 180.
                lastValidBearing = normalize(lastValidBearing + diff * 0.28f);
            }
        }
        // 没有可用GPS航向时，每次走16%靠近传感器方向。
        if (!hasUsefulGps && !Float.isNaN(sensorBearing)) {
            // This runs only when GPS was not used on this call. Both paths write the same
            // lastValidBearing, so switching source continues from the current heading.
            if (Float.isNaN(lastValidBearing)) lastValidBearing = sensorBearing;
            else {
                float delta = shortestDelta(lastValidBearing, sensorBearing);
                lastValidBearing = normalize(lastValidBearing + delta * 0.16f);
            }
        }
        if (!Float.isNaN(lastValidBearing)) return lastValidBearing;
        // With no heading from either source, the map's current bearing is returned, or 0 if the
        // camera is unknown.
        CameraPosition pos = amap.getCameraPosition();
        return pos == null ? 0f : pos.bearing;
    }

    private void registerHeadingSensor() {
        if (sensorManager == null || rotationSensor == null) return;
        // Registration is paired with unregisterListener in onPauseMap and onDestroyMap, and is
        // skipped when no sensor exists.
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
        // New arrays are allocated for each event; only sensorBearing carries over between events.
        float[] rotation = new float[9];
        float[] remapped = new float[9];
        float[] angles = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // Remapping by display rotation makes the azimuth refer to the screen's top edge in
        // landscape; ROTATION_0 and ROTATION_180 use the matrix unchanged.
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (displayRotation == Surface.ROTATION_90) {
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y,
                    SensorManager.AXIS_MINUS_X, remapped);
        } else if (displayRotation == Surface.ROTATION_270) {
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y,
                    SensorManager.AXIS_X, remapped);
        } else {
            System.arraycopy(rotation, 0, remapped, 0, rotation.length);
        }
        SensorManager.getOrientation(remapped, angles);
        // getOrientation returns the azimuth in radians; it is converted to degrees and
        // normalized, so -90 becomes 270.
        float raw = normalize((float) Math.toDegrees(angles[0]));
        // 每次只走14%的最短角度差，平滑传感器抖动。
        if (Float.isNaN(sensorBearing)) sensorBearing = raw;
        else sensorBearing = normalize(sensorBearing + shortestDelta(sensorBearing, raw) * 0.14f);
        // 车头向上时用传感器方向实时刷新地图和车头。
        if (lastPosition != null && headingUp) {
            updateHeadingPresentation(resolveBearingWithoutLocation(), "传感器");
        }
    }

    /** 尚未收到GPS航向时，纯方向传感器仍能实时让车头和车头向上地图跟随。 */
    private float resolveBearingWithoutLocation() {
        // Before any heading exists, the smoothed sensor value is returned, or 0 if there is none,
        // without seeding lastValidBearing.
        if (Float.isNaN(lastValidBearing)) {
            return Float.isNaN(sensorBearing) ? 0f : sensorBearing;
        }
        if (!Float.isNaN(sensorBearing)) {
            // This path nudges lastValidBearing by 12% per sensor event, so the heading keeps
            // converging between location fixes.
            float delta = shortestDelta(lastValidBearing, sensorBearing);
            // 每次走12%靠近传感器方向。
            lastValidBearing = normalize(lastValidBearing + delta * 0.12f);
        }
        return lastValidBearing;
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void openAmap() {
        // The in-car package is tried before the phone package; a missing app, or one that fails
        // to start, moves on to the next.
        String[] packages = {"com.autonavi.amapauto", "com.autonavi.minimap"};
        for (String packageName : packages) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) continue;
            try {
                activity.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached only when neither launch succeeded.
        Toast.makeText(activity, "未找到高德地图车机版或手机版", Toast.LENGTH_LONG).show();
    }

    void onResumeMap() {
        // Set first, so a map built later knows it must resume itself.
        hostResumed = true;
        // The dashboard is kept alive, so a heading change made in settings is read again here.
        headingUp = activity.getSharedPreferences("cockpit", Context.MODE_PRIVATE).getBoolean("map_heading_up", true);
        if (mapView != null) mapView.onResume();
        registerHeadingSensor();
    }

    void onPauseMap() {
        hostResumed = false;
        if (mapView != null) mapView.onPause();
        // Unregistering while paused stops sensor-driven marker and camera updates until
        // onResumeMap registers again.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    void onDestroyMap() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (vehicleMarker != null) {
            vehicleMarker.remove();
            vehicleMarker = null;
        }
        // The marker is removed before the map view is destroyed.
        if (mapView != null) mapView.onDestroy();
    }

    void onSaveMap(Bundle outState) {
        // Nothing is written before the map is built.
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    private TextView message(String title, String detail) {
        TextView view = new TextView(activity);
        // The title and detail share one centered TextView, separated by a newline.
        view.setText(title + "\n" + detail);
        view.setTextColor(Color.WHITE);
        view.setTextSize(17);
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing(0f, 1.35f);
        view.setBackgroundColor(Color.argb(110, 4, 15, 27));
        return view;
    }

    private TextView chip(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(13);
        view.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(190, 7, 18, 30));
        drawable.setCornerRadius(dp(18));
        drawable.setStroke(dp(1), Color.argb(135, 155, 207, 235));
        view.setBackground(drawable);
        return view;
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, 27 dp gives 74 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static float normalize(float heading) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up: -30 gives
        // 330, and 370 gives 10.
        float result = heading % 360f;
        return result < 0 ? result + 360f : result;
    }

    /** 返回从 from 到 to 的最短弧角度差，范围约为 [-180,180)。 */
    private static float shortestDelta(float from, float to) {
        // Adding 540 keeps the dividend positive for inputs in [0,360). From 350 to 10 gives 200 %
        // 360 - 180 = 20, and from 10 to 350 gives 160 - 180 = -20.
        return (to - from + 540f) % 360f - 180f;
    }
}
