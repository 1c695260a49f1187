/*
 * Runs the fun command-line tool as child processes through zt-exec and reports their output to an
 * ILog. Each public method builds arguments with FunCmdBuilder and wraps them in a FunProcess,
 * which applies the FunConfig environment variables and the project directory. The caller calls
 * start and then either waits through getResultTimeout, which always destroys the process
 * afterwards, or receives the raw Future. When an Indicator is set, a per-process scheduler polls
 * it and kills the child on cancellation. MyLogOutputStream turns the redirected stdout and stderr
 * bytes into lines for the log, and local invoke and debug runs choose between start and invoke
 * from the trigger type of a template function.
 */
package com.tordenix.commons.fc.fun;

import com.tordenix.commons.function.FunctionInfo;
import com.tordenix.commons.function.TemplateService;
import com.tordenix.commons.function.TriggerService;
import com.tordenix.commons.log.ILog;
import com.tordenix.commons.log.ILogLog4jAdapter;
import com.tordenix.commons.log.Indicator;
import com.tordenix.commons.util.DebugUtils;
import com.tordenix.commons.util.Platform;
import com.tordenix.commons.util.PlatformUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.StartedProcess;

public class FunService {

    /**
     * Prints the JVM file.encoding system property to standard output.
     */
    public static void main(String[] args) {
        System.out.println(System.getProperty("file.encoding"));
    }

    /**
     * Static Log4j logger, used for the .env warning and as the target of the fallback ILog
     * adapter.
     */
    private static Logger logger = LogManager.getLogger(FunService.class);

    /**
     * Receives every command echo, output line and cancellation message of the processes started
     * here.
     */
    private final ILog iLog;
    private final String projectPath;
    private final FunConfig funConfig;
    /**
     * Built from projectPath; supplies the function list for the trigger lookups and the project
     * root for event files.
     */
    private TemplateService templateService;
    /**
     * Read once at construction; the ECLIPSE value makes the output handlers strip ANSI color
     * codes.
     */
    private Platform platform;

    /**
     * A .env file in projectPath is only logged as an error and construction continues; a null
     * iLog falls back to an adapter over the static logger.
     */
    public FunService(FunConfig funConfig, String projectPath, ILog iLog) {

        if (projectPath != null &&  new File(new File(projectPath), ".env").exists()) {
            logger.error("fun config is overridden by .env file when creating FunService");
        }

        if (iLog != null) {
            this.iLog = iLog;
        } else {
            this.iLog = new ILogLog4jAdapter(logger);
        }

        this.projectPath = projectPath;
        this.funConfig = funConfig;
        this.templateService = new TemplateService(projectPath);
        this.platform = PlatformUtils.getPlatform();
    }

    /**
     * Runs "fun help", waits at most 10 seconds, and treats output that does not begin with the
     * usage banner as a failed check; a timeout surfaces as the exception thrown by Future.get.
     */
    public void test() throws Exception {
        List<String> cmd = FunCmdBuilder.HELP.build();
        FunProcess funProcess = new FunProcess(cmd, false);
        funProcess.start();
        String result = funProcess.getResultTimeout(10).getOutput().getString();

        if (!result.startsWith("Usage: fun [options] [command]")) {
            throw new Exception("validate fun failed and " + cmd + " result is: \n" + result);
        }
    }

    /**
     * Waits without a time limit because the timeout is 0. Example: service "s" with function "f"
     * runs "fun deploy s/f"; with both null the empty argument is filtered out and plain "fun
     * deploy" runs. Output is logged live and also returned.
     */
    public String deploy(String service, String function, Indicator indicator) throws Exception {
        String resourceArg = getResourceArgument(service, function);

        List<String> cmd = FunCmdBuilder.DEPLOY.build(resourceArg);
        FunProcess funProcess = new FunProcess(cmd, true);
        funProcess.setIndicator(indicator);
        funProcess.start();

        return funProcess.getResultTimeout(0).getOutput().getString();
    }

