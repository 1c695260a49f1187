/*
 * Stand-in for aliyun-java-sdk-resourcemanager's ListResourceGroupsResponse, which no registry
 * here serves: one page of resource groups, read from the answer by aliyun-java-sdk-core.
 */
package com.aliyuncs.resourcemanager.model.v20200331;

import com.aliyuncs.AcsResponse;
import com.aliyuncs.transform.UnmarshallerContext;

import java.util.ArrayList;
import java.util.List;

public class ListResourceGroupsResponse extends AcsResponse {
    private String requestId;
    private Integer totalCount;
    private List<ResourceGroup> resourceGroups;

    public String getRequestId() {
        return requestId;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public List<ResourceGroup> getResourceGroups() {
        return resourceGroups;
    }

    @Override
    public ListResourceGroupsResponse getInstance(UnmarshallerContext context) {
        requestId = context.stringValue("ListResourceGroupsResponse.RequestId");
        totalCount = context.integerValue("ListResourceGroupsResponse.TotalCount");
        resourceGroups = new ArrayList<>();
        for (int i = 0; i < context.lengthValue("ListResourceGroupsResponse.ResourceGroups.Length"); i++) {
            String prefix = "ListResourceGroupsResponse.ResourceGroups[" + i + "].";
            ResourceGroup group = new ResourceGroup();
            group.id = context.stringValue(prefix + "Id");
            group.accountId = context.stringValue(prefix + "AccountId");
            group.name = context.stringValue(prefix + "Name");
            group.displayName = context.stringValue(prefix + "DisplayName");
            group.status = context.stringValue(prefix + "Status");
            resourceGroups.add(group);
        }
        return this;
    }

    public static class ResourceGroup {
        private String id;
        private String accountId;
        private String name;
        private String displayName;
        private String status;

        public String getId() {
            return id;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getStatus() {
            return status;
        }
    }
}
