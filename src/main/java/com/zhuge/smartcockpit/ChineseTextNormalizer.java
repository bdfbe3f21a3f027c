package com.zhuge.smartcockpit;

import android.icu.text.Transliterator;
import android.os.Build;

/** 把繁体中文转换为简体，供歌词显示统一使用。 */
final class ChineseTextNormalizer {
    private static Transliterator converter;

    private ChineseTextNormalizer() {
    }

    /** Null becomes ""; where the platform has no ICU transliterator the text is returned as it is. */
    static String simplified(String text) {
        if (text == null || text.isEmpty()) return "";
        // Below Android 10 the text is returned unchanged, and ICU is never touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return text;
        try {
            return converter().transliterate(text);
        } catch (Throwable ignored) {
            return text;
        }
    }

    /**
     * Built lazily on first use and then shared. It is synchronized so concurrent first calls
     * create only one instance.
     */
    private static synchronized Transliterator converter() {
        if (converter == null) converter = Transliterator.getInstance("Traditional-Simplified");
        return converter;
    }
}
