package com.tordenix.commons.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DubboServiceTest {

    /**
     * Every model has both a provider and a consumer. Only the versions, build tool, configuration
     * style and registry differ between tests.
     */
    private static DubboWizardModel model(Path root, String dubbo, String springBoot, ProjectType type,
            DubboWizardModel.ConfigurationType configuration, DubboWizardModel.Registry registry) {
        DubboWizardModel model = new DubboWizardModel();
        model.setRootPath(root.toString());
        model.setGroupId("com.example");
        model.setArtifactId("demo");
        model.setVersion("1.0.0");
        model.setPackageName("com.example.demo");
        model.setDubboVersion(dubbo);
        model.setSpringBootVersion(springBoot);
        model.setJavaVersion(8);
        model.setConfigurationType(configuration);
        model.setRegistry(registry);
        model.setHasProvider(true);
        model.setHasConsumer(true);
        model.setProjectType(type);
        return model;
    }

    private static String read(Path root, String file) throws Exception {
        return Files.readString(root.resolve(file));
    }

    @Test
    void generatesAMavenProjectConfiguredByAnnotations(@TempDir Path root) throws Exception {
        // Goes through the README's example, so its argument order is checked as well.
        GenerateDubboProject.main(new String[]{root.toString(), "com.example", "demo", "2.7.23"});
        String pom = read(root, "pom.xml");
        assertTrue(pom.contains("<module>demo-interface</module>") && pom.contains("<module>demo-consumer</module>"), pom);
        // The expected strings hold exact newlines and indentation, so a whitespace change in the
        // templates breaks these checks.
        assertTrue(pom.contains("<artifactId>dubbo-dependencies-bom</artifactId>\n                <version>2.7.23</version>"), pom);
        assertTrue(read(root, "demo-interface/src/main/java/com/example/demo/DemoService.java").startsWith("package com.example.demo;"));
        String provider = read(root, "demo-provider/pom.xml");
        assertTrue(provider.contains("<groupId>org.apache.dubbo</groupId>\n            <artifactId>dubbo</artifactId>\n            <version>2.7.23</version>"), provider);
        assertTrue(provider.contains("<artifactId>dubbo-dependencies-zookeeper</artifactId>"), provider);
        assertTrue(read(root, "demo-provider/src/main/java/com/example/demo/provider/DemoServiceImpl.java")
                .contains("import org.apache.dubbo.config.annotation.Service;\n\n@Service\n"));
        // The ZooKeeper registry is written with its address on the local machine, port 2181.
        assertTrue(read(root, "demo-provider/src/main/resources/dubbo.properties").contains("dubbo.registry.address=zookeeper://127.0.0.1:2181\n"));
        assertTrue(Files.exists(root.resolve("demo-consumer/src/main/java/com/example/demo/consumer/DemoServiceComponent.java")));
        assertTrue(Files.exists(root.resolve("demo-consumer/src/main/resources/log4j.properties")));
    }

    @Test
    void generatesAGradleProjectConfiguredByXml(@TempDir Path root) throws Exception {
        // An empty Spring Boot version means no Spring Boot. Dubbo 2.6.x takes its artifacts from
        // the com.alibaba group.
        new DubboService().generateDubboProject(model(root, "2.6.9", "", ProjectType.GRADLE,
                DubboWizardModel.ConfigurationType.XML, DubboWizardModel.Registry.NACOS));
        // Compared whole: the modules are included in the order interface, provider, consumer.
        assertEquals("rootProject.name = 'demo'\n\ninclude 'demo-interface'\ninclude 'demo-provider'\ninclude 'demo-consumer'\n",
                read(root, "settings.gradle"));
        assertTrue(read(root, "build.gradle").contains("platform('com.alibaba:dubbo-dependencies-bom:2.6.9')"));
        assertTrue(read(root, "demo-consumer/build.gradle").contains("implementation 'com.alibaba:dubbo-registry-nacos:2.6.9'"));
        String xml = read(root, "demo-provider/src/main/resources/spring/dubbo-provider.xml");
        assertTrue(xml.contains("<dubbo:registry address=\"nacos://127.0.0.1:8848\"/>"), xml);
        assertTrue(xml.contains("<dubbo:service interface=\"com.example.demo.DemoService\" ref=\"demoService\"/>"), xml);
        // With XML configuration the implementation has no @Service, because dubbo-provider.xml
        // declares the service.
        assertFalse(read(root, "demo-provider/src/main/java/com/example/demo/provider/DemoServiceImpl.java").contains("@Service"));
        assertTrue(read(root, "demo-consumer/src/main/java/com/example/demo/consumer/Application.java").contains("spring/dubbo-consumer.xml"));
    }

    @Test
    void generatesSpringBootProjectsWithTheMatchingStarter(@TempDir Path root) throws Exception {
        // The "new" folder does not exist yet, so generation must create the root itself.
        DubboWizardModel model = model(root.resolve("new"), "2.7.23", "2.3.12.RELEASE", ProjectType.MAVEN,
                DubboWizardModel.ConfigurationType.ANNOTATION, DubboWizardModel.Registry.MULTICAST);
        model.setParentGroupId("com.example");
        model.setParentArtifactId("parent");
        model.setParentVersion("7");
        new DubboService().generateDubboProject(model);
        String pom = read(root, "new/pom.xml");
        assertTrue(pom.contains("<parent>\n        <groupId>com.example</groupId>\n        <artifactId>parent</artifactId>"), pom);
        // Dubbo 2.7.23 with Spring Boot is paired with the org.apache.dubbo starter 2.7.1.
        assertTrue(pom.contains("<groupId>org.apache.dubbo</groupId>\n            <artifactId>dubbo-spring-boot-starter</artifactId>\n"
                + "            <version>2.7.1</version>"), pom);
        assertTrue(read(root, "new/demo-provider/src/main/resources/application.properties")
                .contains("dubbo.scan.base-packages=com.example.demo.provider\ndubbo.registry.address=multicast://224.5.6.7:1234\n"));
        assertTrue(Files.exists(root.resolve("new/demo-consumer/src/main/java/com/example/demo/consumer/DubboConsumerBootstrap.java")));

        // Dubbo 2.6.9 is instead paired with the com.alibaba.boot starter 0.2.1.RELEASE.
        new DubboService().generateDubboProject(model(root.resolve("old"), "2.6.9", "2.1.4.RELEASE", ProjectType.MAVEN,
                DubboWizardModel.ConfigurationType.ANNOTATION, DubboWizardModel.Registry.EDAS));
        assertTrue(read(root, "old/pom.xml").contains("<groupId>com.alibaba.boot</groupId>\n            <artifactId>dubbo-spring-boot-starter</artifactId>\n"
                + "            <version>0.2.1.RELEASE</version>"));
        // That older starter spells the property basePackages, not base-packages.
        assertTrue(read(root, "old/demo-provider/src/main/resources/application.properties").contains("dubbo.scan.basePackages="));
    }

    @Test
    void refusesADubboVersionItDoesNotOffer(@TempDir Path root) {
        // A version outside the offered list fails the whole generation. The message names the
        // lookup key and the version.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new DubboService().generateDubboProject(model(root,
                "2.7.99", "", ProjectType.MAVEN, DubboWizardModel.ConfigurationType.XML, DubboWizardModel.Registry.ZOOKEEPER)));
        assertEquals("can't find dependency version by DUBBO_VERSION and 2.7.99", e.getMessage());
    }
}
