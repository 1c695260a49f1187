/*
 * Bean for one image tag of a registry repository: tag, image id, digest, size, status and two
 * timestamps. The timestamps are boxed Long values, so they stay null when absent. imageSize is
 * kept as a string, so callers must parse it before comparing sizes.
 */
package com.tordenix.commons.cloudnative.model;

public class AcrRepositoryTag {

    /**
     * Boxed, so a missing value reads as null, and unboxing such a value throws.
     */
    private Long imageUpdate;
    private Long imageCreate;
    private String imageId;
    private String digest;
    private String imageSize;
    private String tag;
    private String status;

    public Long getImageUpdate() {
        return imageUpdate;
    }

    public void setImageUpdate(Long imageUpdate) {
        this.imageUpdate = imageUpdate;
    }

    public Long getImageCreate() {
        return imageCreate;
    }

    public void setImageCreate(Long imageCreate) {
        this.imageCreate = imageCreate;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getImageSize() {
        return imageSize;
    }

    public void setImageSize(String imageSize) {
        this.imageSize = imageSize;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
