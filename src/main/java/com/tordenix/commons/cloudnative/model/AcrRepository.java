/*
 * Bean for a registry repository that can also build pull addresses. Its nested DomainList holds
 * three host names: internal, public and VPC. getRegistryAddress picks one host by RegistoryType,
 * and getRepoAddress appends the namespace and repository name to it. Gson can fill the whole
 * tree, with the JSON key public mapped onto the internet field.
 */
package com.tordenix.commons.cloudnative.model;

import com.google.gson.annotations.SerializedName;

public class AcrRepository {

    /**
     * Intended values for repoType, though nothing checks them.
     */
    public final static String REPO_TYPE_PUBLIC = "PUBLIC";
    public final static String REPO_TYPE_PRIVATE = "PRIVATE";


    private String repoNamespace;
    private String repoName;
    private String summary;
    private String repoType;//是否为私有
    private String repoBuildType;
    private String regionId;
    private String repoStatus;
    private String detail;
    private String repoAuthorizeType;
    /**
     * Must be set before either address method is called, since both read it without a null check.
     */
    private DomainList repoDomainList;


    public static class DomainList {
        private String internal;
        /**
         * public is a Java keyword, so the JSON key public is bound to the field internet.
         */
        @SerializedName("public")
        private String internet;
        private String vpc;

        public String getInternal() {
            return internal;
        }

        public void setInternal(String internal) {
            this.internal = internal;
        }

        public String getInternet() {
            return internet;
        }

        public void setInternet(String internet) {
            this.internet = internet;
        }

        public String getVpc() {
            return vpc;
        }

        public void setVpc(String vpc) {
            this.vpc = vpc;
        }
    }

    public DomainList getRepoDomainList() {
        return repoDomainList;
    }

    public void setRepoDomainList(DomainList repoDomainList) {
        this.repoDomainList = repoDomainList;
    }

    public String getRepoNamespace() {
        return repoNamespace;
    }

    public void setRepoNamespace(String repoNamespace) {
        this.repoNamespace = repoNamespace;
    }


    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getRepoBuildType() {
        return repoBuildType;
    }

    public void setRepoBuildType(String repoBuildType) {
        this.repoBuildType = repoBuildType;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRepoStatus() {
        return repoStatus;
    }

    public void setRepoStatus(String repoStatus) {
        this.repoStatus = repoStatus;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getRepoAuthorizeType() {
        return repoAuthorizeType;
    }

    public void setRepoAuthorizeType(String repoAuthorizeType) {
        this.repoAuthorizeType = repoAuthorizeType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    /**
     * A null type throws NullPointerException at the switch. The three cases cover every current
     * constant, so the default branch throws only for a constant added later.
     */
    public String getRegistryAddress(RegistoryType acrRepoType) {
        switch (acrRepoType) {
            case REGISTRY:
                return getRepoDomainList().getInternet();
            case REGISTRY_VPC:
                return getRepoDomainList().getVpc();
            case REGISTRY_INTERNAL:
                return getRepoDomainList().getInternal();
            default:
                throw new IllegalArgumentException();
        }
    }

    public String getRepoAddress(RegistoryType acrRepoType) {
        // Example: with internet host reg1, namespace team, repo web and REGISTRY, the result is
        // reg1/team/web. A missing host turns the first part into the text null.
        return getRegistryAddress(acrRepoType) + "/" + getRepoNamespace() + "/" + getRepoName();
    }

}
