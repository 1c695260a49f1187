/*
 * Helpers for local function debugging: building a config with the account resolved from its keys,
 * choosing a port, seeding a default event file, and freeing a port held by another process. To
 * free a port, tryKillProcessOnPort first parses the output of an OS network tool (netstat on
 * Windows, lsof elsewhere) to find the PID listening on that port, then force-kills that PID. Both
 * external commands run through zt-exec with fixed timeouts.
 */
package com.tordenix.commons.fc.fun;

import com.tordenix.commons.fc.FunDebugConstant;
import com.tordenix.commons.util.AliyunCrmUtils;
import com.tordenix.commons.util.OSInfo;
import com.tordenix.commons.util.StringUtils;
import com.aliyuncs.exceptions.ClientException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.exec.ProcessExecutor;

public class FunUtils {
  private static Logger logger = LogManager.getLogger(FunUtils.class);

  public static FunConfig createFunConfig(String ak, String sk, String regionId) {
    FunConfig funConfig = new FunConfig();
    funConfig.setAk(ak);
    funConfig.setSk(sk);
    funConfig.setRegionId(regionId);
    try {
      // The account ID is looked up remotely from the key pair, so this needs network access and
      // valid keys; a ClientException is rethrown unchecked.
      String accountId = AliyunCrmUtils.getIdentity(ak, sk);
      funConfig.setAccountId(accountId);
      return funConfig;
    } catch (ClientException e) {
      throw new RuntimeException(e);
    }
  }

  public static Integer findFreePort() {
    // Binding to port 0 makes the OS pick a free ephemeral port, which is read back before
    // try-with-resources closes the socket.
    try (ServerSocket serverSocket = new ServerSocket(0)) {
      serverSocket.setReuseAddress(true);
      return serverSocket.getLocalPort();
    } catch (IOException e) {
      logger.error("Failed to find free port", e);
      // If binding fails, the fixed default port is returned rather than an error.
      return FunDebugConstant.DEFAULT_PORT;
    }
  }

  public static boolean createEventFile(String eventFilePath) {
    File eventFile = FileUtils.getFile(eventFilePath);
    try {
      // An existing file is left untouched and still counts as success, so user edits survive
      // repeated calls.
      if (!eventFile.exists()) {
        FileUtils.touch(new File(eventFilePath));
        // Seeds a minimal placeholder JSON object as the event body.
        String eventContent = "{\n" +
                "\"key\": \"value\"\n" +
                "}";
        FileUtils.writeStringToFile(FileUtils.getFile(eventFilePath), eventContent, StandardCharsets.UTF_8);
      }
      return true;
    } catch (IOException e) {
      // Only I/O failures return false.
      return false;
    }
  }

  public static void tryKillProcessOnPort(int port) throws Exception {
    int pid = getFirstPidOnPort(port);
    // A PID of 0 means no listener was found, so nothing is killed.
    if (pid > 0) {
      killProcessByPid(pid);
    }
  }

  private static int getFirstPidOnPort(int port) throws Exception{
    // "TCP    0.0.0.0:8081           0.0.0.0:0              LISTENING       7740"
    if (OSInfo.isWindows()) {
      String cmd = "netstat -ano";
      String result = new ProcessExecutor()
              .commandSplit(cmd)
              .timeout(10, TimeUnit.SECONDS)
              .readOutput(true)
              .execute()
              .outputString();
      return Arrays.stream(result.split("\r\n"))
              .filter(StringUtils::isNotBlank)
              .map(String::trim)
              .filter(s -> {
                // match only the local address column, not foreign addresses or longer port numbers
                String[] words = s.split("\\s+");
                return words.length > 1 && words[1].endsWith(":" + port);
              })
              .mapToInt(line -> {
                try {
                  String[] words = line.split("\\s+");
                  String pidStr = words[words.length - 1];
                  return Integer.parseInt(pidStr);
                } catch (Exception e) {
                  // Lines whose last word is not a number map to 0 and are then dropped by the
                  // filter below.
                  return 0;
                }
              })
              .filter(i -> i > 0)
              .findFirst()
              .orElse(0);
    } else {
      String cmd = "lsof -i:" + port;
      String result = new ProcessExecutor()
              .commandSplit(cmd)
              .timeout(10, TimeUnit.SECONDS)
              .readOutput(true)
              .execute()
              .outputString();
      // Only rows containing LISTEN are kept, which also drops lsof's header row; the second
      // column of each row is the PID.
      return Arrays.stream(result.split("\n"))
              .filter(StringUtils::isNotBlank)
              .map(String::trim)
              .filter(line -> line.contains("LISTEN"))
              .mapToInt(line -> {
                try {
                  String[] words = line.split("\\s+");
                  String pidStr = words[1];
                  return Integer.parseInt(pidStr);
                } catch (Exception e) {
                  return 0;
                }
              })
              .filter(pid -> pid > 0)
              .findFirst()
              .orElse(0);
    }
  }

  private static void killProcessByPid(int pid) throws Exception {
    String cmd;
    if (OSInfo.isWindows()) {
      // /F and -9 both force termination without letting the process shut down gracefully.
      cmd = "taskkill /F /PID " + pid;
    } else {
      cmd = "kill -9 " + pid;
    }

    // zt-exec fails with an exception if the command exceeds the 5-second timeout, and that
    // exception propagates to the caller.
    String result = new ProcessExecutor()
            .commandSplit(cmd)
            .timeout(5, TimeUnit.SECONDS)
            .readOutput(true)
            .execute()
            .outputString();
    if (StringUtils.isNotBlank(result)) {
      logger.debug(result);
    }
  }
}
