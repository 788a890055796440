/*
 * Fetches one page of up to 100 top posts from a subreddit's JSON listing for each year, counting
 * down, and hands each post whose URL ends in an image suffix to an ImageDownloader. The post's
 * author becomes the subfolder for the saved file. Each year gets exactly one request and is never
 * paged further. A pass that finishes in under 6 seconds is padded to 6 seconds. The base URL
 * comes from the system property reddit.url and falls back to the Reddit site.
 */
package de.seldavio.redditdownloader;

import com.google.gson.Gson;

import de.seldavio.redditdownloader.domain.Child;
import de.seldavio.redditdownloader.domain.RedditResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

public class AllTimeDownloader {

    private final ImageDownloader imageDownloader;
    private final String subreddit;

    public AllTimeDownloader(String subreddit) {
        this.subreddit = subreddit;
        this.imageDownloader = new ImageDownloader(subreddit);
    }

    public void downloadTopByYear() {
        // Runs from 2026 down to 2001, so 26 requests, and with the 6-second floor a full run
        // takes at least 156 seconds.
        for (int y = 2026; y > 2000; y--) {
            String url = getRedditYearUrl(subreddit, y);
            doDownload(url);
        }
    }

    public String getRedditYearUrl(String subreddit, int year) {
        System.out.println("Verarbeite Jahr: " + year);
        // For 2020 this gives start 1577836800, and end on the next line gives 1609459199, the
        // last second of that year in UTC.
        long start = LocalDateTime.of(year, 1,1,0,0,0,0).toEpochSecond(ZoneOffset.UTC);
        long end = LocalDateTime.of(year, 12,31,23,59,59,0).toEpochSecond(
                ZoneOffset.UTC);

        // Arguments go in the order base, subreddit, end, start, so after receives the later bound
        // and before the earlier one.
        return String
                .format("%s/r/%s/top.json?t=all&limit=100&after=%s&before=%s",
                        System.getProperty("reddit.url", "https://www.reddit.com"),
                        subreddit, end, start);
    }

    private void doDownload(final String url) {

        System.out.println("Verwende URL: " + url);

        // Taken before the request so the pacing below includes network time.
        long start = System.currentTimeMillis();
        String json = doGet(url);

        Gson gson = new Gson();

        RedditResponse response = gson.fromJson(json,
                RedditResponse.class);
        // doGet returns null for a failed request. That year then counts as empty, and the pause
        // below still applies.
        List<Child> children = response == null ? List.of()
                : response.getData().getChildren();

        System.out.println(
                "Neues Paket - Children: " + children.size());

        for (Child child : children) {
            if (isImage(child)) {
                // The author is passed as destinationPath, so images are grouped into one folder
                // per author.
                imageDownloader.downloadImage(child.getData().getUrl(),
                        child.getData().getAuthor(), getImageName(child));
            }
        }

        try {
            long duration = System.currentTimeMillis() - start;
            System.out.println("Dauer für Durchlauf: " + duration + "ms");
            // A pass of 1500 ms sleeps 4500 ms more. A pass of 6000 ms or longer does not sleep.
            if (duration < 6000) {
                Thread.sleep(6000 - duration);
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
            // This clears the interrupt flag, so the year loop carries on after an interrupt.
            Thread.interrupted();
        }
    }

    private boolean isImage(Child child) {
        // Only these four suffixes count, compared case-insensitively. A URL with anything after
        // the suffix, such as a query string, does not match.
        String url = child.getData().getUrl().toLowerCase();
        if (url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(
                ".gif") || url.endsWith(".jpg")) {
            return true;
        }
        return false;
    }

    /**
     * Takes the text after the last slash, so ".../abc.jpg" gives "abc.jpg". With no slash,
     * lastIndexOf is -1 and the whole URL is returned.
     */
    private String getImageName(Child child) {
        String url = child.getData().getUrl();
        return url.substring(url.lastIndexOf("/") + 1);
    }


    /**
     * Returns the body as one string, or null on status 429 or on any exception.
     */
    private String doGet(String urlAsString) {
        try {
            URL url = new URI(urlAsString).toURL();
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            con.setRequestProperty("User-Agent",
                    "desktop:de.xxx.redditdownloader (by /u/example_user)");

            int status = con.getResponseCode();

            // Retry-After is only printed here and not waited on. The caller's 6-second pacing is
            // the only delay.
            if (status == 429) {
                String retryAfter = con.getHeaderField("Retry-After");
                System.err.println(
                        "Rate Limit! Warte " + (retryAfter != null ? retryAfter
                                : "60") + " Sekunden.");

                return null;
            }
            // After logging the error body, execution falls through. HttpURLConnection's
            // getInputStream throws for such codes, so the catch below returns null.
            if (status >= 400) { // Fehler-Codes sind alles ab 400
                InputStream errorStream = con.getErrorStream();
                if (errorStream != null) {
                    BufferedReader errorReader = new BufferedReader(
                            new InputStreamReader(errorStream));
                    try {
                        StringBuilder errorResponse = new StringBuilder();
                        String line;
                        while ((line = errorReader.readLine()) != null) {
                            errorResponse.append(line);
                        }
                        System.err.println(
                                "HTTP Fehler " + status + " erhalten!");
                        System.err.println(
                                "Servermeldung: " + errorResponse.toString());
                    } finally {
                        errorReader.close();
                    }
                }
            }

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine = null;

            StringBuilder response = new StringBuilder();
            // readLine drops line terminators, so lines are joined without separators, which the
            // JSON parser does not need.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
