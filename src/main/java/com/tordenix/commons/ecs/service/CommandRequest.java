package com.tordenix.commons.ecs.service;

import com.tordenix.commons.ecs.ScriptTypeEnum;
import com.tordenix.commons.util.StringUtils;
import com.aliyuncs.ecs.model.v20140526.CreateCommandRequest;
import com.aliyuncs.ecs.model.v20140526.DeleteCommandRequest;
import com.aliyuncs.ecs.model.v20140526.DescribeCloudAssistantStatusRequest;
import com.aliyuncs.ecs.model.v20140526.DescribeCommandsRequest;
import com.aliyuncs.ecs.model.v20140526.DescribeInstancesRequest;
import com.aliyuncs.ecs.model.v20140526.DescribeInvocationResultsRequest;
import com.aliyuncs.ecs.model.v20140526.InvokeCommandRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the cloud assistant requests of CommandService.
 */
public class CommandRequest {

    /**
     * Instances one InvokeCommand call takes at most.
     */
    private static final int INVOKE_BATCH_SIZE = 20;

    /**
     * The most items one page of commands, assistant states or invocation results holds.
     */
    private static final long MAX_PAGE_SIZE = 50L;

    /**
     * Asks for page 1, the first page, with the largest page size.
     */
    public static DescribeCommandsRequest describeCommands(String regionId) {
        return describeCommandsRequest(regionId, 1L, MAX_PAGE_SIZE);
    }

    public static DescribeCommandsRequest describeCommandsRequest(String regionId, Long pageNum, Long pageSize) {
        DescribeCommandsRequest request = new DescribeCommandsRequest();
        request.setSysRegionId(regionId);
        request.setPageNumber(pageNum);
        request.setPageSize(pageSize);
        return request;
    }

    public static CreateCommandRequest createCommandRequest(String regionId, String commandBase64, ScriptTypeEnum type) {
        CreateCommandRequest request = new CreateCommandRequest();
        request.setSysRegionId(regionId);
        // The name is "command-" followed by the current epoch milliseconds; calls in the same
        // millisecond get the same name.
        request.setName("command-" + System.currentTimeMillis());
        request.setType(type.getValue());
        // The content must already be base64; nothing here encodes it.
        request.setCommandContent(commandBase64);
        return request;
    }

    /**
     * Pass at most INVOKE_BATCH_SIZE ids; use tosubList to split a longer list.
     */
    public static InvokeCommandRequest getInvokeCommandRequest(String regionId, String commandId, List<String> instanceIds) {
        InvokeCommandRequest request = new InvokeCommandRequest();
        request.setSysRegionId(regionId);
        request.setCommandId(commandId);
        request.setInstanceIds(instanceIds);
        return request;
    }

    public static DescribeInvocationResultsRequest describeInvocationResults(String regionId, String invokeId) {
        DescribeInvocationResultsRequest request = new DescribeInvocationResultsRequest();
        request.setSysRegionId(regionId);
        request.setInvokeId(invokeId);
        // Only one page of up to 50 results is asked for.
        request.setPageSize(MAX_PAGE_SIZE);
        return request;
    }

    /**
     * @param instanceJson the instance ids as a JSON array
     */
    public static DescribeInstancesRequest describeInstanceRequest(String regionId, String instanceJson) {
        DescribeInstancesRequest request = new DescribeInstancesRequest();
        request.setSysRegionId(regionId);
        request.setInstanceIds(instanceJson);
        // the most instances one page holds
        request.setPageSize(100);
        return request;
    }

    public static DeleteCommandRequest deleteCommand(String regionId, String commandId) {
        DeleteCommandRequest request = new DeleteCommandRequest();
        request.setSysRegionId(regionId);
        request.setCommandId(commandId);
        return request;
    }

    /**
     * @param instanceStr comma-separated instance ids
     */
    public static DescribeCloudAssistantStatusRequest describeCloudAssistantStatusRequest(String regionId, String instanceStr) {
        DescribeCloudAssistantStatusRequest request = new DescribeCloudAssistantStatusRequest();
        request.setSysRegionId(regionId);
        // E.g. "i-a,i-b" becomes the list [i-a, i-b].
        request.setInstanceIds(stringToList(instanceStr));
        request.setPageSize(MAX_PAGE_SIZE);
        return request;
    }

    public static List<String> stringToList(String instanceStr) {
        return StringUtils.stringToList(instanceStr);
    }

    /**
     * Splits the ids into the batches InvokeCommand takes, in order.
     */
    public static List<List<String>> tosubList(List<String> instanceIds) {
        List<List<String>> batches = new ArrayList<>();
        // 45 ids give batches of 20, 20 and 5; an empty list gives no batches.
        for (int i = 0; i < instanceIds.size(); i += INVOKE_BATCH_SIZE) {
            // Copies each range so a batch is not a view of the input, which would fail once the
            // input list is changed.
            batches.add(new ArrayList<>(instanceIds.subList(i, Math.min(i + INVOKE_BATCH_SIZE, instanceIds.size()))));
        }
        return batches;
    }
}
