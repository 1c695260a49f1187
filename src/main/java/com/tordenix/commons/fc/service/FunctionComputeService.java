/*
 * Thin wrapper over the Function Compute SDK for reading services, functions and triggers and for
 * invoking functions. The constructor stores the key pair and region and resolves the account ID
 * once. Every method then builds a fresh client from those four fields, so the instance holds no
 * connection state between calls. The two list-all methods page through results by passing each
 * response's next token back on the same request until the token comes back blank.
 */
package com.tordenix.commons.fc.service;

import com.tordenix.commons.util.AliyunCrmUtils;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.fc.client.FunctionComputeClient;
import com.aliyuncs.fc.model.FunctionMetadata;
import com.aliyuncs.fc.model.ServiceMetadata;
import com.aliyuncs.fc.model.TriggerMetadata;
import com.aliyuncs.fc.request.GetFunctionCodeRequest;
import com.aliyuncs.fc.request.GetFunctionRequest;
import com.aliyuncs.fc.request.GetServiceRequest;
import com.aliyuncs.fc.request.InvokeFunctionRequest;
import com.aliyuncs.fc.request.ListFunctionsRequest;
import com.aliyuncs.fc.request.ListServicesRequest;
import com.aliyuncs.fc.request.ListTriggersRequest;
import com.aliyuncs.fc.response.GetFunctionCodeResponse;
import com.aliyuncs.fc.response.GetFunctionResponse;
import com.aliyuncs.fc.response.GetServiceResponse;
import com.aliyuncs.fc.response.InvokeFunctionResponse;
import com.aliyuncs.fc.response.ListFunctionsResponse;
import com.aliyuncs.fc.response.ListServicesResponse;
import com.aliyuncs.fc.response.ListTriggersResponse;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FunctionComputeService {
  private static Logger logger = LogManager.getLogger(FunctionComputeService.class);

  private String accessKey;
  private String accessSecretKey;
  private String regionId;
  /**
   * Filled once from the key pair at construction; every client is built against this account.
   */
  private String accountId;

  /**
   * Makes a remote identity call, so construction fails with ClientException if the keys are
   * rejected or the service is unreachable.
   */
  public FunctionComputeService(String ak, String sk, String regionId) throws ClientException {
    this.accessKey = ak;
    this.accessSecretKey = sk;
    this.regionId = regionId;
    this.accountId = AliyunCrmUtils.getIdentity(ak, sk);
  }

  public List<ServiceMetadata> listServices() {
    List<ServiceMetadata> result = new ArrayList<>();
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    ListServicesRequest request = new ListServicesRequest();
    // Reuses one request object across pages. With a limit of 100, 250 services take three
    // requests returning 100, 100 and 50, and the loop stops once the next token is blank.
    while (true) {
      request.setLimit(100);
      ListServicesResponse listServicesResponse = fcClient.listServices(request);
      result.addAll(Arrays.asList(listServicesResponse.getServices()));
      String nextToken = listServicesResponse.getNextToken();
      if (StringUtils.isNotBlank(nextToken)) {
        request.setNextToken(nextToken);
      } else {
        break;
      }
    }
    return result;
  }

  public GetServiceResponse getServiceResponse(String serviceName) {
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    GetServiceRequest request = new GetServiceRequest(serviceName);
    // Returns the raw SDK response so callers can read metadata and headers themselves.
    return fcClient.getService(request);
  }

  public List<FunctionMetadata> listFunctions(String serviceName) {
    List<FunctionMetadata> result = new ArrayList<>();
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    ListFunctionsRequest request = new ListFunctionsRequest(serviceName);
    // The limit only needs setting once because the same request object is reused for every page;
    // only the token changes.
    request.setLimit(100);
    while (true) {
      ListFunctionsResponse listFunctions = fcClient.listFunctions(request);
      result.addAll(Arrays.asList(listFunctions.getFunctions()));
      String nextToken = listFunctions.getNextToken();
      if (StringUtils.isNotBlank(nextToken)) {
        request.setNextToken(nextToken);
      } else {
        break;
      }
    }

    return result;

  }

  /**
   * **Get Function Triggers**
   */
  public List<TriggerMetadata> listTriggers(String serviceName, String functionName) {
    // Sends a single request and follows no next token, so the result is whatever the first
    // response holds, copied into a mutable list.
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    ListTriggersRequest request = new ListTriggersRequest(serviceName, functionName);
    ListTriggersResponse response = fcClient.listTriggers(request);

    return Lists.newArrayList(response.getTriggers());
  }


  public GetFunctionResponse getFunction(String serviceName, String functionName) {
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    GetFunctionRequest request = new GetFunctionRequest(serviceName, functionName);
    // Returns function configuration metadata; the code package itself is fetched separately by
    // getFunctionCode.
    return fcClient.getFunction(request);
  }

  public GetFunctionCodeResponse getFunctionCode(String serviceName, String functionName) {
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    GetFunctionCodeRequest request = new GetFunctionCodeRequest(serviceName, functionName);
    // Asks for the function's code, returned as the SDK response.
    return fcClient.getFunctionCode(request);
  }

  /**
   * **Invoke Function**
   */
  public InvokeFunctionResponse invokeFunction(String serviceName, String functionName, String event) {
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    InvokeFunctionRequest invokeFunctionRequest = new InvokeFunctionRequest(serviceName, functionName);
    // The event string is sent as UTF-8 bytes; a null event throws NullPointerException before any
    // request is made.
    invokeFunctionRequest.setPayload(event.getBytes(StandardCharsets.UTF_8));
    // Log type Tail asks the service to return the tail of the invocation log with the response.
    invokeFunctionRequest.setHeader("x-fc-log-type", "Tail");

    return fcClient.invokeFunction(invokeFunctionRequest);
  }

  /**
   * **Invoke Function Asynchronously**
   */
  public InvokeFunctionResponse invokeFunctionAsync(String serviceName, String functionName, String event) {
    FunctionComputeClient fcClient = new FunctionComputeClient(regionId, accountId, accessKey, accessSecretKey);
    InvokeFunctionRequest invokeFunctionRequest = new InvokeFunctionRequest(serviceName, functionName);
    invokeFunctionRequest.setPayload(event.getBytes(StandardCharsets.UTF_8));
    invokeFunctionRequest.setHeader("x-fc-log-type", "Tail");
    // Async invocation has the service queue the event instead of waiting for the function to
    // finish, so the response does not carry the function's result.
    invokeFunctionRequest.setInvocationType("Async");

    return fcClient.invokeFunction(invokeFunctionRequest);
  }

}
