/*
 * Collects every resource group of an account through the Alibaba Cloud Resource Manager
 * ListResourceGroups API and returns them as ResourceGroup objects. listResourceGroups steps
 * through page numbers starting at 1. listResourceGroupsByPage appends each page's groups to one
 * shared list and reports whether another page remains. getResourceGroupByResponse copies each SDK
 * group into the local type, and a socket timeout surfaces as ConnectTimeoutException.
 */
package com.tordenix.commons.resource;

import com.tordenix.commons.exception.ConnectTimeoutException;
import com.tordenix.commons.util.ConnectTimeUtils;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.resourcemanager.model.v20200331.ListResourceGroupsRequest;
import com.aliyuncs.resourcemanager.model.v20200331.ListResourceGroupsResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceService {
    private static Logger logger = LogManager.getLogger(ResourceService.class);

    public List<ResourceGroup> listResourceGroups(String region, String ak, String sk) throws ClientException,
            ConnectTimeoutException {
        List<ResourceGroup> list = new ArrayList<>();
        int pageNum = 1;
        // The call does all the work, so the loop body stays empty, and the post-increment passes
        // 1 on the first call. With 250 groups in total, pages 1 and 2 return true and page 3
        // returns false, so three requests are made.
        while (listResourceGroupsByPage(region, ak, sk, pageNum++, list)) {
        }
        return list;
    }

    /**
     * Requests one page of up to 100 groups, using the shared connect timeout for both connect and
     * read, adds its groups to list, and returns true while more pages remain.
     */
    private boolean listResourceGroupsByPage(String region, String ak, String sk, int pageNum,
                                             List<ResourceGroup> list) throws ClientException,
            ConnectTimeoutException {
        boolean isNotEnd = true;
        region = "cn-hangzhou";
        DefaultProfile defaultProfile = DefaultProfile.getProfile(region, ak, sk);
        IAcsClient client = new DefaultAcsClient(defaultProfile);

        ListResourceGroupsRequest request = new ListResourceGroupsRequest();
        request.setPageSize(100);
        request.setPageNumber(pageNum);
        request.setConnectTimeout(ConnectTimeUtils.getConnectTimeout());
        request.setReadTimeout(ConnectTimeUtils.getConnectTimeout());
        int maxCount = 100;
        try {
            ListResourceGroupsResponse response = client.getAcsResponse(request);
            logger.info("ListResourceGroups RequestId:{}", response.getRequestId());
            int totalCount = response.getTotalCount();
            // stop once all pages up to the total count have been fetched
            if (totalCount <= (long) pageNum * maxCount) {
                isNotEnd = false;
            }
            for (ListResourceGroupsResponse.ResourceGroup resourceGroup : response.getResourceGroups()) {
                ResourceGroup group = getResourceGroupByResponse(resourceGroup);
                list.add(group);
            }
        } catch (ClientException e) {

            // Only a message naming SocketTimeoutException becomes ConnectTimeoutException; any
            // other failure is rethrown as a new ClientException carrying the same message.
            if (e.getMessage().contains("SocketTimeoutException")) {
                throw new ConnectTimeoutException();
            }
            throw new ClientException(e.getMessage());
        }
        return isNotEnd;
    }

    private ResourceGroup getResourceGroupByResponse(
            ListResourceGroupsResponse.ResourceGroup response) {
        ResourceGroup resourceGroup = new ResourceGroup();
        resourceGroup.setAccountId(response.getAccountId());
        resourceGroup.setDisplayName(response.getDisplayName());
        resourceGroup.setId(response.getId());
        resourceGroup.setStatus(response.getStatus());
        resourceGroup.setName(response.getName());
        return resourceGroup;
    }
}
