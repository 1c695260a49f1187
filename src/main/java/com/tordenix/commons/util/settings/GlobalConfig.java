/*
 * Wraps one JVM system property as a typed setting: getValue reads the property named by key and
 * parses it with valueLoader, and setValue formats a value with valueWriter and stores it, so
 * later reads in the same JVM see it.
 */
package com.tordenix.commons.util.settings;

import java.util.Objects;
import java.util.function.Function;

public final class GlobalConfig<T> {
    public final String key;
    public final T defaultValue;
    public final Function<String, T> valueLoader;
    public final Function<T, String> valueWriter;

    GlobalConfig(String key, T defaultValue, Function<String, T> valueLoader, Function<T, String> valueWriter) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.valueLoader = valueLoader;
        this.valueWriter = valueWriter;
    }

    GlobalConfig(String key, T defaultValue, Function<String, T> valueLoader) {
        this(key, defaultValue, valueLoader, Objects::toString);
    }

    public T getValue() {
        var valueStr = System.getProperty(key);
        if (valueStr == null) {
            return defaultValue;
        }
        try {
            return valueLoader.apply(valueStr);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public void setValue(T t) {
        System.setProperty(key, valueWriter.apply(t));
    }
}
