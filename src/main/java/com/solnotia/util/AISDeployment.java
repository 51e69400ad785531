package com.solnotia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The instances of a high-availability deployment, bound from ais-deployment.nodes[i].host and
 * ais-deployment.nodes[i].port. The interim-trigger task asks each of them, other than this one,
 * for its event store. The list is empty when none is configured.
 */
@ConfigurationProperties(prefix = "ais-deployment")
@Component
public class AISDeployment {

    private List<Map<String, String>> nodes = new ArrayList<>();

    public List<Map<String, String>> getNodes() {
        return nodes;
    }

    public void setNodes(List<Map<String, String>> nodes) {
        this.nodes = nodes;
    }
}
