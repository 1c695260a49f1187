/*
 * Stand-in for the Function Compute API (2016-08-15), part of CloudStandIn: services, functions
 * and triggers kept in memory, listed in pages of `limit` joined by `nextToken`; one service or
 * function; a function's code, served from here; and invocations. It stands in for a server that
 * runs other people's code, so it runs none: a synchronous invocation answers with the event it
 * was sent and a log tail, an asynchronous one is only accepted.
 */
package com.tordenix.commons.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

public class FunctionComputeApi {
    static final String PREFIX = "/2016-08-15/";
    static final String CODE = "/code/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Service name to its metadata; "functions" and "triggers" are kept apart. */
    private final Map<String, JsonObject> services = new TreeMap<>();
    private final Map<String, Map<String, JsonObject>> functions = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> triggers = new HashMap<>();
    private final Map<String, byte[]> code = new HashMap<>();
    private final List<String> asyncEvents = new ArrayList<>();

    public synchronized void addService(String serviceName) {
        JsonObject service = new JsonObject();
        service.addProperty("serviceName", serviceName);
        save(service, services, serviceName, "serviceId");
        functions.putIfAbsent(serviceName, new TreeMap<>());
    }

    public synchronized void addFunction(String serviceName, String functionName, String runtime, byte[] zip) {
        JsonObject function = new JsonObject();
        function.addProperty("functionName", functionName);
        function.addProperty("runtime", runtime);
        function.addProperty("handler", "index.handler");
        putFunction(serviceName, function, zip);
    }

    public synchronized void addTrigger(String serviceName, String functionName, String triggerName, String type) {
        JsonObject trigger = new JsonObject();
        trigger.addProperty("triggerName", triggerName);
        trigger.addProperty("triggerType", type);
        save(trigger, triggers.computeIfAbsent(serviceName + "/" + functionName, k -> new TreeMap<>()), triggerName, null);
    }

    /** The events that asynchronous invocations were sent, oldest first. */
    public synchronized List<String> getAsyncEvents() {
        return new ArrayList<>(asyncEvents);
    }

    synchronized void handle(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = CloudStandIn.query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith(CODE)) {
            byte[] zip = code.get(path.substring(CODE.length()).replaceFirst("\\.zip$", ""));
            CloudStandIn.send(exchange, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            return;
        }
        // services / {s} / functions / {f} / code|triggers|invocations
        String[] parts = path.substring(PREFIX.length()).split("/");
        JsonObject request = body.length > 0 && method.matches("POST|PUT") && !path.endsWith("/invocations")
                ? GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : null;
        if (!parts[0].equals("services")) {
            error(exchange, 404, "PathNotSupported", "no such path here: " + path);
        } else if (parts.length == 1) {
            if (method.equals("POST")) {
                String name = request.get("serviceName").getAsString();
                functions.putIfAbsent(name, new TreeMap<>());
                send(exchange, 200, save(request, services, name, "serviceId"));
            } else {
                list(exchange, "services", services, query);
            }
        } else if (!services.containsKey(parts[1])) {
            error(exchange, 404, "ServiceNotFound", "service '" + parts[1] + "' does not exist");
        } else if (parts.length == 2) {
            one(exchange, method, request, services, parts[1], "serviceId");
        } else if (parts.length == 3) {
            if (method.equals("POST")) {
                send(exchange, 200, putFunction(parts[1], request, zip(request)));
            } else {
                list(exchange, "functions", functions.get(parts[1]), query);
            }
        } else if (!functions.get(parts[1]).containsKey(parts[3])) {
            error(exchange, 404, "FunctionNotFound", "function '" + parts[3] + "' does not exist in service '" + parts[1] + "'");
        } else if (parts.length == 4) {
            if (method.equals("PUT") && request.has("code")) {
                code.put(parts[1] + "/" + parts[3], zip(request));
                request.remove("code");
            }
            one(exchange, method, request, functions.get(parts[1]), parts[3], "functionId");
        } else {
            function(exchange, method, parts, request, body, query);
        }
    }

