package com.tordenix.commons.util.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordenix.commons.log.RecordingLog;
import com.tordenix.commons.ssh.SshLibrary;
import com.tordenix.commons.ssh.SshUtils;
import com.tordenix.commons.util.ConnectTimeUtils;
import com.tordenix.commons.util.DebugUtils;
import com.tordenix.commons.util.ExtendParamsUtils;
import com.tordenix.commons.util.Platform;
import com.tordenix.commons.util.PlatformUtils;
import com.tordenix.commons.util.PluginEnvUtils;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsTest {

    @AfterEach
    void clearProperties() {
        // Settings are system properties, which last for the whole JVM, so each key is cleared
        // after every test.
        for (GlobalConfig<?> config : GlobalConfigs.ALL_TYPES) {
            System.clearProperty(config.key);
        }
        // This key is cleared on its own as well.
        System.clearProperty(GlobalConfigs.PostmanSettings.key);
        // Values passed along the thread are cleared too.
        ExtendParamsUtils.clean();
    }

    @Test
    void storesSettingsAsSystemProperties() {
        // 2000 ms is the default.
        assertEquals(2000, ConnectTimeUtils.getConnectTimeout());
        ConnectTimeUtils.setConnectTimeout(5000);
        assertEquals(5000, GlobalConfigs.GlobalTimeout.getValue());
        // A value that does not parse falls back to the default instead of throwing.
        System.setProperty(GlobalConfigs.GlobalTimeout.key, "abc");
        assertEquals(2000, ConnectTimeUtils.getConnectTimeout());

        assertFalse(DebugUtils.isDebug());
        GlobalConfigs.IsDebugMode.setValue(true);
        assertTrue(DebugUtils.isDebug());

        assertEquals(SshLibrary.SSHJ, SshUtils.currentSshLibrary());
        SshUtils.setCurrentSshLibrary(SshLibrary.JSCH);
        assertEquals(SshLibrary.JSCH, GlobalConfigs.CurrentSshLibrary.getValue());
        // An unknown library name reads as SSHJ at both accessors.
        System.setProperty(GlobalConfigs.CurrentSshLibrary.key, "putty");
        assertEquals(SshLibrary.SSHJ, SshUtils.currentSshLibrary());
        assertEquals(SshLibrary.SSHJ, GlobalConfigs.CurrentSshLibrary.getValue());
    }

    @Test
    void keepsPostmanSettingsAsEncodedJson() {
        GlobalConfigs.PostmanSettings.setValue(new PostmanSettings());
        // Stored as Base64 text.
        assertTrue(System.getProperty(GlobalConfigs.PostmanSettings.key).matches("[A-Za-z0-9+/=]+"));
        assertNotNull(GlobalConfigs.PostmanSettings.getValue());
        // A value that cannot be decoded gives the default instead of throwing.
        System.setProperty(GlobalConfigs.PostmanSettings.key, "%%%");
        assertEquals(GlobalConfigs.PostmanSettings.defaultValue, GlobalConfigs.PostmanSettings.getValue());
    }

    @Test
    void passesAValueAlongTheThread() throws InterruptedException {
        ExtendParamsUtils.writeParams("1.2");
        assertEquals("1.2", ExtendParamsUtils.readParams(String.class));
        // Reading as another type gives null rather than a cast error.
        assertNull(ExtendParamsUtils.readParams(Integer.class));
        String[] other = new String[1];
        // Another thread sees null, since the value belongs to the writing thread.
        Thread thread = new Thread(() -> other[0] = ExtendParamsUtils.readParams(String.class));
        thread.start();
        thread.join();
        assertNull(other[0]);
        ExtendParamsUtils.clean();
        assertNull(ExtendParamsUtils.readParams(String.class));
    }

    @Test
    void tellsThePluginEnvironment() {
        assertEquals(Platform.ECLIPSE, PlatformUtils.getPlatform());
        RecordingLog log = new RecordingLog();
        PluginEnvUtils.printEnvVersion(log, "vim");
        PluginEnvUtils.printEnvVersion(log, "eclipse");
        // An unknown name logs info; the known name logs a warning naming the class it looked for.
        assertEquals(List.of("info EnvVersion Not Found", "warn com.tordenix.eclipse.core.ToolkitActivator"), log.lines);
    }
}
