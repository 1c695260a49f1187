/*
 * Finds out whether a cloud instance runs Linux or Windows by running "uname -s" on it through
 * CommandService and reading the output. invokeCommand runs the command, deletes it and decodes
 * the Base64 output of the first invocation result. checkInstanceOS classifies that text. Service
 * exceptions are reported to the supplied ILog and turned into null, which the caller then treats
 * as an empty answer.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.ecs.ScriptTypeEnum;
import com.tordenix.commons.ecs.service.CommandService;
import com.tordenix.commons.exception.CloudAssistantException;
import com.tordenix.commons.exception.CommandException;
import com.tordenix.commons.exception.EcsInstanceException;
import com.tordenix.commons.exception.EcsInstanceOsException;
import com.tordenix.commons.log.ILog;
import com.tordenix.commons.resource.InformationPromptResourceBundle;
import com.tordenix.commons.resource.InformationPromptResourceProperties;
import com.aliyuncs.ecs.model.v20140526.DescribeInvocationResultsResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.utils.Base64Helper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * ECS工具类
 */
public class EcsUtils {

    private static Logger logger = LogManager.getLogger(EcsUtils.class);

    /**
     * Only two outcomes exist: anything that is not Linux is classed as Windows.
     */
    public enum OsType {
        LINUX,
        WINDOWS
    }

    /**
     * 检查Ecs类型，linux 还是windows
     *
     * @throws EcsInstanceOsException
     */
    public static OsType checkInstanceOS(CommandService commandService, String regionId, String instanceId,
            ILog message) throws EcsInstanceOsException {
        String command = "uname -s";
        try {
            String checkOS = invokeCommand(commandService, regionId, instanceId, command, message);
            // Output starting with "Linux" after trimming, e.g. "Linux\n", gives LINUX; any other
            // non-empty output gives WINDOWS. Null or empty output throws EcsInstanceOsException.
            if (StringUtils.isNotEmpty(checkOS)) {
                if (checkOS.trim().startsWith("Linux")) {
                    return OsType.LINUX;
                } else {
                    return OsType.WINDOWS;
                }
            } else {
                String msg = "use command check ecs instance os return is empty";
                throw new EcsInstanceOsException(msg);
            }

        } catch (EcsInstanceOsException e) {
            // Rethrown as is so that the generic catch below does not wrap it in a
            // RuntimeException.
            throw e;
        } catch (Exception e) {
            // Every other failure is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first result examined decides the outcome. "Finished" returns the decoded output;
     * "Failed" logs a resource message, reports it to message and throws; any other status throws
     * with the status text as its message. An empty result map falls through to null.
     */
    private static String invokeCommand(CommandService commandService, String regionId, String instanceId,
            String command, ILog message) throws Exception {
        try {
            Map<String, List<DescribeInvocationResultsResponse.Invocation.InvocationResult>> checkInstanceOS = commandService.runAndDeleteCommand(regionId,
                    instanceId, command, ScriptTypeEnum.RUN_SHELL_SCRIPT, StandardCharsets.UTF_8.name());
            for (List<DescribeInvocationResultsResponse.Invocation.InvocationResult> invocationResults : checkInstanceOS.values()) {
                for (DescribeInvocationResultsResponse.Invocation.InvocationResult result : invocationResults) {
                    if (("Finished").equals(result.getInvokeRecordStatus())) {
                        // The service returns output Base64-encoded; it is decoded as UTF-8.
                        String cmdOutput = Base64Helper.decode(result.getOutput(), StandardCharsets.UTF_8.name());
                        logger.debug(String.format("check instance os result :{%s}", cmdOutput));
                        return cmdOutput;
                    } else if (("Failed").equals(result.getInvokeRecordStatus())) {
                        String msg = InformationPromptResourceBundle.getStringMessage(
                                InformationPromptResourceProperties.DEPLOY_FILE_DOWNLOAD_TIMEOUT);
                        logger.error(msg);
                        message.error(msg);
                        throw new Exception(msg);
                    } else {
                        //其他状态，直接抛出
                        throw new Exception(result.getInvokeRecordStatus());
                    }
                }
            }
        } catch (CommandException e) {
            // The listed service exceptions are reported to message and yield null, which
            // checkInstanceOS turns into EcsInstanceOsException. The plain Exceptions thrown above
            // are not caught here and reach the caller's RuntimeException wrapper.
            String msg = InformationPromptResourceBundle.getStringMessage(
                    InformationPromptResourceProperties.DEPLOY_FILE_DOWNLOAD_TIMEOUT);
            logger.error(msg);
            message.error(e);
            return null;
        } catch (EcsInstanceException ecsIE) {
            message.error(ecsIE);
            return null;
        } catch (CloudAssistantException e) {
            String msg = InformationPromptResourceBundle.getStringMessage(
                    InformationPromptResourceProperties.DEPLOY_FILE_DOWNLOAD_FAILED) + "\n" + e.getMessage();
            logger.error(msg);
            message.error(e);
            return null;
        } catch (UnsupportedEncodingException e) {
            message.error(e);
            return null;
        } catch (ClientException e) {
            message.error(e);
            return null;
        }
        return null;
    }

}
