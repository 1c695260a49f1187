package com.tordenix.commons.dubbo;

import com.tordenix.commons.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class InterfaceProjectGenerator extends AbstractProjectGenerator {

    public InterfaceProjectGenerator(String resourcePrefix, DubboWizardModel dubboWizardModel) {
        super(resourcePrefix, dubboWizardModel);
    }

    /**
     * Writes the interface source into the package directory, or into the sources root when no
     * package name is set.
     */
    @Override
    public void resolveCodeTemplate() throws Exception {
        Map<String, Object> modle = new HashMap<>();
        String packageName = "";
        if (StringUtils.isNotEmpty(dubboWizardModel.getPackageName())) {
            packageName = dubboWizardModel.getPackageName();
        }
        modle.put("interface_package_name", packageName);
        // Dots in the package name become path separators, giving the nested source directory.
        File outputPath = new File(getSubModuleSourcesRoot(getInterfaceArtifactId()) + File.separator + packageName.replaceAll("\\.", StringUtils.escapedFileSeparator()));
        if (!outputPath.exists()) {
            FileUtils.forceMkdir(outputPath);
        }

        mustacheRenderer.render(TemplateResource.INTERFACE_PROJECT_CODE.getResourcePath(),
                modle,
                outputPath.getAbsolutePath(),
                TemplateResource.INTERFACE_PROJECT_CODE.getOutputFileName());
    }

    /**
     * The interface build file carries only parent, own coordinates and compiler settings, with no
     * Dubbo dependency.
     */
    @Override
    public void resolveBuildTemplate(ProjectType projectType) throws Exception {
        Map<String, Object> modle = new HashMap<>();
        //parent
        modle.put("parent_group_id", dubboWizardModel.getGroupId());
        modle.put("parent_artifact_id", dubboWizardModel.getArtifactId());
        modle.put("parent_version", dubboWizardModel.getVersion());
        //current module
        modle.put("group_id", dubboWizardModel.getGroupId());
        modle.put("artifact_id", getInterfaceArtifactId());
        modle.put("version", dubboWizardModel.getVersion());
        modle.put("need_maven_compiler_plugin", needMavenCompilerPlugin());
        modle.put("java_version",getMavenCompilerPluginJavaVersion());
        // Unsupported project types throw instead of silently skipping the build file.
        switch (projectType) {
            case MAVEN:
                mustacheRenderer.render(TemplateResource.INTERFACE_PROJECT_POM.getResourcePath(),
                        modle,
                        getSubModuleRootPath(getInterfaceArtifactId()),
                        TemplateResource.INTERFACE_PROJECT_POM.getOutputFileName());
                break;
            case GRADLE:
                mustacheRenderer.render(TemplateResource.INTERFACE_PROJECT_BUILD_GRADLE.getResourcePath(),
                        modle,
                        getSubModuleRootPath(getInterfaceArtifactId()),
                        TemplateResource.INTERFACE_PROJECT_BUILD_GRADLE.getOutputFileName());
                break;
            default:
                throw new RuntimeException("there is no project type " + projectType.name() + " to be supported");
        }
    }

}
