/*
 * Builds the car home screen in code: a header with mode, weather and voice chips, a weighted body
 * with the map panel beside a music card and a volume and brightness card, and a row of launcher
 * tiles. Lifecycle calls are forwarded to the map panel and the media controller, so media
 * callbacks run between onResume and onPause. Weather comes from coordinates the map stores in
 * shared preferences, goes through an AMap reverse geocode, then a live-weather query, and the
 * city label is cached for the next start. Lyrics come either from the published media state or
 * from the lyric repository, matched to the current track. Voice status arrives by broadcast and
 * recolours the voice chip.
 */
package com.zhuge.smartcockpit;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;

import java.util.Locale;

/**
 * 车机主页：地图卡、天气、音乐卡、音量与亮度、语音状态和常用入口；主页模式每次回到前台时重新读取。
 */
public final class PixelDashboardActivity extends Activity {
    /**
     * Stored as-is under home_mode in the cockpit preferences and shown directly as chip text, so
     * renaming these strings makes previously saved compact values read as standard.
     */
    static final String MODE_STANDARD = "标准模式";
    static final String MODE_COMPACT = "简洁驾驶模式";
    private static final int REQUEST_MICROPHONE = 402;
    /**
     * Application context used by the process-wide crash handler; a non-null value also marks the
     * handler as already installed.
     */
    private static volatile Context crashContext;

