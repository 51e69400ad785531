/*
 * Holds one RTP stream measurement from an agent, with the quality figures mos, loss and pdv kept
 * as float and the counts and latency kept as int. The constructor copies its own arguments into
 * fields and passes errorDetails, countryId, permalink, date and roundId to the Metric setters, so
 * all five shared fields are filled at construction. The getters and setters are plain reads and
 * writes with no range checks, so a negative loss or a mos above codecMaxMos is stored as given.
 */
package com.solnotia.util.metrics;

public class RTPStreamMetric extends Metric {
    private int agentId;
    private String agentName;
    private String serverIp;
    /**
     * dscp and dscpName are stored independently; nothing here keeps the name in step with the
     * number, so changing one through its setter leaves the other unchanged.
     */
    private int dscp;
    private String dscpName;
    private float mos;
    private String codecName;
    private float codecMaxMos;
    private float loss;
    private int discards;
    private int latency;
    private float pdv;

    /**
     * errorDetails is the third argument, between agentName and serverIp, which are also Strings,
     * so mixing up those three compiles and stores the values in the wrong fields. The float
     * parameters also accept int values; for example, passing 4 for mos stores 4.0f.
     */
    public RTPStreamMetric(int agentId, String agentName, String errorDetails, String serverIp, int dscp, String dscpName, float mos, String codecName, float codecMaxMos, float loss, int discards, int latency, float pdv, String permalink, String countryId, String date, int roundId) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.setErrorDetails(errorDetails);
        this.serverIp = serverIp;
        this.dscp = dscp;
        this.dscpName = dscpName;
        this.mos = mos;
        this.codecName = codecName;
        this.codecMaxMos = codecMaxMos;
        this.loss = loss;
        this.discards = discards;
        this.latency = latency;
        this.pdv = pdv;
        this.setCountryId(countryId);
        this.setPermalink(permalink);
        this.setDate(date);
        this.setRoundId(roundId);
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

    public int getDscp() {
        return dscp;
    }

    public void setDscp(int dscp) {
        this.dscp = dscp;
    }

    public String getDscpName() {
        return dscpName;
    }

    public void setDscpName(String dscpName) {
        this.dscpName = dscpName;
    }

    public float getMos() {
        return mos;
    }

    public void setMos(float mos) {
        this.mos = mos;
    }

    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public float getCodecMaxMos() {
        return codecMaxMos;
    }

    public void setCodecMaxMos(float codecMaxMos) {
        this.codecMaxMos = codecMaxMos;
    }

    public float getLoss() {
        return loss;
    }

    public void setLoss(float loss) {
        this.loss = loss;
    }

    public int getDiscards() {
        return discards;
    }

    public void setDiscards(int discards) {
        this.discards = discards;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public float getPdv() {
        return pdv;
    }

    public void setPdv(float pdv) {
        this.pdv = pdv;
    }
}
