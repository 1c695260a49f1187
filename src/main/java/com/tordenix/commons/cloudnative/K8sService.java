/*
 * Wraps the Kubernetes Java client to create Deployments and StatefulSets from YAML files, list
 * namespaces and controllers, and change container images. A constructor builds one ApiClient from
 * a kubeconfig, installs it as the process-wide default and hands it to the core and apps API
 * objects that every later call uses. Creation runs each file through yamlFileLoader, which can be
 * replaced, then picks the API call by each loaded object's runtime type. An image update reads
 * the live controller, edits its pod template in memory and sends the whole object back with a
 * replace call.
 */
package com.tordenix.commons.cloudnative;

import com.tordenix.commons.cloudnative.error.K8sModelFormatException;
import com.tordenix.commons.cloudnative.model.Controller;
import com.tordenix.commons.cloudnative.model.ControllerType;
import com.tordenix.commons.cloudnative.model.K8sNamespace;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.ApiException;
import io.kubernetes.client.Configuration;
import io.kubernetes.client.apis.AppsV1Api;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.models.V1Container;
import io.kubernetes.client.models.V1Deployment;
import io.kubernetes.client.models.V1DeploymentList;
import io.kubernetes.client.models.V1DeploymentSpec;
import io.kubernetes.client.models.V1Namespace;
import io.kubernetes.client.models.V1NamespaceList;
import io.kubernetes.client.models.V1PodSpec;
import io.kubernetes.client.models.V1PodTemplateSpec;
import io.kubernetes.client.models.V1StatefulSet;
import io.kubernetes.client.models.V1StatefulSetList;
import io.kubernetes.client.models.V1StatefulSetSpec;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.Yaml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class K8sService {
    private static Logger logger = LogManager.getLogger(K8sService.class);

    private static final int TIME_GAP = 1000 * 60 * 30;
    /**
     * Used only to list namespaces; appsV1Api serves every Deployment and StatefulSet call.
     */
    private CoreV1Api coreV1Api;
    private AppsV1Api appsV1Api;
    /**
     * Returns the List of model objects Yaml.loadAll reads, one a document, so a file may hold
     * several controllers. IOException is wrapped unchecked because Function cannot throw checked
     * exceptions.
     */
    private Function<File, Object> yamlFileLoader = file -> {
        try (FileReader fileReader = new FileReader(file)) {
            return Yaml.loadAll(fileReader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    };

    /**
     * Builds the clients from a kubeconfig on disk. setDefaultApiClient changes global state, so
     * the client from the most recently built K8sService becomes the default for any code that
     * reads Configuration. A read or parse IOException is logged at debug and replaced by an
     * ApiException with only a fixed message, so the cause shows up only in the debug log.
     */
    public K8sService(File configFile) throws ApiException {
        try {
            ApiClient apiClient = Config.fromConfig(configFile.getAbsolutePath());
            Configuration.setDefaultApiClient(apiClient);
            this.coreV1Api = new CoreV1Api(apiClient);
            this.appsV1Api = new AppsV1Api(apiClient);
        } catch (IOException e) {
            logger.debug("failed to initialize k8s clients", e);
            throw new ApiException("failed to initialize k8s clients");
        }
    }

    /**
     * Same setup as the File constructor, but starting from kubeconfig text held in memory.
     */
    public K8sService(String configStr) throws ApiException{
        try {
            // The kubeconfig text is written to a temp file because Config.fromConfig here takes a
            // path. Only its owner may read the file, and it is deleted once it is read.
            File tempFile = Files.createTempFile("kubeconfig", "tmp").toFile();
            try {
                try (BufferedWriter out = new BufferedWriter(new FileWriter(tempFile))) {
                    out.write(configStr);
                }
                ApiClient apiClient = Config.fromConfig(tempFile.getAbsolutePath());
                Configuration.setDefaultApiClient(apiClient);
                this.coreV1Api = new CoreV1Api(apiClient);
                this.appsV1Api = new AppsV1Api(apiClient);
            } finally {
                // Runs in finally, so the file is removed whether or not writing or fromConfig
                // succeeds.
                tempFile.delete();
            }
        } catch (IOException e) {
            logger.debug("failed to initialize k8s clients", e);
            throw new ApiException("failed to initialize k8s clients");
        }
    }

    /**
     * Creates every controller found in the file in the given namespace, in file order. The
     * default loader yields a List with one item per YAML document; a replacement loader may
     * return a single object, which the else branch handles. A failure on one item stops the loop,
     * so the items before it stay created. Read errors from the default loader arrive as a
     * RuntimeException.
     */
    public void createController(String namespace, File yamlFile) throws ApiException, IOException {
        Object object = yamlFileLoader.apply(yamlFile);
        if (object instanceof List) {
            List<?> list = (List<?>) object;
            for (Object o: list) {
                createController(o, namespace);
            }
        } else {
            createController(object, namespace);
        }
    }

    /**
     * create a controller
     * @param object yaml controller object
     * @param namespace k8s namespace
     */
    private void createController(Object object, String namespace) throws ApiException, IOException {
        // Dispatch is by the model class the YAML kind was mapped to; the three trailing nulls
        // leave optional request parameters unset.
        if (object instanceof V1Deployment) {
            V1Deployment v1Deployment = (V1Deployment) object;
            this.appsV1Api.createNamespacedDeployment(namespace, v1Deployment, null, null, null);
        } else if (object instanceof V1StatefulSet){
            V1StatefulSet v1StatefulSet = (V1StatefulSet) object;
            this.appsV1Api.createNamespacedStatefulSet(namespace, v1StatefulSet, null, null, null);
        } else {
            // Any other kind, such as a Service document in the same file, stops processing here;
            // documents before it have already been created.
            throw new IllegalArgumentException("wrong yaml kind, is neither deployment or statefulset, actual type is "
                    + object.getClass().getName());
        }
    }

    /**
     * Collects every namespace by following the server's continue token page by page. The list
     * from the first page is extended in place with the later pages. Each V1Namespace is mapped to
     * K8sNamespace, and an empty result gives a new empty ArrayList.
     */
    public List<K8sNamespace> getNamespaces() throws ApiException {
        V1NamespaceList namespaceList = getV1NamespaceList(null);
        List<V1Namespace> namespaces = namespaceList.getItems();
        // The loop ends when a page has no metadata or no continue token, which means the server
        // has nothing more to send.
        while (namespaceList.getMetadata() != null && namespaceList.getMetadata().getContinue() != null) {
            namespaceList = getV1NamespaceList(namespaceList.getMetadata().getContinue());
            if (namespaceList.getItems() != null && namespaceList.getItems().size() > 0) {
                namespaces.addAll(namespaceList.getItems());
            }
        }
        if (namespaces.isEmpty()) {
            return new ArrayList<>();
        }
        return namespaces.stream().map(K8sNamespace::new).collect(Collectors.toList());
    }

    /**
     * Fetches one page; a null continueToken asks for the first page, and watch is FALSE so a
     * plain list comes back. A timeout is rethrown as a new ApiException whose message adds a
     * reachability hint, with the original as cause and status code 0. Other errors are rethrown
     * unchanged after the response body is logged.
     */
    private V1NamespaceList getV1NamespaceList(String continueToken) throws ApiException {
        try {
            return this.coreV1Api.listNamespace(null, null, continueToken, null, null, null, null, null, Boolean.FALSE);
        } catch (ApiException e) {
            logger.debug("failed to get namespaces", e);
            logger.debug(e.getResponseBody());
            if (e.getMessage().contains("timed out")) {
                throw new ApiException(e.getMessage() + ", maybe the api server of cluster can't be accessed from your ip address.", e, 0, null, null);
            }
            throw e;
        }
    }

    /**
     * get controllers by namespace, type, and the controller name string
     * @param namespace namespace name
     * @param controllerType controller type, deployment or statefulset
     * @param concreteControllerNameQueryString the controller name string for query
     * @return the list of controllers
     */
    public List<Controller> getControllersByNamespaceAndTypeAndNameQuery(String namespace, ControllerType controllerType, String concreteControllerNameQueryString) throws ApiException {
        String nameQuery = null;
        // A blank query means no field selector, so every controller of the type in the namespace
        // is listed. Otherwise it becomes an exact-name selector: "web" gives "metadata.name=web",
        // which matches the whole name only, not a prefix or substring.
        if (!StringUtils.isBlank(concreteControllerNameQueryString)) {
            nameQuery = "metadata.name=" + concreteControllerNameQueryString;
        }
        try {
            // Both cases map each item to Controller; any other ControllerType value falls through
            // to the empty list below without a server call.
            switch (controllerType) {
                case STATEFULSET:
                    // nameQuery goes in the field selector position; null there leaves the results
                    // unfiltered.
                    V1StatefulSetList v1StatefulSetList = this.appsV1Api.listNamespacedStatefulSet(namespace, null, null, null, nameQuery,
                            null, null, null, null, Boolean.FALSE);
                    return v1StatefulSetList.getItems().stream().map(Controller::new).collect(Collectors.toList());
                case DEPLOYMENT:
                    V1DeploymentList v1DeploymentList = this.appsV1Api.listNamespacedDeployment(namespace, null, null, null, nameQuery,
                            null, null, null, null, Boolean.FALSE);
                    return v1DeploymentList.getItems().stream().map(Controller::new).collect(Collectors.toList());
                default:
                    break;
            }
            return Collections.emptyList();
        }catch (ApiException e) {
            logger.debug(e.getResponseBody());
            throw e;
        }
    }

    /**
     * update image
     * @param controllerName controller name for updating
     * @param namespace k8s namespace
     * @param containerNames container names to update
     * @param controllerType the type of controller
     * @param image image with digest
     * @throws Exception errors during the update
     */
    public void updateImage(String controllerName, String namespace, List<String> containerNames, ControllerType controllerType, String image) throws Exception {
        // Each branch walks controller, spec, template, pod spec and containers, and throws
        // K8sModelFormatException at the first missing level or at an empty containers list. These
        // checks all come before the replace call, so a malformed object is never sent back.
        try {
            switch (controllerType) {
                case DEPLOYMENT:
                    V1Deployment v1Deployment = this.appsV1Api.readNamespacedDeployment(controllerName, namespace, null,
                            true, false);
                    if (v1Deployment == null ){
                        throw new K8sModelFormatException("Deployment model is null");
                    }
                    V1DeploymentSpec deploymentSpec = v1Deployment.getSpec();
                    if (deploymentSpec == null) {
                        throw new K8sModelFormatException("Deployment model doesn't have the spec field");
                    }
                    V1PodTemplateSpec deploymentTemplate = deploymentSpec.getTemplate();
                    if (deploymentTemplate == null) {
                        throw new K8sModelFormatException("Spec model doesn't have the template field");
                    }
                    V1PodSpec deploymentTemplatePodSpec = deploymentTemplate.getSpec();
                    if (deploymentTemplatePodSpec == null) {
                        throw new K8sModelFormatException("Pod Template model doesn't have the Pod Spec field");
                    }
                    List<V1Container> deploymentContainers = deploymentTemplatePodSpec.getContainers();
                    if (deploymentContainers == null) {
                        throw new K8sModelFormatException("Pod Spec model doesn't have the containers field");
                    }
                    if (deploymentContainers.isEmpty()) {
                        throw new K8sModelFormatException("The containers is empty");
                    }
                    // Only containers whose name is in containerNames get the new image, and names
                    // that match nothing are ignored. Example: with containers app and sidecar and
                    // containerNames [app], only app changes. If nothing matches, the unchanged
                    // object is still replaced.
                    deploymentContainers.stream().filter(container -> containerNames.contains(container.getName())).forEach(container -> container.setImage(image));
                    // The object just read is sent back whole, so every other field keeps its live
                    // value.
                    this.appsV1Api.replaceNamespacedDeployment(controllerName, namespace, v1Deployment, null, null);
                    break;
                case STATEFULSET:
                    V1StatefulSet v1StatefulSet = this.appsV1Api.readNamespacedStatefulSet(controllerName, namespace, null, true,
                            false);
                    if (v1StatefulSet == null) {
                        throw new K8sModelFormatException("StatefulSet model is null");
                    }
                    V1StatefulSetSpec statefulSetSpec = v1StatefulSet.getSpec();
                    if (statefulSetSpec == null) {
                        throw new K8sModelFormatException("StatefulSet model doesn't have the spec field");
                    }
                    V1PodTemplateSpec statefulSetTemplate = statefulSetSpec.getTemplate();
                    if (statefulSetTemplate == null) {
                        throw new K8sModelFormatException("Spec model doesn't have the Template Spec field");
                    }
                    V1PodSpec statefulSetTemplatePodSpec = statefulSetTemplate.getSpec();
                    if (statefulSetTemplatePodSpec == null) {
                        throw new K8sModelFormatException("Template Spec model doesn't have the Pod Spec field");
                    }
                    List<V1Container> statefulSetContainers = statefulSetTemplatePodSpec.getContainers();
                    if (statefulSetContainers == null) {
                        throw new K8sModelFormatException("Pod Spec model doesn't have the containers field");
                    }
                    if (statefulSetContainers.isEmpty()) {
                        throw new K8sModelFormatException("The containers is empty");
                    }
                    // Same name filter as the Deployment branch.
                    statefulSetContainers.stream().filter(container -> containerNames.contains(container.getName())).forEach(container -> container.setImage(image));
                    this.appsV1Api.replaceNamespacedStatefulSet(controllerName, namespace, v1StatefulSet, null, null);
                    break;
                // Other controller types do nothing and return normally.
                default:
                    break;
            }
        } catch (ApiException e) {
            logger.debug(e.getResponseBody());
            throw e;
        }
    }

    /**
     * replaces the loader used to read yaml files
     * @param yamlFileLoader standard yaml file loader
     */
    public void setYamlFileLoader(Function<File, Object> yamlFileLoader) {
        // The loader may return a List of models or a single model; createController(String, File)
        // accepts both.
        this.yamlFileLoader = yamlFileLoader;
    }
}
