/*
 * Formats command output and results for console display, each content line prefixed with the log
 * level's alignment text. Instances come from an enum-held singleton, and formatResultLog builds
 * on formatCommandLog.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.log.ILogLevelEnum;

public class LogUtils {

    private LogUtils() {

    }

    /**
     * 创建一个单例工具类
     */
    public static LogUtils getInstance() {
        return Single.INSTANCE.getInstance();
    }

    /**
     * Enum initialisation creates the single instance once, thread-safely, the first time Single
     * is used.
     */
    enum Single {
        INSTANCE;

        private LogUtils single;

        Single() {
            this.single = new LogUtils();
        }

        public LogUtils getInstance() {
            return single;
        }
    }

    private static final String CHANGE_LINE = "\n";

    /**
     * 格式化命令控制台显示
     */
    public String formatCommandLog(ILogLevelEnum logLevel, String prefix, String logContent) {
        // Output is the prefix, a blank line, then each content line with the level's align text
        // in front. Example: prefix "Result: " and content "a\nb" give "Result: \n\n" + align +
        // "a\n" + align + "b\n". Null content throws IllegalArgumentException.
        String align = logLevel.getAlign();
        StringBuilder result = new StringBuilder(prefix + CHANGE_LINE);
        if (logContent != null) {
            result.append(CHANGE_LINE);
            String[] split = logContent.split("\n");
            for (int i = 0; i < split.length; i++) {
                String line = align + split[i] + CHANGE_LINE;
                result.append(line);
            }
            return result.toString();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 格式化命令执行结果显示
     */
    public String formatResultLog(ILogLevelEnum logLevel, String logContent, String finishedTime) {
        String result = formatCommandLog(logLevel, "Result: ", logContent);
        // Adds a line break, the level's show text and the finish time after the formatted
        // content.
        result = result + CHANGE_LINE + logLevel.getShow() + "Finished at: " + finishedTime;
        return result;
    }

}
