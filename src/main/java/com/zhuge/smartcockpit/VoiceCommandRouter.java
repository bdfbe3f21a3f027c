/*
 * Turns one recognised voice utterance into a cockpit action and a short feedback text. route
 * normalises the text, then tries its rules in a fixed order and returns the first match:
 * destination extraction, bare navigation requests, map opening, music search, app opening, then
 * keyword checks for media, phone, Bluetooth, settings, volume, brightness and driving modes,
 * ending in UNKNOWN. The helpers cut known prefixes and suffixes off the text to get a
 * destination, song query or app name, and isPlaceholder turns a question word into a clarify
 * result.
 */
package com.zhuge.smartcockpit;

import java.util.Locale;

/**
 * Holds no instance fields, so results depend only on the text passed to route.
 */
final class VoiceCommandRouter {
    /** Navigation phrases that name no place; they ask the driver to say one. */
    private static final String[] NAVIGATION_CLARIFY_PHRASES = {"导航", "导航到", "导航去", "带我去", "带我到",
            "导航开始", "开始导航", "我要导航", "我要去哪里", "我要去哪儿", "导航到哪里", "导航去哪儿"};

    /**
     * CLARIFY is shared by the music and app rules when the extracted name is a question word;
     * UNKNOWN is returned when no rule matches.
     */
    enum Action {
        MAP,
        NAVIGATE,
        NAVIGATION_CLARIFY,
        CLARIFY,
        MUSIC,
        PLAY_MUSIC,
        OPEN_APP,
        PLAY_PAUSE,
        PREVIOUS,
        NEXT,
        PHONE,
        BLUETOOTH,
        APPS,
        SETTINGS,
        HOME,
        VOLUME_UP,
        VOLUME_DOWN,
        BRIGHTNESS_UP,
        BRIGHTNESS_DOWN,
        STANDARD_MODE,
        COMPACT_MODE,
        UNKNOWN
    }

    /**
     * destination is filled only for NAVIGATE and target only for PLAY_MUSIC and OPEN_APP; every
     * other action leaves both as empty strings.
     */
    static final class Result {
        final Action action;
        final String spoken;
        final String destination;
        final String target;

        Result(Action action, String spoken) {
            this(action, spoken, "", "");
        }

        Result(Action action, String spoken, String destination) {
            this(action, spoken, destination, "");
        }

        Result(Action action, String spoken, String destination, String target) {
            this.action = action;
            this.spoken = spoken;
            // Null is stored as an empty string, so callers can test isEmpty without a null check.
            this.destination = destination == null ? "" : destination;
            this.target = target == null ? "" : target;
        }
    }

