/*
 * Stand-in for the project starter service that ScaService calls at https://start.aliyun.com/:
 * HTTPS on 127.0.0.1:443 (the test JVM maps the name here with -Djdk.net.hosts.file, and trusts
 * StandInTls's certificate). GET / answers the project metadata; GET /starter.zip builds, from
 * the query, a zip of a Maven project (its pom with the requested coordinates, Boot and Java
 * versions and dependencies, and an application class in the package); GET /pom.xml answers
 * that pom alone.
 */
package com.tordenix.commons.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StarterStandIn implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String BOOT_VERSION = "2.7.18";

    /** Group, id, name, Maven groupId, artifactId, version ("" when the Boot parent manages it). */
    private static final String[][] DEPENDENCIES = {
            {"Web", "web", "Spring Web", "org.springframework.boot", "spring-boot-starter-web", ""},
            {"Web", "actuator", "Spring Boot Actuator", "org.springframework.boot", "spring-boot-starter-actuator", ""},
            {"Alibaba Cloud", "nacos-discovery", "Nacos Service Discovery", "com.alibaba.cloud",
                    "spring-cloud-starter-alibaba-nacos-discovery", "2021.0.5.0"},
            {"Developer Tools", "lombok", "Lombok", "org.projectlombok", "lombok", ""},
    };

    private final HttpsServer server;
    private volatile String lastUserAgent;

    public StarterStandIn() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The User-Agent of the last request, or null when it sent none. */
    public String getLastUserAgent() {
        return lastUserAgent;
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "/");
        Map<String, String> query = CloudStandIn.query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/")) {
            CloudStandIn.send(exchange, 200, "application/vnd.initializr.v2.1+json", GSON.toJson(metadata()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/pom.xml")) {
            CloudStandIn.send(exchange, 200, "application/xml", pom(query).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/starter.zip") && query.getOrDefault("name", "").isEmpty()) {
            // A missing name is refused with 400 here, where a Spring Initializr service falls
            // back to the default name demo.
            CloudStandIn.send(exchange, 400, "text/plain", "the project's name is missing".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/starter.zip") && "maven-project".equals(query.get("type"))) {
            // Only Maven projects are built here, while a Spring Initializr service also makes
            // Gradle projects.
            CloudStandIn.send(exchange, 200, "application/zip", zip(query));
        } else {
            CloudStandIn.send(exchange, 400, "text/plain", ("only Maven projects are made here, not " + path + " " + query.get("type"))
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> metadata() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        String params = "{&dependencies,packaging,javaVersion,language,bootVersion,groupId,artifactId,version,name,description,packageName}";
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("maven-project", link("https://start.aliyun.com/starter.zip?type=maven-project" + params, true));
        links.put("maven-build", link("https://start.aliyun.com/pom.xml?type=maven-build" + params, true));
        metadata.put("_links", links);

        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (String[] d : DEPENDENCIES) {
            Map<String, Object> dependency = new LinkedHashMap<>();
            dependency.put("id", d[1]);
            dependency.put("name", d[2]);
            dependency.put("description", d[2] + " for your application");
            dependency.put("versionRange", "[2.0.0.RELEASE,3.0.0.M1)");
            Map<String, Object> dependencyLinks = new LinkedHashMap<>();
            dependencyLinks.put("reference", link("https://docs.spring.io/spring-boot/docs/{bootVersion}/reference/htmlsingle/#" + d[1], true));
            dependencyLinks.put("guide", List.of(titled("https://spring.io/guides/gs/" + d[1] + "/", "Getting started with " + d[2]),
                    titled("https://spring.io/guides/tutorials/" + d[1] + "/", "Tutorial of " + d[2])));
            dependencyLinks.put("sample", link("https://github.com/spring-projects/spring-boot/tree/v{bootVersion}/samples/" + d[1], true));
            dependency.put("_links", dependencyLinks);
            groups.computeIfAbsent(d[0], k -> new ArrayList<>()).add(dependency);
        }
        List<Object> dependencyGroups = new ArrayList<>();
        groups.forEach((name, values) -> dependencyGroups.add(Map.of("name", name, "values", values)));
        metadata.put("dependencies", Map.of("type", "hierarchical-multi-select", "values", dependencyGroups));

        Map<String, Object> mavenProject = new LinkedHashMap<>(option("maven-project", "Maven Project"));
        mavenProject.put("description", "Generate a Maven based project archive");
        mavenProject.put("action", "/starter.zip");
        mavenProject.put("tags", Map.of("build", "maven", "format", "project"));
        Map<String, Object> mavenBuild = new LinkedHashMap<>(option("maven-build", "Maven POM"));
        mavenBuild.put("description", "Generate a Maven pom.xml");
        mavenBuild.put("action", "/pom.xml");
        mavenBuild.put("tags", Map.of("build", "maven", "format", "build"));
        metadata.put("type", select("action", "maven-project", List.of(mavenProject, mavenBuild)));
        metadata.put("packaging", select("single-select", "jar", List.of(option("jar", "Jar"), option("war", "War"))));
        metadata.put("javaVersion", select("single-select", "1.8", List.of(option("17", "17"), option("11", "11"), option("1.8", "8"))));
        metadata.put("language", select("single-select", "java", List.of(option("java", "Java"))));
        metadata.put("bootVersion", select("single-select", BOOT_VERSION,
                List.of(option(BOOT_VERSION, BOOT_VERSION), option("2.6.15", "2.6.15"))));
        String[][] texts = {{"groupId", "com.example"}, {"artifactId", "demo"}, {"version", "0.0.1-SNAPSHOT"},
                {"name", "demo"}, {"description", "Demo project for Spring Boot"}, {"packageName", "com.example.demo"}};
        for (String[] text : texts) {
            metadata.put(text[0], Map.of("type", "text", "default", text[1]));
        }
        return metadata;
    }

    private static Map<String, Object> link(String href, boolean templated) {
        return Map.of("href", href, "templated", templated);
    }

    private static Map<String, Object> titled(String href, String title) {
        return Map.of("href", href, "title", title);
    }

    private static Map<String, Object> option(String id, String name) {
        return Map.of("id", id, "name", name);
    }

    private static Map<String, Object> select(String type, String defaultValue, List<Map<String, Object>> values) {
        return Map.of("type", type, "default", defaultValue, "values", values);
    }

    private static String pom(Map<String, String> q) {
        StringBuilder dependencies = new StringBuilder();
        // Unknown dependency ids are dropped silently, where a Spring Initializr service answers
        // 400.
        for (String id : q.getOrDefault("dependencies", "").split(",")) {
            for (String[] d : DEPENDENCIES) {
                if (d[1].equals(id)) {
                    dependencies.append("        <dependency>\n            <groupId>").append(d[3]).append("</groupId>\n")
                            .append("            <artifactId>").append(d[4]).append("</artifactId>\n")
                            .append(d[5].isEmpty() ? "" : "            <version>" + d[5] + "</version>\n")
                            .append("        </dependency>\n");
                }
            }
        }
        // The project version is always 0.0.1-SNAPSHOT and absent parameters give empty elements,
        // where a Spring Initializr service uses the requested version and the metadata defaults.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "         xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd\">\n"
                + "    <modelVersion>4.0.0</modelVersion>\n    <parent>\n        <groupId>org.springframework.boot</groupId>\n"
                + "        <artifactId>spring-boot-starter-parent</artifactId>\n        <version>" + xml(q.get("bootVersion"))
                + "</version>\n    </parent>\n    <groupId>" + xml(q.get("groupId")) + "</groupId>\n    <artifactId>"
                + xml(q.get("artifactId")) + "</artifactId>\n    <version>0.0.1-SNAPSHOT</version>\n    <packaging>"
                + xml(q.get("packaging")) + "</packaging>\n    <name>" + xml(q.get("name")) + "</name>\n    <description>"
                + xml(q.get("description")) + "</description>\n    <properties>\n        <java.version>"
                + xml(q.get("javaVersion")) + "</java.version>\n    </properties>\n    <dependencies>\n"
                + "        <dependency>\n            <groupId>org.springframework.boot</groupId>\n"
                + "            <artifactId>spring-boot-starter</artifactId>\n        </dependency>\n" + dependencies
                + "    </dependencies>\n    <build>\n        <plugins>\n            <plugin>\n"
                + "                <groupId>org.springframework.boot</groupId>\n"
                + "                <artifactId>spring-boot-maven-plugin</artifactId>\n            </plugin>\n"
                + "        </plugins>\n    </build>\n</project>\n";
    }

    private static byte[] zip(Map<String, String> q) throws IOException {
        String base = q.getOrDefault("baseDir", "demo") + "/";
        String packageName = q.get("packageName");
        String name = q.get("name");
        String className = Character.toUpperCase(name.charAt(0)) + name.substring(1).replaceAll("[^A-Za-z0-9]", "") + "Application";
        String application = "package " + packageName + ";\n\nimport org.springframework.boot.SpringApplication;\n"
                + "import org.springframework.boot.autoconfigure.SpringBootApplication;\n\n@SpringBootApplication\n"
                + "public class " + className + " {\n\n    public static void main(String[] args) {\n"
                + "        SpringApplication.run(" + className + ".class, args);\n    }\n}\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive holds only the pom, the application class and application.properties,
        // without the Maven wrapper or the test class that a Spring Initializr service adds.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(base + "pom.xml"));
            zip.write(pom(q).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(base + "src/main/java/" + packageName.replace('.', '/') + "/" + className + ".java"));
            zip.write(application.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(base + "src/main/resources/application.properties"));
            zip.write(("spring.application.name=" + name + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
