/*
 * Wraps one template entry from a ROS ListTemplates response, copying five fields at construction
 * into read-only fields with a template prefix.
 */
package com.tordenix.commons.ros;

import com.aliyuncs.ros.model.v20190910.ListTemplatesResponse;

public class RosTemplate {
    private String templateId;
    private String templateName;
    private String templateDescription;
    private String templateCreateTime;
    private String templateUpdateTime;

    /**
     * The SDK's getDescription is stored as templateDescription. The other fields keep their SDK
     * names with a template prefix, for example getCreateTime becomes templateCreateTime.
     */
    public RosTemplate(ListTemplatesResponse.Template listTemplatesResponseTemplate) {
        this.templateId = listTemplatesResponseTemplate.getTemplateId();
        this.templateName = listTemplatesResponseTemplate.getTemplateName();
        this.templateDescription = listTemplatesResponseTemplate.getDescription();
        this.templateCreateTime = listTemplatesResponseTemplate.getCreateTime();
        this.templateUpdateTime = listTemplatesResponseTemplate.getUpdateTime();
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public String getTemplateCreateTime() {
        return templateCreateTime;
    }

    public String getTemplateUpdateTime() {
        return templateUpdateTime;
    }
}
