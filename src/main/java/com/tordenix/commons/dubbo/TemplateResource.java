/*
 * Pairs each generated file with its template resource path and the file name it is written under.
 * Generators pass both values to the renderer together with a model and an output directory that
 * they choose. Several entries share an output name (pom.xml, build.gradle, Application.java,
 * dubbo.properties, application.properties); they end up in different files only because callers
 * render them into different directories.
 */
package com.tordenix.commons.dubbo;

public enum TemplateResource {
    INTERFACE_PROJECT_CODE("code/DemoService.java", "DemoService.java"),
    INTERFACE_PROJECT_POM("pom/interface-pom.xml", "pom.xml"),
    INTERFACE_PROJECT_BUILD_GRADLE("gradle/interface-build.gradle", "build.gradle"),

    ROOT_PROJECT_POM("pom/root-pom.xml", "pom.xml"),
    ROOT_PROJECT_BUILD_GRADLE("gradle/root-build.gradle", "build.gradle"),
    ROOT_PROJECT_SETTING_GRADLE("gradle/root-settings.gradle", "settings.gradle"),

    PROVIDER_PROJECT_IMPL_CODE("code/DemoServiceImpl.java", "DemoServiceImpl.java"),
    PROVIDER_PROJECT_APPLICATION_CODE("code/ProviderApplication.java", "Application.java"),
    PROVIDER_PROJECT_SPRING_BOOTSTRAP_CODE("code/DubboProviderBootstrap.java", "DubboProviderBootstrap.java"),
    PROVIDER_PROJECT_POM("pom/provider-pom.xml", "pom.xml"),
    PROVIDER_PROJECT_BUILD_GRADLE("gradle/provider-build.gradle", "build.gradle"),
    PROVIDER_PROJECT_PROPERTIES("properties/dubbo-provider.properties", "dubbo.properties"),
    PROVIDER_PROJECT_SPRING_BOOT_PROPERTIES("properties/dubbo-provider-springboot-application.properties", "application.properties"),
    /**
     * The output name carries a spring/ subdirectory, so the XML lands under spring/ inside the
     * directory the caller passes.
     */
    PROVIDER_PROJECT_XML("spring/dubbo-provider.xml", "spring/dubbo-provider.xml"),

    CONSUMER_PROJECT_COMPONENT_CODE("code/DemoServiceComponent.java", "DemoServiceComponent.java"),
    CONSUMER_PROJECT_APPLICATION_CODE("code/ConsumerApplication.java", "Application.java"),
    CONSUMER_PROJECT_SPRING_BOOTSTRAP_CODE("code/DubboConsumerBootstrap.java", "DubboConsumerBootstrap.java"),
    CONSUMER_PROJECT_POM("pom/consumer-pom.xml", "pom.xml"),
    CONSUMER_PROJECT_BUILD_GRADLE("gradle/consumer-build.gradle", "build.gradle"),
    CONSUMER_PROJECT_PROPERTIES("properties/dubbo-consumer.properties", "dubbo.properties"),
    CONSUMER_PROJECT_SPRING_BOOT_PROPERTIES("properties/dubbo-consumer-springboot-application.properties", "application.properties"),
    CONSUMER_PROJECT_XML("spring/dubbo-consumer.xml", "spring/dubbo-consumer.xml"),
    /**
     * The log4j template serves more than one module; the provider generator renders it into its
     * resources root.
     */
    PROJECT_LOG4J_PROPERTIES("properties/log4j.properties", "log4j.properties"),

    /**
     * The lone semicolon ends the constant list so that fields and methods can follow.
     */
    ;
    /**
     * Both fields are assigned only in the constructor and are read through the two getters.
     */
    private String resourcePath;
    private String outputFileName;

    TemplateResource(String resourcePath, String outputFileName) {
        this.resourcePath = resourcePath;
        this.outputFileName = outputFileName;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

}
