package com.tordenix.commons.fc.fun;

/**
 * The account settings FunService hands to fun, with fun's own timeout and retries.
 */
public class FunConfig {
    /**
     * Key pair, region and account id stay null until set.
     */
    private String ak;
    private String sk;
    private String regionId;
    private String accountId;
    /**
     * Seconds fun waits for an API call, fun's default.
     */
    private final int timeout = 10;
    /**
     * Times fun retries a failed API call, fun's default.
     */
    private final int retries = 3;

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Fixed: there is no setter, so every config gives 10 seconds and 3 retries.
     */
    public int getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }
}
