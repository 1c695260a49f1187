/*
 * Logs the host IDE and plugin versions by looking up IDE-specific classes at runtime through
 * reflection. This way the commons code compiles without either IDE's classes and works under
 * whichever one is present.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.log.ILog;

public class PluginEnvUtils {

    private static final String ECLIPSE_TOOLKITACTIVATOR_URL = "com.tordenix.eclipse.core.ToolkitActivator";
    private static final String IDEA_PLUGINUTILS_URL = "com.tordenix.intellij.util.PluginUtils";

    /**
     * Print plugin Environment Versions
     * param: ILog log Target to which need to print
     * param: String flag Flag Word ['eclipse','intellij']
     */
    public static void printEnvVersion(ILog log, String flag) {
        // For "eclipse" the versions are read from static fields; for "intellij" they come from
        // static methods, hence invoke(null). Any other flag logs a not-found line. Any reflection
        // failure is logged as a warning with only its message.
        try {
            if ("eclipse".equals(flag)) {
                Class<?> toolkitActivatorClass = Class.forName(ECLIPSE_TOOLKITACTIVATOR_URL);
                log.info("IDE Version:" + toolkitActivatorClass.getField("ECLIPSE_VERSION").get(toolkitActivatorClass));
                log.info("Alibaba Cloud Toolkit Version:" + toolkitActivatorClass.getField("MYSELF_VERSION").get
                        (toolkitActivatorClass));
            } else if ("intellij".equals(flag)) {
                Class<?> pluginUtilsClass = Class.forName(IDEA_PLUGINUTILS_URL);
                log.info("IDE Version:" + pluginUtilsClass.getMethod("getIdeVersion").invoke(null));
                log.info("Alibaba Cloud Toolkit Version:" + pluginUtilsClass.getMethod("getPluginVersion").invoke
                        (null));
            } else {
                log.info("EnvVersion Not Found");
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }
}
