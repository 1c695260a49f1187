/*
 * Reads and writes the global connection timeout held in the GlobalTimeout setting, with both
 * calls synchronized on this class.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.util.settings.GlobalConfigs;

public class ConnectTimeUtils {
    /**
     * 获取连接超时配置
     *
     * @return 超时
     */
    public static synchronized int getConnectTimeout() {
        // intValue drops any fraction the stored value carries.
        return GlobalConfigs.GlobalTimeout.getValue().intValue();
    }

    public static synchronized void setConnectTimeout(int num) {
        GlobalConfigs.GlobalTimeout.setValue(num);
    }
}