    /**
     * Adds "-t filePath" only when a path is given; waits up to 10 seconds, and since output is
     * not redirected it is returned but not logged line by line.
     */
    public String validate(String filePath) throws Exception {
        List<String> cmd;
        if (filePath != null) {
            cmd = FunCmdBuilder.VALIDATE.build("-t", filePath);
        } else {
            cmd = FunCmdBuilder.VALIDATE.build();
        }

        FunProcess funProcess = new FunProcess(cmd, false);
        funProcess.start();

        return funProcess.getResultTimeout(10).getOutput().getString();
    }

    /**
     * 调用普通触发器函数或者启动http触发器
     *
     * @param service  service
     * @param function function
     * @param indicator indicator
     * @param startCallback startCallback
     * @return result
     * @throws Exception exception
     */
    public Future<ProcessResult> localInvokeOrStart(String service, String function,
                                                    Indicator indicator, Runnable startCallback) throws Exception {
        // Picks the first template function whose function name and service name both match; when
        // none matches, a NullPointerException is thrown.
        FunctionInfo functionInfo = templateService.getFunctions()
                                                   .stream()
                                                   .filter(info -> info.getFunctionName().equals(function)
                                                                   && info.getServiceName().equals(service))
                                                   .findFirst()
                                                   .orElseThrow(NullPointerException::new);

        // For an HTTP trigger the callback runs synchronously on the caller's thread before the
        // local server process is launched.
        if (TriggerService.isHTTPTrigger(functionInfo.getTriggerType())) {
            if (startCallback != null) {
                startCallback.run();
            }
            return localStartNonBlocking(indicator);
        } else if (TriggerService.isNORMALTrigger(functionInfo.getTriggerType())) {
            // A normal trigger first has its event file prepared by getEventFilePath, and that
            // path goes into the invoke command.
            return localInvokeNonBlocking(
                    service, function, getEventFilePath(functionInfo), indicator);
        } else {
            throw new IllegalArgumentException("wrong trigger type " + functionInfo.getTriggerType());
        }
    }

    /**
     * Normalizes codeUri by removing at most one leading ".", then at most one leading slash or
     * backslash, then at most one trailing separator. Example: "./code/" becomes "code". If that
     * path is an existing directory under the project root, event.dat goes inside it; otherwise it
     * goes at the project root.
     */
    private String getEventFilePath(FunctionInfo functionInfo) throws Exception {
        String codeUri = functionInfo.getCodeUri();

        if (codeUri.startsWith(".")) {
            codeUri = codeUri.substring(1);
        }

        if (codeUri.startsWith("/") || codeUri.startsWith("\\")) {
            codeUri = codeUri.substring(1);
        }

        if (codeUri.endsWith("/") || codeUri.endsWith("\\")) {
            codeUri = codeUri.substring(0, codeUri.length() - 1);
        }

        File codePath = new File(templateService.getProjectRoot(), codeUri);

        String eventFilePath;

        if (codePath.exists() && codePath.isDirectory()) {
            eventFilePath = codePath.getAbsolutePath() + File.separator + "event.dat";
        } else {
            eventFilePath = new File(templateService.getProjectRoot(), "event.dat").getAbsolutePath();
        }

        // FunUtils.createEventFile is called on the chosen path before the path is returned to the
        // invoke command.
        FunUtils.createEventFile(eventFilePath);

        return eventFilePath;
    }

    /**
     * 调用普通触发器函数, 阻塞调用
     *
     * @param service         service
     * @param function        function
     * @param eventFilePath   eventFilePath
     * @param indicator     indicator
     * @return result
     * @throws Exception
     */
    public String localInvoke(String service, String function, String eventFilePath, Indicator indicator) throws Exception {
        // Blocks on the future with no time limit; this path does not destroy the process
        // afterwards the way getResultTimeout does.
        Future<ProcessResult> resultFuture = localInvokeNonBlocking(service, function, eventFilePath, indicator);
        return resultFuture.get().getOutput().getString();
    }

