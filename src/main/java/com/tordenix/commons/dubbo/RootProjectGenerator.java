/*
 * Renders the parent build files at the wizard's root path; no source code is generated here. The
 * model lists the interface, provider and consumer modules, with flags saying whether provider and
 * consumer were chosen. It adds the Dubbo BOM coordinates when isDubboAfter261 holds, and the
 * Dubbo and starter coordinates when Spring Boot is used. Parent coordinates are added only when
 * the project is itself a module.
 */
package com.tordenix.commons.dubbo;

import com.tordenix.commons.TwoTuple;
import com.tordenix.commons.util.ResourceLoaderUtils;

import java.util.HashMap;
import java.util.Map;

public class RootProjectGenerator extends AbstractProjectGenerator {
    public RootProjectGenerator(String resourcePrefix, DubboWizardModel dubboWizardModel) {
        super(resourcePrefix, dubboWizardModel);
    }


    /**
     * The root project holds only build files, so there is nothing to render here.
     */
    @Override
    public void resolveCodeTemplate() throws Exception {

    }

    @Override
    public void resolveBuildTemplate(ProjectType projectType) throws Exception {
        Map<String, Object> modle = new HashMap<>();
        modle.put("group_id", dubboWizardModel.getGroupId());
        modle.put("artifact_id", dubboWizardModel.getArtifactId());
        modle.put("version", dubboWizardModel.getVersion());

        modle.put("dubbo_demo_interface_artifact_id", getInterfaceArtifactId());
        modle.put("is_provider_creation", dubboWizardModel.isHasProvider());
        // Provider and consumer artifact ids are always set; templates use is_provider_creation
        // and is_consumer_creation to decide whether those modules are listed.
        modle.put("dubbo_demo_provider_artifact_id", getProviderArtifactId());
        modle.put("is_consumer_creation", dubboWizardModel.isHasConsumer());
        modle.put("dubbo_demo_consumer_artifact_id", getConsumerArtifactId());
        modle.put("is_dubbo_after_261", isDubboAfter261());
        modle.put("need_maven_compiler_plugin", needMavenCompilerPlugin());
        modle.put("java_version", getMavenCompilerPluginJavaVersion());
        if (isDubboAfter261()) {
            // A failing BOM lookup is tolerated here, so the root build file is still written
            // without those keys.
            try {
                DependencyVersion dependencyVersion = ResourceLoaderUtils.findAnyDependencyVersion(DependencyVersion.Dependency_TYPE.DUBBO_DEPENDENCIES, dubboWizardModel.getDubboVersion());
                modle.put("dubbo_dependencies_group_id", dependencyVersion.getGroupId());
                modle.put("dubbo_bom_artifact_id", dependencyVersion.getArtifactId());
                modle.put("dubbo_dependencies_version", dependencyVersion.getVersion());
            } catch (Exception e) {
                // the dependencies keys stay unset when the lookup fails
            }
        }
        modle.put("is_spring_boot", hasSpringBoot());
        if (hasSpringBoot()) {
            modle.put("spring_boot_version", dubboWizardModel.getSpringBootVersion());
            // The starter version key takes the same value as the Spring Boot version.
            modle.put("spring_boot_starter_version", dubboWizardModel.getSpringBootVersion());
            // Unlike the BOM lookup above, this lookup is unguarded, so a failure here stops the
            // render.
            DependencyVersion dubboVersion = ResourceLoaderUtils.findAnyDependencyVersion(DependencyVersion.Dependency_TYPE.DUBBO_VERSION, dubboWizardModel.getDubboVersion());
            modle.put("dubbo_group_id", dubboVersion.getGroupId());
            modle.put("dubbo_artifact_id", dubboVersion.getArtifactId());
            modle.put("dubbo_version", dubboVersion.getVersion());
            TwoTuple<String, String> dubboSpringBootStarterInfo = getDubboSpringBootStarterInfo();
            modle.put("dubbo_spring_boot_starter_group_id", dubboSpringBootStarterInfo.getFirst());
            modle.put("dubbo_spring_boot_starter_version", dubboSpringBootStarterInfo.getSecond());
            modle.put("is_dubbo_spring_boot_starter_old", isDubboSpringBootStarter());
        }
        // is_module is put only when true; otherwise the key is absent. The parent coordinates
        // come from the wizard's separate parent fields, not from this project's own group id and
        // version.
        if (isModule()) {
            modle.put("is_module", isModule());
            modle.put("parent_group_id", dubboWizardModel.getParentGroupId());
            modle.put("parent_artifact_id", dubboWizardModel.getParentArtifactId());
            modle.put("parent_version", dubboWizardModel.getParentVersion());

        }
        switch (projectType) {
            case MAVEN:
                mustacheRenderer.render(TemplateResource.ROOT_PROJECT_POM.getResourcePath(), modle, dubboWizardModel.getRootPath(), TemplateResource.ROOT_PROJECT_POM.getOutputFileName());

                break;
            // Gradle needs two files from the same model: build.gradle and settings.gradle, both
            // written to the root path.
            case GRADLE:

                mustacheRenderer.render(TemplateResource.ROOT_PROJECT_BUILD_GRADLE.getResourcePath(), modle, dubboWizardModel.getRootPath(), TemplateResource.ROOT_PROJECT_BUILD_GRADLE.getOutputFileName());
                mustacheRenderer.render(TemplateResource.ROOT_PROJECT_SETTING_GRADLE.getResourcePath(), modle, dubboWizardModel.getRootPath(), TemplateResource.ROOT_PROJECT_SETTING_GRADLE.getOutputFileName());

                break;
            default:
                throw new RuntimeException("there is no project type " + projectType.name() + " to be supported");
        }
    }
}
