package com.tordenix.commons.cloudnative.kubernetes.model.v20151215;

import com.aliyuncs.RoaAcsRequest;
import com.aliyuncs.http.MethodType;

import java.util.HashMap;

/**
 * The container service's call for the namespaces of a managed cluster.
 */
public class KubernetesNamespaceRequest extends RoaAcsRequest<KubernetesNamespaceResponse> {

    public KubernetesNamespaceRequest() {
        // Product code, API version and action name pick the call; the version matches this
        // package's v20151215 name.
        super("CS", "2015-12-15", "DescribeClusterNamespaces");
        setUriPattern("/k8s/[ClusterId]/namespaces");
        setSysMethod(MethodType.GET);
        // the endpoint of a region is cs.<region>.aliyuncs.com
        productEndpointMap = new HashMap<>();
        productEndpointRegional = "regional";
    }

    public void setClusterId(String clusterId) {
        // Fills the [ClusterId] part of the URI pattern set in the constructor.
        putPathParameter("ClusterId", clusterId);
    }

    @Override
    public Class<KubernetesNamespaceResponse> getResponseClass() {
        return KubernetesNamespaceResponse.class;
    }
}
