/*
 * Exposes one DNS server result through getters only. The class declares no setters or
 * constructor, so its values are filled in from outside these accessors.
 */
package com.solnotia.util.metrics;

/**
 * DNS server result for one agent and round.
 */
public class DNSServerMetric extends Metric {

    private int agentId;
    private String server;
    private int serverId;
    private String mappings;
    private int resolutionTime;

    public int getAgentId() {
        return agentId;
    }

    public String getServer() {
        return server;
    }

    public int getServerId() {
        return serverId;
    }

    public String getMappings() {
        return mappings;
    }

    public int getResolutionTime() {
        return resolutionTime;
    }
}
