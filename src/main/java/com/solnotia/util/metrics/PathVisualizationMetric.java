package com.solnotia.util.metrics;

import java.util.List;

/**
 * Path visualization result for one agent and round: the traces to the server.
 */
public class PathVisualizationMetric extends Metric {

    private int agentId;
    private String agentName;
    private String serverIp;
    private List<SolnoTiaPVEndpoint> endpointList;

    public int getAgentId() {
        return agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getServerIp() {
        return serverIp;
    }

    public List<SolnoTiaPVEndpoint> getEndpointList() {
        return endpointList;
    }
}
