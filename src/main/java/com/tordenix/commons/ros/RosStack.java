/*
 * Wraps one stack entry from a ROS ListStacks response, copying its nine fields once at
 * construction and exposing them through getters. Status is the only field that can change
 * afterwards, through setStackStatus.
 */
package com.tordenix.commons.ros;

import com.aliyuncs.ros.model.v20190910.ListStacksResponse;

public class RosStack {
    private String stackId;
    private String stackName;
    private String status;
    private String regionId;
    private String statusReason;
    private Boolean disableRollback;
    private Integer timeoutInMinutes;
    private String createTime;
    private String updateTime;

    /**
     * Reads each value from the SDK object exactly once, so later reads go to these copies, not to
     * the response. A null argument throws a NullPointerException on the first getter call.
     */
    public RosStack(ListStacksResponse.Stack listStacksResponseStack) {
        this.stackId = listStacksResponseStack.getStackId();
        this.disableRollback = listStacksResponseStack.getDisableRollback();
        this.regionId = listStacksResponseStack.getRegionId();
        this.stackName = listStacksResponseStack.getStackName();
        this.status = listStacksResponseStack.getStatus();
        this.statusReason = listStacksResponseStack.getStatusReason();
        this.timeoutInMinutes = listStacksResponseStack.getTimeoutInMinutes();
        this.createTime = listStacksResponseStack.getCreateTime();
        this.updateTime = listStacksResponseStack.getUpdateTime();
    }

    public String getStackId() {
        return stackId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Boolean getDisableRollback() {
        return disableRollback;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getStackName() {
        return stackName;
    }

    /**
     * Overwrites the status copied from the listing. getStackStatus then returns the new value,
     * while every other field keeps what the constructor read.
     */
    public void setStackStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the field named status, under the accessor name getStackStatus rather than
     * getStatus.
     */
    public String getStackStatus() {
        return status;
    }

    public String getStackStatusReason() {
        return statusReason;
    }

    public Integer getTimeoutInMinutes() {
        return timeoutInMinutes;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
