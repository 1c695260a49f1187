/*
 * Builds JDBC connection URLs from an RDS instance, and parses and checks comma-separated IP allow
 * lists typed into a text area. The URL builder supports only the MySQL engine. Both allow-list
 * methods normalise input the same way: they remove newlines, carriage returns and spaces, split
 * on commas and drop empty entries. The validator then checks each entry as a dotted IPv4 address
 * with an optional CIDR suffix, using validateIp for the address part.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.rds.EngineType;
import com.tordenix.commons.rds.RdsInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class RdsUtils {
    private static final String JDBC_PREFIX = "jdbc:";

    /**
     * Produces jdbc:<urlName>://<publicAddress>:<publicPort>, adding /schema only when schema is
     * not blank. For example, port 3306 and schema app end the URL in :3306/app. Any engine other
     * than MySQL throws IllegalArgumentException.
     */
    public static String getUrlFromRdsInstance(RdsInstance instance, String schema) {
        StringBuilder sb = new StringBuilder();
        sb.append(JDBC_PREFIX);
        switch (instance.getEngine()) {
            case MySQL:
                sb.append(EngineType.MySQL.urlName);
                sb.append("://");
                sb.append(instance.getPublicAddress());
                sb.append(":");
                sb.append(instance.getPublicPort());
                if (!StringUtils.isBlank(schema)) {
                    sb.append("/");
                    sb.append(schema);
                }
                return sb.toString();
            default:
                throw new IllegalArgumentException("Only MySql is Supported right now");
        }
    }


    public static List<String> getIpWhiteListFromTextArea(String textArea) {
        if (StringUtils.isBlank(textArea)) {
            return Collections.emptyList();
        }
        String s = textArea
                .replace("\n", "")
                .replace("\r", "")
                .replaceAll(" ", "");
        return Arrays.stream(s.split(",")).filter(s1 -> !s1.isEmpty()).collect(Collectors.toList());
    }

    /**
     * e.g.
     * - 203.0.113.2
     * - 203.0.113.0/24
     */
    public static List<String> validateIpWhiteListTextArea(String textArea) {
        // Returns one message per rejected entry, so an empty list means every entry passed. Blank
        // input also returns an empty list.
        if (StringUtils.isBlank(textArea)) {
            return Collections.emptyList();
        }
        List<String> errors = new ArrayList<>();
        String s = textArea
                .replace("\n", "")
                .replace("\r", "")
                .replaceAll(" ", "");
        Arrays.stream(s.split(",")).filter(s1 -> !s1.isEmpty()).forEach(ip -> {
            String[] slashArr = ip.split("/");
            if (slashArr.length > 2) {
                errors.add(ip + " has more than 2 /");
                return;
            }
            // A bad address part ends the checks for that entry, so each entry adds at most one
            // message.
            String result = validateIp(slashArr[0]);
            if (result != null) {
                errors.add(result);
                return;
            }
            if (slashArr.length == 2) {
                try {
                    int num = Integer.valueOf(slashArr[1]);
                    // The prefix must lie in 0..32, the bit width of an IPv4 address. "/33" adds
                    // the out-of-range message, while "/ab" fails parsing and adds the invalid
                    // message.
                    if (num < 0 || num > 32) {
                        errors.add(ip + "'s CIDR out of range");
                    }
                } catch (NumberFormatException e) {
                    errors.add(ip + "'s CIDR is invalid");
                }
            }
        });
        return errors;
    }

    static String validateIp(String s) {
        String[] ipArr = s.split("\\.");
        if (ipArr.length != 4) {
            return s + " length is invalid";
        }
        for (String numStr : ipArr) {
            try {
                int num = Integer.valueOf(numStr);
                if (num < 0 || num > 255) {
                    return s + " has number out of range";
                }
            } catch (NumberFormatException e) {
                return s + " has invalid character";
            }
        }
        return null;
    }

}
