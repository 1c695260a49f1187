/*
 * Stand-in for the Alibaba Cloud APIs this library calls, and for the public address services
 * CommonUtils asks. It is an HTTP proxy on loopback: routeThisJvm() sends the cloud SDK's calls
 * and HttpURLConnection's here, and each is answered by its Host header from the state kept
 * below: ECS instances and the cloud assistant (which runs each script with /bin/sh on this
 * machine, as if it were the instance), STS, Resource Manager, and the namespaces of managed
 * Kubernetes clusters (the container service), and Function Compute (FunctionComputeApi). STS is asked over HTTPS, which a
 * plain proxy can't read, so it is served on a TLS listener of its own, named as the STS endpoint.
 * It stands in for servers that command other machines and sign callers in, so it checks no
 * signatures.
 */
package com.tordenix.commons.standin;

import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.utils.EnvironmentUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudStandIn implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final HttpsServer stsServer;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> instances = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, List<Run>> invocations = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> resourceGroups = new ArrayList<>();
    private final Map<String, List<String>> clusterNamespaces = new ConcurrentHashMap<>();
    private final FunctionComputeApi functionCompute = new FunctionComputeApi();

    /** One instance running one invoked script. */
    private static class Run {
        final String instanceId;
        final String commandId;
        final CompletableFuture<Integer> exit = new CompletableFuture<>();
        volatile byte[] output = new byte[0];

        Run(String instanceId, String commandId) {
            this.instanceId = instanceId;
            this.commandId = commandId;
        }
    }

    public CloudStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> handle(exchange, null));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        stsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stsServer.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        stsServer.createContext("/", exchange -> handle(exchange, "sts.aliyuncs.com"));
        stsServer.setExecutor(server.getExecutor());
        stsServer.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Sends this JVM's cloud SDK calls (as HTTP_PROXY would, and STS's to its own endpoint) and
     * its HttpURLConnection calls here.
     */
    public void routeThisJvm() {
        EnvironmentUtils.setHttpProxy("http://127.0.0.1:" + getPort());
        DefaultProfile.addEndpoint("cn-hangzhou", "Sts", "127.0.0.1:" + stsServer.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void addAccount(String accessKeyId, String accountId) {
        accounts.put(accessKeyId, accountId);
    }

    public void addInstance(String instanceId, String status, boolean cloudAssistant) {
        Map<String, Object> instance = new LinkedHashMap<>();
        instance.put("InstanceId", instanceId);
        instance.put("Status", status);
        instance.put("CloudAssistantStatus", String.valueOf(cloudAssistant));
        instances.put(instanceId, instance);
    }

    public synchronized void addResourceGroup(String accountId, String name) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("Id", "rg-" + ids.incrementAndGet());
        group.put("AccountId", accountId);
        group.put("Name", name);
        group.put("DisplayName", name);
        group.put("Status", "OK");
        resourceGroups.add(group);
    }

    public void addClusterNamespaces(String clusterId, String... namespaces) {
        clusterNamespaces.put(clusterId, List.of(namespaces));
    }

    /** Function Compute's services, functions and triggers. */
    public FunctionComputeApi getFunctionCompute() {
        return functionCompute;
    }

    /** The address of this stand-in, for a client that takes an endpoint such as FC_ENDPOINT. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized int commandCount() {
        return commands.size();
    }

    /**
     * @param host the host asked for, or null to read it from the Host header
     */
    private void handle(HttpExchange exchange, String host) throws IOException {
        try {
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (host.endsWith(".fc.aliyuncs.com") || path.startsWith(FunctionComputeApi.PREFIX)
                    || path.startsWith(FunctionComputeApi.CODE)) {
                functionCompute.handle(exchange, body);
                return;
            }
            Map<String, String> params = params(exchange, body);
            if (host.equals("checkip.amazonaws.com") || host.equals("icanhazip.com")) {
                send(exchange, 200, "text/plain", callerAddress(exchange) + "\n");
            } else if (host.equals("ip.taobao.com")) {
                send(exchange, 200, "application/json", "{\"code\":0,\"data\":{\"ip\":\"" + callerAddress(exchange) + "\"}}");
            } else if (host.startsWith("ecs")) {
                rpc(exchange, ecs(params));
            } else if (host.startsWith("sts")) {
                rpc(exchange, sts(params));
            } else if (host.startsWith("resourcemanager")) {
                rpc(exchange, resourceManager(params));
            } else if (host.startsWith("cs.")) {
                send(exchange, 200, "application/json", GSON.toJson(containerService(exchange.getRequestURI().getPath())));
            } else {
                send(exchange, 404, "text/plain", "no such host here: " + host);
            }
        } catch (ApiError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("RequestId", "req-" + ids.incrementAndGet());
            body.put("Code", e.code);
            body.put("Message", e.getMessage());
            send(exchange, e.status, "application/json", GSON.toJson(body));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static String callerAddress(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private Map<String, Object> ecs(Map<String, String> params) throws ApiError {
        Map<String, Object> body = new LinkedHashMap<>();
        switch (params.getOrDefault("Action", "")) {
            case "DescribeInstances": {
                List<Object> found = new ArrayList<>();
                for (String id : GSON.fromJson(params.getOrDefault("InstanceIds", "[]"), String[].class)) {
                    if (instances.containsKey(id)) {
                        found.add(instances.get(id));
                    }
                }
                body.put("TotalCount", found.size());
                body.put("Instances", wrap("Instance", found));
                return body;
            }
            case "DescribeCloudAssistantStatus": {
                List<Object> states = new ArrayList<>();
                for (String id : indexed(params, "InstanceId")) {
                    Map<String, Object> state = new LinkedHashMap<>();
                    state.put("InstanceId", id);
                    state.put("CloudAssistantStatus", instance(id).get("CloudAssistantStatus"));
                    states.add(state);
                }
                body.put("InstanceCloudAssistantStatusSet", wrap("InstanceCloudAssistantStatus", states));
                return body;
            }
            case "CreateCommand": {
                Map<String, Object> command = new LinkedHashMap<>();
                command.put("CommandId", "c-" + ids.incrementAndGet());
                command.put("Name", params.get("Name"));
                command.put("Type", params.get("Type"));
                command.put("CommandContent", params.get("CommandContent"));
                synchronized (this) {
                    commands.put((String) command.get("CommandId"), command);
                }
                body.put("CommandId", command.get("CommandId"));
                return body;
            }
            case "DescribeCommands": {
                int page = Integer.parseInt(params.getOrDefault("PageNumber", "1"));
                int size = Integer.parseInt(params.getOrDefault("PageSize", "10"));
                List<Object> all;
                synchronized (this) {
                    all = new ArrayList<>(commands.values());
                }
                body.put("TotalCount", all.size());
                body.put("PageNumber", page);
                body.put("PageSize", size);
                body.put("Commands", wrap("Command", page(all, page, size)));
                return body;
            }
            case "DeleteCommand":
                synchronized (this) {
                    if (commands.remove(params.get("CommandId")) == null) {
                        throw new ApiError(404, "InvalidCommandId.NotFound", "The specified command does not exist.");
                    }
                }
                return body;
            case "InvokeCommand":
                body.put("InvokeId", invoke(params.get("CommandId"), indexed(params, "InstanceId")));
                return body;
            case "DescribeInvocationResults": {
                List<Object> results = new ArrayList<>();
                for (Run run : invocations.getOrDefault(params.get("InvokeId"), List.of())) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("InvokeId", params.get("InvokeId"));
                    result.put("CommandId", run.commandId);
                    result.put("InstanceId", run.instanceId);
                    if (run.exit.isDone()) {
                        int code = run.exit.join();
                        result.put("InvokeRecordStatus", code == 0 ? "Finished" : "Failed");
                        result.put("ExitCode", code);
                        result.put("Output", Base64.getEncoder().encodeToString(run.output));
                    } else {
                        result.put("InvokeRecordStatus", "Running");
                    }
                    results.add(result);
                }
                Map<String, Object> invocation = new LinkedHashMap<>();
                invocation.put("TotalCount", results.size());
                invocation.put("InvocationResults", wrap("InvocationResult", results));
                body.put("Invocation", invocation);
                return body;
            }
            default:
                throw new ApiError(400, "InvalidAction.NotFound", "Specified api is not found.");
        }
    }

    /**
     * As the cloud assistant of each instance, runs the decoded script with /bin/sh here.
     */
    private String invoke(String commandId, List<String> instanceIds) throws ApiError {
        Map<String, Object> command;
        synchronized (this) {
            command = commands.get(commandId);
        }
        if (command == null) {
            throw new ApiError(404, "InvalidCommandId.NotFound", "The specified command does not exist.");
        }
        if (instanceIds.isEmpty()) {
            throw new ApiError(400, "MissingInstanceId", "InstanceId is mandatory for this action.");
        }
        byte[] script = Base64.getDecoder().decode((String) command.get("CommandContent"));
        List<Run> runs = new ArrayList<>();
        for (String instanceId : instanceIds) {
            instance(instanceId);
            Run run = new Run(instanceId, commandId);
            runs.add(run);
            CompletableFuture.runAsync(() -> {
                try {
                    Process process = new ProcessBuilder("/bin/sh").redirectErrorStream(true).start();
                    try (OutputStream in = process.getOutputStream()) {
                        in.write(script);
                    }
                    run.output = process.getInputStream().readAllBytes();
                    run.exit.complete(process.waitFor());
                } catch (Exception e) {
                    run.output = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                    run.exit.complete(-1);
                }
            });
        }
        String invokeId = "t-" + ids.incrementAndGet();
        invocations.put(invokeId, runs);
        return invokeId;
    }

    private Map<String, Object> instance(String id) throws ApiError {
        Map<String, Object> instance = instances.get(id);
        if (instance == null) {
            throw new ApiError(404, "InvalidInstance.NotFound", "The specified instance does not exist: " + id);
        }
        return instance;
    }

    private Map<String, Object> sts(Map<String, String> params) throws ApiError {
        if (!"GetCallerIdentity".equals(params.get("Action"))) {
            throw new ApiError(400, "InvalidAction.NotFound", "Specified api is not found.");
        }
        String accountId = callerAccount(params);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("IdentityType", "Account");
        body.put("AccountId", accountId);
        body.put("UserId", accountId);
        body.put("Arn", "acs:ram::" + accountId + ":root");
        return body;
    }

    /** The account of the caller's access key; an unknown key is refused. */
    private String callerAccount(Map<String, String> params) throws ApiError {
        String accountId = accounts.get(params.getOrDefault("AccessKeyId", ""));
        if (accountId == null) {
            throw new ApiError(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
        }
        return accountId;
    }

    private Map<String, Object> resourceManager(Map<String, String> params) throws ApiError {
        if (!"ListResourceGroups".equals(params.get("Action"))) {
            throw new ApiError(400, "InvalidAction.NotFound", "Specified api is not found.");
        }
        int page = Integer.parseInt(params.getOrDefault("PageNumber", "1"));
        int size = Integer.parseInt(params.getOrDefault("PageSize", "10"));
        String accountId = callerAccount(params);
        List<Object> groups = new ArrayList<>();
        synchronized (this) {
            resourceGroups.stream().filter(g -> accountId.equals(g.get("AccountId"))).forEach(groups::add);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("TotalCount", groups.size());
        body.put("PageNumber", page);
        body.put("PageSize", size);
        body.put("ResourceGroups", wrap("ResourceGroup", page(groups, page, size)));
        return body;
    }

    /** GET /k8s/{ClusterId}/namespaces: the names of a cluster's namespaces. */
    private List<String> containerService(String path) throws ApiError {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("k8s") || !parts[3].equals("namespaces")) {
            throw new ApiError(404, "InvalidPath.NotFound", "no such path: " + path);
        }
        List<String> namespaces = clusterNamespaces.get(parts[2]);
        if (namespaces == null) {
            throw new ApiError(404, "ErrorClusterNotFound", "cluster not found: " + parts[2]);
        }
        return namespaces;
    }

    private static List<Object> page(List<Object> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** The API's list shape: {"Item": [...]}. */
    private static Map<String, Object> wrap(String itemName, List<Object> items) {
        Map<String, Object> list = new HashMap<>();
        list.put(itemName, items);
        return list;
    }

    /** Values of Name.1, Name.2, ... */
    private static List<String> indexed(Map<String, String> params, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(name + "." + i); i++) {
            values.add(params.get(name + "." + i));
        }
        return values;
    }

    private void rpc(HttpExchange exchange, Map<String, Object> body) throws IOException {
        body.put("RequestId", "req-" + ids.incrementAndGet());
        send(exchange, 200, "application/json", GSON.toJson(body));
    }

    /** The query's parameters and, for a form post, the body's. */
    private static Map<String, String> params(HttpExchange exchange, byte[] body) {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        return params;
    }

    /** The parameters of a query string or form; each stand-in reads its requests with it. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + ";charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole answer; each stand-in answers with it. A 204 carries no body. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    public void close() {
        server.stop(0);
        stsServer.stop(0);
        EnvironmentUtils.setHttpProxy(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
