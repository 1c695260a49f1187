package com.tordenix.commons.dubbo;

import java.util.ArrayList;
import java.util.List;

public class DubboService {

    private static final String RESOURCE_PREFIX = "templates";

    /**
     * Each generator runs code, build and properties steps in order before the next generator
     * starts; the first exception stops the rest.
     */
    public void generateDubboProject(List<ProjectGenerator> projectGenerators, ProjectType projectType) throws Exception {
        for (ProjectGenerator projectGenerator : projectGenerators) {
            projectGenerator.resolveCodeTemplate();
            projectGenerator.resolveBuildTemplate(projectType);
            projectGenerator.resolveDubboProperties();
        }
    }

    public void generateDubboProject(DubboWizardModel dubboWizardModel) throws Exception {
        List<ProjectGenerator> projectGenerators = new ArrayList<>();
        // Root and interface modules are always generated, first; provider and consumer only when
        // requested.
        projectGenerators.add(new RootProjectGenerator(RESOURCE_PREFIX, dubboWizardModel));
        projectGenerators.add(new InterfaceProjectGenerator(RESOURCE_PREFIX, dubboWizardModel));
        if (dubboWizardModel.isHasProvider()) {
            projectGenerators.add(new ProviderProjectGenerator(RESOURCE_PREFIX, dubboWizardModel));
        }
        if (dubboWizardModel.isHasConsumer()) {
            projectGenerators.add(new ConsumerProjectGenerator(RESOURCE_PREFIX, dubboWizardModel));
        }
        generateDubboProject(projectGenerators, dubboWizardModel.getProjectType());
    }

}
