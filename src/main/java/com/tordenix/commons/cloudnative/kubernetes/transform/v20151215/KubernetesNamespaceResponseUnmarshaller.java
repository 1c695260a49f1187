/*
 * Fills a namespace response from an SDK unmarshaller context. Only the request id is copied, read
 * under the key kubernetesNamespaceResponse.RequestId, and the same response object is returned.
 */
package com.tordenix.commons.cloudnative.kubernetes.transform.v20151215;

import com.tordenix.commons.cloudnative.kubernetes.model.v20151215.KubernetesNamespaceResponse;
import com.aliyuncs.transform.UnmarshallerContext;

public class KubernetesNamespaceResponseUnmarshaller {

	public static KubernetesNamespaceResponse unmarshall(KubernetesNamespaceResponse kubernetesNamespaceResponse, UnmarshallerContext _ctx) {
		
		kubernetesNamespaceResponse.setRequestId(_ctx.stringValue("kubernetesNamespaceResponse.RequestId"));
	 
	 	return kubernetesNamespaceResponse;
	}
}