    Result route(String rawText) {
        // Lower-casing with the root locale lets Latin names such as QQ match the lower-case keys,
        // and dropping spaces and full-width commas and periods turns "导航到 机场。" into "导航到机场".
        String command = rawText == null
                ? ""
                : rawText.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("，", "")
                .replace("。", "");

        // Runs first so a named place beats every later keyword: "导航到电话局" navigates instead of
        // matching the PHONE rule on "电话".
        String destination = destination(command);
        if (!destination.isEmpty()) {
            return new Result(Action.NAVIGATE, "打开高德地图并导航到" + destination, destination);
        }
        // Reached when destination found nothing usable, e.g. "我要去哪里", whose remainder "哪里" is a
        // placeholder.
        if (equalsAny(command, NAVIGATION_CLARIFY_PHRASES)) {
            return new Result(Action.NAVIGATION_CLARIFY, "请说打开导航，或者导航到具体地点");
        }
        // Substring match, so "请打开高德地图" lands here before appTarget could take "高德地图" as an app
        // name.
        if (contains(command, "打开高德", "打开地图", "打开导航", "启动高德", "启动导航")) {
            return new Result(Action.MAP, "打开高德地图");
        }

        // "播放音乐" yields no query because stripping the leading "音乐" leaves nothing, so it falls
        // through to PLAY_PAUSE.
        String music = musicQuery(command);
        if (!music.isEmpty()) {
            if (isPlaceholder(music)) {
                return new Result(Action.CLARIFY, "请说想听的歌曲或歌手名称");
            }
            return new Result(Action.PLAY_MUSIC, "搜索并播放" + music, "", music);
        }

        String app = appTarget(command);
        if (!app.isEmpty()) {
            if (isPlaceholder(app)) {
                return new Result(Action.CLARIFY, "请说要打开的应用名称");
            }
            return new Result(Action.OPEN_APP, "打开" + app, "", app);
        }
        if (contains(command, "打开qq音乐", "打开音乐", "打开网易云", "启动音乐")) {
            return new Result(Action.MUSIC, "打开音乐");
        }
        // Exact matches only: "继续播放" lands here, while "播放晴天" was already taken by musicQuery.
        if (equalsAny(command, "暂停", "继续播放", "播放", "暂停播放", "恢复播放", "暂停音乐", "播放音乐")) {
            return new Result(Action.PLAY_PAUSE, "切换播放状态");
        }
        if (contains(command, "上一曲", "上一首")) {
            return new Result(Action.PREVIOUS, "上一曲");
        }
        if (contains(command, "下一曲", "下一首")) {
            return new Result(Action.NEXT, "下一曲");
        }
        // The remaining rules use substring matching and the first match wins, so "电话设置" resolves
        // to PHONE, not SETTINGS.
        if (contains(command, "电话", "拨号")) {
            return new Result(Action.PHONE, "打开电话");
        }
        if (contains(command, "蓝牙")) {
            return new Result(Action.BLUETOOTH, "打开蓝牙");
        }
        if (contains(command, "更多应用", "应用列表", "所有应用")) {
            return new Result(Action.APPS, "打开更多应用");
        }
        if (contains(command, "设置")) {
            return new Result(Action.SETTINGS, "打开设置");
        }
        if (contains(command, "主页", "返回首页")) {
            return new Result(Action.HOME, "返回主页");
        }
        if (contains(command, "音量大", "音量加", "增大音量")) {
            return new Result(Action.VOLUME_UP, "增大音量");
        }
        if (contains(command, "音量小", "音量减", "降低音量")) {
            return new Result(Action.VOLUME_DOWN, "降低音量");
        }
        if (contains(command, "亮一点", "亮度高", "提高亮度")) {
            return new Result(Action.BRIGHTNESS_UP, "提高亮度");
        }
        if (contains(command, "暗一点", "亮度低", "降低亮度")) {
            return new Result(Action.BRIGHTNESS_DOWN, "降低亮度");
        }
        if (contains(command, "标准模式", "标准驾驶")) {
            return new Result(Action.STANDARD_MODE, "切换标准模式");
        }
        if (contains(command, "简洁模式", "简洁驾驶")) {
            return new Result(Action.COMPACT_MODE, "切换简洁驾驶模式");
        }
        return new Result(Action.UNKNOWN, "未识别到车载命令");
    }