    private AdaptiveTheme theme;
    private Amap3dPanel mapPanel;
    private SystemControlAdapter controls;
    private TextView modeText;
    private TextView weatherChip;
    private TextView voiceChip;
    private TextView controlStatus;
    private TextView volumeLabel;
    private TextView brightnessLabel;
    private LiquidGlassSeekBar volumeBar;
    private LiquidGlassSeekBar brightnessBar;
    private View musicCard;
    private TextView musicTitle;
    private TextView musicArtist;
    private TextView musicSource;
    private TextView musicLyric;
    private TextView musicTime;
    private ImageView musicArtwork;
    private LiquidGlassSeekBar musicBar;
    private TextView playButton;
    private TextView previousButton;
    private TextView nextButton;
    private Media3ExternalController media;
    private final LyricRepository lyricRepository = new LyricRepository();
    /**
     * Last state passed to showMedia, read by the seek listener and showLyricLine; null until the
     * controller reports for the first time.
     */
    private Media3ExternalController.State mediaState;
    /**
     * Title and artist of the track whose lyrics were last requested, joined by a newline; lets
     * late answers for an older track be dropped.
     */
    private String lyricTrack = "";
    private LyricRepository.Lyrics lyrics;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps updating the chip while
     * the activity is paused.
     */
    private final BroadcastReceiver voiceStatusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(VehicleVoiceAssistantService.EXTRA_STATUS);
            voiceChip.setText("语音  " + (status == null ? "" : status));
            voiceChip.setTextColor(phaseColor(intent.getStringExtra(VehicleVoiceAssistantService.EXTRA_PHASE)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any view work, so a failure later in onCreate is already covered.
        installCrashRecovery(this);
        theme = AdaptiveTheme.current();
        controls = new SystemControlAdapter(this);
        controls.clearLegacyWindowOverride();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(R.drawable.v2_pixel_home_shell);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(14), dp(20), dp(14));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The header is fixed at 52dp and the tiles at 64dp; the body gets zero height with weight
        // 1, so it takes all the height left between them.
        page.addView(header(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        page.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Gets the saved state so the map view can restore itself; onSaveInstanceState hands state
        // back to it.
        mapPanel = new Amap3dPanel(this, savedInstanceState);
        // Zero width with weights 1.35 and 1 splits the body width left after margins; for
        // example, 1000px gives the map about 574px and the side column about 426px.
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.35f);
        mapParams.setMargins(0, dp(8), dp(12), dp(8));
        body.addView(mapPanel, mapParams);

        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        body.addView(side, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        musicCard = musicCard();
        side.addView(musicCard, cardParams(1f));
        side.addView(controlsCard(), cardParams(0f));
        page.addView(tiles(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        setContentView(root);

        IntentFilter filter = new IntentFilter(VehicleVoiceAssistantService.ACTION_STATUS);
        // From TIRAMISU on, the not-exported flag keeps other apps from delivering this status
        // action; older releases lack this overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(voiceStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(voiceStatusReceiver, filter);

        // Created once here but started and stopped in onResume and onPause.
        media = new Media3ExternalController(this);
        // The cached label goes up first, so the chip has text before the asynchronous lookup
        // answers.
        showCachedWeather();
        // Only queries when the map has stored a fix; otherwise the cached or waiting text stays.
        if (getSharedPreferences("map_location_bridge", MODE_PRIVATE).contains("latitude")) {
            refreshWeatherFromMapLocation();
        }
        // With the microphone already granted the service starts at once; otherwise
        // onRequestPermissionsResult starts it after a grant.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            VehicleVoiceAssistantService.start(this, false);
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a change made in SettingsActivity shows as soon as the user
        // returns; any value other than the compact string counts as standard.
        String mode = getSharedPreferences("cockpit", MODE_PRIVATE).getString("home_mode", MODE_STANDARD);
        boolean compact = MODE_COMPACT.equals(mode);
        modeText.setText(compact ? MODE_COMPACT : MODE_STANDARD);
        // GONE removes the music card from layout, so the controls card has the side column to
        // itself.
        musicCard.setVisibility(compact ? View.GONE : View.VISIBLE);
        mapPanel.onResumeMap();
        // showMedia receives every state change until media.stop runs in onPause.
        media.start(this::showMedia);
        // Labels are re-read because volume or brightness may have changed while the activity was
        // away.
        refreshControlLabels();
    }

    @Override
    protected void onPause() {
        // Media and map stop in the reverse order to how onResume started them.
        media.stop();
        mapPanel.onPauseMap();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(voiceStatusReceiver);
        lyricRepository.destroy();
        mapPanel.onDestroyMap();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapPanel.onSaveMap(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The map panel receives every permission result, whatever its request code.
        mapPanel.onPermissionResult(requestCode, grantResults);
        // The result arrays are empty when the request is cancelled, hence the length check before
        // reading the first entry.
        if (requestCode == REQUEST_MICROPHONE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            VehicleVoiceAssistantService.start(this, false);
        }
    }

    /** 用地图共享的最新定位查询城市与实时天气，并缓存“市 · 区”供语音目的地搜索使用。 */
    void refreshWeatherFromMapLocation() {
        SharedPreferences bridge = getSharedPreferences("map_location_bridge", MODE_PRIVATE);
        if (!bridge.contains("latitude") || !bridge.contains("longitude")) {
            weatherChip.setText("天气：等待地图定位");
            return;
        }
        // Coordinates are stored as the raw long bits of a double; the 0L defaults are not reached
        // because both keys were checked above.
        double latitude = Double.longBitsToDouble(bridge.getLong("latitude", 0L));
        double longitude = Double.longBitsToDouble(bridge.getLong("longitude", 0L));
        // A new geocoder per call; its callback writes the city cache and then chains into
        // searchLiveWeather.
        GeocodeSearch geocoder = new GeocodeSearch(this);
        geocoder.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override public void onRegeocodeSearched(RegeocodeResult result, int code) {
                RegeocodeAddress address = result == null ? null : result.getRegeocodeAddress();
                // A missing city fails the lookup, while a missing district only shortens the
                // label.
                if (code != AMapException.CODE_AMAP_SUCCESS || address == null || isBlank(address.getCity())) {
                    weatherChip.setText("天气：定位城市查询失败");
                    RuntimeReport.event(PixelDashboardActivity.this, "天气城市查询失败 code=" + code);
                    return;
                }
                String city = address.getCity().trim();
                // For example, city A and district B give the label A · B; only the city goes on
                // to the weather query.
                String label = isBlank(address.getDistrict()) ? city : city + " · " + address.getDistrict().trim();
                // Cached before the weather answer, so the label survives even when the weather
                // query then fails.
                getSharedPreferences("weather_cache_v254", MODE_PRIVATE).edit().putString("city", label).apply();
                searchLiveWeather(city);
            }

            @Override public void onGeocodeSearched(GeocodeResult result, int code) {
            }
        });
        // 1000f is the search radius around the point, and GeocodeSearch.AMAP selects the AMap
        // coordinate type for the latitude and longitude.
        geocoder.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), 1000f, GeocodeSearch.AMAP));
    }

