/*
 * Records one agent's end-to-end network result for a round against a target server: minimum,
 * maximum and average latency, jitter and loss, plus the server name and IP and the shared Metric
 * values. The constructor keeps the measurement figures itself and hands country, date, round,
 * permalink and error details to Metric's setters; every other method reads or replaces one field.
 */
package com.solnotia.util.metrics;

public class EndToEndMetric extends Metric {

    private int agentId;
    private String agentName;
    private String serverIp;
    private String server;
    /**
     * The figures are boxed Floats, so a value can be null, but only through the setters: the
     * constructor takes primitive floats and boxes them, e.g. 12.5f becomes a non-null Float 12.5.
     */
    private Float minLatency;
    private Float maxLatency;
    private Float avgLatency;
    private Float jitter;
    private Float loss;

    /**
     * The countryCode argument is stored through setCountryId, the same field other metrics fill
     * from countryId; server and serverIp come last, in the reverse of their field order, and both
     * are Strings, so swapping them compiles.
     */
    public EndToEndMetric(String agentName, String countryCode, String date, int agentId, int roundId, float minLatency, float maxLatency, float avgLatency, float jitter, float loss, String permalink, String errorDetails, String server, String serverIp) {
        this.agentId = agentId;
        this.agentName = agentName;
        setCountryId(countryCode);
        setDate(date);
        setRoundId(roundId);
        setPermalink(permalink);
        this.minLatency = minLatency;
        this.maxLatency = maxLatency;
        this.avgLatency = avgLatency;
        this.jitter = jitter;
        this.loss = loss;
        setErrorDetails(errorDetails);
        this.server = server;
        this.serverIp = serverIp;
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

    /**
     * Unboxing this or any other figure getter into a float throws NullPointerException once its
     * setter has been given null.
     */
    public Float getMinLatency() {
        return minLatency;
    }

    public void setMinLatency(Float minLatency) {
        this.minLatency = minLatency;
    }

    public Float getMaxLatency() {
        return maxLatency;
    }

    public void setMaxLatency(Float maxLatency) {
        this.maxLatency = maxLatency;
    }

    public Float getAvgLatency() {
        return avgLatency;
    }

    public void setAvgLatency(Float avgLatency) {
        this.avgLatency = avgLatency;
    }

    public Float getJitter() {
        return jitter;
    }

    public void setJitter(Float jitter) {
        this.jitter = jitter;
    }

    public Float getLoss() {
        return loss;
    }

    public void setLoss(Float loss) {
        this.loss = loss;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
