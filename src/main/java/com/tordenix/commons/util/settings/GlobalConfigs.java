/*
 * Declares the shared settings as static GlobalConfig constants, each naming a system property, a
 * default and a parser; most write back with toString. ALL_TYPES gathers four of them, leaving out
 * PostmanSettings.
 */
package com.tordenix.commons.util.settings;

import com.tordenix.commons.ssh.SshLibrary;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class GlobalConfigs {
    private static final Gson gson = new GsonBuilder().create();

    public static final GlobalConfig<SshLibrary> CurrentSshLibrary =
            new GlobalConfig<>("ACT_CUR_SSH_LIBRARY", SshLibrary.SSHJ, SshLibrary::valueOf);

    /**
     * Boolean.valueOf never throws: only "true", in any letter case, gives true, so any other text
     * reads as false.
     */
    public static final GlobalConfig<Boolean> UseNewDockerSdk =
            new GlobalConfig<>("ACT-UseNewDockerSdk", false, Boolean::valueOf);

    public static final GlobalConfig<Boolean> IsDebugMode =
            new GlobalConfig<>("ACT_IS_DEBUG", false, Boolean::valueOf);

    public static final GlobalConfig<Integer> GlobalTimeout =
            new GlobalConfig<>("ACT_CONNECT_TIMEOUT", 2000, Integer::parseInt);

    /**
     * Stored as Base64 of the JSON text, using the platform default charset both ways; bad Base64
     * or JSON makes getValue return the one default instance created here.
     */
    public static final GlobalConfig<PostmanSettings> PostmanSettings =
            new GlobalConfig<>("POSTMAN_SETTINGS", new PostmanSettings(),
                    s -> gson.fromJson(new String(Base64.getDecoder().decode(s)), PostmanSettings.class),
                    (settings -> Base64.getEncoder().encodeToString(gson.toJson(settings).getBytes())));

    public static final List<GlobalConfig<?>> ALL_TYPES =
            Arrays.asList(UseNewDockerSdk, IsDebugMode, GlobalTimeout, CurrentSshLibrary);
}