    private void searchLiveWeather(String city) {
        WeatherSearch search = new WeatherSearch(this);
        // WEATHER_TYPE_LIVE asks only for current conditions, which is why the forecast callback
        // below is empty.
        search.setQuery(new WeatherSearchQuery(city, WeatherSearchQuery.WEATHER_TYPE_LIVE));
        search.setOnWeatherSearchListener(new WeatherSearch.OnWeatherSearchListener() {
            @Override public void onWeatherLiveSearched(LocalWeatherLiveResult result, int code) {
                LocalWeatherLive live = result == null ? null : result.getLiveResult();
                if (code != AMapException.CODE_AMAP_SUCCESS || live == null) {
                    weatherChip.setText(city + " · 天气查询失败");
                    return;
                }
                // For example, city A with weather W and temperature 25 shows as A · W 25°C.
                weatherChip.setText(city + " · " + live.getWeather() + " " + live.getTemperature() + "°C");
            }

            @Override public void onWeatherForecastSearched(LocalWeatherForecastResult result, int code) {
            }
        });
        search.searchWeatherAsyn();
    }

    private void showCachedWeather() {
        String city = getSharedPreferences("weather_cache_v254", MODE_PRIVATE).getString("city", "");
        // Shows the cached city and district label without weather until a live query succeeds.
        weatherChip.setText(city.isEmpty() ? "天气：等待地图定位" : city);
    }

