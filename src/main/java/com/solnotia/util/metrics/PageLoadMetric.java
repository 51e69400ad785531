/*
 * Stores the summary figures of one page load. The constructor takes agentName first and agentId
 * fourth, an order unlike the sibling metric classes, so callers must follow this signature rather
 * than the others. Inherited fields are set through Metric's setters, agentId through this class's
 * own setter, and the remaining figures by direct assignment. No value is checked.
 */
package com.solnotia.util.metrics;

public class PageLoadMetric extends Metric {
    private int agentId;
    private String agentName;
    private int responseTime;
    private int totalSize;
    private int numObjects;
    private int domLoadTime;
    private int pageLoadTime;
    private int numErrors;

    /**
     * numErrors comes before domLoadTime and pageLoadTime in the parameter list but after them in
     * the field list; the constructor assigns by name, so the field order has no effect.
     */
    public PageLoadMetric(String agentName, String countryId, String date, int agentId, int roundId, int responseTime, int totalSize, int numObjects, int numErrors, int domLoadTime, int pageLoadTime, String permalink, String errorDetails) {
        this.agentName = agentName;
        this.setCountryId(countryId);
        this.setDate(date);
        // setAgentId only assigns the field, so going through it here has the same effect as the
        // direct assignments on the neighbouring lines.
        this.setAgentId(agentId);
        this.setRoundId(roundId);
        this.setPermalink(permalink);
        this.responseTime = responseTime;
        this.totalSize = totalSize;
        this.numObjects = numObjects;
        this.numErrors = numErrors;
        this.domLoadTime = domLoadTime;
        this.pageLoadTime = pageLoadTime;
        this.setErrorDetails(errorDetails);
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

    public int getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getNumObjects() {
        return numObjects;
    }

    public void setNumObjects(int numObjects) {
        this.numObjects = numObjects;
    }

    public int getDomLoadTime() {
        return domLoadTime;
    }

    public void setDomLoadTime(int domLoadTime) {
        this.domLoadTime = domLoadTime;
    }

    public int getPageLoadTime() {
        return pageLoadTime;
    }

    public void setPageLoadTime(int pageLoadTime) {
        this.pageLoadTime = pageLoadTime;
    }

    public int getNumErrors() {
        return numErrors;
    }

    public void setNumErrors(int numErrors) {
        this.numErrors = numErrors;
    }
}
