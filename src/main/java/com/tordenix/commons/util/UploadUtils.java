/*
 * Provides helpers for remote deployment over SSH: resolving Gradle output paths, extracting file
 * names, and running commands while logging their output. The class is a singleton held by an enum
 * constant, so getInstance returns the one instance created when that enum initialises. Both
 * command methods log the raw result at debug level. They log it again at error or warn level when
 * it ends with a "Command not found." or "Permission denied." line.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.log.ILog;
import com.tordenix.commons.ssh.IConnection;
import com.tordenix.commons.ssh.sshj.SshjConnection;

import java.io.File;

public class UploadUtils {
    private UploadUtils() {
    }

    public static UploadUtils getInstance() {
        return Single.INSTANCE.getInstance();
    }

    /**
     * The JVM initialises this enum once, on its first use, and that creates the sole UploadUtils
     * instance.
     */
    enum Single {
        INSTANCE;

        private UploadUtils single = new UploadUtils();

        public UploadUtils getInstance() {
            return single;
        }
    }

    /**
     * For GRADLE builds, srcPath is treated as a directory and replaced by the absolute paths of
     * its entries, each followed by a comma. For example, a directory holding app.jar gives
     * "/.../app.jar,". For an empty directory the joined string is empty and fails the length
     * check, so the original path is kept.
     */
    public String fixGradleTargetPath(String buildType, String srcPath) {
        if ("GRADLE".equals(buildType)) {
            StringBuilder sb = new StringBuilder();
            File file = new File(srcPath);
            File[] files = file.listFiles();
            for (File f : files) {
                sb.append(f.getAbsoluteFile() + ",");
            }
            String newPath = sb.toString();
            if (newPath.length() > srcPath.length()) {
                srcPath = newPath;
            }
        }
        return srcPath;
    }

    /**
     * Returns the text after the last File.separator, or "" when there is none. On a "/" platform,
     * "/a/b/app.jar" gives "app.jar".
     */
    public String getFilename(String path) {
        int index = path.lastIndexOf(File.separator);
        if (index == -1) {
            return "";
        }
        return path.substring(index + 1);
    }

    public String executeCommand(IConnection connection, String command, ILog logger) throws Exception {
        String executeResult = connection.execute(command);
        logger.debug("execute cmd result :" + executeResult);
        // The checks need the exact CRLF ending, so output ending in "\n" alone matches neither
        // and is logged only at debug level.
        if (executeResult.endsWith("Command not found.\r\n")) {
            logger.error(executeResult);
        } else if (executeResult.endsWith("Permission denied.\r\n")) {
            logger.warn(executeResult);
        }
        return executeResult;
    }

    /**
     * Casts to SshjConnection, so any other IConnection implementation throws ClassCastException.
     * The charset is passed straight to its executeCustomCharset call.
     */
    public String executeCommandCustomCharset(IConnection connection, String curlCommand, ILog logger,String charset) throws Exception {
        SshjConnection sshjConnection = ((SshjConnection) connection);
        String executeResult = sshjConnection.executeCustomCharset(curlCommand,charset);
        logger.debug("execute cmd result :" + executeResult);
        if (executeResult.endsWith("Command not found.\r\n")) {
            logger.error(executeResult);
        } else if (executeResult.endsWith("Permission denied.\r\n")) {
            logger.warn(executeResult);
        }
        return executeResult;
    }
}
