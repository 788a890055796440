package de.seldavio.redditdownloader.domain;

/**
 * One page of a listing as reddit's JSON API answers it: {"kind":"Listing","data":{...}}.
 */
public class RedditResponse {

    private ResponseData data;

    public ResponseData getData() {
        return data;
    }
}
