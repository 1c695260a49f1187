/*
 * Stand-in for aliyun-java-sdk-resourcemanager's ListResourceGroupsRequest, which no registry
 * here serves: the Resource Manager call that lists an account's resource groups in pages, on
 * aliyun-java-sdk-core.
 */
package com.aliyuncs.resourcemanager.model.v20200331;

import com.aliyuncs.RpcAcsRequest;
import com.aliyuncs.http.MethodType;

import java.util.HashMap;

public class ListResourceGroupsRequest extends RpcAcsRequest<ListResourceGroupsResponse> {

    public ListResourceGroupsRequest() {
        super("ResourceManager", "2020-03-31", "ListResourceGroups");
        setSysMethod(MethodType.POST);
        // one endpoint serves every region
        productEndpointMap = new HashMap<>();
        productEndpointRegional = "central";
    }

    public void setPageNumber(Integer pageNumber) {
        putQueryParameter("PageNumber", pageNumber.toString());
    }

    public void setPageSize(Integer pageSize) {
        putQueryParameter("PageSize", pageSize.toString());
    }

    @Override
    public Class<ListResourceGroupsResponse> getResponseClass() {
        return ListResourceGroupsResponse.class;
    }
}
