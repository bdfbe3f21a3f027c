/*
 * Keeps the most recent media notification seen on the device and hands it to the rest of the app
 * through two volatile static fields. The listener callbacks replace these fields whole, and
 * readers fetch them without locking. A notification counts as media by its transport category, a
 * media-session extra or a MediaStyle template. Its trimmed title, text and sub-text become title,
 * artist and lyric, split differently when the package starts with com.tencent.qqmusic. Removing a
 * media notification from the package that owns the current snapshot resets both fields to empty
 * values.
 */
package com.zhuge.smartcockpit;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * 通知使用权组件：记录最近一条媒体通知（QQ 音乐在通知正文显示当前歌词行）；
 * 它的 ComponentName 也是读取活跃媒体会话所需的授权。
 */
public final class CockpitNotificationListener extends NotificationListenerService {
    /**
     * Immutable record of one media notification; every text field is built by text() or the empty
     * reset, so none of them is null.
     */
    static final class Snapshot {
        final String packageName;
        final String title;
        final String artist;
        final String lyric;
        final long postedAt;

        Snapshot(String packageName, String title, String artist, String lyric, long postedAt) {
            this.packageName = packageName;
            this.title = title;
            this.artist = artist;
            this.lyric = lyric;
            this.postedAt = postedAt;
        }
    }

    /**
     * Replaced and never mutated, so a reader always sees one consistent set of fields; the
     * all-empty instance with postedAt 0 means nothing has been seen.
     */
    private static volatile Snapshot latest = new Snapshot("", "", "", "", 0L);
    private static volatile String qqMusicText = "";

    /** Never null; packageName is empty while no media notification has been seen. */
    static Snapshot latestSnapshot() {
        return latest;
    }

    /** QQ 音乐当前通知的正文（当前歌词行）；其通知移除或其他播放器发布媒体通知后为空串。 */
    static String latestQqMusicText() {
        return qqMusicText;
    }

    /** 绑定时已在显示的媒体通知按刚发布处理。 */
    @Override
    public void onListenerConnected() {
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null) for (StatusBarNotification notification : active) onNotificationPosted(notification);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (notification == null || !isMedia(notification.getNotification())) return;
        Bundle extras = notification.getNotification().extras;
        String packageName = notification.getPackageName();
        String title = text(extras, Notification.EXTRA_TITLE);
        String body = text(extras, Notification.EXTRA_TEXT);
        // QQ 音乐把歌词行放在正文、歌手放在副文本；其他播放器正文即歌手。
        boolean qqMusic = packageName.startsWith("com.tencent.qqmusic");
        // Any other player posting a media notification clears this, so a stale lyric line from
        // the qqmusic package is not shown for a different app.
        qqMusicText = qqMusic ? body : "";
        latest = new Snapshot(packageName, title, qqMusic ? text(extras, Notification.EXTRA_SUB_TEXT) : body,
                qqMusic ? body : "", notification.getPostTime());
    }

    /** 当前快照所属应用的媒体通知被移除后，快照与 QQ 音乐歌词行一并清空。 */
    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        // Removals of non-media notifications, or of another app's notification, leave the
        // snapshot alone; only the owner of the latest snapshot can clear it.
        if (notification == null || !isMedia(notification.getNotification())
                || !notification.getPackageName().equals(latest.packageName)) return;
        latest = new Snapshot("", "", "", "", 0L);
        qqMusicText = "";
    }

    private static boolean isMedia(Notification notification) {
        if (notification == null || notification.extras == null) return false;
        // String.valueOf turns a missing template into the text "null", which never contains
        // MediaStyle, so this test needs no separate null check.
        return Notification.CATEGORY_TRANSPORT.equals(notification.category)
                || notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
                || String.valueOf(notification.extras.getString(Notification.EXTRA_TEMPLATE)).contains("MediaStyle");
    }

    private static String text(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? "" : value.toString().trim();
    }
}
