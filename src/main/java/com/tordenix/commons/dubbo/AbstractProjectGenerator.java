package com.tordenix.commons.dubbo;

import com.tordenix.commons.TwoTuple;
import com.tordenix.commons.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Base for the per-module generators: derives module names, package names, directories and version
 * flags from one shared wizard model.
 */
public abstract class AbstractProjectGenerator implements ProjectGenerator {

    protected MustacheRenderer mustacheRenderer;
    protected DubboWizardModel dubboWizardModel;

    public AbstractProjectGenerator(String resourcePrefix, DubboWizardModel dubboWizardModel) {
        mustacheRenderer = new MustacheRenderer(resourcePrefix);
        this.dubboWizardModel = dubboWizardModel;
    }

    /**
     * Empty by default, so a generator that writes no properties files need not override it.
     */
    @Override
    public void resolveDubboProperties() throws Exception {

    }

    protected String getInterfaceArtifactId() {
        return dubboWizardModel.getArtifactId() + "-interface";
    }

    protected String getProviderArtifactId() {
        return dubboWizardModel.getArtifactId() + "-provider";
    }

    protected String getConsumerArtifactId() {
        return dubboWizardModel.getArtifactId() + "-consumer";
    }

    /**
     * Yields "" when no package name is set, so callers then write into the sources root itself.
     */
    protected String getProviderPackageName() {
        String packageName = "";
        if (StringUtils.isNotEmpty(dubboWizardModel.getPackageName())) {
            packageName = dubboWizardModel.getPackageName() + ".provider";
        }
        return packageName;
    }

    protected String getConsumerPackageName() {
        String packageName = "";
        if (StringUtils.isNotEmpty(dubboWizardModel.getPackageName())) {
            packageName = dubboWizardModel.getPackageName() + ".consumer";
        }
        return packageName;
    }

    /**
     * Creates the module directory on demand; later calls find it in place and only return the
     * absolute path.
     */
    protected String getSubModuleRootPath(String subModuleArtifactId) throws IOException {
        File subModuleRootPath = new File(dubboWizardModel.getRootPath() + File.separator + subModuleArtifactId);
        if (!subModuleRootPath.exists()) {
            FileUtils.forceMkdir(subModuleRootPath);
        }
        return subModuleRootPath.getAbsolutePath();
    }

    protected String getSubModuleSourcesRoot(String subModuleArtifactId) throws IOException {
        // The "src/main/java" part keeps its forward slashes on every platform; java.io.File
        // accepts them on Windows too.
        File subModuleSourcesRoot = new File(dubboWizardModel.getRootPath() + File.separator + subModuleArtifactId + File.separator + "src/main/java");
        if (!subModuleSourcesRoot.exists()) {
            FileUtils.forceMkdir(subModuleSourcesRoot);
        }
        return subModuleSourcesRoot.getAbsolutePath();
    }

    protected String getSubModuleResourcesRoot(String subModuleArtifactId) throws IOException {
        File subModuleResourcesRoot = new File(dubboWizardModel.getRootPath() + File.separator + subModuleArtifactId + File.separator + "src/main/resources");
        if (!subModuleResourcesRoot.exists()) {
            FileUtils.forceMkdir(subModuleResourcesRoot);
        }
        return subModuleResourcesRoot.getAbsolutePath();
    }

    protected boolean hasSpringBoot() {
        if (StringUtils.isNotEmpty(dubboWizardModel.getSpringBootVersion())) {
            return true;
        }
        return false;
    }

    /**
     * These flags compare against the Dubbo version and throw when it has fewer than three
     * dot-separated parts.
     */
    protected boolean isDubboAfter260() {
        return DubboUtils.isDubboAfterXXX(dubboWizardModel.getDubboVersion(), 2, 6, 0);
    }

    protected boolean isDubboAfter261() {
        return DubboUtils.isDubboAfterXXX(dubboWizardModel.getDubboVersion(), 2, 6, 1);
    }

    protected boolean isDubboAfter270() {
        return DubboUtils.isDubboAfterXXX(dubboWizardModel.getDubboVersion(), 2, 7, 0);
    }

    protected boolean isDubboAfter271() {
        return DubboUtils.isDubboAfterXXX(dubboWizardModel.getDubboVersion(), 2, 7, 1);
    }

    /**
     * From 2.7.0 on the Dubbo group id is "org.apache.dubbo"; older versions use "com.alibaba".
     */
    protected String getGroupIdByVersion() {
        if (DubboUtils.isDubboAfterXXX(dubboWizardModel.getDubboVersion(), 2, 7, 0)) {
            return "org.apache.dubbo";
        } else {
            return "com.alibaba";
        }
    }

    protected boolean isSuggestAnnotation() {
        return dubboWizardModel.getConfigurationType().isAnnotation();
    }

    /**
     * Only valid for Spring Boot projects and throws otherwise. Before 2.7.0 the starter depends
     * on the Spring Boot major version (1 or 2; anything else throws). Versions 2.7.2 and later
     * are fixed to starter 2.7.1, while 2.7.0 and 2.7.1 reuse the Dubbo version itself.
     */
    protected TwoTuple<String, String> getDubboSpringBootStarterInfo() {
        if (hasSpringBoot()) {
            if (!isDubboAfter270()) {
                String springBootVersion = dubboWizardModel.getSpringBootVersion();
                // Needs at least three segments such as "2.1.4"; a non-numeric major part throws
                // NumberFormatException.
                String[] versionSegments = springBootVersion.split("\\.");
                if (versionSegments.length < 3) {
                    throw new RuntimeException("the format of version is invalid");
                }
                int majorNumber = Integer.parseInt(versionSegments[0]);
                if (majorNumber == 1) {
                    return new TwoTuple<>("com.alibaba.boot", "0.1.2.RELEASE");
                } else if (majorNumber == 2) {
                    return new TwoTuple<>("com.alibaba.boot", "0.2.1.RELEASE");
                } else {
                    throw new RuntimeException("can't find the matched dubbo spring boot starter");
                }
            } else {
                if (DubboUtils.isDubboAfterXXX(dubboWizardModel.getDubboVersion(), 2, 7, 2)) {
                    return new TwoTuple<>("org.apache.dubbo", "2.7.1");
                } else {
                    return new TwoTuple<>("org.apache.dubbo", dubboWizardModel.getDubboVersion());
                }
            }
        } else {
            throw new RuntimeException("it is not a spring boot project, so we don't need the dubbo spring boot starter info");
        }
    }

    /**
     * True only for Spring Boot with Dubbo before 2.7.0, where the old starter applies.
     */
    protected boolean isDubboSpringBootStarter() {
        if (hasSpringBoot()) {
            if (!isDubboAfter270()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A parent is used only when group id, artifact id and version are all non-empty; any one
     * missing means false.
     */
    protected boolean isModule() {
        if (StringUtils.isNotEmpty(dubboWizardModel.getParentArtifactId())
                && StringUtils.isNotEmpty(dubboWizardModel.getParentGroupId()) && StringUtils.isNotEmpty(dubboWizardModel.getParentVersion())) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean needMavenCompilerPlugin() {
        return dubboWizardModel.getJavaVersion() > 5;
    }

    /**
     * Java 8 and below use the "1.x" form, e.g. 8 gives "1.8", while 11 gives "11".
     */
    protected String getMavenCompilerPluginJavaVersion() {

        int version = dubboWizardModel.getJavaVersion();
        if (version < 9) {
            return "1." + version;
        } else {
            return Integer.toString(version);
        }
    }

}
