package com.tordenix.commons.resource;

/**
 * A resource group of an account.
 */
public class ResourceGroup {
    /**
     * All fields stay null until set; nothing here checks them.
     */
    private String id;
    private String accountId;
    private String name;
    /**
     * displayName is what is shown to the user; name is the group's own name.
     */
    private String displayName;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
