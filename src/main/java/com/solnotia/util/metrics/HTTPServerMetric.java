/*
 * Holds one HTTP server measurement as a plain data object. The constructor copies each argument
 * into its own field and passes errorDetails, roundId, countryId and date to the inherited Metric
 * setters. After that, every value is read or replaced through a matching getter and setter pair.
 * No value is checked, converted or derived, so whatever the caller passes, including null
 * strings, is stored as is. The permalink field inherited from Metric is not a constructor
 * argument and stays null until setPermalink is called.
 */
package com.solnotia.util.metrics;

public class HTTPServerMetric extends Metric {
    private int agentId;
    private String agentName;
    private String serverIp;
    private int responseCode;
    private int numRedirects;
    private int redirectTime;
    private int dnsTime;
    private int sslTime;
    private int connectTime;
    private int waitTime;
    private int receiveTime;
    /**
     * wiresize is the only boxed numeric field, so it may hold null; a caller that unboxes
     * getWiresize into a primitive float gets a NullPointerException in that case.
     */
    private Float wiresize;
    private int responseTime;
    private int throughput;
    private int totalTime;
    private String requestHeaders;
    private String responseHeaders;
    private String errorType;

    /**
     * Argument order matters because most neighbouring parameters share the type int or String, so
     * swapping two timings such as dnsTime and sslTime still compiles and stores the values in the
     * wrong fields. The last four arguments are not stored here but handed to Metric's setters.
     */
    public HTTPServerMetric(int agentId, String agentName, String serverIp, int responseCode, int numRedirects, int redirectTime, int dnsTime, int sslTime, int connectTime, int waitTime, int receiveTime, Float wiresize, int responseTime, int throughput, int totalTime, String requestHeaders, String responseHeaders, String errorType, String errorDetails, int roundId, String countryId, String date) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.serverIp = serverIp;
        this.responseCode = responseCode;
        this.numRedirects = numRedirects;
        this.redirectTime = redirectTime;
        this.dnsTime = dnsTime;
        this.sslTime = sslTime;
        this.connectTime = connectTime;
        this.waitTime = waitTime;
        this.receiveTime = receiveTime;
        this.wiresize = wiresize;
        this.responseTime = responseTime;
        this.throughput = throughput;
        this.totalTime = totalTime;
        this.requestHeaders = requestHeaders;
        this.responseHeaders = responseHeaders;
        this.errorType = errorType;
        // Metric keeps its fields private, so the inherited values can only be set through these
        // setters; the order of the four calls has no effect because each writes a different
        // field.
        this.setErrorDetails(errorDetails);
        this.setRoundId(roundId);
        this.setCountryId(countryId);
        this.setDate(date);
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

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getNumRedirects() {
        return numRedirects;
    }

    public void setNumRedirects(int numRedirects) {
        this.numRedirects = numRedirects;
    }

    public int getRedirectTime() {
        return redirectTime;
    }

    public void setRedirectTime(int redirectTime) {
        this.redirectTime = redirectTime;
    }

    public int getDnsTime() {
        return dnsTime;
    }

    public void setDnsTime(int dnsTime) {
        this.dnsTime = dnsTime;
    }

    public int getSslTime() {
        return sslTime;
    }

    public void setSslTime(int sslTime) {
        this.sslTime = sslTime;
    }

    public int getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(int connectTime) {
        this.connectTime = connectTime;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public int getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(int receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * Returns the stored reference unchanged, which is null when the constructor or setWiresize
     * received null.
     */
    public Float getWiresize() {
        return wiresize;
    }

    public void setWiresize(Float wiresize) {
        this.wiresize = wiresize;
    }

    public int getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    public int getThroughput() {
        return throughput;
    }

    public void setThroughput(int throughput) {
        this.throughput = throughput;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public String getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(String requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public String getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(String responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
