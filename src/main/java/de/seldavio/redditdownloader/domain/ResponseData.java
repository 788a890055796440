package de.seldavio.redditdownloader.domain;

import java.util.List;

/**
 * The "data" part of a listing page, holding its posts.
 */
public class ResponseData {

    private List<Child> children;

    public List<Child> getChildren() {
        return children;
    }
}
