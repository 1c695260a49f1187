/*
 * Bean holding a registry login token, a temporary user name and an expiry value. The expiry is a
 * boxed Long that is null until set, and nothing here checks whether it has passed.
 */
package com.tordenix.commons.cloudnative.model;

public class AuthorizationToken {
    private String authorizationToken;
    private String tempUserName;
    private Long expireDate;

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getTempUserName() {
        return tempUserName;
    }

    public void setTempUserName(String tempUserName) {
        this.tempUserName = tempUserName;
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }
}
