/*
 * Runs scripts on ECS instances through Cloud Assistant, using a single Aliyun SDK client built in
 * the constructor and shared by every method. The run methods follow a fixed order: confirm every
 * listed instance is Running, confirm Cloud Assistant is installed, create or reuse a command
 * whose content is Base64 text, invoke it on the instances in batches, then poll each invocation
 * once a second until no result is still Running. The run-and-delete variants always create a
 * fresh command and delete it once the results are in. Request objects come from CommandRequest
 * helpers, and SDK failures are logged and usually rethrown as CommandException.
 */
package com.tordenix.commons.ecs.service;

import com.tordenix.commons.ecs.ScriptTypeEnum;
import com.tordenix.commons.exception.CloudAssistantException;
import com.tordenix.commons.exception.CommandException;
import com.tordenix.commons.exception.EcsInstanceException;
import com.tordenix.commons.util.StringUtils;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.ecs.model.v20140526.CreateCommandResponse;
import com.aliyuncs.ecs.model.v20140526.DescribeCloudAssistantStatusResponse;
import com.aliyuncs.ecs.model.v20140526.DescribeCloudAssistantStatusResponse.InstanceCloudAssistantStatus;
import com.aliyuncs.ecs.model.v20140526.DescribeCommandsRequest;
import com.aliyuncs.ecs.model.v20140526.DescribeCommandsResponse;
import com.aliyuncs.ecs.model.v20140526.DescribeCommandsResponse.Command;
import com.aliyuncs.ecs.model.v20140526.DescribeInstancesRequest;
import com.aliyuncs.ecs.model.v20140526.DescribeInstancesResponse;
import com.aliyuncs.ecs.model.v20140526.DescribeInstancesResponse.Instance;
import com.aliyuncs.ecs.model.v20140526.DescribeInvocationResultsResponse;
import com.aliyuncs.ecs.model.v20140526.DescribeInvocationResultsResponse.Invocation;
import com.aliyuncs.ecs.model.v20140526.DescribeInvocationResultsResponse.Invocation.InvocationResult;
import com.aliyuncs.ecs.model.v20140526.InvokeCommandRequest;
import com.aliyuncs.ecs.model.v20140526.InvokeCommandResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.utils.Base64Helper;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandService {
	/**
	 * Built once in the constructor for one region and credential pair; each request still carries
	 * its own regionId argument.
	 */
	private DefaultAcsClient client = null;
	private Logger logger ;

	/**
	 * The region given here only configures the client profile; callers must still pass a regionId
	 * to every public method.
	 */
	public CommandService(String regionId, String ak, String secret) {
		DefaultProfile profile = DefaultProfile.getProfile(regionId, ak, secret);
		client = new DefaultAcsClient(profile);
		logger = LogManager.getLogger(CommandService.class);
	}
	
	/**
	 * 发送Shell的command命令给机器
	 * @param regionId 区信息
	 * @param instanceStr 机器列表
	 * @param commandStr 命令内容
	 * @param charset 命令编码
	 * @return 执行命令的结果
	 * @throws CommandException
	 * @throws EcsInstanceException
	 * @throws CloudAssistantException
	 * @throws UnsupportedEncodingException
	 * @throws ClientException
	 */
	public Map<String, List<InvocationResult>> runCommand(String regionId, String instanceStr, String commandStr, String charset) throws CommandException, EcsInstanceException, CloudAssistantException, UnsupportedEncodingException, ClientException {
		// The instance check comes first, so a stopped instance fails the call before any command
		// is created or sent.
		judgInstanceStatus(regionId, instanceStr);
		installCloudAssistant(regionId, instanceStr);
		// createCommand may return the ID of an existing command with the same Base64 content and
		// type, so repeated runs of the same text reuse one command.
		String commandId = createCommand(regionId, commandStr, ScriptTypeEnum.RUN_SHELL_SCRIPT , charset);
		List<String> invokeIdList = invokeCommand(regionId, commandId, instanceStr);
		return describeInvocation(regionId, invokeIdList);
	}
	/**
	 * 使用命令执行命令脚本，并且在执行完毕后删除
	 * @param regionId 区信息
	 * @param instanceStr 机器列表
	 * @param commandStr 命令内容
	 * @param charset 命令编码
	 * @return 执行命令的结果
	 * @throws CommandException
	 * @throws EcsInstanceException
	 * @throws CloudAssistantException
	 * @throws UnsupportedEncodingException
	 * @throws ClientException
	 */
	public Map<String, List<InvocationResult>> runAndDeleteCommand(String regionId, String instanceStr, String commandStr, String charset) throws CommandException, EcsInstanceException, CloudAssistantException, UnsupportedEncodingException, ClientException {
		judgInstanceStatus(regionId, instanceStr);
		installCloudAssistant(regionId, instanceStr);
		// A fresh command is needed here because the deleteCommand call below would otherwise
		// remove a command the user already had.
		String commandId = createOwnCommand(regionId, commandStr, ScriptTypeEnum.RUN_SHELL_SCRIPT, charset);
		List<String> invokeIdList = invokeCommand(regionId, commandId, instanceStr);
		Map<String, List<InvocationResult>> describeInvocation = describeInvocation(regionId, invokeIdList);
		// Deletion happens only after results have been collected; if polling throws, this line is
		// not reached and the created command remains.
		deleteCommand(regionId, commandId);
		return describeInvocation;
	}
	
	
	/**
	 * 用户调用命令，并且获得返回结果
	 * @param regionId 区域
	 * @param instanceStr 实例Id字符串
	 * @param commandStr 命令字符串
	 * @param type 命令类型
	 * @param charset String命令编码
	 * @return 命令返回结果
	 * @throws CommandException 
	 * @throws EcsInstanceException 
	 * @throws CloudAssistantException 
	 * @throws UnsupportedEncodingException 
	 * @throws ClientException 
	 */
	public Map<String, List<InvocationResult>> runCommand(String regionId, String instanceStr, String commandStr, ScriptTypeEnum type, String charset) throws CommandException, EcsInstanceException, CloudAssistantException, UnsupportedEncodingException, ClientException {
		judgInstanceStatus(regionId, instanceStr);
		installCloudAssistant(regionId, instanceStr);
		String commandId = createCommand(regionId, commandStr, type , charset);
		List<String> invokeIdList = invokeCommand(regionId, commandId, instanceStr);	
		return describeInvocation(regionId, invokeIdList);
	}
	/**
	 * 执行指定类型的命令，并且执行完后删除命令
	 * @param regionId 区域
	 * @param instanceStr 实例Id字符串
	 * @param commandStr  命令内容信息
	 * @param type  脚本类型
	 * @param charset  命令编码
	 * @return 命令返回结果信息
	 * @throws CommandException 
	 * @throws EcsInstanceException 
	 * @throws CloudAssistantException 
	 * @throws UnsupportedEncodingException 
	 * @throws ClientException 
	 */
	public Map<String, List<InvocationResult>> runAndDeleteCommand(String regionId, String instanceStr, String commandStr, ScriptTypeEnum type, String charset) throws CommandException, EcsInstanceException, CloudAssistantException, UnsupportedEncodingException, ClientException {
		judgInstanceStatus(regionId, instanceStr);
		installCloudAssistant(regionId, instanceStr);
		// A new command is created even when an identical one exists, so the delete below removes
		// only the command this call made.
		String commandId = createOwnCommand(regionId, commandStr, type, charset);
		List<String> invokeIdList = invokeCommand(regionId, commandId, instanceStr);
		Map<String, List<InvocationResult>> describeInvocation = describeInvocation(regionId, invokeIdList);
		deleteCommand(regionId, commandId);
		return describeInvocation;
	}
	/**
	 * Creates a command of its own for a run-and-delete, never reusing one the user already had,
	 * as it is deleted after the run.
	 */
	private String createOwnCommand(String regionId, String commandStr, ScriptTypeEnum type, String charset) throws ClientException, UnsupportedEncodingException {
		// The script text is encoded to bytes in the given charset and then Base64, the same
		// encoding createCommand compares against.
		return client.getAcsResponse(CommandRequest.createCommandRequest(regionId, Base64Helper.encode(commandStr.getBytes(charset)), type)).getCommandId();
	}
	/**
	 * 创建命令，已存在内容和类型相同的命令时直接返回其Id
	 * @param regionId 区域
	 * @param commandStr 命令内容
	 * @param type 脚本类型
	 * @param charset 编码格式
	 * @return 命令Id
	 * @throws ClientException
	 * @throws UnsupportedEncodingException
	 */
	public String createCommand(String regionId, String commandStr, ScriptTypeEnum type , String charset) throws ClientException, UnsupportedEncodingException {
		String commandId = null;
		String commandBase64 = null;
		DescribeCommandsResponse describeResponse = null;
		try{
			// The charset matters for reuse: the same text encoded as UTF-8 and as GBK gives
			// different Base64, so it would not match an existing command made with the other
			// charset.
			commandBase64 = Base64Helper.encode(commandStr.getBytes(charset));
			// Logs the byte length of the Base64 text, which is about four thirds of the encoded
			// script size, e.g. a 3-byte script gives 4 bytes.
			logger.debug(String.format("command base64 length:{%sB}", commandBase64.getBytes().length));
			// Only the commands returned by this single describe call are searched for a match; a
			// command absent from that response is not found and a new one is created.
			describeResponse = client.getAcsResponse(CommandRequest.describeCommands(regionId));
			List<Command> commands = describeResponse.getCommands();
			for (Command command : commands) {
				// Both the content and the script type must match before an existing command is
				// reused.
				if (command.getCommandContent().equals(commandBase64) && command.getType().equals(type.getValue())) {
					commandId = command.getCommandId();
					return commandId;
				}
			}
			// Reached only when no listed command matched both content and type.
			CreateCommandResponse createResponse = client.getAcsResponse(CommandRequest.createCommandRequest(regionId, commandBase64, type));
			commandId = createResponse.getCommandId();
		}  catch (ClientException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return commandId;
	}
	/**
	 * 调用命令发送给客户机执行
	 * @param regionId 区域Id
	 * @param commandId 命令ID
	 * @param instancestr 主机ID
	 * @return 调用执行命令返回的调用执行ID
	 * @throws CommandException
	 */
	private List<String> invokeCommand(String regionId, String commandId, String instancestr) throws CommandException {

		List<String> invokeIdList = new ArrayList<String>();
		// The comma-separated ID string becomes a list whose size decides whether the invocation
		// is split.
		List<String> instanceList = CommandRequest.stringToList(instancestr);
		List<List<String>> subInstanceList = null;
		// At 20 or more instances the list is split into sublists by CommandRequest.tosubList;
		// below 20 a single request covers all of them.
		if (instanceList.size() >= 20) {
			subInstanceList = CommandRequest.tosubList(instanceList);
		}
		// With no split, one invoke request is sent and the returned list holds exactly one invoke
		// ID.
		if (subInstanceList == null) {
			InvokeCommandRequest invokeCommand = CommandRequest.getInvokeCommandRequest(regionId, commandId, instanceList); 
			InvokeCommandResponse invokeResponse;
			String invokeId=null;
			try {
				invokeResponse = client.getAcsResponse(invokeCommand);
				invokeId = invokeResponse.getInvokeId();
				invokeIdList.add(invokeId);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new CommandException("command invoke exception", e);
			}
		} else {
			// Each sublist is invoked with its own request, giving one invoke ID per batch in
			// batch order; a failure stops the loop, but batches already invoked have been sent.
			for (List<String> list : subInstanceList) {
				InvokeCommandRequest invokeCommand = CommandRequest.getInvokeCommandRequest(regionId, commandId, list);
				InvokeCommandResponse invokeResponse;
				String invokeId=null;
				try {
					invokeResponse = client.getAcsResponse(invokeCommand);
					invokeId = invokeResponse.getInvokeId();
					invokeIdList.add(invokeId);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					throw new CommandException("command invoke exception", e);
				}

			}
		}

		return invokeIdList;
	}
	/**
	 * Polls each invoke ID in turn and returns a map from invoke ID to its per-instance results,
	 * as built by invokeCommand.
	 */
	private Map<String, List<InvocationResult>> describeInvocation(String regionId, List<String> invokeIdList) throws CommandException {
		Map<String, List<InvocationResult>> map = new HashMap<String, List<InvocationResult>>();
		boolean timeout = false;
		try {
			for (String invokeId : invokeIdList) {
				List<InvocationResult> invocationResults=null;
				int timeOutNumber=0;
				int maxTime=140;//轮询机器执行结果，每1s轮询一次，最多轮询140次，仍在执行则视为超时
				// The post-increment bounds polling to 140 requests; if all are used without
				// finishing, the counter ends at 141, which the check below treats as a timeout.
				while (timeOutNumber++ < maxTime) {
					boolean flag = true;
					DescribeInvocationResultsResponse resultResponse = client.getAcsResponse(CommandRequest.describeInvocationResults(regionId, invokeId));
					Invocation invocation = resultResponse.getInvocation();
					invocationResults = invocation.getInvocationResults();
					// An empty or null result list means the invocation is not reported yet, so it
					// is treated like Running and polled again after one second.
					if (invocationResults != null && invocationResults.size() != 0) {
						for (InvocationResult invocationResult : invocationResults) {
							// One instance still Running is enough to wait and re-poll the whole
							// invocation; the break leaves the inner loop after the single sleep.
							if (invocationResult.getInvokeRecordStatus().equals("Running")) {
								flag = false;
								Thread.sleep(1000);
								break;
							}
						}
						if (!flag) {
							continue;
						} else {
							break;
						}
					} else {
						Thread.sleep(1000);
						continue;
					}
				}
				// Completing on the 140th poll leaves the counter at 140, which is not a timeout;
				// only running past the limit gives 141.
				if(timeOutNumber > maxTime){
					timeout = true;
					// This exception is caught by the outer catch, which uses the timeout flag to
					// replace it with a CommandException whose message is "timeout".
					throw new CommandException();
				}
				// Results are stored only after the invocation stops running, so a later timeout
				// discards all results collected for earlier invoke IDs.
				map.put(invokeId, invocationResults);
			}
		} catch (Exception e) {
			if(timeout == true){
				throw new CommandException("timeout");
			}else{
				throw new CommandException("get describe Invocation information exception:"+e.getMessage(), e);
			}
		}
		return map;
	}
	
	/**
	 * 分页查询命令列表信息
	 * @param regionId 区域名称
	 * @param pageNum 当前页
	 * @param pageSize 每页页总大小
	 * @return 命令列表
	 * @throws CommandException
	 */
	public List<Command> describeCommands(String regionId, Long pageNum, Long pageSize) throws CommandException {
		// Page number and size are passed straight to the request builder; no range check is done
		// here.
		DescribeCommandsRequest describeCommandsRequest = CommandRequest.describeCommandsRequest(regionId, pageNum, pageSize);
		List<Command> commands = null;
		try {
			DescribeCommandsResponse describeCommandsResponse = client.getAcsResponse(describeCommandsRequest);
			commands = describeCommandsResponse.getCommands();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new CommandException("describe command information appear exception", e);
		}
		return commands;
	}
	/**
	 * 判断主机列表中，是否有不在线的机器，有则抛出异常
	 * @param regionId 区域名称
	 * @param instanceStr instanceId列表，逗号分隔
	 * @throws CommandException
	 * @throws EcsInstanceException
	 */
	public void judgInstanceStatus(String regionId, String instanceStr) throws CommandException, EcsInstanceException{
		// Only instances returned by the describe call are checked, so an ID the API does not
		// return raises no error here.
		List<Instance> instanceList = describeInstance(regionId, instanceStr);
		List<Instance> runningNotList = new ArrayList<Instance>();
		for(Instance instance : instanceList){
			// Any status other than the exact string Running, such as Stopped or Starting, counts
			// as not running.
			if(!instance.getStatus().equals("Running")){
				runningNotList.add(instance);
			}
		}
		if(runningNotList.size() != 0  && runningNotList != null){
			// The offending IDs are joined with commas; e.g. two stopped instances i-a and i-b
			// give "i-a,i-b," before the trailing comma is removed.
			StringBuffer noRunString = new StringBuffer();
			for(Instance instance : runningNotList){
				noRunString.append(instance.getInstanceId()+",");
			}
			// The list is non-empty at this point, so a trailing comma always exists to delete.
			StringBuffer buffer = noRunString.deleteCharAt(noRunString.lastIndexOf(","));
			throw new EcsInstanceException("InstanceId In:"+buffer+"  is not Running");
		}
	}
	
	/**
	 * 查询指定主机信息
	 * @param regionId 区域名称
	 * @param instanceStr instanceId列表
	 * @return 主机信息列表
	 * @throws CommandException
	 */
	private List<Instance> describeInstance(String regionId, String instanceStr) throws CommandException {
		List<String> list = StringUtils.stringToList(instanceStr);
		Gson gson = new Gson();
		// The ID list is sent as a JSON array, e.g. "i-a,i-b" becomes ["i-a","i-b"], whereas the
		// Cloud Assistant check passes the raw string.
		String instanceJson = gson.toJson(list);
		DescribeInstancesRequest describeInstanceRequest = CommandRequest.describeInstanceRequest(regionId, instanceJson);
		List<Instance> instanceList = new ArrayList<Instance>();
		try{
			DescribeInstancesResponse describeInstancesResponse = client.getAcsResponse(describeInstanceRequest);
			instanceList = describeInstancesResponse.getInstances();
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			throw new CommandException("describe instance information appear exception", e);
		}
		
		return instanceList;
	}
	
	/**
	 * 查询客户所有的命令信息
	 * @param regionId 区域名称
	 * @return 命令清单信息
	 * @throws CommandException 
	 */
	public List<DescribeCommandsResponse.Command> describeAllCommand(String regionId) throws CommandException {
		List<Command> commands = null;
		// The first page holds up to 50 commands.
		DescribeCommandsRequest describeCommandsRequest = CommandRequest.describeCommandsRequest(regionId, 1L, 50L);
		try {
			DescribeCommandsResponse describeCommandsResponse = client.getAcsResponse(describeCommandsRequest);
			commands = describeCommandsResponse.getCommands();
			// Fewer than 50 on the first page means it was the last page, so nothing more is
			// fetched.
			if (commands.size() < 50) {
			} else {
				List<Command> seCommands;
				// A full first page triggers exactly one more request for page 2, whose commands
				// are appended; pages after 2 are not requested.
				describeCommandsRequest = CommandRequest.describeCommandsRequest(regionId, 2L, 50L);
				describeCommandsResponse = client.getAcsResponse(describeCommandsRequest);
				seCommands = describeCommandsResponse.getCommands();
				for (Command command : seCommands) {
					commands.add(command);
				}
			}
		} catch(ClientException e1){
			logger.error(e1.getMessage(), e1);
			// The known timestamp error is replaced with a hint to correct the local clock and
			// time zone.
			if(!StringUtils.isBlank(e1.getMessage())){
				throw new CommandException("describe all command information appear exception:"+(e1.getMessage().contains("IllegalTimestamp : The input parameter \"Timestamp\" that is mandatory for processing this request is not supplied.")?"本机时间与标准时间偏差过大，请校正本机时区及时间设置":e1.getMessage()));
			}
			// Reached only when the ClientException message is blank, so the cause is kept but no
			// message text is added.
			throw new CommandException("describe all command information appear exception", e1);
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			// Non-SDK failures, such as a null command list, end up here with their message
			// appended.
			throw new CommandException("describe all command information appear exception:"+e.getMessage(), e);
		}
		return commands;
	}

	/**
	 * 删除指定命令
	 * @param regionId 区域ID
	 * @param commandId 命令Id
	 * @throws CommandException 命令删除异常信息
	 */
	public void deleteCommand(String regionId, String commandId) throws CommandException {
		try {
			// The response is not inspected; success is assumed when no exception is thrown.
			client.getAcsResponse(CommandRequest.deleteCommand(regionId, commandId));
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new CommandException("delete command exception", e);
		}
	}
	
	/**
	 * 检查云助手安装状态，有主机未安装时抛出异常
	 * @param regionId 区域Id
	 * @param instancestr 主机ID
	 * @throws CommandException
	 * @throws CloudAssistantException
	 */
	private void installCloudAssistant(String regionId, String instancestr) throws CommandException, CloudAssistantException {
		List<String> list = new ArrayList<String>();
		try {
			// The instance string is passed to the request builder as given, comma-separated.
			DescribeCloudAssistantStatusResponse cloudResponse = client.getAcsResponse(CommandRequest.describeCloudAssistantStatusRequest(regionId, instancestr));
			List<InstanceCloudAssistantStatus> StatusSet = cloudResponse.getInstanceCloudAssistantStatusSet();
			for (InstanceCloudAssistantStatus instanceCloudAssistantStatus : StatusSet) {
				// The status is compared as text, so only the exact value "false" marks an
				// instance as lacking Cloud Assistant.
				if (instanceCloudAssistantStatus.getCloudAssistantStatus().equals("false")) {
					list.add(instanceCloudAssistantStatus.getInstanceId());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CommandException("describe cloudassistant status information appear exception", e);
		}
		// This check sits outside the try so that CloudAssistantException reaches the caller
		// directly instead of being wrapped in CommandException.
		if (list.size() != 0) {
			throw new CloudAssistantException("cloudassistant is uninstall");
		}
	}

}
