/*
 * Stores one endpoint entry made of a hop count, an IP address kept as a String, a pathId and a
 * response time. Unlike the other classes in the package, it does not extend Metric, so it carries
 * no country, date or round. The constructor sets all four fields, and nothing is checked.
 */
package com.solnotia.util.metrics;

public class SolnoTiaPVEndpoint {
    private int numberOfHops;
    private String ipAddress;
    private String pathId;
    private int responseTime;

    public SolnoTiaPVEndpoint(int numberOfHops, String ipAddress, String pathId, int responseTime) {
        this.numberOfHops = numberOfHops;
        this.ipAddress = ipAddress;
        this.pathId = pathId;
        this.responseTime = responseTime;
    }

    public int getNumberOfHops() {
        return numberOfHops;
    }

    public void setNumberOfHops(int numberOfHops) {
        this.numberOfHops = numberOfHops;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public int getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }
}
