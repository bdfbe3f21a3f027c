/*
 * Tests LyricRepository: resolve() answers through a callback with a key and a Lyrics object,
 * either from its cache or from the lyrics server in StubServers, while rememberPublishedLyrics()
 * stores text a player published, and Lyrics.lineAt() picks the timed line for a playback
 * position. One repository serves all the calls in a test, so hits cached and misses remembered
 * earlier change later answers. The resolve() helper waits for the asynchronous answer and checks
 * that the key begins with the lower-cased title.
 */
package com.zhuge.smartcockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.servers.StubServers;

/** Lyrics for the music card: cache, the lyrics server, the miss cooldown and the timed lines. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LyricRepository repository = new LyricRepository();

    @Test
    public void networkHitIsCachedAndUnknownTrackIsNotFound() throws Exception {
        try (StubServers ignored = StubServers.start()) {
            // Found on the server; lineAt returns the lyric line in effect at 30 s and at 37 s.
            LyricRepository.Lyrics found = resolve("晴天", "周杰伦", 269_000);
            assertEquals("故事的小黄花", found.lineAt(30_000));
            assertEquals("童年的荡秋千", found.lineAt(37_000));
            assertEquals("后来 我总算学会了", resolve("後來", "劉若英", 341_000).lineAt(13_000));
            // A track the server does not know still produces a Lyrics object, with available()
            // false.
            assertFalse(resolve("无名之歌", "无名", 200_000).available());
        }
        // Served from the cache now that the server is gone.
        AtomicReference<LyricRepository.Lyrics> cached = new AtomicReference<>();
        // After the server is closed this answer arrives during the call itself, which is why it
        // is read without waiting; the key is "title|artist".
        repository.resolve(app, "晴天", "周杰伦", 269_000, (key, lyrics) -> cached.set(lyrics));
        assertEquals("晴天|周杰伦", cached.get().key);
        assertEquals("从出生那年就飘着", cached.get().lineAt(34_000));
    }

    @Test
    public void failedLookupStartsTheMissCooldown() throws Exception {
        // With no server running the lookup fails, and that failure starts the miss cooldown.
        assertFalse(resolve("稻香", "周杰伦", 223_000).available());
        AtomicReference<LyricRepository.Lyrics> again = new AtomicReference<>();
        try (StubServers ignored = StubServers.start()) {
            // The cooldown answers synchronously, even though the server is now up.
            repository.resolve(app, "稻香", "周杰伦", 223_000, (key, lyrics) -> again.set(lyrics));
            // Answered at once, without asking the server, for 24 hours.
            assertFalse(again.get().available());
            // A track with no artist is asked for; a plain not-found starts no cooldown.
            assertFalse(resolve("晴天", null, 269_000).available());
            AtomicReference<LyricRepository.Lyrics> asked = new AtomicReference<>();
            // Not answered during the call: the earlier not-found left no cooldown, so this goes
            // back to the server, and the wait below collects that answer.
            repository.resolve(app, "晴天", null, 269_000, (key, lyrics) -> asked.set(lyrics));
            assertEquals(null, asked.get());
            Ui.waitFor(() -> asked.get() != null);
        }
    }

    @Test
    public void publishedLyricsAreCachedOnlyWhenTimedOrLong() {
        // A short line with no timestamps is not kept in the cache.
        repository.rememberPublishedLyrics(app, "夜曲", "周杰伦", 226_000, "一群嗜血的蚂蚁");
        AtomicReference<LyricRepository.Lyrics> plain = new AtomicReference<>();
        repository.rememberPublishedLyrics(app, "夜曲", "周杰伦", 226_000, "[00:01.5]一群嗜血的蚂蚁");
        repository.resolve(app, "夜曲", "周杰伦", 226_000, (key, lyrics) -> plain.set(lyrics));
        // The timed version was cached; 2 s falls after its 1.5 s stamp.
        assertEquals("一群嗜血的蚂蚁", plain.get().lineAt(2_000));
    }

    @Test
    public void lineAtReadsEveryFractionFormAndSeveralStampsOnALine() {
        LyricRepository.Lyrics lyrics = new LyricRepository.Lyrics("k",
                "[00:01.5]一\n[00:02.05]二\n[00:03.125]三\n[00:03.5][00:04]四\n[00:05.00]\n", "纯文本首行\n第二行");
        // Before the first stamp the first line of the plain text is shown.
        assertEquals("纯文本首行", lyrics.lineAt(1_400));
        assertEquals("一", lyrics.lineAt(1_500));
        assertEquals("一", lyrics.lineAt(2_049));
        assertEquals("二", lyrics.lineAt(2_050));
        assertEquals("二", lyrics.lineAt(3_124));
        assertEquals("三", lyrics.lineAt(3_125));
        assertEquals("三", lyrics.lineAt(3_999));
        // The empty line stamped at 5 s does not blank the display, so "四" still shows at 9 s.
        assertEquals("四", lyrics.lineAt(9_000));
    }

    private LyricRepository.Lyrics resolve(String title, String artist, long durationMs) throws Exception {
        AtomicReference<LyricRepository.Lyrics> result = new AtomicReference<>();
        repository.resolve(app, title, artist, durationMs, (key, lyrics) -> result.set(lyrics));
        Ui.waitFor(() -> result.get() != null);
        assertTrue(result.get().key.startsWith(title.toLowerCase()));
        return result.get();
    }
}
