/*
 * Runs the downloaders end to end against the in-process stub. The class setup serves a shared
 * temporary data folder on a free loopback port, writes the fake files and posts.json there, and
 * points reddit.url at the stub. Each test then moves user.home to its own temporary folder, so
 * saved files are found under Downloads/reddit/femalechastity/<author>/ and nothing carries over
 * between tests. rateLimitOnce puts one 429 in front of a listing path to test the retry after a
 * rate limit.
 */
package de.seldavio.redditdownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import de.seldavio.redditdownloader.stub.RedditStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the downloaders against the stand-in from stubs/, with user.home in a temporary folder.
 * Each page still takes 6 s, so this takes a few minutes.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
class RedditDownloaderTest {

    /**
     * Static so it lives as long as the server that serves it for the whole class.
     */
    @TempDir
    static Path data;
    private static HttpServer server;
    private static String address;

    @TempDir
    Path home;

    @BeforeAll
    static void startStandIn() throws IOException {
        server = RedditStub.start(0, data);
        // Port 0 binds a free port, so the real one is read back from the running server.
        address = "http://localhost:" + server.getAddress().getPort();
        // Before Downloader is loaded, which reads it once.
        System.setProperty("reddit.url", address);
        for (String file : new String[] {"a.png", "b.PNG", "j.jpg", "c.gif", "old.png",
                "note.html"}) {
            // Each body is "bytes of <name>", so an assertion can tell which file was saved where.
            Files.writeString(data.resolve(file), "bytes of " + file);
        }
        // c.gif comes after 104 posts in every order, so only the second page holds it.
        List<String> posts = new ArrayList<>();
        posts.add(post("t3_a", "alice", "a.png", 1714521600L, 500)); // 2024
        posts.add(post("t3_b", "bob", "b.PNG", 1711929600L, 400));
        // A non-image url; the app test checks that it is not saved.
        posts.add(post("t3_n", "alice", "note.html", 1709251200L, 300));
        posts.add(post("t3_j", "bob", "j.jpg", 1717200000L, 350));
        for (int i = 0; i < 100; i++) {
            // The stub has no file for these urls and answers them with 404.
            posts.add(post("t3_f" + i, "filler", "filler" + i, 1590969600L, 100)); // 2020
        }
        posts.add(post("t3_c", "carol", "c.gif", 1275350400L, 1)); // 2010
        // Created 1999, before the 2001–2026 range, so the all-time test expects it to be skipped.
        posts.add(post("t3_o", "dave", "old.png", 928195200L, 0)); // 1999
        Files.writeString(data.resolve("posts.json"), "[" + String.join(",", posts) + "]");
    }

    private static String post(String name, String author, String file, long created, int score) {
        // The url embeds address, so this only works after startStandIn has set it.
        return String.format("{\"subreddit\":\"femalechastity\",\"name\":\"%s\",\"author\":\"%s\","
                + "\"url\":\"%s/%s\",\"created_utc\":%d,\"score\":%d}",
                name, author, address, file, created, score);
    }

    /** The next request for path is answered 429, as on a rate limit; later ones reach the stub. */
    private static void rateLimitOnce(String path) {
        // HttpServer picks the longest matching context, so this beats the stub's "/" context; it
        // removes itself on first use, so only one request gets the 429.
        server.createContext(path, exchange -> {
            server.removeContext(path);
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @BeforeEach
    void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }

    private Path saved(String file) {
        return home.resolve("Downloads/reddit/femalechastity").resolve(file);
    }

    @Test
    void appSavesImagePostsOfEveryPage() throws IOException {
        // The stub's pattern also accepts this trailing-slash form of the hot listing.
        rateLimitOnce("/r/femalechastity/hot/.json");
        App.main(new String[0]);

        for (String file : new String[] {"alice/a.png", "bob/b.PNG", "bob/j.jpg", "carol/c.gif"}) {
            assertEquals("bytes of " + Path.of(file).getFileName(),
                    Files.readString(saved(file)));
        }
        assertFalse(Files.exists(saved("alice/note.html")));
    }

    @Test
    void allTimeDownloaderSavesYears2001To2026Only() throws IOException {
        rateLimitOnce("/r/femalechastity/top.json");
        new AllTimeDownloader("femalechastity").downloadTopByYear();

        assertEquals("bytes of a.png", Files.readString(saved("alice/a.png")));
        assertEquals("bytes of j.jpg", Files.readString(saved("bob/j.jpg")));
        assertEquals("bytes of c.gif", Files.readString(saved("carol/c.gif")));
        assertFalse(Files.exists(saved("dave/old.png")));
    }

    @Test
    void yearUrlDefaultsToReddit() {
        System.clearProperty("reddit.url");
        try {
            // after 1735689599 is 2024-12-31 23:59:59 UTC and before 1704067200 is 2024-01-01
            // 00:00:00 UTC, the bounds of year 2024.
            assertEquals("https://www.reddit.com/r/pics/top.json?t=all&limit=100"
                    + "&after=1735689599&before=1704067200",
                    new AllTimeDownloader("pics").getRedditYearUrl("pics", 2024));
        } finally {
            // Restored even on failure, so later tests still reach the stub.
            System.setProperty("reddit.url", address);
        }
    }

    @Test
    void imageDownloaderRefusesBadTargetsAndKeepsExistingFiles() throws IOException {
        ImageDownloader imageDownloader = new ImageDownloader("femalechastity");
        String url = address + "/a.png";

        // These three calls use a parent-directory author, a filename that climbs out of the
        // author folder, and an empty filename; none may write anything.
        imageDownloader.downloadImage(url, "..", "x.png");
        imageDownloader.downloadImage(url, "alice", "../x.png");
        imageDownloader.downloadImage(url, "bob", "");
        assertFalse(Files.exists(saved("../x.png")));
        assertFalse(Files.exists(saved("x.png")));
        assertFalse(Files.exists(saved("bob")));

        // A file that is already there must not be overwritten by a new download.
        Files.createDirectories(saved("carol"));
        Files.writeString(saved("carol/a.png"), "already there");
        imageDownloader.downloadImage(url, "carol", "a.png");
        assertEquals("already there", Files.readString(saved("carol/a.png")));
    }
}
