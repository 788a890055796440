package de.seldavio.redditdownloader.domain;

/**
 * One entry of a listing: {"kind":"t3","data":{...}}.
 */
public class Child {

    private ChildData data;

    public ChildData getData() {
        return data;
    }
}
