package com.solnotia.util.metrics;

import java.util.List;

/**
 * Detailed path visualization result for one agent: the routes to the server.
 */
public class DetailedPathVisualizationMetric extends Metric {

    private int agentId;
    private String serverIp;
    private List<DPVRoute> dpvRouteList;

    public int getAgentId() {
        return agentId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public List<DPVRoute> getDpvRouteList() {
        return dpvRouteList;
    }
}
