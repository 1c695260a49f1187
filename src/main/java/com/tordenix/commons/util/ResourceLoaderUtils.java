/*
 * Reads dependency version catalogs stored as JSON classpath resources and queries them.
 * loadResource2String reads a resource into one string. loadDependencyInfo parses that string with
 * Gson into DependencyVersion objects, using the resource path supplied by the dependency type.
 * The other two methods build on that list: one collects the distinct version strings and the
 * other finds a single entry by version.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.dubbo.DependencyVersion;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ResourceLoaderUtils {

    /**
     * Matches versions case-insensitively and returns the first match in catalog order. Loading
     * errors propagate unchanged. A failure inside the search, such as no match making get throw,
     * is rethrown as a RuntimeException naming the type and version.
     */
    public static DependencyVersion findAnyDependencyVersion(final DependencyVersion.Dependency_TYPE dependencyType, final String version) throws Exception {
        List<DependencyVersion> dependencyVersions = loadDependencyInfo(dependencyType);
        try {
            return dependencyVersions.stream().filter(new Predicate<DependencyVersion>() {
                @Override
                public boolean test(DependencyVersion dubboVersion) {
                    return dubboVersion.getVersion().equalsIgnoreCase(version);
                }
            }).findFirst().get();
        } catch (Exception e) {
            throw new RuntimeException("can't find dependency version by " + dependencyType.name() +" and " + version);
        }
    }


    public static List<DependencyVersion> loadDependencyInfo(final DependencyVersion.Dependency_TYPE dependencyType) throws IOException {
        return (new GsonBuilder()).create().fromJson(loadResource2String(dependencyType.getResourcePath()),
                new TypeToken<List<DependencyVersion>>() {
                }.getType());
    }

    /**
     * Collecting into a set drops duplicate versions and catalog order, so the result has no
     * defined iteration order.
     */
    public static Set<String> loadDependencyVersions(final DependencyVersion.Dependency_TYPE dependencyType) throws IOException {
        List<DependencyVersion> dependencyVersions = loadDependencyInfo(dependencyType);
        return dependencyVersions.stream().map(dependencyVersion -> dependencyVersion.getVersion()).collect(Collectors.toSet());
    }

    /**
     * Joins lines with no separator, so this suits JSON but not line-oriented text. A missing
     * resource gives a null stream, and the reader constructor then throws.
     */
    public static String loadResource2String(String resourcePath) throws IOException {
        StringBuilder result = new StringBuilder();
        // Class loader lookups take paths relative to the classpath root without a leading slash,
        // unlike Class.getResourceAsStream.
        InputStream inputStream = ResourceLoaderUtils.class.getClassLoader().getResourceAsStream(resourcePath);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            result.append(line);
        }
        bufferedReader.close();
        return result.toString();
    }
}
