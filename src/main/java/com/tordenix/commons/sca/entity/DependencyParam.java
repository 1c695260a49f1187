/*
 * Describes one selectable dependency with a description, a version range and a raw "_links" JSON
 * object. The public link getters all go through getLinks. getLinks walks the "_links" fields,
 * keeps those the predicate accepts, and turns each object or array element into a Link with its
 * {bootVersion} placeholder filled in. Reference, guide and other links come from the same node
 * and split it by key, so every field lands in exactly one of the three lists.
 */
package com.tordenix.commons.sca.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class DependencyParam extends BasicParam {
    private String description;
    private String versionRange;

    /**
     * Kept as a raw JsonNode because the keys under "_links" vary, and getLinks inspects them at
     * call time.
     */
    @JsonProperty("_links")
    private JsonNode link;

    /**
     * Field names under "_links" that pick out the reference and guide groups. Every other field
     * counts as "other".
     */
    private final static String GUIDE_KEY = "guide";
    private final static String REFERENCE_KEY = "reference";
    /**
     * Titles used when a link object has no "title" of its own.
     */
    private final static String DEFAULT_REF_NAME = "Reference Doc";
    private final static String DEFAULT_GUIDE_NAME = "Guide";
    private final static String DEFAULT_OTHER_NAME = "Other";

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersionRange() {
        return versionRange;
    }

    public void setVersionRange(String versionRange) {
        this.versionRange = versionRange;
    }

    public JsonNode getLink() {
        return link;
    }

    public void setLink(JsonNode link) {
        this.link = link;
    }

    /**
     * obtain links
     * @param bootVersion spring boot version
     * @param defaultText the title used for a link that has none
     * @param fieldPredicate the predicate which decides whether the field is included.
     * @return the list of the links corresponding to the predicate
     */
    private List<Link> getLinks(String bootVersion, String defaultText, Predicate<String> fieldPredicate) {
        // Nothing was deserialized for "_links", so the result is an immutable empty list.
        if (link == null) {
            return Collections.emptyList();
        }
        List<Link> links = new ArrayList<>();
        Iterator<String> it = link.fieldNames();
        while (it.hasNext()) {
            String field = it.next();
            if (fieldPredicate.test(field)) {
                JsonNode child = link.get(field);
                // A field holds either one link object or an array of them. Any other node type,
                // such as a plain string, is skipped silently.
                if (child.isObject()) {
                    // "href" must be present, or get returns null and asText throws a
                    // NullPointerException. A missing "title" only falls back to defaultText.
                    String href = replaceSpringBootVersion(child.get("href").asText(), bootVersion);
                    String title = defaultText;
                    if (child.get("title") != null) {
                        title = child.get("title").asText();
                    }
                    links.add(new Link(title, href));
                } else if (child.isArray()) {
                    for (JsonNode chi : child) {
                        String title = defaultText;
                        if (chi.get("title") != null) {
                            title = chi.get("title").asText();
                        }
                        links.add(new Link(title, replaceSpringBootVersion(chi.get("href").asText(), bootVersion)));
                    }
                }
            }
        }
        return links;
    }

    public List<Link> getReferenceLinks(String bootVersion) {
        return getLinks(bootVersion, DEFAULT_REF_NAME, field -> field.equals(REFERENCE_KEY));
    }

    public List<Link> getGuideLinks(String bootVersion) {
        return getLinks(bootVersion, DEFAULT_GUIDE_NAME, field -> field.equals(GUIDE_KEY));
    }

    /**
     * Catches every field except "reference" and "guide", so a new key under "_links" shows up
     * here.
     */
    public List<Link> getOtherLinks(String bootVersion) {
        return getLinks(bootVersion, DEFAULT_OTHER_NAME, field -> !field.equals(REFERENCE_KEY) && !field.equals(GUIDE_KEY));
    }

    /**
     * Replaces every occurrence, for example "docs/{bootVersion}/ref" with "2.3.7" gives
     * "docs/2.3.7/ref". A null version throws a NullPointerException.
     */
    private static String replaceSpringBootVersion(String url, String version) {
        return url.replace("{bootVersion}", version);
    }
}