    private View header() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.zth_logo_reference);
        header.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = text("泰好用智能车机", 20, theme.text);
        title.setPadding(dp(12), 0, dp(12), 0);
        header.addView(title);
        // Left empty here; onResume fills it from the stored mode.
        modeText = chip("", theme.subtext);
        header.addView(modeText);
        // A zero-width spacer with weight 1 pushes the weather and voice chips to the right edge.
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        weatherChip = chip("", theme.text);
        header.addView(weatherChip);
        voiceChip = chip("语音  点按说出命令", theme.text);
        voiceChip.setOnClickListener(v -> VehicleVoiceAssistantService.start(this, true));
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        voiceParams.setMargins(dp(10), 0, 0, 0);
        header.addView(voiceChip, voiceParams);
        return header;
    }

    private View musicCard() {
        LinearLayout card = card();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        musicArtwork = new ImageView(this);
        musicArtwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        top.addView(musicArtwork, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(12), 0, 0, 0);
        musicTitle = text("音乐未启动", 18, theme.text);
        musicArtist = text("", 14, theme.subtext);
        musicSource = text("", 12, theme.subtext);
        names.addView(musicTitle);
        names.addView(musicArtist);
        names.addView(musicSource);
        top.addView(names);
        card.addView(top);
        musicLyric = text("", 15, AdaptiveTheme.qqMusic());
        musicLyric.setPadding(0, dp(8), 0, 0);
        card.addView(musicLyric);
        musicBar = new LiquidGlassSeekBar(this, AdaptiveTheme.qqMusic());
        musicBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            // Seeks only on release and only with a known positive duration; for example, duration
            // 200000 ms at progress 25 of max 100 seeks to 50000 ms. Multiplying before dividing
            // keeps 25/100 from truncating to 0.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (mediaState != null && mediaState.durationMs > 0) {
                    media.seekTo(mediaState.durationMs * bar.getProgress() / bar.getMax());
                }
            }
        });
        card.addView(musicBar);
        musicTime = text("0:00 / 0:00", 12, theme.subtext);
        card.addView(musicTime);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        previousButton = button("上一曲", v -> media.previous());
        playButton = button("播放", v -> media.toggle());
        nextButton = button("下一曲", v -> media.next());
        buttons.addView(previousButton);
        buttons.addView(playButton);
        buttons.addView(nextButton);
        card.addView(buttons);
        return card;
    }

    /**
     * Called by the media controller for each new state; it updates every widget first, then
     * chooses where the lyric line comes from.
     */
    private void showMedia(Media3ExternalController.State state) {
        mediaState = state;
        musicTitle.setText(state.title);
        musicArtist.setText(state.artist);
        musicSource.setText(state.source);
        musicArtwork.setImageBitmap(state.artwork);
        musicTime.setText(clock(state.positionMs) + " / " + clock(state.durationMs));
        // Progress is a percentage; for example, 50000 of 200000 ms gives 25. A zero duration
        // gives 0 instead of dividing by zero.
        musicBar.setProgress(state.durationMs > 0 ? (int) (state.positionMs * 100 / state.durationMs) : 0);
        playButton.setText(state.playing ? "暂停" : "播放");
        previousButton.setEnabled(state.canPrevious);
        // Unavailable transport buttons are dimmed to 40% as well as disabled.
        previousButton.setAlpha(state.canPrevious ? 1f : 0.4f);
        nextButton.setEnabled(state.canNext);
        nextButton.setAlpha(state.canNext ? 1f : 0.4f);
        // Without a connected session the lyric line is cleared and no lookup starts.
        if (!state.connected) {
            musicLyric.setText("");
            return;
        }
        // A lyric published with the state takes priority; it is handed to the repository with the
        // track details, and no lookup runs.
        if (!state.lyric.isEmpty()) {
            lyricRepository.rememberPublishedLyrics(this, state.title, state.artist, state.durationMs, state.lyric);
            musicLyric.setText(state.lyric);
            return;
        }
        // The newline separator keeps title AB with artist C apart from title A with artist BC.
        String track = state.title + "\n" + state.artist;
        // A lookup starts only when the track changes; later states for the same track only move
        // the displayed line.
        if (!track.equals(lyricTrack)) {
            lyricTrack = track;
            // Dropping the old lyrics here makes the placeholder show instead of the previous
            // song's lines while the lookup runs.
            lyrics = null;
            lyricRepository.resolve(this, state.title, state.artist, state.durationMs, (key, found) -> {
                // An answer for a track that is no longer current is ignored, so a slow lookup
                // cannot overwrite newer lyrics.
                if (!track.equals(lyricTrack)) return;
                lyrics = found;
                showLyricLine();
            });
        }
        // Runs for every state, so the shown line follows the playback position each time the
        // controller reports.
        showLyricLine();
    }

    private void showLyricLine() {
        // Falls back to the placeholder when no lyrics are loaded, no state has arrived, or lineAt
        // gives an empty line.
        String line = lyrics == null || mediaState == null ? "" : lyrics.lineAt(mediaState.positionMs);
        musicLyric.setText(line.isEmpty() ? "暂无歌词" : line);
    }

    private View controlsCard() {
        LinearLayout card = card();
        volumeLabel = text("", 14, theme.text);
        card.addView(volumeLabel);
        LinearLayout volumeRow = new LinearLayout(this);
        volumeRow.setGravity(Gravity.CENTER_VERTICAL);
        volumeRow.addView(button("－", v -> controls.adjustVolume(AudioManager.ADJUST_LOWER, this::onControlResult)));
        volumeBar = new LiquidGlassSeekBar(this, AdaptiveTheme.mapBlue());
        // Dragging sends each change with finish false; releasing sends the final value with
        // finish true.
        volumeBar.setOnSeekBarChangeListener(slider((progress, finish) ->
                controls.setVolumePercent(progress, finish, this::onControlResult)));
        volumeRow.addView(volumeBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        volumeRow.addView(button("＋", v -> {
            // At maximum music volume, the plus button tries the system volume handoff instead of
            // another raise.
            if (controls.isMusicVolumeAtMaximum()) controls.attemptSystemVolumeHandoff(this::onControlResult);
            else controls.adjustVolume(AudioManager.ADJUST_RAISE, this::onControlResult);
        }));
        card.addView(volumeRow);
        brightnessLabel = text("", 14, theme.text);
        card.addView(brightnessLabel);
        LinearLayout brightnessRow = new LinearLayout(this);
        brightnessRow.setGravity(Gravity.CENTER_VERTICAL);
        // The brightness buttons step by 10 percentage points in each direction.
        brightnessRow.addView(button("－", v -> controls.adjustBrightness(-10, this::onControlResult)));
        brightnessBar = new LiquidGlassSeekBar(this, AdaptiveTheme.settingsSilver());
        brightnessBar.setOnSeekBarChangeListener(slider((progress, finish) -> {
            // 拖动中只在已有修改权限时写入，松手时才会在需要时申请权限。
            if (finish || controls.canWriteBrightness()) {
                controls.setBrightnessPercent(progress, finish, this::onControlResult);
            }
        }));
        brightnessRow.addView(brightnessBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        brightnessRow.addView(button("＋", v -> controls.adjustBrightness(10, this::onControlResult)));
        card.addView(brightnessRow);
        controlStatus = text("", 12, theme.subtext);
        card.addView(controlStatus);
        return card;
    }

    /**
     * Shared callback for every control action: shows the module and message, uses green when the
     * value changed, then resyncs labels and sliders.
     */
    private void onControlResult(String module, int value, boolean changed, String message) {
        controlStatus.setText(module + "：" + message);
        controlStatus.setTextColor(changed ? AdaptiveTheme.phoneGreen() : theme.subtext);
        refreshControlLabels();
    }

    private void refreshControlLabels() {
        volumeLabel.setText(controls.volumeLabel());
        // A negative percent means unknown, so the slider keeps its position and the brightness
        // label shows --.
        int volume = controls.volumePercent();
        if (volume >= 0) volumeBar.setProgress(volume);
        int brightness = controls.brightnessPercent();
        brightnessLabel.setText(brightness < 0 ? "亮度 --" : "亮度 " + brightness + "%");
        if (brightness >= 0) brightnessBar.setProgress(brightness);
    }

    private interface SliderAction {
        void apply(int progress, boolean finish);
    }

    /**
     * Adapts a two-argument action to a SeekBar listener; setProgress calls from
     * refreshControlLabels have fromUser false, so they never write back.
     */
    private SeekBar.OnSeekBarChangeListener slider(SliderAction action) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) action.apply(progress, false);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            // Fires on release even without movement, so a simple tap on the bar still applies its
            // value with finish true.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                action.apply(bar.getProgress(), true);
            }
        };
    }

    private View tiles() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Each tile tries its packages in order and stops at the first one that launches.
        row.addView(tile("地图", AdaptiveTheme.mapBlue(), v -> launchFirst("未找到高德地图车机版或手机版",
                "com.autonavi.amapauto", "com.autonavi.minimap")), tileParams());
        // The package chosen in SettingsActivity is tried first; when none has been chosen,
        // launchFirst skips the empty string.
        row.addView(tile("音乐", AdaptiveTheme.qqMusic(), v -> launchFirst("未找到音乐应用",
                getSharedPreferences("cockpit", MODE_PRIVATE).getString("music_package", ""),
                "com.tencent.qqmusic", "com.tencent.qqmusicpad", "com.netease.cloudmusic", "com.kugou.android")),
                tileParams());
        row.addView(tile("电话", AdaptiveTheme.phoneGreen(), v -> launchFirst("未找到电话应用",
                "com.android.dialer", "com.android.contacts")), tileParams());
        row.addView(tile("设置", AdaptiveTheme.settingsSilver(),
                v -> startActivity(new Intent(this, SettingsActivity.class))), tileParams());
        return row;
    }

    /**
     * Skips null, empty or uninstalled packages and any whose launch throws, logging the throw;
     * the toast appears only when nothing started.
     */
    private void launchFirst(String missing, String... packages) {
        for (String packageName : packages) {
            if (packageName == null || packageName.isEmpty()) continue;
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) continue;
            try {
                startActivity(intent);
                return;
            } catch (Exception error) {
                RuntimeReport.error(this, "主页入口启动失败 package=" + packageName, error);
            }
        }
        Toast.makeText(this, missing, Toast.LENGTH_LONG).show();
    }

    /**
     * Null or unknown phases fall back to the theme text colour.
     */
    private int phaseColor(String phase) {
        if (VehicleVoiceAssistantService.PHASE_LISTENING.equals(phase)) return AdaptiveTheme.mapBlue();
        if (VehicleVoiceAssistantService.PHASE_HEARD.equals(phase)) return AdaptiveTheme.learningBlue();
        if (VehicleVoiceAssistantService.PHASE_SUCCESS.equals(phase)) return AdaptiveTheme.phoneGreen();
        if (VehicleVoiceAssistantService.PHASE_ERROR.equals(phase)) return Color.rgb(255, 112, 102);
        if (VehicleVoiceAssistantService.PHASE_PREPARING.equals(phase)) return AdaptiveTheme.settingsSilver();
        return theme.text;
    }

    /** 崩溃时先撤销 HOME 资格，避免车机卡在无法启动的主页，再交给原处理器。 */
    private static synchronized void installCrashRecovery(Context context) {
        // A later activity instance only refreshes the stored context, so the handler is chained
        // once per process and never wraps itself.
        boolean installed = crashContext != null;
        crashContext = context.getApplicationContext();
        if (installed) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The report and recovery steps are wrapped, so a failure inside them still lets the
        // previous handler run.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                RuntimeReport.error(crashContext, "未捕获异常，已进入主页崩溃恢复", error);
                OriginalLauncherManager.disableSmartHomeForRecovery(crashContext);
            } catch (Throwable ignored) {
            }
            // Hands the error on to whatever handler was installed before, keeping its behaviour.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.setBackground(rounded(theme.surface, 22, 1, theme.line));
        return card;
    }

    private LinearLayout.LayoutParams cardParams(float weight) {
        // A positive weight uses zero height so the card fills the leftover space; weight 0 wraps
        // the content instead.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                weight > 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        params.setMargins(0, dp(8), 0, dp(4));
        return params;
    }

    private TextView tile(String label, int color, View.OnClickListener click) {
        TextView tile = text(label, 16, theme.text);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(rounded(theme.surfaceStrong, 18, 2, color));
        tile.setOnClickListener(click);
        return tile;
    }

    private LinearLayout.LayoutParams tileParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1f);
        params.setMargins(dp(6), dp(6), dp(6), 0);
        return params;
    }

    private TextView chip(String value, int color) {
        TextView chip = text(value, 14, color);
        chip.setPadding(dp(14), dp(6), dp(14), dp(6));
        chip.setBackground(rounded(theme.surfaceStrong, 16, 1, theme.line));
        return chip;
    }

    /**
     * Radius and stroke arrive in dp and are converted here; at density 2, a radius of 22 becomes
     * 44px.
     */
    private GradientDrawable rounded(int fill, int radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(radiusDp));
        background.setStroke(dp(strokeDp), strokeColor);
        return background;
    }

    private TextView button(String label, View.OnClickListener click) {
        TextView button = text(label, 16, theme.text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        button.setOnClickListener(click);
        return button;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private static String clock(long milliseconds) {
        // Negative positions clamp to zero; 125000 ms gives 125 s, shown as 2:05, and Locale.ROOT
        // keeps the digits ASCII.
        long seconds = Math.max(0, milliseconds) / 1000;
        return (seconds / 60) + String.format(Locale.ROOT, ":%02d", seconds % 60);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Rounded to the nearest pixel; 14dp at density 1.5 gives 21px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
