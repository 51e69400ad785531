/*
 * Holds one round's server latency with the vantage-point and ISP counts behind it; the
 * constructor passes country, date, round and permalink to Metric and keeps the three counts in
 * its own int fields.
 */
package com.solnotia.util.metrics;

public class DNSPlusServerLatencyMetric extends Metric {

    private int totalVantagePoints;
    private int totalIsps;
    private int latency;

    /**
     * Latency is an int here, unlike the float figures in the other metric classes, so a caller
     * must round or truncate any fractional value before passing it.
     */
    public DNSPlusServerLatencyMetric(String countryId, String date, int roundId, String permalink, int totalVantagePoints, int totalIsps, int latency) {
        setCountryId(countryId);
        setDate(date);
        setRoundId(roundId);
        setPermalink(permalink);
        this.totalVantagePoints = totalVantagePoints;
        this.totalIsps = totalIsps;
        this.latency = latency;
    }

    public int getTotalVantagePoints() {
        return totalVantagePoints;
    }

    public void setTotalVantagePoints(int totalVantagePoints) {
        this.totalVantagePoints = totalVantagePoints;
    }

    public int getTotalIsps() {
        return totalIsps;
    }

    public void setTotalIsps(int totalIsps) {
        this.totalIsps = totalIsps;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
