package com.tordenix.commons.function;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads the fun template, template.yml, of a project folder.
 */
public class TemplateService {
    private static final String TEMPLATE = "template.yml";
    private static final String SERVICE_TYPE = "Aliyun::Serverless::Service";
    private static final String FUNCTION_TYPE = "Aliyun::Serverless::Function";

    private final String projectPath;

    public TemplateService(String projectPath) {
        this.projectPath = projectPath;
    }

    public File getProjectRoot() {
        return new File(projectPath);
    }

    /**
     * Each function of each service in the template, in the template's order.
     */
    public List<FunctionInfo> getFunctions() throws IOException {
        Map<String, Object> template;
        // Reads template.yml as UTF-8 from the project root; an IOException is thrown when it
        // cannot be read.
        try (Reader reader = Files.newBufferedReader(new File(getProjectRoot(), TEMPLATE).toPath(), StandardCharsets.UTF_8)) {
            template = new Yaml().load(reader);
        }
        List<FunctionInfo> functions = new ArrayList<>();
        // map() turns a missing or non-map node into an empty map, so an absent Resources, Events
        // or Properties gives no entries instead of failing.
        for (Map.Entry<String, Object> service : map(template.get("Resources")).entrySet()) {
            if (!SERVICE_TYPE.equals(map(service.getValue()).get("Type"))) {
                continue;
            }
            // Functions sit directly in the service's map beside its Type and Properties; only map
            // entries whose Type is the function type are taken.
            for (Map.Entry<String, Object> function : map(service.getValue()).entrySet()) {
                Map<String, Object> resource = map(function.getValue());
                if (FUNCTION_TYPE.equals(resource.get("Type"))) {
                    String triggerType = null;
                    // Only the first event counts; SnakeYAML keeps mappings in file order, so this
                    // is the first one written.
                    for (Object event : map(resource.get("Events")).values()) {
                        triggerType = (String) map(event).get("Type");
                        break;
                    }
                    functions.add(new FunctionInfo(service.getKey(), function.getKey(), triggerType,
                            (String) map(resource.get("Properties")).get("CodeUri")));
                }
            }
        }
        return functions;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // Null, lists and scalars all give an immutable empty map.
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }
}