    /**
     * 调用普通触发器函数，非阻塞调用
     *
     * @param service         service
     * @param function        function
     * @param eventFilePath   eventFilePath
     * @param indicator     indicator
     * @return result
     * @throws Exception
     */
    public Future<ProcessResult> localInvokeNonBlocking(String service, String function,
                                                        String eventFilePath, Indicator indicator) throws Exception {
        // Example: "s" and "f" give "s/f"; a function alone gives "f"; in every other case the
        // argument is empty, and build then drops it.
        String funArg;
        if (service != null && function != null) {
            funArg = service + "/" + function;
        } else if (function != null) {
            funArg = function;
        } else {
            funArg = "";
        }
        List<String> cmd = FunCmdBuilder.LOCAL.build("invoke", funArg, "-e", eventFilePath);
        FunProcess funProcess = new FunProcess(cmd, true);

        funProcess.setIndicator(indicator);
        funProcess.start();

        // Closing the child's standard input signals end of input, so a read from stdin by the
        // child ends instead of waiting for data.
        funProcess.getProcess().getOutputStream().close();
        // Returns right after launch; the caller owns waiting, and only the indicator poller stops
        // the process early.
        return funProcess.getFuture();
    }

    /**
     * 调用http触发器函数，非阻塞
     *
     * @param indicator     indicator
     * @return result
     * @throws Exception exception
     */
    public Future<ProcessResult> localStartNonBlocking(Indicator indicator) throws Exception {
        // start前尝试kill 8000端口的进程
        try {
            // A failure here is only logged at debug level, with the stack trace added in debug
            // mode, and the start continues regardless.
            FunUtils.tryKillProcessOnPort(8000);
        } catch (Exception e) {
            iLog.debug("try kill process on 8000 error");
            if (DebugUtils.isDebug()) {
                iLog.error(e);
            }
        }

        List<String> cmd = FunCmdBuilder.LOCAL.build("start");
        FunProcess funProcess = new FunProcess(cmd, true);

        funProcess.setIndicator(indicator);
        funProcess.start();

        return funProcess.getFuture();
    }

    /**
     * 本地调试函数，可能为http启动，也可能为普通函数
     *
     * @param service  service
     * @param function function
     * @param port port
     * @param indicator indicator
     * @param extraParams extraParams
     * @param startRunnable startRunnable
     * @return result
     * @throws Exception exception
     */
    public Future<ProcessResult> localInvokeOrStartDebug(String service, String function, int port,
                                                         Indicator indicator,
                                                         List<String> extraParams,
                                                         Runnable startRunnable) throws Exception {

        // Same lookup as localInvokeOrStart: the first function matching both names, otherwise a
        // NullPointerException.
        FunctionInfo functionInfo = templateService.getFunctions()
                .stream()
                .filter(info -> info.getFunctionName().equals(function)
                        && info.getServiceName().equals(service))
                .findFirst()
                .orElseThrow(NullPointerException::new);

        // Debug variant of the trigger dispatch; the port becomes the "-d" argument in both
        // branches.
        if (TriggerService.isHTTPTrigger(functionInfo.getTriggerType())) {
            if (startRunnable != null) {
                startRunnable.run();
            }
            return localStartDebug(port, indicator, extraParams);
        } else if (TriggerService.isNORMALTrigger(functionInfo.getTriggerType())) {
            return localInvokeDebug(service, function, port, getEventFilePath(functionInfo), indicator,
                    extraParams);
        } else {
            throw new IllegalArgumentException("wrong trigger type " + functionInfo.getTriggerType());
        }
    }

    /**
     * 本地调试普通函数，非阻塞
     *
     * @param service       service
     * @param function      function
     * @param port          port
     * @param eventFilePath eventFilePath
     * @param indicator     indicator
     * @param params        params
     * @return result
     * @throws Exception exception
     */
    public Future<ProcessResult> localInvokeDebug(String service, String function, int port,
                                                  String eventFilePath, Indicator indicator,
                                                  List<String> params) throws Exception {

        // Unlike localInvokeNonBlocking, the two names are joined here without any null checks.
        String funArg = service + "/" + function;
        // Example with port 3000: [fun path, "local", "invoke", "s/f", "-d", "3000", "-e", event
        // path], followed by any extra params.
        List<String> cmd = FunCmdBuilder.LOCAL.build("invoke", funArg, "-d",
                Integer.toString(port),
                "-e", eventFilePath);
        // Extra params are appended after build has already filtered blanks, so they reach the
        // command as given.
        if (params != null) {
            cmd.addAll(params);
        }

        FunProcess funProcess = new FunProcess(cmd, true);

        funProcess.setIndicator(indicator);
        funProcess.start();

        funProcess.getProcess().getOutputStream().close();
        return funProcess.getFuture();
    }

