/*
 * Finds the path of the fun executable by probing fixed install directories first and then each
 * PATH entry, returning null when nothing is found. detect picks the Windows or Unix search from
 * OSInfo.isWindows(), and both searches end in checkInPath. Each search keeps the first hit in an
 * AtomicReference set through compareAndSet(null, ...). The return inside each forEach lambda only
 * ends that single iteration, so later candidates are still checked, but they can no longer
 * replace the stored value. Only File.exists() is tested; the file is never run or checked for
 * execute permission.
 */
package com.tordenix.commons.fc.fun;

import com.tordenix.commons.util.OSInfo;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

class FunExecutableDetector {

    private static final List<String> UNIX_PATHS = ImmutableList.of(
            "/usr/local/bin",
            "/usr/bin"
    );
    private static final String UNIX_EXECUTABLE = "fun";

    private static final List<String> WINDOWS_PATHS = ImmutableList.of(
            "C:\\Program Files\\Alibaba\\FUN\\bin",
            "C:\\Program Files (x86)\\Alibaba\\FUN\\bin"
    );

    private static final List<String> WINDOWS_EXECUTABLES = ImmutableList.of(
            "fun.cmd",
            "fun.exe"
    );

    private static final String PATH_ENV = "PATH";

    public String detect() {
        if (OSInfo.isWindows()) {
            return detectForWindows();
        } else {
            return detectForUnix();
        }
    }

    /**
     * Tries four fixed candidates in this order: Program Files with fun.cmd, then fun.exe, then
     * Program Files (x86) with fun.cmd, then fun.exe. Only when none exists does it search PATH,
     * first for fun.cmd in every entry and then for fun.exe.
     */
    private String detectForWindows() {
        AtomicReference<String> windowsExecutablePath = new AtomicReference<>();

        WINDOWS_PATHS.stream().forEach(path -> {
            WINDOWS_EXECUTABLES.stream().forEach(executable -> {
                File file = new File(path, executable);
                if (file.exists()) {
                    windowsExecutablePath.compareAndSet(null, file.getPath());
                    return;
                }
            });
        });

        if (windowsExecutablePath.get() == null) {
            WINDOWS_EXECUTABLES.stream().forEach(executable -> {
                String result = checkInPath(executable);
                if (result != null) {
                    windowsExecutablePath.compareAndSet(null, result);
                    return;
                }
            });
        }
        return windowsExecutablePath.get();
    }


    /**
     * Checks /usr/local/bin/fun before /usr/bin/fun and falls back to the PATH search only when
     * neither exists.
     */
    private String detectForUnix() {

        AtomicReference<String> unixExecutablePath = new AtomicReference<>();

        UNIX_PATHS.stream().forEach(path -> {
            File file = new File(path, UNIX_EXECUTABLE);
            if (file.exists()) {
                unixExecutablePath.compareAndSet(null, file.getPath());
                return;
            }
        });

        if (unixExecutablePath.get() == null) {
            return checkInPath(UNIX_EXECUTABLE);
        } else {
            return unixExecutablePath.get();
        }
    }

    /**
     * Returns the first existing executableName under the PATH entries, in PATH order, or null
     * when PATH is unset or empty.
     */
    private String checkInPath(String executableName) {
        String pathEnvVar = System.getenv(PATH_ENV);

        if (StringUtils.isEmpty(pathEnvVar)) {
            return null;
        }

        AtomicReference<String> filePath = new AtomicReference<>();

        // commons-lang3 split treats each character of File.pathSeparator as a separator and drops
        // empty tokens, so an input like "a::b" yields only "a" and "b".
        String[] pathEntries = StringUtils.split(pathEnvVar, File.pathSeparator);
        Arrays.stream(pathEntries).forEach(pathEntry -> {
            File f = new File(pathEntry, executableName);
            if (f.exists()) {
                filePath.compareAndSet(null, f.getPath());
                return;
            }
        });

        return filePath.get();
    }
}
