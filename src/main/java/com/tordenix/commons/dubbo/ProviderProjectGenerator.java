/*
 * Builds Mustache model maps from the wizard settings and renders the provider submodule from
 * templates: the service implementation plus a bootstrap or main class, a Maven or Gradle build
 * file, and the Dubbo and logging configuration. Each resolve method fills its own fresh map, so
 * keys set in one never reach another. The only shared inputs are the inherited dubboWizardModel
 * and mustacheRenderer. The registry flags (multicast, zookeeper, nacos, edas) are copied into
 * every model so each template can pick its registry block.
 */
package com.tordenix.commons.dubbo;

import com.tordenix.commons.util.ResourceLoaderUtils;
import com.tordenix.commons.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ProviderProjectGenerator extends AbstractProjectGenerator {

    public ProviderProjectGenerator(String resourcePrefix, DubboWizardModel dubboWizardModel) {
        super(resourcePrefix, dubboWizardModel);
    }

    @Override
    public void resolveCodeTemplate() throws Exception {
        // is_annotation and is_xml are always opposite values, so a template can guard
        // annotation-only and XML-only sections with plain sections.
        Map<String, Object> modle = new HashMap<>();
        boolean isSuggestAnnotation = isSuggestAnnotation();
        modle.put("is_annotation", isSuggestAnnotation);
        modle.put("is_xml", !isSuggestAnnotation);
        modle.put("provider_package_name", getProviderPackageName());
        modle.put("interface_package_name", dubboWizardModel.getPackageName());
        modle.put("is_dubbo_after_270", isDubboAfter270());
        modle.put("is_spring_boot", hasSpringBoot());
        modle.put("is_registry_multicast", dubboWizardModel.getRegistry().isMulticast());
        modle.put("is_registry_zookeeper", dubboWizardModel.getRegistry().isZookeeper());
        modle.put("is_registry_nacos", dubboWizardModel.getRegistry().isNacos());
        modle.put("is_registry_edas", dubboWizardModel.getRegistry().isEdas());


        // The package name becomes a directory path under the submodule sources root, e.g.
        // "com.acme.provider" becomes "com/acme/provider" on Unix. replaceAll takes a regex, so
        // the dot must be escaped, and backslashes in the replacement string are special, so the
        // separator is passed in escaped form.
        File outputPath = new File(getSubModuleSourcesRoot(getProviderArtifactId()) + File.separator + getProviderPackageName().replaceAll("\\.", StringUtils.escapedFileSeparator()));
        // forceMkdir also creates missing parent directories; the render calls below expect this
        // directory to exist.
        if (!outputPath.exists()) {
            FileUtils.forceMkdir(outputPath);
        }
        mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_IMPL_CODE.getResourcePath(), modle, outputPath.getAbsolutePath(), TemplateResource.PROVIDER_PROJECT_IMPL_CODE.getOutputFileName());
        // Exactly one entry class is written beside the implementation: the Spring Boot bootstrap
        // when Spring Boot is selected, otherwise the plain Application class.
        if (hasSpringBoot()) {
            mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_SPRING_BOOTSTRAP_CODE.getResourcePath(), modle, outputPath.getAbsolutePath(), TemplateResource.PROVIDER_PROJECT_SPRING_BOOTSTRAP_CODE.getOutputFileName());

        } else {
            mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_APPLICATION_CODE.getResourcePath(), modle, outputPath.getAbsolutePath(), TemplateResource.PROVIDER_PROJECT_APPLICATION_CODE.getOutputFileName());

        }
    }

    @Override
    public void resolveBuildTemplate(ProjectType projectType) throws Exception {
        // The parent, the module itself and the interface dependency all share the wizard's group
        // id and version; only the artifact ids differ.
        Map<String, Object> modle = new HashMap<>();

        modle.put("parent_group_id", dubboWizardModel.getGroupId());
        modle.put("parent_artifact_id", dubboWizardModel.getArtifactId());
        modle.put("parent_version", dubboWizardModel.getVersion());

        modle.put("group_id", dubboWizardModel.getGroupId());
        modle.put("artifact_id", getProviderArtifactId());
        modle.put("version", dubboWizardModel.getVersion());

        modle.put("interface_group_id", dubboWizardModel.getGroupId());
        modle.put("interface_artifact_id", getInterfaceArtifactId());
        modle.put("interface_version", dubboWizardModel.getVersion());

        modle.put("is_dubbo_after_260", isDubboAfter260());
        modle.put("is_dubbo_after_261", isDubboAfter261());
        modle.put("is_dubbo_after_271", isDubboAfter271());
        modle.put("is_spring_boot", hasSpringBoot());
        // spring_boot_version is only present for Spring Boot projects, so templates must not read
        // it outside the is_spring_boot section.
        if (hasSpringBoot()) {
            modle.put("spring_boot_version", dubboWizardModel.getSpringBootVersion());
        }
        // This lookup has no try/catch, so if it throws, the exception leaves the method before
        // any build file is rendered.
        DependencyVersion dependencyVersion = ResourceLoaderUtils.findAnyDependencyVersion(DependencyVersion.Dependency_TYPE.DUBBO_VERSION, dubboWizardModel.getDubboVersion());
        modle.put("dubbo_group_id", dependencyVersion.getGroupId());
        modle.put("dubbo_artifact_id", dependencyVersion.getArtifactId());
        modle.put("dubbo_version", dependencyVersion.getVersion());
        modle.put("dubbo_component_version", dubboWizardModel.getDubboVersion());
        // dubbo_component_version is the raw wizard version, while dubbo_version is the one the
        // dependency lookup resolved.
        modle.put("dubbo_component_group_id", getGroupIdByVersion());

        modle.put("need_maven_compiler_plugin", needMavenCompilerPlugin());
        modle.put("java_version", getMavenCompilerPluginJavaVersion());
        modle.put("is_registry_multicast", dubboWizardModel.getRegistry().isMulticast());
        modle.put("is_registry_zookeeper", dubboWizardModel.getRegistry().isZookeeper());
        modle.put("is_registry_nacos", dubboWizardModel.getRegistry().isNacos());
        modle.put("is_registry_edas", dubboWizardModel.getRegistry().isEdas());
        // Maven writes pom.xml and Gradle writes build.gradle into the provider submodule root;
        // any other project type throws before anything is written.
        switch (projectType) {
            case MAVEN:
                mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_POM.getResourcePath(), modle, getSubModuleRootPath(getProviderArtifactId()), TemplateResource.PROVIDER_PROJECT_POM.getOutputFileName());

                break;
            case GRADLE:
                mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_BUILD_GRADLE.getResourcePath(), modle, getSubModuleRootPath(getProviderArtifactId()), TemplateResource.PROVIDER_PROJECT_BUILD_GRADLE.getOutputFileName());

                break;
            default:
                throw new RuntimeException("there is no project type " + projectType.name() + " to be supported");
        }
    }

    @Override
    public void resolveDubboProperties() throws Exception {
        Map<String, Object> modle = new HashMap<>();
        File outputPath = new File(getSubModuleResourcesRoot(getProviderArtifactId()));

        modle.put("is_registry_multicast", dubboWizardModel.getRegistry().isMulticast());
        modle.put("is_registry_zookeeper", dubboWizardModel.getRegistry().isZookeeper());
        modle.put("is_registry_nacos", dubboWizardModel.getRegistry().isNacos());
        modle.put("is_registry_edas", dubboWizardModel.getRegistry().isEdas());


        // Three outcomes: Spring Boot writes application.properties, annotation style writes
        // dubbo.properties, and XML style writes spring/dubbo-provider.xml. The package names are
        // added only in the branches whose templates use them.
        if (hasSpringBoot()) {

            modle.put("provider_package_name", getProviderPackageName());
            modle.put("is_dubbo_spring_boot_starter_old", isDubboSpringBootStarter());
            mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_SPRING_BOOT_PROPERTIES.getResourcePath(), modle, outputPath.getAbsolutePath(), TemplateResource.PROVIDER_PROJECT_SPRING_BOOT_PROPERTIES.getOutputFileName());

        } else {
            boolean isSuggestAnnotation = isSuggestAnnotation();
            modle.put("is_annotation", isSuggestAnnotation);
            modle.put("is_xml", !isSuggestAnnotation);
            if (isSuggestAnnotation) {

                mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_PROPERTIES.getResourcePath(), modle, outputPath.getAbsolutePath(), TemplateResource.PROVIDER_PROJECT_PROPERTIES.getOutputFileName());
            } else {
                modle.put("provider_package_name", getProviderPackageName());
                modle.put("interface_package_name", dubboWizardModel.getPackageName());
                mustacheRenderer.render(TemplateResource.PROVIDER_PROJECT_XML.getResourcePath(), modle, outputPath.getAbsolutePath(), TemplateResource.PROVIDER_PROJECT_XML.getOutputFileName());

            }
        }
        // log4j.properties is rendered after every branch and reuses the same map, so it sees
        // whichever keys that branch added.
        mustacheRenderer.render(TemplateResource.PROJECT_LOG4J_PROPERTIES.getResourcePath(), modle, outputPath.getAbsolutePath(), TemplateResource.PROJECT_LOG4J_PROPERTIES.getOutputFileName());
    }


}
