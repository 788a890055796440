/*
 * Starts a run of Downloader over every listing of one fixed subreddit.
 */
package de.seldavio.redditdownloader;

public class App {
    public static void main(String[] args) {
        Downloader downloader = new Downloader("femalechastity");
        downloader.downloadCurrent();
    }
}