    /**
     * 本地调试http触发器函数，非阻塞
     *
     * @param port port
     * @param indicator indicator
     * @param params params
     * @return result
     * @throws Exception Exception
     */
    public Future<ProcessResult> localStartDebug(int port, Indicator indicator, List<String> params) throws Exception {
        // start前尝试kill 8000端口的进程
        try {
            FunUtils.tryKillProcessOnPort(8000);
        } catch (Exception e) {
            iLog.debug("try kill process on 8000 error");
            if (DebugUtils.isDebug()) {
                iLog.error(e);
            }
        }

        // Example with port 3000 gives [fun path, "local", "start", "-d", "3000"] before any extra
        // params.
        List<String> cmd = FunCmdBuilder.LOCAL.build("start", "-d", Integer.toString(port));

        if (params != null) {
            cmd.addAll(params);
        }

        FunProcess funProcess = new FunProcess(cmd, true);

        funProcess.setIndicator(indicator);
        funProcess.start();

        funProcess.getProcess().getOutputStream().close();

        return funProcess.getFuture();
    }

    /**
     * Maps null combinations to fun's resource argument: neither gives "", service only gives the
     * service, function only gives the function, both give "service/function".
     */
    private String getResourceArgument(String service, String function) {
        String resourceArg;
        if (service == null && function == null) {
            resourceArg = "";
        } else if (function == null) {
            resourceArg = service;
        } else if (service == null) {
            resourceArg = function;
        } else {
            resourceArg = service + "/" + function;
        }
        return resourceArg;
    }

    /**
     * Wraps one child process. As a non-static inner class it reads the outer iLog, funConfig,
     * platform and projectPath. Lifecycle: construct, optionally setIndicator, call start exactly
     * once, then use getResultTimeout or getFuture/getProcess. A null myProcess means not yet
     * started.
     */
    private class FunProcess {

        private Future<ProcessResult> resultFuture;
        private ProcessExecutor myProcessExecutor;
        private Process myProcess;
        private Indicator myIndicator;

        /**
         * Allowed only before start, because start is what sets up the cancellation poller for the
         * indicator.
         */
        private void setIndicator(Indicator myIndicator) {
            if (myProcess != null) {
                throw new RuntimeException("already started");
            }
            this.myIndicator = myIndicator;
        }

