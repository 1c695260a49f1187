package com.tordenix.commons.cloudnative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordenix.commons.cloudnative.kubernetes.AliyunK8sService;
import com.tordenix.commons.cloudnative.model.Container;
import com.tordenix.commons.cloudnative.model.Controller;
import com.tordenix.commons.cloudnative.model.ControllerType;
import com.tordenix.commons.cloudnative.model.K8sNamespace;
import com.tordenix.commons.standin.CloudStandIn;
import com.tordenix.commons.standin.KubernetesStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class K8sServiceTest {

    /**
     * Builds a controller manifest whose labels and selector all use app: name. Containers must be
     * list items that are already indented.
     */
    private static String controller(String kind, String name, int replicas, String containers) {
        return "apiVersion: apps/v1\nkind: " + kind + "\nmetadata:\n  name: " + name + "\n  labels:\n    app: " + name + "\n"
                + "spec:\n  replicas: " + replicas + "\n  selector:\n    matchLabels:\n      app: " + name + "\n"
                + "  template:\n    metadata:\n      labels:\n        app: " + name + "\n    spec:\n      containers:\n" + containers;
    }

    /**
     * Gives name, tag, pods, then each container as name=image, e.g. "web app:web 3/3
     * web=nginx:1.25,log=busybox:1".
     */
    private static String summary(Controller c) {
        return c.getName() + " " + c.getTag() + " " + c.getPodsQuantity() + " "
                + c.getContainers().stream().map(k -> k.getName() + "=" + k.getImage()).collect(Collectors.joining(","));
    }

    @Test
    void createsListsAndUpdatesControllers(@TempDir Path dir) throws Exception {
        try (KubernetesStandIn k8s = new KubernetesStandIn(2)) {
            List<String> names = List.of("default", "kube-system", "dev", "prod", "staging");
            names.forEach(k8s::addNamespace);
            Path config = Files.writeString(dir.resolve("kubeconfig"), k8s.kubeconfig());
            K8sService service = new K8sService(config.toFile());
            // Namespaces must come back in the order they were added.
            assertEquals(names, service.getNamespaces().stream().map(K8sNamespace::getName).collect(Collectors.toList()));

            // db and api carry no labels of their own
            Path app = Files.writeString(dir.resolve("app.yaml"),
                    controller("Deployment", "web", 3, "      - name: web\n        image: nginx:1.25\n      - name: log\n        image: busybox:1\n")
                            + "---\n" + controller("StatefulSet", "db", 2, "      - name: db\n        image: mysql:8\n").replace("\n  labels:\n    app: db\n", "\n"));
            Path api = Files.writeString(dir.resolve("api.yaml"),
                    controller("Deployment", "api", 1, "      - name: api\n        image: api:1\n").replace("\n  labels:\n    app: api\n", "\n"));
            // the kubeconfig given as text leaves no copy of itself behind
            List<String> temp = kubeconfigTempFiles();
            service = new K8sService(k8s.kubeconfig());
            assertEquals(temp, kubeconfigTempFiles());
            service.createController("dev", app.toFile());
            service.createController("dev", api.toFile());

            // A blank query matches every deployment, with api listed before web. The unlabelled
            // api has tag null.
            assertEquals(List.of("api null 1/1 api=api:1", "web app:web 3/3 web=nginx:1.25,log=busybox:1"),
                    service.getControllersByNamespaceAndTypeAndNameQuery("dev", ControllerType.DEPLOYMENT, " ")
                            .stream().map(K8sServiceTest::summary).collect(Collectors.toList()));
            // A name query narrows the list to web alone.
            assertEquals(List.of("web"), service.getControllersByNamespaceAndTypeAndNameQuery("dev", ControllerType.DEPLOYMENT, "web")
                    .stream().map(Controller::getName).collect(Collectors.toList()));
            assertEquals(List.of("db null 2/2 db=mysql:8"), service.getControllersByNamespaceAndTypeAndNameQuery("dev",
                    ControllerType.STATEFULSET, "db").stream().map(K8sServiceTest::summary).collect(Collectors.toList()));

            // Only the named container changes, so log keeps busybox:1.
            service.updateImage("web", "dev", List.of("web"), ControllerType.DEPLOYMENT, "nginx:1.27");
            service.updateImage("db", "dev", List.of("db"), ControllerType.STATEFULSET, "mysql:8.4");
            assertEquals("web=nginx:1.27,log=busybox:1", images(service, ControllerType.DEPLOYMENT, "web"));
            assertEquals("db=mysql:8.4", images(service, ControllerType.STATEFULSET, "db"));

            Path other = Files.writeString(dir.resolve("svc.yaml"),
                    "apiVersion: v1\nkind: Service\nmetadata:\n  name: web\nspec:\n  ports:\n  - port: 80\n");
            K8sService last = service;
            // A Service manifest holds no controller and must be refused.
            assertThrows(IllegalArgumentException.class, () -> last.createController("dev", other.toFile()));
        }
    }

    private static List<String> kubeconfigTempFiles() {
        // Entries under java.io.tmpdir starting with kubeconfig, sorted so two snapshots compare
        // equal.
        return Stream.of(new File(System.getProperty("java.io.tmpdir")).list()).filter(n -> n.startsWith("kubeconfig")).sorted()
                .collect(Collectors.toList());
    }

    private static String images(K8sService service, ControllerType type, String name) throws Exception {
        // Expects at least one match and reads the first one's containers.
        List<Container> containers = service.getControllersByNamespaceAndTypeAndNameQuery("dev", type, name).get(0).getContainers();
        return containers.stream().map(k -> k.getName() + "=" + k.getImage()).collect(Collectors.joining(","));
    }

    @Test
    void listsTheNamespacesOfAManagedCluster() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.routeThisJvm();
            cloud.addClusterNamespaces("c-1", "default", "prod");
            // Only the namespaces added for c-1 come back, in order.
            assertEquals(List.of("default", "prod"), new AliyunK8sService("cn-beijing", "ak", "sk").getKubernetesNamespaces("c-1")
                    .stream().map(K8sNamespace::getName).collect(Collectors.toList()));
        }
    }
}
