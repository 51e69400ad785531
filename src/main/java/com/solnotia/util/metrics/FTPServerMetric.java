/*
 * Records one agent's FTP result for a round: server IP, response code, DNS, connect, negotiation,
 * wait, response and transfer timings, wire size, a total time and an error type, plus country,
 * date, error details and round kept by Metric. The constructor copies its own values into fields
 * and sends the shared ones through Metric's setters; the constructor takes no permalink. Every
 * other method reads or replaces one field.
 */
package com.solnotia.util.metrics;

public class FTPServerMetric extends Metric {

    private int agentId;
    private String agentName;
    private String serverIp;
    /**
     * The timings and wire size are boxed Floats and the constructor takes them as Float too, so
     * any of them can be null from construction on; unboxing a null one throws
     * NullPointerException.
     */
    private Float dnsTime;
    private Float connectTime;
    private Float negotiationTime;
    private Float waitTime;
    private Float responseTime;
    private Float transferTime;
    private Float wireSize;
    private int responseCode;
    /**
     * An int while the phase timings are Floats, and nothing here derives it from them, so phases
     * of 1.5 and 2.5 do not by themselves give a totalTime of 4.
     */
    private int totalTime;
    /**
     * Set independently of the errorDetails text that the constructor passes to Metric.
     */
    private String errorType;

    /**
     * Parameter order differs from field order: countryId and date follow agentName, responseCode
     * precedes the timings, and roundId is last; the seven Float arguments in a row can be swapped
     * without a compile error.
     */
    public FTPServerMetric(int agentId, String agentName, String countryId, String date, String serverIp,
                           int responseCode, Float dnsTime, Float connectTime, Float negotiationTime, Float waitTime,
                           Float responseTime, Float transferTime, Float wireSize, int totalTime, String errorType,
                           String errorDetails, int roundId) {

        this.agentId = agentId;
        this.agentName = agentName;
        setCountryId(countryId);
        setDate(date);
        this.responseCode = responseCode;
        this.serverIp = serverIp;
        this.dnsTime = dnsTime;
        this.connectTime = connectTime;
        this.negotiationTime = negotiationTime;
        this.waitTime = waitTime;
        this.responseTime = responseTime;
        this.transferTime = transferTime;
        this.wireSize = wireSize;
        this.totalTime = totalTime;
        this.errorType = errorType;
        setErrorDetails(errorDetails);
        setRoundId(roundId);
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

    public Float getDnsTime() {
        return dnsTime;
    }

    public void setDnsTime(Float dnsTime) {
        this.dnsTime = dnsTime;
    }

    public Float getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(Float connectTime) {
        this.connectTime = connectTime;
    }

    public Float getNegotiationTime() {
        return negotiationTime;
    }

    public void setNegotiationTime(Float negotiationTime) {
        this.negotiationTime = negotiationTime;
    }

    public Float getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(Float waitTime) {
        this.waitTime = waitTime;
    }

    public Float getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Float responseTime) {
        this.responseTime = responseTime;
    }

    public Float getTransferTime() {
        return transferTime;
    }

    public void setTransferTime(Float transferTime) {
        this.transferTime = transferTime;
    }

    public Float getWireSize() {
        return wireSize;
    }

    public void setWireSize(Float wireSize) {
        this.wireSize = wireSize;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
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
}