        private FunProcess(List<String> commands,
                           boolean redirectResult) throws Exception {

            // Echoes the full command, joined with spaces, before the executor is configured.
            iLog.info("open fun process command: " + StringUtils.join(commands, " "));
            // readOutput(true) keeps the output so ProcessResult.getOutput() can return it;
            // destroyOnExit kills the child when the JVM shuts down; closeTimeout caps the wait
            // for stream closing at 1 second.
            myProcessExecutor = new ProcessExecutor()
                    .readOutput(true)
                    .destroyOnExit()
                    .closeTimeout(1, TimeUnit.SECONDS)
                    .command(commands);

            // Config values are added as extra environment variables, including the access key
            // pair; without a config the child only inherits the JVM's environment.
            if (funConfig != null) {
                myProcessExecutor = myProcessExecutor.environment("ACCOUNT_ID", funConfig.getAccountId())
                        .environment("REGION", funConfig.getRegionId())
                        .environment("ACCESS_KEY_ID", funConfig.getAk())
                        .environment("ACCESS_KEY_SECRET", funConfig.getSk())
                        .environment("TIMEOUT", Integer.toString(funConfig.getTimeout()))
                        .environment("RETRIES", Integer.toString(funConfig.getRetries()));
            }

            // Redirection copies output to the log while readOutput still captures it: stdout
            // lines go to info and stderr lines go to error.
            if (redirectResult) {
                myProcessExecutor = myProcessExecutor.redirectOutputAlsoTo(new MyLogOutputStream("UTF-8") {
                    @Override
                    protected void processLine(String line) {
                        // The pattern removes ESC, "[", any digits or semicolons, then "m";
                        // example: ESC[32mok ESC[0m becomes "ok".
                        if (platform == Platform.ECLIPSE) {
                            // eclipse can't handle color code, try to remove color code
                            line = line.replaceAll("\u001B\\[[;\\d]*m", "");
                        }
                        iLog.info(line);
                    }
                })
                        .redirectErrorAlsoTo(new MyLogOutputStream("UTF-8") {
                            @Override
                            protected void processLine(String line) {
                                if (platform == Platform.ECLIPSE) {
                                    // eclipse can't handle color code, try to remove color code
                                    line = line.replaceAll("\u001B\\[[;\\d]*m", "");
                                }
                                iLog.error(line);
                            }
                        });
            }

            // The working directory is set only when projectPath is an existing directory;
            // otherwise the child runs in the JVM's current directory.
            if (projectPath != null && new File(projectPath).isDirectory()) {
                myProcessExecutor = myProcessExecutor.directory(new File(projectPath));
            }
        }

