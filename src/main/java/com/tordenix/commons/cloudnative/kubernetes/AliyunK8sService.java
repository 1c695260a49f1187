/*
 * Lists the namespaces of a managed Kubernetes cluster through the Alibaba Cloud SDK. The
 * constructor builds one profile and client from a region and key pair, and every later call
 * reuses that client. getKubernetesNamespaces sends a JSON request for one cluster id and reads
 * the raw response body as a JSON array of strings. It then wraps each string in a K8sNamespace,
 * keeping the array's order.
 */
package com.tordenix.commons.cloudnative.kubernetes;

import com.tordenix.commons.cloudnative.kubernetes.model.v20151215.KubernetesNamespaceRequest;
import com.tordenix.commons.cloudnative.model.K8sNamespace;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AliyunK8sService {

    private static Logger logger = LogManager.getLogger(AliyunK8sService.class);

    /**
     * The naming policy has no effect here, because this Gson only parses a bare JsonArray and
     * binds no fields.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private DefaultProfile profile;
    private IAcsClient client;

    public AliyunK8sService(String regionId, String ak, String sk){
        profile = DefaultProfile.getProfile(regionId, ak, sk);
        client = new DefaultAcsClient(profile);
    }


    public List<K8sNamespace> getKubernetesNamespaces(String clusterId) throws ClientException {
        List<K8sNamespace> result = new ArrayList<>();

        KubernetesNamespaceRequest request = new KubernetesNamespaceRequest();
        request.setClusterId(clusterId);
        request.setHttpContentType(FormatType.JSON);

        // Request failures reach the caller as the declared ClientException, and no partial list
        // is returned.
        HttpResponse httpResponse = client.doAction(request);
        // Decoded with the platform default charset. A body such as ["default","kube-system"]
        // yields two namespaces.
        String httpContent = new String(httpResponse.getHttpContent());

        // Gson returns null for an empty body, which leaves the result empty instead of failing.
        JsonArray jsonArray = GSON.fromJson(httpContent, JsonArray.class);
        if(jsonArray != null && !jsonArray.isJsonNull()){
            logger.debug("aliyun k8s namespaces : "+jsonArray.toString());
            // getAsString throws if an element is an object or array rather than a string.
            jsonArray.forEach(jsonElement -> result.add(new K8sNamespace(jsonElement.getAsString())));
        }

        return result;
    }
}
