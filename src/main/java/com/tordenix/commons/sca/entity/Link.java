package com.tordenix.commons.sca.entity;

/**
 * A titled link of a dependency, such as its reference documentation.
 */
public class Link {
    private final String title;
    private final String href;

    /**
     * Neither value is checked; a null title or href is kept as given.
     */
    public Link(String title, String href) {
        this.title = title;
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }
}
