package com.tordenix.commons.ecs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordenix.commons.ecs.ScriptTypeEnum;
import com.tordenix.commons.exception.CloudAssistantException;
import com.tordenix.commons.exception.EcsInstanceException;
import com.tordenix.commons.log.ILog;
import com.tordenix.commons.standin.CloudStandIn;
import com.tordenix.commons.util.EcsUtils;
import com.aliyuncs.ecs.model.v20140526.DescribeInvocationResultsResponse.Invocation.InvocationResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandServiceTest {
    private static final String REGION = "cn-hangzhou";
    private static CloudStandIn cloud;
    private static CommandService service;

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = new CloudStandIn();
        cloud.routeThisJvm();
        // 21 running instances, one more than a batch of twenty, for the batching test.
        for (int i = 1; i <= 21; i++) {
            cloud.addInstance("i-" + i, "Running", true);
        }
        // One stopped instance and one without the cloud assistant, for the refusal test.
        cloud.addInstance("i-stopped", "Stopped", true);
        cloud.addInstance("i-bare", "Running", false);
        service = new CommandService(REGION, "ak", "sk");
    }

    @AfterAll
    static void stopCloud() {
        cloud.close();
    }

    /** Instance id to its status and decoded output. */
    private static Map<String, String> outputs(Map<String, List<InvocationResult>> results) {
        Map<String, String> outputs = new TreeMap<>();
        // Output arrives Base64 encoded and is decoded as UTF-8. Each value is "status output",
        // keyed by instance id.
        results.values().forEach(list -> list.forEach(r -> outputs.put(r.getInstanceId(), r.getInvokeRecordStatus() + " "
                + new String(Base64.getDecoder().decode(r.getOutput()), StandardCharsets.UTF_8))));
        return outputs;
    }

    @Test
    void runsAScriptOnEachInstance() throws Exception {
        int before = cloud.commandCount();
        // Ids may carry spaces after the commas. Both instances share one invocation, so there is
        // one entry.
        Map<String, List<InvocationResult>> results = service.runAndDeleteCommand(REGION, "i-1, i-2", "echo on $(uname -s)", "UTF-8");
        assertEquals(1, results.size());
        assertEquals(Map.of("i-1", "Finished on Linux\n", "i-2", "Finished on Linux\n"), outputs(results));
        // Run-and-delete leaves the number of commands unchanged.
        assertEquals(before, cloud.commandCount());

        // A non-zero exit is reported as Failed, not thrown.
        assertEquals(Map.of("i-3", "Failed oops\n"), outputs(service.runCommand(REGION, "i-3", "echo oops; exit 3", "UTF-8")));
        service.runCommand(REGION, "i-4", "echo oops; exit 3", "UTF-8");
        // Two runs of the same script add one command, not two: the second run reuses the first
        // one's command.
        assertEquals(before + 1, cloud.commandCount());
        // a run-and-delete of the same script leaves the command the user already had
        service.runAndDeleteCommand(REGION, "i-4", "echo oops; exit 3", "UTF-8");
        assertEquals(before + 1, cloud.commandCount());

        assertEquals(EcsUtils.OsType.LINUX, EcsUtils.checkInstanceOS(service, REGION, "i-5", ILog.LOG4J));
    }

    @Test
    void refusesStoppedInstancesAndInstancesWithoutTheAssistant() {
        EcsInstanceException stopped = assertThrows(EcsInstanceException.class,
                () -> service.runCommand(REGION, "i-1,i-stopped", "true", "UTF-8"));
        // The message lists only the instances that are not running.
        assertEquals("InstanceId In:i-stopped  is not Running", stopped.getMessage());
        assertThrows(CloudAssistantException.class, () -> service.runCommand(REGION, "i-bare", "true", "UTF-8"));
    }

    @Test
    void sendsTwentyOrMoreInstancesInBatches() throws Exception {
        String ids = IntStream.rangeClosed(1, 21).mapToObj(i -> "i-" + i).collect(Collectors.joining(","));
        Map<String, List<InvocationResult>> results = service.runAndDeleteCommand(REGION, ids, "echo batch", "UTF-8");
        // 21 instances go out as a batch of 20 and a batch of 1; sorted, the sizes are [1, 20].
        assertEquals(List.of(1, 20), results.values().stream().map(List::size).sorted().collect(Collectors.toList()));
        assertEquals(21, outputs(results).values().stream().filter("Finished batch\n"::equals).count());
    }

    @Test
    void readsTheSecondPageOfCommands() throws Exception {
        List<String> created = new ArrayList<>();
        for (int i = 0; i < 55; i++) {
            created.add(service.createCommand(REGION, "echo " + i, ScriptTypeEnum.RUN_SHELL_SCRIPT, "UTF-8"));
        }
        // Creating a command whose script already exists returns the existing id.
        assertEquals(created.get(7), service.createCommand(REGION, "echo 7", ScriptTypeEnum.RUN_SHELL_SCRIPT, "UTF-8"));
        assertEquals(cloud.commandCount(), service.describeAllCommand(REGION).size());
        // With 50 per page, page 2 holds everything after the first 50. This holds only while the
        // total stays at or below 100.
        assertEquals(cloud.commandCount() - 50, service.describeCommands(REGION, 2L, 50L).size());
        // Deleted again, so the count of commands goes back to what it was.
        for (String id : created) {
            service.deleteCommand(REGION, id);
        }
    }
}
