/*
 * Walks nine listing endpoints of one subreddit in turn: the front page, best, hot, new, top, and
 * top over a week, month, year and all time. It pages through each one with the after parameter
 * until a page comes back empty. Every post whose URL ends in an image suffix goes to
 * ImageDownloader, keyed by author. The only paging state is the name of the last post seen, which
 * is appended to the listing URL. Consecutive non-empty pages are at least 6 seconds apart.
 * ImageDownloader skips files that already exist, so an image found in several listings is fetched
 * only once per author folder.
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
import java.util.Arrays;
import java.util.List;

public class Downloader {

    /**
     * Read once when the class loads, so reddit.url has to be set before Downloader is first used.
     */
    private static final String BASE_URL = System.getProperty("reddit.url",
            "https://www.reddit.com") + "/r/";

    private final ImageDownloader imageDownloader;
    private final String subreddit;

    public Downloader(String subreddit) {
        this.subreddit = subreddit;
        this.imageDownloader = new ImageDownloader(subreddit);
    }

    public void downloadCurrent() {
        // Every URL ends in "after=" so that doDownload can append the paging cursor directly.
        List<String> urls = Arrays.asList(
                BASE_URL + subreddit + "/.json?limit=100&after=",
                BASE_URL + subreddit + "/best/.json?limit=100&after=",
                BASE_URL + subreddit + "/hot/.json?limit=100&after=",
                BASE_URL + subreddit + "/new/.json?limit=100&after=",
                BASE_URL + subreddit + "/top/.json?limit=100&after=",
                BASE_URL + subreddit + "/top/.json?t=week&limit=100&after=",
                BASE_URL + subreddit + "/top/.json?t=month&limit=100&after=",
                BASE_URL + subreddit + "/top/.json?t=year&limit=100&after=",
                BASE_URL + subreddit + "/top/.json?t=all&limit=100&after="
        );

        // Listings are processed one after another, and each is paged to its end before the next
        // one starts.
        for(String url : urls) {
            System.out.println("*--------------------------------------*");
            System.out.println("Verarbeite URL: " + url);
            System.out.println("*--------------------------------------*");
            doDownload(url);
        }
    }

    private void doDownload(final String url) {

        // The first request carries this fixed value as its cursor. Every later request carries
        // the name of the previous page's last post.
        String lastChildName = "XYZ";
        boolean running = true;

        while(running) {
            long start = System.currentTimeMillis();
            // The same base URL is reused with a new suffix, for example url + "t3_x" after a page
            // that ended with a post named t3_x.
            String json = doGet(url + lastChildName);

            Gson gson = new Gson();

            RedditResponse response = gson.fromJson(json,
                    RedditResponse.class);
            // doGet returns null for a failed request, which then counts as an empty page.
            List<Child> children = response == null ? List.of()
                    : response.getData().getChildren();

            System.out.println(
                    "Neues Paket - Children: " + children.size());

            for (Child child : children) {
                // Updated for every post, not only images, so after the loop it holds the page's
                // last post. An empty page leaves it unchanged.
                lastChildName = child.getData().getName();
                if (isImage(child)) {
                    imageDownloader.downloadImage(child.getData().getUrl(),
                            child.getData().getAuthor(), getImageName(child));
                }
            }

            // An empty page, or a failed request, is the only way out of this loop. A listing keeps
            // being paged until it returns no children.
            if(children.size() == 0) {
                // A failed request lands here too, so the listing ends with no retry and the next
                // URL starts.
                running = false;
            } else {
                try {
                    long duration = System.currentTimeMillis() - start;
                    System.out.println("Dauer für Durchlauf: " + duration
                            + "ms");

                    // The pause only happens between non-empty pages. Moving on to the next
                    // listing is not delayed.
                    if (duration < 6000) {
                        Thread.sleep(6000 - duration);
                    }
                    System.out.println("Letztes Kind: " + lastChildName);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Clears the interrupt flag, so paging continues after an interrupt.
                    Thread.interrupted();
                }
            }
        }
    }

    private boolean isImage(Child child) {
        // Only .jpg, .jpeg, .png and .gif suffixes count, compared case-insensitively.
        String url = child.getData().getUrl().toLowerCase();
        if (url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(
                ".gif") || url.endsWith(".jpg")) {
            return true;
        }
        return false;
    }

    private String getImageName(Child child) {
        String url = child.getData().getUrl();
        // Gives the text after the last slash, for example "abc.png" from ".../abc.png".
        return url.substring(url.lastIndexOf("/") + 1);
    }


    /**
     * Returns the response body with line breaks removed, or null on status 429 or on any
     * exception.
     */
    private String doGet(String urlAsString) {
        try {
            URL url = new URI(urlAsString).toURL();
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            con.setRequestProperty("User-Agent",
                    "desktop:de.xxx.redditdownloader (by /u/example_user)");

            int status = con.getResponseCode();

            // Returns null without waiting, which ends the current listing in doDownload.
            if (status == 429) {
                String retryAfter = con.getHeaderField("Retry-After");
                System.err.println(
                        "Rate Limit! Warte " + (retryAfter != null ? retryAfter
                                : "60") + " Sekunden.");

                return null;
            }
            // The error body is logged, then getInputStream throws for this status and the catch
            // returns null.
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
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        } catch (Exception e) {
            // Any failure, including a malformed URI, only prints a stack trace.
            e.printStackTrace();
        }
        return null;
    }
}
