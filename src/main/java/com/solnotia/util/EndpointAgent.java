package com.solnotia.util;

import java.io.Serializable;

/**
 * Holds agentId as a String, unlike Agent's int id.
 */
public class EndpointAgent implements Serializable {

    //the unique agent id that Thousand Eyes gives each agent when spawned
    String agentId;

    //the date the agent was first seen/run
    String dateStart;

    //whether the agent is active
    int active;

    //The unique name of an agent as defined during setup
    String agentName;

    //permalink to the agent
    String permalink;

    //the metrics of the agent from the get go
    String metricsAtStart;

    //the metrics of the agent from the current timestamp
    String metricsAtEnd;

    public EndpointAgent(String agentId, String dateStart, int active, String agentName, String permalink, String metricsAtStart){
        this.agentId = agentId;
        this.dateStart = dateStart;
        this.active = active;
        this.agentName = agentName;
        this.permalink = permalink;
        this.metricsAtStart = metricsAtStart;
    }

    /**
     * Only the name is set; active is 0 and every other field is null.
     */
    public EndpointAgent(String agentName){
        this.agentName = agentName;

    }

    public String getAgentId() {
        return agentId;
    }

    public String getDateStart() {
        return dateStart;
    }

    public int getActive() {
        return active;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getMetricsAtStart() {
        return metricsAtStart;
    }

    public String getMetricsAtEnd() {
        return metricsAtEnd;
    }

    /**
     * Along with setActive, this is the only state that can change after construction.
     */
    public void setMetricsAtEnd(String metricsAtEnd) {
        this.metricsAtEnd = metricsAtEnd;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
