/*
 * Flattens a Kubernetes Deployment or StatefulSet into a display row. The row holds a name, the
 * labels joined into a tag string, a list of Container wrappers and an available-over-desired pod
 * count. Each constructor reads the model in separate try blocks, and each block catches the
 * NullPointerException from a missing nested part and falls back to a default. As a result, a
 * missing part only blanks its own value. The Deployment form counts available replicas, while the
 * StatefulSet form counts ready replicas.
 */
package com.tordenix.commons.cloudnative.model;

import io.kubernetes.client.models.V1Container;
import io.kubernetes.client.models.V1Deployment;
import io.kubernetes.client.models.V1StatefulSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Controller {
    private static Logger logger = LogManager.getLogger(Controller.class);

    private String name;

    private String tag;

    private String podsQuantity;

    private List<Container> containers;


    /**
     * Never throws for a partly empty deployment. Defaults are an empty name, an immutable empty
     * container list, a null tag and 0 for either count.
     */
    public Controller(V1Deployment d) {
        try {
            name = d.getMetadata().getName();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get controller name failed {}", d);
            logger.debug(e);
            name = "";
        }
        try {
            List<V1Container> v1Containers = d.getSpec().getTemplate().getSpec().getContainers();
            // A null container list throws here and falls through to the empty-list default below.
            setContainers(v1Containers.stream().map(Container::new).collect(Collectors.toList()));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get containers failed {}", d);
            logger.debug(e);
            // Collections.emptyList is immutable, so callers cannot add containers to a controller
            // that failed this step.
            setContainers(Collections.emptyList());
        }

        int all;
        try {
            Map<String, String> tagMap = d.getMetadata().getLabels();
            // Example: labels {app: web, tier: fe} become "app:web; tier:fe". The order follows
            // the map's iteration order. No labels leave the tag null.
            tag = tagMap == null ? null : tagMap.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining("; "));
            // The replica count is boxed, so a null count throws on unboxing and falls back to 0.
            all = d.getSpec().getReplicas();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get all labels failed {}", d);
            logger.debug(e);
            // Labels and replicas share one try block. Missing metadata therefore also skips the
            // replica count and leaves it 0, while a missing spec after the labels were read keeps
            // the tag.
            all = 0;
        }
        int available;
        try {
            // Follows the same unboxing rule as the replica count, so a status without this count
            // gives 0.
            available = d.getStatus().getAvailableReplicas();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get available replicas failed {}", d);
            logger.debug(e);
            available = 0;
        }
        // Example: 2 available of 3 desired gives 2/3, and a deployment with no status gives 0/3.
        podsQuantity = available + "/" + all;
    }

    /**
     * Mirrors the Deployment constructor, except that the numerator comes from readyReplicas.
     * Also, the label and replica failure paths log only the message, not the exception.
     */
    public Controller(V1StatefulSet d) {
        try {
            name = d.getMetadata().getName();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get controller name failed {}", d);
            logger.debug(e);
            name = "";
        }

        try {
            List<V1Container> v1Containers = d.getSpec().getTemplate().getSpec().getContainers();
            setContainers(v1Containers.stream().map(Container::new).collect(Collectors.toList()));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get containers failed {}", d);
            logger.debug(e);
            setContainers(Collections.emptyList());
        }
        int all;
        try {
            Map<String, String> tagMap = d.getMetadata().getLabels();
            tag = tagMap == null ? null : tagMap.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining("; "));
            all = d.getSpec().getReplicas();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get all replicas failed {}", d);
            all = 0;
        }
        int available;
        try {
            available = d.getStatus().getReadyReplicas();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("get available replicas failed {}", d);
            available = 0;
        }
        podsQuantity = available + "/" + all;
    }


    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getPodsQuantity() {
        return podsQuantity;
    }

    /**
     * Setters overwrite the derived values. Nothing recomputes podsQuantity from the containers or
     * counts afterwards.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPodsQuantity(String podsQuantity) {
        this.podsQuantity = podsQuantity;
    }

    public List<Container> getContainers() {
        return containers;
    }

    /**
     * Stores the list as given. The constructors pass either a freshly collected list or the
     * immutable empty list.
     */
    public void setContainers(List<Container> containers) {
        this.containers = containers;
    }


}
