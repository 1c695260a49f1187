package com.tordenix.commons.function;

/**
 * One function of a fun template.
 */
public class FunctionInfo {
    private final String serviceName;
    private final String functionName;
    private final String triggerType;
    private final String codeUri;

    /**
     * Fields cannot change once built; triggerType and codeUri may be null.
     */
    public FunctionInfo(String serviceName, String functionName, String triggerType, String codeUri) {
        this.serviceName = serviceName;
        this.functionName = functionName;
        this.triggerType = triggerType;
        this.codeUri = codeUri;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getFunctionName() {
        return functionName;
    }

    /**
     * The type of the function's first event trigger, such as HTTP or Timer, or null for none.
     */
    public String getTriggerType() {
        return triggerType;
    }

    /**
     * The function's Properties.CodeUri, or null when the template has none.
     */
    public String getCodeUri() {
        return codeUri;
    }
}
