package com.tordenix.commons.dubbo;

/**
 * One generator per module, called in the order code, build, properties.
 */
public interface ProjectGenerator {

    void resolveCodeTemplate() throws Exception;

    void resolveBuildTemplate(ProjectType projectType) throws Exception;

    void resolveDubboProperties() throws Exception;

}
