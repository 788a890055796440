package de.seldavio.redditdownloader.domain;

/**
 * The fields of a post that the downloaders read.
 */
public class ChildData {

    private String name;
    private String author;
    private String url;

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getUrl() {
        return url;
    }
}