        /**
         * Rejects a second start, and refuses to spawn anything when the indicator is already
         * cancelled.
         */
        private void start() throws Exception {
            if (myProcess != null) {
                throw new Exception("already started");
            }
            if (myIndicator != null && myIndicator.isCancelled()) {
                throw new Exception("already cancelled before start process");
            }

            StartedProcess myStartedProcess;
            try {
                myStartedProcess = myProcessExecutor.start();
            } catch (Exception e) {
                // A launch failure whose message contains the system's "cannot find the file" text
                // is reported as fun not being installed; any other failure is rethrown unchanged.
                if (e.getMessage().contains("The system cannot find the file specified")) {
                    throw new Exception("fun is not installed:\n"
                            + "https://github.com/alibaba/funcraft/blob/master/docs/usage/installation-zh.md");
                }
                throw e;
            }

            // Setting myProcess marks the wrapper as started for setIndicator, start and
            // getResultTimeout.
            myProcess = myStartedProcess.getProcess();
            resultFuture = myStartedProcess.getFuture();

            if (myIndicator != null) {
                // Each process gets its own single-thread scheduler. It checks for cancellation
                // every 50 ms, first after 50 ms, and is shut down when the process ends.
                ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1,
                        new ThreadFactoryBuilder().setNameFormat("fun-service-scheduled-pool-%d").build());

                // throwing from the task stops further scheduled runs
                executor.scheduleAtFixedRate(() -> {
                    // The ScheduledFuture returned by scheduleAtFixedRate is discarded, so these
                    // thrown exceptions are reported nowhere; shutdown lets the pool thread end.
                    if (!myProcess.isAlive()) {
                        iLog.debug("fun process already terminated before cancel");
                        executor.shutdown();
                        throw new RuntimeException("fun process already terminated before cancel");
                    }
                    // On cancellation the child is killed through destroy before polling stops.
                    if (myIndicator.isCancelled()) {
                        destroy();
                        iLog.warn("fun process terminated by user");
                        executor.shutdown();
                        throw new RuntimeException("scheduled indicator task finished");
                    }
                }, 50, 50, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * A timeout above 0 waits that many seconds (for example 10 becomes get(10, SECONDS)); 0
         * or less waits indefinitely. The finally destroys the process on every exit, including a
         * TimeoutException, so the command does not keep running.
         */
        private ProcessResult getResultTimeout(int timeout) throws Exception {
            if (myProcess == null) {
                throw new Exception("not started");
            }
            try {
                if (timeout > 0) {
                    return resultFuture.get(timeout, TimeUnit.SECONDS);
                } else {
                    return resultFuture.get();
                }
            } finally {
                destroy();
            }
        }

        /**
         * Null before start; callers wait on this future themselves.
         */
        private Future<ProcessResult> getFuture() {
            return resultFuture;
        }

        /**
         * Null before start; callers use it to close the child's standard input.
         */
        private Process getProcess() {
            return myProcess;
        }

        /**
         * Requires start to have run; it asks the process to end and then forces termination.
         */
        private void destroy() {
            myProcess.destroy();
            // 再强制结束进程
            myProcess.destroyForcibly();

        }
    }

    /**
     * Turns a byte stream into text lines and passes each line to processLine, with no terminator
     * and decoded in the given charset. A CR, an LF and a CRLF each end one line. Two LFs in a row
     * end only one line, so "ab\n\ncd\n" yields "ab" and "cd", but two CRs in a row yield an extra
     * empty line. Bytes are kept until the line ends, so multibyte characters are decoded whole.
     */
    private static abstract class MyLogOutputStream extends OutputStream {

        /**
         * Initial buffer size.
         */
        private static final int INTIAL_SIZE = 132;

        private static final int CR = '\r';

        private static final int LF = '\n';

        /**
         * The internal buffer where data is stored.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(INTIAL_SIZE);

        /**
         * Remembers the last byte received
         */
        private byte lastReceivedByte;

        private String charset;

        public MyLogOutputStream(String charset) {
            this.charset = charset;
        }

        /**
         * Only the low byte of cc counts. A CR always emits the buffer, even when it is empty; an
         * LF emits it only when the previous byte was neither CR nor LF.
         */
        @Override
        public void write(int cc) throws IOException {

            byte c = (byte) cc;

            if ((c == '\n') || (c == '\r')) {
                // if we hit CR, or we hit LF and last time wasn't a CR or LF,
                // flush buffer. In all other cases, don't flush.
                // LF after a CR is ignored.
                if ((c == '\r') || ((lastReceivedByte != '\r') && (lastReceivedByte != '\n'))) {
                    processBuffer();
                }
            } else {
                buffer.write(cc);
            }

            lastReceivedByte = c;
        }

        /**
         * Emits a pending partial line; an empty buffer emits nothing here.
         */
        @Override
        public void flush() {
            // process any pending partial line
            if (buffer.size() > 0) {
                processBuffer();
            }
        }

        /**
         * Emits any remaining partial line before closing, so the last line without a terminator
         * is not lost.
         */
        @Override
        public void close() throws IOException {
            // make sure no bytes are in the buffer
            if (buffer.size() > 0) {
                processBuffer();
            }
            super.close();
        }

        /**
         * Copies each run of non-newline bytes into the buffer in one call and sends newline bytes
         * one at a time through write(int) to apply the CR/LF rules. Example: "ab\r\ncd" emits
         * "ab" at the CR, skips the LF, and keeps "cd" buffered until the next break, flush or
         * close.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {

            // find the line breaks and pass other chars through in blocks
            int offset = off;
            int blockStartOffset = off;
            int remaining = len;
            while (remaining > 0) {

                while (remaining > 0 && b[offset] != LF && b[offset] != CR) {
                    offset++;
                    remaining--;
                }
                // either end of buffer or a line separator char
                int blockLength = offset - blockStartOffset;
                if (blockLength > 0) {
                    buffer.write(b, blockStartOffset, blockLength);
                    lastReceivedByte = 0;
                }
                while (remaining > 0 && (b[offset] == LF || b[offset] == CR)) {
                    write(b[offset]);
                    offset++;
                    remaining--;
                }
                blockStartOffset = offset;
            }
        }

        /**
         * When the charset is unsupported the line is silently dropped, but the buffer is still
         * reset, so later lines are not merged with it.
         */
        private void processBuffer() {

            try {
                processLine(buffer.toString(this.charset));
            } catch (UnsupportedEncodingException ignored) {
                // ignored
            }
            buffer.reset();
        }

        /**
         * Subclass hook, called once per completed line; FunService's handlers forward each line
         * to iLog.
         */
        protected abstract void processLine(String line);

    }
}
