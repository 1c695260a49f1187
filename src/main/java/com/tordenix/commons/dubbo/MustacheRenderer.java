package com.tordenix.commons.dubbo;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MustacheRenderer {

    private final Mustache.Compiler mustache;

    public MustacheRenderer(String resourcePrefix) {
        // Appends a trailing slash so template names resolve under the prefix on the classpath.
        String prefix = resourcePrefix.endsWith("/") ? resourcePrefix : resourcePrefix + "/";
        this.mustache = Mustache.compiler()
                .withLoader(
                        s -> {
                            // A missing resource gives a null stream, and the reader constructor
                            // then fails.
                            return new BufferedReader(new InputStreamReader(MustacheRenderer.class
                                    .getClassLoader().getResourceAsStream(prefix + s)));
                        })
                .escapeHTML(false);
    }

    private Template compile(String fileName) throws Exception {
        try (Reader template = mustache.loader.getTemplate(fileName)) {
            return mustache.compile(template);
        }
    }

    public String render(String fileName, Map<String, ?> model) throws Exception {
        Template template = compile(fileName);
        return template.execute(model);
    }

    /**
     * The output file takes the template's own name, which may include subdirectories.
     */
    public void render(String fileName, Map<String, ?> model, String outputPath) throws Exception {
        String result = render(fileName, model);
        FileUtils.write(new File(outputPath + File.separator + fileName), result, Charset.defaultCharset());
    }

    /**
     * Overwrites any existing file, using the platform default charset.
     */
    public void render(String fileName, Map<String, ?> model, String outputPath, String outputFileName) throws Exception {
        String result = render(fileName, model);
        FileUtils.write(new File(outputPath + File.separator + outputFileName), result, Charset.defaultCharset());
    }

}
