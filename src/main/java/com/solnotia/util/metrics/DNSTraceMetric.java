/*
 * Records one agent's DNS trace result for a round: the raw output text, counts of queries and
 * failed queries, the last server queried with its query time, and a mappings string, plus the
 * shared Metric values. The constructor sets its own fields and routes error details, round,
 * country, date and permalink through Metric's setters; the other methods each read or replace one
 * field.
 */
package com.solnotia.util.metrics;

public class DNSTraceMetric extends Metric {
    
    private int agentId;
    private String agentName;
    private String output;
    private int queries;
    /**
     * No relation between failedQueries and queries is enforced here.
     */
    private int failedQueries;
    private String finalServerQueried;
    private int finalQueryTime;
    /**
     * Kept as one string; nothing here parses it.
     */
    private String mappings;

    /**
     * Unlike BGPMetric and the DNSPlus classes, agent details come first and round, country, date
     * and permalink last, so a call written by analogy with those constructors misplaces
     * arguments; several Strings and ints sit side by side, so such mistakes can still compile.
     */
    public DNSTraceMetric(int agentId, String agentName, String output, String errorDetails, int queries, int failedQueries, String finalServerQueried, int finalQueryTime, String mappings, int roundId, String countryId, String date, String permalink) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.output = output;
        setErrorDetails(errorDetails);
        this.queries = queries;
        this.failedQueries = failedQueries;
        this.finalServerQueried = finalServerQueried;
        this.finalQueryTime = finalQueryTime;
        this.mappings = mappings;
        setRoundId(roundId);
        setCountryId(countryId);
        setDate(date);
        setPermalink(permalink);
    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public int getQueries() {
        return queries;
    }

    public void setQueries(int queries) {
        this.queries = queries;
    }

    public int getFailedQueries() {
        return failedQueries;
    }

    public void setFailedQueries(int failedQueries) {
        this.failedQueries = failedQueries;
    }

    public String getFinalServerQueried() {
        return finalServerQueried;
    }

    public void setFinalServerQueried(String finalServerQueried) {
        this.finalServerQueried = finalServerQueried;
    }

    public int getFinalQueryTime() {
        return finalQueryTime;
    }

    public void setFinalQueryTime(int finalQueryTime) {
        this.finalQueryTime = finalQueryTime;
    }

    public String getMappings() {
        return mappings;
    }

    public void setMappings(String mappings) {
        this.mappings = mappings;
    }
}
