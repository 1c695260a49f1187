package com.tordenix.commons.dubbo;

import com.tordenix.commons.util.ResourceLoaderUtils;
import com.tordenix.commons.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Writes the consumer module: bootstrap or application code, its build file, and its Dubbo and
 * log4j configuration.
 */
public class ConsumerProjectGenerator extends AbstractProjectGenerator {

    public ConsumerProjectGenerator(String resourcePrefix, DubboWizardModel dubboWizardModel) {
        super(resourcePrefix, dubboWizardModel);
    }

    @Override
    public void resolveCodeTemplate() throws Exception {
        // The keys must match the placeholders in the consumer templates; a misspelt key renders
        // as empty or fails, depending on the renderer settings.
        Map<String, Object> modle = new HashMap<>();
        boolean isSuggestAnnotation = isSuggestAnnotation();
        modle.put("is_annotation", isSuggestAnnotation);
        modle.put("is_xml", !isSuggestAnnotation);
        modle.put("consumer_package_name", getConsumerPackageName());
        modle.put("interface_package_name", dubboWizardModel.getPackageName());
        modle.put("is_dubbo_after_270", isDubboAfter270());
        modle.put("is_spring_boot", hasSpringBoot());
        //multicast registry
        modle.put("is_registry_multicast", dubboWizardModel.getRegistry().isMulticast());

        // Package dots become directory separators, e.g. "a.b.consumer" gives a/b/consumer under
        // src/main/java.
        File outputPath = new File(getSubModuleSourcesRoot(getConsumerArtifactId()) + File.separator + getConsumerPackageName().replaceAll("\\.", StringUtils.escapedFileSeparator()));
        if (!outputPath.exists()) {
            FileUtils.forceMkdir(outputPath);
        }
        // Spring Boot gets a single bootstrap class. Otherwise a main class is written, plus a
        // component class only in annotation mode.
        if (hasSpringBoot()) {
            mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_SPRING_BOOTSTRAP_CODE.getResourcePath(),
                    modle,
                    outputPath.getAbsolutePath(),
                    TemplateResource.CONSUMER_PROJECT_SPRING_BOOTSTRAP_CODE.getOutputFileName());
        } else {
            //render the application main code
            mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_APPLICATION_CODE.getResourcePath(),
                    modle,
                    outputPath.getAbsolutePath(),
                    TemplateResource.CONSUMER_PROJECT_APPLICATION_CODE.getOutputFileName());
            if (isSuggestAnnotation) {
                //render consumer component code
                mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_COMPONENT_CODE.getResourcePath(),
                        modle,
                        outputPath.getAbsolutePath(),
                        TemplateResource.CONSUMER_PROJECT_COMPONENT_CODE.getOutputFileName());
            }
        }
    }

    @Override
    public void resolveBuildTemplate(ProjectType projectType) throws Exception {
        Map<String, Object> modle = new HashMap<>();
        //parent
        modle.put("parent_group_id", dubboWizardModel.getGroupId());
        modle.put("parent_artifact_id", dubboWizardModel.getArtifactId());
        modle.put("parent_version", dubboWizardModel.getVersion());
        //current module
        modle.put("group_id", dubboWizardModel.getGroupId());
        modle.put("artifact_id", getConsumerArtifactId());
        modle.put("version", dubboWizardModel.getVersion());
        modle.put("interface_group_id", dubboWizardModel.getGroupId());
        modle.put("interface_artifact_id", getInterfaceArtifactId());
        modle.put("interface_version", dubboWizardModel.getVersion());
        modle.put("is_dubbo_after_261", isDubboAfter261());
        modle.put("is_dubbo_after_260", isDubboAfter260());
        modle.put("is_dubbo_after_271", isDubboAfter271());
        modle.put("is_spring_boot", hasSpringBoot());
        if (hasSpringBoot()) {
            modle.put("spring_boot_version", dubboWizardModel.getSpringBootVersion());
        }
        //dependencies
        DependencyVersion dependencyVersion = ResourceLoaderUtils.findAnyDependencyVersion(DependencyVersion.Dependency_TYPE.DUBBO_VERSION, dubboWizardModel.getDubboVersion());
        modle.put("dubbo_group_id", dependencyVersion.getGroupId());
        modle.put("dubbo_artifact_id", dependencyVersion.getArtifactId());
        modle.put("dubbo_version", dependencyVersion.getVersion());
        modle.put("dubbo_component_version", dubboWizardModel.getDubboVersion());
        modle.put("dubbo_component_group_id", getGroupIdByVersion());
        modle.put("need_maven_compiler_plugin", needMavenCompilerPlugin());
        modle.put("java_version",getMavenCompilerPluginJavaVersion());
        //registry
        modle.put("is_registry_multicast", dubboWizardModel.getRegistry().isMulticast());
        modle.put("is_registry_zookeeper",dubboWizardModel.getRegistry().isZookeeper());
        modle.put("is_registry_nacos",dubboWizardModel.getRegistry().isNacos());
        modle.put("is_registry_edas",dubboWizardModel.getRegistry().isEdas());
        // Any type other than MAVEN or GRADLE throws, so a new ProjectType needs a case here.
        switch (projectType) {
            case MAVEN:
                mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_POM.getResourcePath(),
                        modle,
                        getSubModuleRootPath(getConsumerArtifactId()),
                        TemplateResource.CONSUMER_PROJECT_POM.getOutputFileName());
                break;
            case GRADLE:
                mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_BUILD_GRADLE.getResourcePath(),
                        modle,
                        getSubModuleRootPath(getConsumerArtifactId()),
                        TemplateResource.CONSUMER_PROJECT_BUILD_GRADLE.getOutputFileName());
                break;
            default:
                throw new RuntimeException("there is no project type " + projectType.name() + " to be supported");
        }
    }

    @Override
    public void resolveDubboProperties() throws Exception {
        Map<String, Object> modle = new HashMap<>();

        // Created first so every later render has an existing resources directory.
        File outputPath = new File(getSubModuleResourcesRoot(getConsumerArtifactId()));

        //registry
        modle.put("is_registry_multicast", dubboWizardModel.getRegistry().isMulticast());
        modle.put("is_registry_zookeeper",dubboWizardModel.getRegistry().isZookeeper());
        modle.put("is_registry_nacos",dubboWizardModel.getRegistry().isNacos());
        modle.put("is_registry_edas",dubboWizardModel.getRegistry().isEdas());
        // Spring Boot writes a single properties file. Otherwise annotation mode writes properties
        // and XML mode writes the consumer XML, which needs both package names.
        if (hasSpringBoot()) {
            modle.put("is_dubbo_spring_boot_starter_old", isDubboSpringBootStarter());
            mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_SPRING_BOOT_PROPERTIES.getResourcePath(),
                    modle,
                    outputPath.getAbsolutePath(),
                    TemplateResource.CONSUMER_PROJECT_SPRING_BOOT_PROPERTIES.getOutputFileName());
        } else {
            boolean isSuggestAnnotation = isSuggestAnnotation();
            modle.put("is_annotation", isSuggestAnnotation);
            modle.put("is_xml", !isSuggestAnnotation);
            if (isSuggestAnnotation) {
                mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_PROPERTIES.getResourcePath(),
                        modle,
                        outputPath.getAbsolutePath(),
                        TemplateResource.CONSUMER_PROJECT_PROPERTIES.getOutputFileName());
            } else {
                //render xml
                modle.put("consumer_package_name", getConsumerPackageName());
                modle.put("interface_package_name", dubboWizardModel.getPackageName());
                mustacheRenderer.render(TemplateResource.CONSUMER_PROJECT_XML.getResourcePath(),
                        modle,
                        outputPath.getAbsolutePath(),
                        TemplateResource.CONSUMER_PROJECT_XML.getOutputFileName());
            }
        }
        // The log4j file is written for every branch and reuses the same model.
        mustacheRenderer.render(TemplateResource.PROJECT_LOG4J_PROPERTIES.getResourcePath(),
                modle,
                outputPath.getAbsolutePath(),
                TemplateResource.PROJECT_LOG4J_PROPERTIES.getOutputFileName());
    }
}
