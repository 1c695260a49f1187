/*
 * Shared constants for running and debugging a function locally: run and debug task titles, a
 * debug configuration name, debugger connection settings (localhost, default port 3000, sockets
 * on, server mode off, connection polling with a timeout of 3000 * 1000 computed as a long), two
 * process status strings, and three output text fragments kept as they stand in flag1 to flag3.
 */
package com.tordenix.commons.fc;

public class FunDebugConstant {

    public static final String DEBUG_CONFIGURATION_NAME = "Debug Run FC";

    public static final String DEBUG_RUN_TASK_TITLE = "FC Local Debug Invoke";

    public static final String RUN_TASK_TITLE = "FC Local Invoke";

    public static final boolean CAN_BE_CANCELLED = true;

    public static final Integer DEFAULT_PORT = 3000;

    public static final boolean POLL_CONNECTION = true;

    public static final long POLL_CONNECTION_TIMEOUT = 3000L * 1000;

    public static final boolean USE_SOCKETS = true;

    public static final boolean SERVER_MODE = false;

    public static final String HOST_NAME = "localhost";

    public static final String FUN_FINISHED = "finished fun process";

    public static final String FUN_PROCESS_ERROR = "fun process error";

    public static final String flag1 = "Debugger listening on";
    public static final String flag2 = "Downloaded newer image";
    public static final String flag3 = "skip pulling image";
}
