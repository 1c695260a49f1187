package com.tordenix.commons.fc.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordenix.commons.standin.CloudStandIn;
import com.tordenix.commons.standin.FunctionComputeApi;
import com.aliyuncs.fc.response.InvokeFunctionResponse;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FunctionComputeServiceTest {

    @Test
    void listsReadsAndInvokesFunctions() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.routeThisJvm();
            cloud.addAccount("ak", "1234567890");
            FunctionComputeApi fc = cloud.getFunctionCompute();
            byte[] zip = "zip of fn-000".getBytes(StandardCharsets.UTF_8);
            // 105 services and 105 functions, checked as whole counts, so a listing that stops
            // after its first page fails.
            for (int i = 0; i < 105; i++) {
                fc.addService(String.format("svc-%03d", i));
                fc.addFunction("svc-000", String.format("fn-%03d", i), "nodejs8", zip);
            }
            fc.addTrigger("svc-000", "fn-000", "every-minute", "timer");

            FunctionComputeService service = new FunctionComputeService("ak", "sk", "cn-hangzhou");
            // Counting distinct names keeps a page returned twice from passing.
            assertEquals(105, service.listServices().stream().map(s -> s.getServiceName()).distinct().count());
            assertEquals(105, service.listFunctions("svc-000").size());
            assertEquals("svc-104", service.getServiceResponse("svc-104").getServiceName());
            assertEquals("nodejs8", service.getFunction("svc-000", "fn-007").getRuntime());
            assertEquals(List.of("every-minute timer"), service.listTriggers("svc-000", "fn-000").stream()
                    .map(t -> t.getTriggerName() + " " + t.getTriggerType()).collect(Collectors.toList()));

            // The code URL can be downloaded directly and gives back the uploaded bytes.
            String url = service.getFunctionCode("svc-000", "fn-000").getCodeUrl();
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(zip, in.readAllBytes());
            }

            InvokeFunctionResponse sync = service.invokeFunction("svc-000", "fn-001", "{\"n\":1}");
            assertEquals("{\"n\":1}", new String(sync.getContent(), StandardCharsets.UTF_8));
            // the JDK's server sends header names as X-fc-log-result, so they are read here by any case
            TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(sync.getHeaders());
            // The log tail arrives Base64 encoded and begins with the start line carrying this
            // invocation's request id.
            String tail = new String(Base64.getDecoder().decode(headers.get("X-Fc-Log-Result")), StandardCharsets.UTF_8);
            assertTrue(tail.startsWith("FC Invoke Start RequestId: " + headers.get("X-Fc-Request-Id")), tail);
            // An asynchronous invoke is answered with 202, and the event is queued instead of
            // returning content.
            assertEquals(202, service.invokeFunctionAsync("svc-000", "fn-001", "{\"n\":2}").getStatus());
            assertEquals(List.of("{\"n\":2}"), fc.getAsyncEvents());
        }
    }
}
