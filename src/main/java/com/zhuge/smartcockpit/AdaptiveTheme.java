/*
 * Chooses a day or night color set from the device's local hour and exposes it as final fields,
 * plus fixed colors for app tiles; callers get an instance only through current() and read the
 * fields directly.
 */
package com.zhuge.smartcockpit;

import android.graphics.Color;

import java.util.Calendar;

/** 根据本机时间输出日间或夜间配色。 */
final class AdaptiveTheme {
    final boolean night;
    final int backgroundStart;
    final int backgroundEnd;
    final int surface;
    final int surfaceStrong;
    final int line;
    final int text;
    final int subtext;

    /**
     * Only the background end, surface, strong surface and line colors differ between modes; the
     * background start and both text colors are the same in each.
     */
    private AdaptiveTheme(boolean night) {
        this.night = night;
        backgroundStart = Color.rgb(4, 10, 18);
        backgroundEnd = night ? Color.rgb(6, 20, 34) : Color.rgb(12, 31, 48);
        surface = night ? Color.argb(175, 13, 27, 42) : Color.argb(172, 27, 49, 68);
        surfaceStrong = night ? Color.argb(218, 9, 21, 33) : Color.argb(210, 18, 40, 59);
        line = night ? Color.argb(122, 170, 204, 226) : Color.argb(152, 195, 222, 239);
        text = Color.rgb(244, 248, 252);
        subtext = Color.rgb(184, 205, 221);
    }

    static AdaptiveTheme current() {
        // Hours before 7 or from 19 on count as night: hour 6 and hour 19 give night, while hours
        // 7 and 18 give day.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return new AdaptiveTheme(hour < 7 || hour >= 19);
    }

    static int mapBlue() { return Color.rgb(45, 145, 246); }
    static int qqMusic() { return Color.rgb(151, 210, 79); }
    static int phoneGreen() { return Color.rgb(45, 196, 113); }
    static int cameraBlue() { return Color.rgb(49, 161, 240); }
    static int settingsSilver() { return Color.rgb(157, 168, 180); }
    static int learningBlue() { return Color.rgb(68, 180, 255); }
}
