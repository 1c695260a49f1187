package com.tordenix.commons.dubbo;

import java.io.File;

/**
 * The README's example, a caller of the library: generates a Maven project with a Dubbo
 * interface, provider and consumer, configured by annotations, on a ZooKeeper registry.
 * Arguments: folder groupId artifactId dubboVersion [springBootVersion]
 */
public class GenerateDubboProject {

    /**
     * Needs at least four arguments; fewer throw ArrayIndexOutOfBoundsException. A missing fifth
     * one becomes "", which means no Spring Boot.
     */
    public static void main(String[] args) throws Exception {
        DubboWizardModel model = new DubboWizardModel();
        model.setRootPath(new File(args[0]).getAbsolutePath());
        model.setGroupId(args[1]);
        model.setArtifactId(args[2]);
        model.setVersion("1.0.0-SNAPSHOT");
        // The package is groupId.artifactId, so "com.example" and "demo" give "com.example.demo".
        model.setPackageName(args[1] + "." + args[2]);
        model.setDubboVersion(args[3]);
        model.setSpringBootVersion(args.length > 4 ? args[4] : "");
        model.setJavaVersion(8);
        model.setConfigurationType(DubboWizardModel.ConfigurationType.ANNOTATION);
        model.setRegistry(DubboWizardModel.Registry.ZOOKEEPER);
        model.setHasProvider(true);
        model.setHasConsumer(true);
        model.setProjectType(ProjectType.MAVEN);
        new DubboService().generateDubboProject(model);
        System.out.println("generated " + model.getRootPath());
    }
}
