/*
 * Each constant holds one fun subcommand and builds the argument list to run it: the detected fun
 * executable path, then the subcommand, then the caller's parameters, dropping any entry
 * StringUtils.isNotBlank rejects. FunExecutableDetector probes the file system again on every
 * build call, and when nothing is found a RuntimeException is thrown instead of a list being
 * returned.
 */
package com.tordenix.commons.fc.fun;

import com.tordenix.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public enum FunCmdBuilder {
    HELP("help"),
    VALIDATE("validate"),

    INIT("init"),

    INSTALL("install"),

    BUILD("build"),

    LOCAL("local"),

    EDGE("edge"),

    DEPLOY("deploy");

    public final String cmd;

    FunCmdBuilder(String cmd) {
        this.cmd = cmd;
    }

    public List<String> build(String... params) {
        List<String> list = new ArrayList<>();
        list.add(getFunExecName());
        list.add(cmd);
        list.addAll(Arrays.asList(params));
        // Example: DEPLOY.build("") yields [executable path, "deploy"], because the empty argument
        // is filtered out here.
        list = list.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());

        return list;
    }

    private static String getFunExecName() {
        FunExecutableDetector funExecutableDetector = new FunExecutableDetector();

        Optional<String> opt = Optional.ofNullable(funExecutableDetector.detect());
        return opt.orElseThrow(() -> new RuntimeException(
                "can't find fun executable in system path\n"
                + "https://github.com/alibaba/funcraft/blob/master/docs/usage/installation-zh.md"));
    }
}
