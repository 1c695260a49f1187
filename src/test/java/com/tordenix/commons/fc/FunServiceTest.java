package com.tordenix.commons.fc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordenix.commons.fc.fun.FunService;
import com.tordenix.commons.fc.fun.FunUtils;
import com.tordenix.commons.fc.service.FunctionComputeService;
import com.tordenix.commons.log.RecordingLog;
import com.tordenix.commons.standin.CloudStandIn;
import com.aliyuncs.fc.model.FunctionMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.exec.ProcessResult;

/**
 * Runs the real fun (npm @alicloud/fun), which .ci/run installs. Its local runs need a Docker
 * engine, which these machines lack: they run to fun's own report of that.
 */
class FunServiceTest {
    private final RecordingLog log = new RecordingLog();
    private final List<String> lines = log.lines;

    @TempDir
    Path project;

    @BeforeEach
    void writeProject() throws Exception {
        // Two functions: job has no events, while web has an HTTP trigger, so a local run of web
        // starts a server.
        Files.writeString(project.resolve("template.yml"), "ROSTemplateFormatVersion: '2015-09-01'\n"
                + "Transform: 'Aliyun::Serverless-2018-04-03'\nResources:\n  demo:\n    Type: 'Aliyun::Serverless::Service'\n"
                + function("job", "") + function("web", "      Events:\n        http:\n          Type: HTTP\n"
                + "          Properties:\n            AuthType: ANONYMOUS\n            Methods: ['GET']\n"));
        for (String name : new String[]{"job", "web"}) {
            Files.createDirectories(project.resolve(name));
            Files.writeString(project.resolve(name + "/index.js"), "exports.handler = (e, c, cb) => cb(null, 'hi');\n");
        }
    }

    private static String function(String name, String events) {
        return "    " + name + ":\n      Type: 'Aliyun::Serverless::Function'\n      Properties:\n        Handler: index.handler\n"
                + "        Runtime: nodejs8\n        CodeUri: './" + name + "/'\n" + events;
    }

    @Test
    void checksAndValidatesTemplates() throws Exception {
        // No configuration and no project folder are needed to check fun and validate a template.
        FunService fun = new FunService(null, null, log);
        fun.test();
        assertFalse(fun.validate(project.resolve("template.yml").toString()).contains("ERR!"));
        // An unknown resource type makes fun call the template not valid.
        Path broken = Files.writeString(project.resolve("broken.yml"), "ROSTemplateFormatVersion: '2015-09-01'\n"
                + "Resources:\n  demo:\n    Type: 'Aliyun::Serverless::Nothing'\n");
        assertTrue(fun.validate(broken.toString()).contains("template is not valid"));
    }

    @Test
    void deploysAFunctionThatTheServiceThenLists() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.routeThisJvm();
            cloud.addAccount("ak", "1234567890");
            // The .env file in the project points fun's deploy at the CloudStandIn's endpoint.
            Files.writeString(project.resolve(".env"), "FC_ENDPOINT=" + cloud.getEndpoint() + "\n");
            FunService fun = new FunService(FunUtils.createFunConfig("ak", "sk", "cn-hangzhou"), project.toString(), log);
            // The indicator never asks to stop, so the deploy runs to its end.
            assertTrue(fun.deploy("demo", "job", () -> false).contains("service demo deploy success"));
            // the watch on the indicator ends with the process
            Predicate<Thread> watch = t -> t.getName().startsWith("fun-service-scheduled-pool");
            // Waits up to 50 × 100 ms = 5 s for the watch thread to end.
            for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(watch); i++) {
                Thread.sleep(100);
            }
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(watch));
            // The account id is masked down to its last four digits, 7890.
            assertTrue(lines.contains("info using accountId: ***********7890"), lines.toString());
            List<String> names = new FunctionComputeService("ak", "sk", "cn-hangzhou").listFunctions("demo").stream()
                    .map(FunctionMetadata::getFunctionName).collect(Collectors.toList());
            assertEquals(List.of("job"), names);
        }
    }

    @Test
    void runsFunctionsLocallyUpToFunsReportThatDockerIsMissing() throws Exception {
        FunService fun = new FunService(null, project.toString(), log);
        // The returned Future ends with the fun process; get waits up to 60 s for it.
        fun.localInvokeOrStart("demo", "job", null, null).get(60, TimeUnit.SECONDS);
        assertTrue(lines.contains("error connect ENOENT /var/run/docker.sock"), lines.toString());
        String eventFile = project.resolve("job/event.dat").toString();
        // With no event given, job/event.dat is written with a default JSON body and passed to fun
        // with -e.
        assertTrue(lines.stream().anyMatch(l -> l.matches("info open fun process command: \\S*fun local invoke demo/job -e " + eventFile)));
        assertEquals("{\n\"key\": \"value\"\n}", Files.readString(Path.of(eventFile)));

        lines.clear();
        fun.localInvokeOrStartDebug("demo", "job", FunUtils.findFreePort(), null, null, null).get(60, TimeUnit.SECONDS);
        assertTrue(lines.contains("error connect ENOENT /var/run/docker.sock"), lines.toString());

        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicBoolean started = new AtomicBoolean();
        // started is set before localInvokeOrStart returns, which the next line relies on.
        Future<ProcessResult> server = fun.localInvokeOrStart("demo", "web", cancelled::get, () -> started.set(true));
        assertTrue(started.get());
        // Waits up to 300 × 100 ms = 30 s for the server to report its port.
        for (int i = 0; i < 300 && lines.stream().noneMatch(l -> l.contains("listening on port 8000")); i++) {
            Thread.sleep(100);
        }
        // stopping fun leaves its own children (fun-local.js, fun-local-start.js) running, so they are stopped here too
        List<ProcessHandle> funProcesses = ProcessHandle.current().descendants().collect(Collectors.toList());
        try {
            assertTrue(lines.contains("info function compute app listening on port 8000!"), lines.toString());
            // Setting the flag is what stops the running fun process; fun then logs that the user
            // terminated it.
            cancelled.set(true);
            server.get(30, TimeUnit.SECONDS);
            assertTrue(lines.contains("warn fun process terminated by user"), lines.toString());
        } finally {
            funProcesses.forEach(ProcessHandle::destroy);
        }

        // A function name missing from the template throws NullPointerException.
        assertThrows(NullPointerException.class, () -> fun.localInvokeOrStart("demo", "none", null, null));
    }
}
