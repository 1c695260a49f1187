/*
 * Stand-in for a Kubernetes API server (one that commands other machines, so a plain stand-in):
 * HTTP on loopback, keeping namespaces, deployments and stateful sets in memory. It lists
 * namespaces in pages of its own size joined by continue tokens, lists a namespace's deployments
 * or stateful sets (honouring a metadata.name field selector), and creates, reads and replaces
 * one. Each stored controller reports all its desired pods ready, as if they came up at once.
 */
package com.tordenix.commons.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class KubernetesStandIn implements AutoCloseable {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final int namespacePageSize;
    private final List<String> namespaces = new ArrayList<>();
    /** "deployments/ns" or "statefulsets/ns" to the stored objects by name. */
    private final Map<String, Map<String, JsonObject>> controllers = new ConcurrentHashMap<>();

    public KubernetesStandIn(int namespacePageSize) throws IOException {
        this.namespacePageSize = namespacePageSize;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void addNamespace(String name) {
        namespaces.add(name);
    }

    /** A kubeconfig that points at this server. */
    public String kubeconfig() {
        return "apiVersion: v1\nkind: Config\ncurrent-context: stand-in\n"
                + "clusters:\n- name: stand-in\n  cluster:\n    server: http://127.0.0.1:" + server.getAddress().getPort() + "\n"
                + "contexts:\n- name: stand-in\n  context:\n    cluster: stand-in\n    user: stand-in\n"
                + "users:\n- name: stand-in\n  user:\n    token: stand-in\n";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = CloudStandIn.query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        if (path.length == 4 && path[1].equals("api") && path[3].equals("namespaces") && method.equals("GET")) {
            send(exchange, 200, namespaceList(query));
        } else if (path.length >= 7 && path[1].equals("apis") && path[2].equals("apps") && path[4].equals("namespaces")
                && (path[6].equals("deployments") || path[6].equals("statefulsets"))) {
            String kind = path[6].equals("deployments") ? "Deployment" : "StatefulSet";
            // Unlike a real API server, namespaces are not checked here, so controllers can be
            // made in any namespace.
            Map<String, JsonObject> stored = controllers.computeIfAbsent(path[6] + "/" + path[5], k -> new TreeMap<>());
            synchronized (stored) {
                controller(exchange, kind, stored, path.length > 7 ? path[7] : null, query.get("fieldSelector"));
            }
        } else {
            send(exchange, 404, status(404, "NotFound", "no such path here"));
        }
    }

    private synchronized JsonObject namespaceList(Map<String, String> query) {
        // The continue token is a plain item offset, unlike the opaque tokens of a real API
        // server.
        int from = Integer.parseInt(query.getOrDefault("continue", "0"));
        int size = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : namespacePageSize;
        JsonArray items = new JsonArray();
        for (String name : namespaces.subList(from, Math.min(namespaces.size(), from + size))) {
            JsonObject namespace = new JsonObject();
            namespace.add("metadata", GSON.toJsonTree(Map.of("name", name)));
            namespace.add("status", GSON.toJsonTree(Map.of("phase", "Active")));
            items.add(namespace);
        }
        JsonObject list = new JsonObject();
        list.addProperty("apiVersion", "v1");
        list.addProperty("kind", "NamespaceList");
        JsonObject metadata = new JsonObject();
        if (from + size < namespaces.size()) {
            metadata.addProperty("continue", String.valueOf(from + size));
        }
        list.add("metadata", metadata);
        list.add("items", items);
        return list;
    }

    private void controller(HttpExchange exchange, String kind, Map<String, JsonObject> stored, String name,
            String fieldSelector) throws IOException {
        String method = exchange.getRequestMethod();
        if (name == null && method.equals("GET")) {
            JsonArray items = new JsonArray();
            // Any selector but metadata.name= matches no stored name here, where a real API server
            // rejects an unsupported field label.
            String only = fieldSelector == null ? null : fieldSelector.replaceFirst("^metadata\\.name=", "");
            stored.values().stream().filter(c -> only == null || only.equals(name(c))).forEach(items::add);
            JsonObject list = new JsonObject();
            list.addProperty("apiVersion", "apps/v1");
            list.addProperty("kind", kind + "List");
            list.add("metadata", new JsonObject());
            list.add("items", items);
            send(exchange, 200, list);
        } else if (name == null && method.equals("POST")) {
            JsonObject body = read(exchange);
            if (stored.containsKey(name(body))) {
                send(exchange, 409, status(409, "AlreadyExists", kind + " \"" + name(body) + "\" already exists"));
            } else {
                send(exchange, 201, store(stored, body));
            }
        } else if (name != null && !stored.containsKey(name)) {
            send(exchange, 404, status(404, "NotFound", kind + " \"" + name + "\" not found"));
        } else if (method.equals("GET")) {
            send(exchange, 200, stored.get(name));
        } else if (method.equals("PUT")) {
            // Stored under the body's own name, while a real API server refuses a body whose name
            // differs from the one in the path.
            send(exchange, 200, store(stored, read(exchange)));
        } else {
            send(exchange, 405, status(405, "MethodNotAllowed", method));
        }
    }

    private static JsonObject store(Map<String, JsonObject> stored, JsonObject controller) {
        JsonElement replicas = controller.getAsJsonObject("spec").get("replicas");
        int desired = replicas == null ? 1 : replicas.getAsInt();
        JsonObject status = new JsonObject();
        status.addProperty("replicas", desired);
        status.addProperty("readyReplicas", desired);
        status.addProperty("availableReplicas", desired);
        controller.add("status", status);
        stored.put(name(controller), controller);
        return controller;
    }

    private static String name(JsonObject object) {
        return object.getAsJsonObject("metadata").get("name").getAsString();
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        return GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static JsonObject status(int code, String reason, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("kind", "Status");
        status.addProperty("apiVersion", "v1");
        status.addProperty("status", "Failure");
        status.addProperty("reason", reason);
        status.addProperty("message", message);
        status.addProperty("code", code);
        return status;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        CloudStandIn.send(exchange, code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