    private static boolean contains(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalsAny(String value, String... candidates) {
        for (String candidate : candidates) {
            if (value.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the first listed prefix found anywhere in the command, so "我们前往机场"
     * gives "机场".
     */
    private static String destination(String command) {
        String[] prefixes = {
                "请导航到", "导航到", "导航去", "带我去", "带我到", "我要去",
                "我想去", "开车去", "前往", "去一下"
        };
        for (String prefix : prefixes) {
            int index = command.indexOf(prefix);
            if (index >= 0) {
                String value = trimDestination(command.substring(index + prefix.length()));
                // An empty remainder, as in "导航到", moves on to the next prefix, while a
                // placeholder remainder ends the search with no destination.
                if (!value.isEmpty()) {
                    return isPlaceholder(value) ? "" : value;
                }
            }
        }
        // Catches "导航" followed directly by a place, e.g. "导航机场" gives "机场", and leaves the bare
        // phrases of the NAVIGATION_CLARIFY list to that rule; this path skips the placeholder
        // check, so "导航哪儿" yields destination "哪儿".
        if (command.startsWith("导航") && command.length() > "导航".length()
                && !equalsAny(command, NAVIGATION_CLARIFY_PHRASES)) {
            return trimDestination(command.substring("导航".length()));
        }
        return "";
    }

    private static String musicQuery(String command) {
        // "播放一下" precedes "播放" so that "播放一下晴天" gives "晴天" rather than "一下晴天", which
        // trimPoliteSuffix cannot repair because it only trims the end.
        String[] prefixes = {"请播放", "播放一下", "播放", "我想听", "我要听", "给我放", "放一首"};
        for (String prefix : prefixes) {
            // Unlike destination, the prefix must start the command and leave at least one
            // character after it.
            if (command.startsWith(prefix) && command.length() > prefix.length()) {
                String value = command.substring(prefix.length());
                // Only one leading word is removed: "播放歌曲晴天" gives "晴天".
                if (value.startsWith("歌曲")) {
                    value = value.substring("歌曲".length());
                } else if (value.startsWith("音乐")) {
                    value = value.substring("音乐".length());
                }
                value = trimPoliteSuffix(value);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return "";
    }

    private static String appTarget(String command) {
        // "打开一下" precedes "打开" so that "打开一下微信" gives "微信"; the first prefix that fits decides,
        // even when its remainder is rejected below.
        String[] prefixes = {"请打开", "帮我打开", "打开一下", "打开", "启动"};
        for (String prefix : prefixes) {
            if (command.startsWith(prefix) && command.length() > prefix.length()) {
                String value = trimPoliteSuffix(command.substring(prefix.length()));
                // Bare names handled by the MAP, MUSIC, BLUETOOTH, SETTINGS and HOME rules are
                // rejected here; "打开qq音乐" is not in this list, so it becomes OPEN_APP with target
                // "qq音乐" before the MUSIC rule is reached.
                if (equalsAny(value, "导航", "地图", "高德", "音乐", "蓝牙", "设置", "主页")) {
                    return "";
                }
                return value;
            }
        }
        return "";
    }

    /**
     * Removes at most one ending, the first in list order that the text ends with and is longer
     * than: "晴天吧" becomes "晴天", but "晴天一下吧" only loses "吧".
     */
    private static String trimPoliteSuffix(String value) {
        String result = value == null ? "" : value.trim();
        String[] suffixes = {"可以吗", "好不好", "一下", "吧", "呀", "啊"};
        for (String suffix : suffixes) {
            if (result.endsWith(suffix) && result.length() > suffix.length()) {
                result = result.substring(0, result.length() - suffix.length());
                break;
            }
        }
        return result.trim();
    }

    /**
     * Matching is exact, so "哪里的酒店" is not a placeholder.
     */
    private static boolean isPlaceholder(String value) {
        return equalsAny(value, "哪里", "哪儿", "哪", "什么地方", "什么", "哪个", "哪个应用");
    }

    /**
     * For example, "机场怎么走吧" loses "吧" on the first pass and "怎么走" on the second, leaving "机场".
     */
    private static String trimDestination(String raw) {
        String value = raw == null ? "" : raw;
        // "的路线" precedes "路线" so that "公司的路线" becomes "公司" and not "公司的".
        String[] suffixes = {"怎么走", "的路线", "路线", "怎么去", "一下", "吧"};
        boolean changed;
        // Keep stripping trailing route phrases until none remain.
        do {
            changed = false;
            for (String suffix : suffixes) {
                // The length guard keeps a suffix that is the whole text, so "导航到路线" navigates to
                // "路线" rather than to nothing.
                if (value.endsWith(suffix) && value.length() > suffix.length()) {
                    value = value.substring(0, value.length() - suffix.length());
                    changed = true;
                }
            }
        } while (changed);
        return value.trim();
    }
}
