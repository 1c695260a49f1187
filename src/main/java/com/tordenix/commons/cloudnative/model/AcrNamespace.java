/*
 * Bean for a registry namespace, with its name, default visibility, auto-create flag, status and
 * authorization type. Each value is a plain field with a getter and a setter, and none is
 * validated.
 */
package com.tordenix.commons.cloudnative.model;

public class AcrNamespace {

    /**
     * Intended values for defaultVisibility, though the setter accepts any string.
     */
    public final static String VISIBILITY_TYPE_PUBLIC = "PUBLIC";
    public final static String VISIBILITY_TYPE_PRIVATE = "PRIVATE";

    private String namespace;
    private String defaultVisibility;
    /**
     * A boxed Boolean, so null means unset and differs from false. Unboxing a null result from
     * getAutoCreate throws NullPointerException.
     */
    private Boolean autoCreate;
    private String namespaceStatus;
    private String authorizeType;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getDefaultVisibility() {
        return defaultVisibility;
    }

    public void setDefaultVisibility(String defaultVisibility) {
        this.defaultVisibility = defaultVisibility;
    }

    public Boolean getAutoCreate() {
        return autoCreate;
    }

    public void setAutoCreate(Boolean autoCreate) {
        this.autoCreate = autoCreate;
    }

    public String getNamespaceStatus() {
        return namespaceStatus;
    }

    public void setNamespaceStatus(String namespaceStatus) {
        this.namespaceStatus = namespaceStatus;
    }

    public String getAuthorizeType() {
        return authorizeType;
    }

    public void setAuthorizeType(String authorizeType) {
        this.authorizeType = authorizeType;
    }
}
