package com.tordenix.commons.sca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordenix.commons.sca.entity.BuildTypeParam;
import com.tordenix.commons.sca.entity.DependencyItem;
import com.tordenix.commons.sca.entity.DependencyParam;
import com.tordenix.commons.sca.entity.GeneratorModel;
import com.tordenix.commons.sca.entity.Link;
import com.tordenix.commons.sca.entity.ScaMetadata;
import com.tordenix.commons.sca.entity.Type;
import com.tordenix.commons.standin.StarterStandIn;
import com.tordenix.commons.util.ExtendParamsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own, whose hosts file maps start.aliyun.com to this machine (see pom.xml).
 */
class ScaServiceTest {

    private static List<String> links(List<Link> links) {
        return links.stream().map(l -> l.getTitle() + " " + l.getHref()).collect(Collectors.toList());
    }

    @Test
    void readsTheMetadataAndGeneratesAProject(@TempDir Path dir) throws Exception {
        // Answers the requests for start.aliyun.com, which the hosts file sends to this machine.
        try (StarterStandIn starter = new StarterStandIn()) {
            ScaService sca = new ScaService();
            ScaMetadata metadata = sca.getProjectMetadata();
            assertEquals(Type.ACTION, metadata.getType().getType());
            // The first build type is the Maven project. Its action, /starter.zip, is the download
            // path the model uses.
            BuildTypeParam mavenProject = metadata.getType().getValues().iterator().next();
            assertEquals("maven-project /starter.zip", mavenProject.getId() + " " + mavenProject.getAction());
            assertEquals("com.example", metadata.getGroupId().getDefaultValue());
            assertEquals(List.of("Web", "Alibaba Cloud", "Developer Tools"),
                    metadata.getDependencies().getValues().stream().map(DependencyItem::getName).collect(Collectors.toList()));

            String boot = metadata.getBootVersion().getDefaultValue();
            // The first dependency of the first group, Web.
            DependencyParam web = metadata.getDependencies().getValues().iterator().next().getValues().iterator().next();
            // The boot version is put into each link, so the expected links are built from it too.
            assertEquals(List.of("Reference Doc https://docs.spring.io/spring-boot/docs/" + boot + "/reference/htmlsingle/#web"),
                    links(web.getReferenceLinks(boot)));
            assertEquals(List.of("Getting started with Spring Web https://spring.io/guides/gs/web/",
                    "Tutorial of Spring Web https://spring.io/guides/tutorials/web/"), links(web.getGuideLinks(boot)));
            assertEquals(List.of("Other https://github.com/spring-projects/spring-boot/tree/v" + boot + "/samples/web"),
                    links(web.getOtherLinks(boot)));

            GeneratorModel model = new GeneratorModel();
            model.setAction(mavenProject.getAction());
            model.setType(mavenProject.getId());
            model.setLanguage("java");
            model.setJavaVersion("17");
            model.setPackaging("jar");
            model.setBootVersion(boot);
            model.setGroupId("com.example");
            model.setArtifactId("shop");
            model.setName("shop");
            model.setDescription("A shop & more");
            model.setPackageName("com.example.shop");
            model.setDependencies(List.of("web", "nacos-discovery"));
            // A file left from an earlier download must be replaced by the new one.
            Files.writeString(dir.resolve("project.zip"), "an earlier download");
            // After writeParams the user agent is "CloudToolkit" plus the version,
            // "CloudToolkit9.9.9". After clean it is the HTTP client's own.
            ExtendParamsUtils.writeParams("9.9.9");
            File project = sca.generateProject(model, dir.toString());
            assertEquals("CloudToolkit9.9.9", starter.getLastUserAgent());
            try (ZipFile zip = new ZipFile(project)) {
                String pom = new String(zip.getInputStream(zip.getEntry("project/pom.xml")).readAllBytes(), StandardCharsets.UTF_8);
                // The description's "&" has to be escaped as "&amp;" in the pom.
                assertTrue(pom.contains("<version>" + boot + "</version>") && pom.contains("<artifactId>shop</artifactId>")
                        && pom.contains("<java.version>17</java.version>") && pom.contains("A shop &amp; more"), pom);
                assertTrue(pom.contains("<artifactId>spring-boot-starter-web</artifactId>")
                        && pom.contains("<artifactId>spring-cloud-starter-alibaba-nacos-discovery</artifactId>"), pom);
                assertTrue(zip.getEntry("project/src/main/java/com/example/shop/ShopApplication.java") != null);
            }

            ExtendParamsUtils.clean();
            sca.generateProject(model, dir.toString());
            assertTrue(starter.getLastUserAgent().startsWith("Apache-HttpClient"), starter.getLastUserAgent());
            // A null model is refused with this message before any download.
            assertEquals("GeneratorModel is null", assertThrows(RuntimeException.class,
                    () -> sca.generateProject(null, dir.toString())).getMessage());
        }
    }
}