    private void function(HttpExchange exchange, String method, String[] parts, JsonObject request,
            byte[] body, Map<String, String> query) throws IOException {
        String key = parts[1] + "/" + parts[3];
        switch (parts[4]) {
            case "code": {
                JsonObject location = new JsonObject();
                location.addProperty("url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + CODE + key + ".zip");
                location.addProperty("checksum", functions.get(parts[1]).get(parts[3]).get("codeChecksum").getAsString());
                send(exchange, 200, location);
                break;
            }
            case "triggers": {
                Map<String, JsonObject> ofFunction = triggers.computeIfAbsent(key, k -> new TreeMap<>());
                if (parts.length == 5 && method.equals("POST")) {
                    send(exchange, 200, save(request, ofFunction, request.get("triggerName").getAsString(), null));
                } else if (parts.length == 5) {
                    list(exchange, "triggers", ofFunction, query);
                } else if (ofFunction.containsKey(parts[5])) {
                    one(exchange, method, request, ofFunction, parts[5], null);
                } else {
                    error(exchange, 404, "TriggerNotFound", "trigger '" + parts[5] + "' does not exist");
                }
                break;
            }
            case "invocations": {
                String requestId = UUID.randomUUID().toString();
                exchange.getResponseHeaders().set("X-Fc-Request-Id", requestId);
                if ("Async".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Fc-Invocation-Type"))) {
                    asyncEvents.add(new String(body, StandardCharsets.UTF_8));
                    CloudStandIn.send(exchange, 202, "application/octet-stream", new byte[0]);
                } else {
                    if ("Tail".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Fc-Log-Type"))) {
                        String log = "FC Invoke Start RequestId: " + requestId + "\nFC Invoke End RequestId: " + requestId + "\n";
                        exchange.getResponseHeaders().set("X-Fc-Log-Result",
                                Base64.getEncoder().encodeToString(log.getBytes(StandardCharsets.UTF_8)));
                    }
                    CloudStandIn.send(exchange, 200, "application/octet-stream", body);
                }
                break;
            }
            default:
                error(exchange, 404, "PathNotSupported", "no such path here");
        }
    }

    private JsonObject putFunction(String serviceName, JsonObject function, byte[] zip) {
        String name = function.get("functionName").getAsString();
        function.remove("code");
        code.put(serviceName + "/" + name, zip);
        function.addProperty("codeSize", zip.length);
        function.addProperty("codeChecksum", checksum(zip));
        return save(function, functions.computeIfAbsent(serviceName, k -> new TreeMap<>()), name, "functionId");
    }

    private static byte[] zip(JsonObject request) {
        JsonElement zipFile = request.has("code") ? request.getAsJsonObject("code").get("zipFile") : null;
        return zipFile == null ? new byte[0] : Base64.getDecoder().decode(zipFile.getAsString());
    }

    private static String checksum(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return String.valueOf(crc.getValue());
    }

    /** Stores a new item, or the changed fields of an existing one, with its id and times. */
    private static JsonObject save(JsonObject item, Map<String, JsonObject> items, String name, String idField) {
        String now = Instant.now().toString();
        JsonObject stored = items.get(name);
        if (stored == null) {
            stored = new JsonObject();
            if (idField != null) {
                stored.addProperty(idField, UUID.randomUUID().toString());
            }
            stored.addProperty("createdTime", now);
            items.put(name, stored);
        }
        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
            stored.add(field.getKey(), field.getValue());
        }
        stored.addProperty("lastModifiedTime", now);
        return stored;
    }

    private void one(HttpExchange exchange, String method, JsonObject request, Map<String, JsonObject> items, String name,
            String idField) throws IOException {
        if (method.equals("PUT")) {
            send(exchange, 200, save(request, items, name, idField));
        } else if (method.equals("DELETE")) {
            items.remove(name);
            CloudStandIn.send(exchange, 204, "application/json", new byte[0]);
        } else {
            send(exchange, 200, items.get(name));
        }
    }

    /** One page of `limit` items from the one named by `nextToken`. */
    private static void list(HttpExchange exchange, String field, Map<String, JsonObject> items, Map<String, String> query)
            throws IOException {
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        String from = query.get("nextToken");
        List<JsonObject> page = new ArrayList<>();
        String nextToken = null;
        for (Map.Entry<String, JsonObject> item : items.entrySet()) {
            if (from != null && item.getKey().compareTo(from) < 0) {
                continue;
            }
            if (page.size() == limit) {
                nextToken = item.getKey();
                break;
            }
            page.add(item.getValue());
        }
        JsonObject answer = new JsonObject();
        answer.add(field, GSON.toJsonTree(page));
        if (nextToken != null) {
            answer.addProperty("nextToken", nextToken);
        }
        send(exchange, 200, answer);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("ErrorCode", code);
        body.addProperty("ErrorMessage", message);
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("X-Fc-Request-Id", UUID.randomUUID().toString());
        CloudStandIn.send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
