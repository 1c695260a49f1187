package com.tordenix.commons.function;

import java.util.Set;

/**
 * Tells how a function of a fun template is started locally.
 */
public class TriggerService {

    /**
     * fun's event trigger types other than HTTP.
     */
    private static final Set<String> EVENT_TRIGGER_TYPES = Set.of("Timer", "OSS", "Log", "RDS", "MNSTopic", "TableStore", "CDN");

    /**
     * An HTTP trigger: the function is started as a server.
     */
    public static boolean isHTTPTrigger(String triggerType) {
        // Case-sensitive: "http" is not taken as HTTP.
        return "HTTP".equals(triggerType);
    }

    /**
     * No trigger or an event trigger: the function is invoked with an event.
     */
    public static boolean isNORMALTrigger(String triggerType) {
        // A type in neither set, such as "http", makes both methods return false.
        return triggerType == null || EVENT_TRIGGER_TYPES.contains(triggerType);
    }
}
