package com.tordenix.commons.cloudnative.kubernetes.model.v20151215;

import com.tordenix.commons.cloudnative.kubernetes.transform.v20151215.KubernetesNamespaceResponseUnmarshaller;
import com.aliyuncs.AcsResponse;
import com.aliyuncs.transform.UnmarshallerContext;

/**
 * The answer to KubernetesNamespaceRequest; its body, a JSON array of names, is read by the
 * caller.
 */
public class KubernetesNamespaceResponse extends AcsResponse {
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Hands this instance and the context to the unmarshaller and returns its result, typed as
     * this class.
     */
    @Override
    public KubernetesNamespaceResponse getInstance(UnmarshallerContext context) {
        return KubernetesNamespaceResponseUnmarshaller.unmarshall(this, context);
    }
}
