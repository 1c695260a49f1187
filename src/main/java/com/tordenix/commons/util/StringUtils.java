package com.tordenix.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The commons-lang3 string helpers (isEmpty, isBlank and their negations), plus the few this
 * library adds.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Drops spaces, tabs and line breaks, e.g. "GBK\r\n" gives "GBK". Null gives "".
     */
    public static String replaceBlank(String str) {
        return str == null ? "" : str.replaceAll("\\s", "");
    }

    /**
     * The platform file separator as a regex, for split and replaceAll.
     */
    public static String escapedFileSeparator() {
        // On Windows this gives "\\\\", which a regex reads as one literal backslash; "/" needs no
        // escape.
        return "\\".equals(File.separator) ? "\\\\" : File.separator;
    }

    /**
     * Comma-separated ids to a list, each trimmed, empty ones dropped: "i-a, i-b," gives [i-a, i-b].
     */
    public static List<String> stringToList(String str) {
        if (str == null) {
            return new ArrayList<>();
        }
        // Empty parts from split are dropped by the filter, e.g. "a,,b" gives [a, b].
        return Arrays.stream(str.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
