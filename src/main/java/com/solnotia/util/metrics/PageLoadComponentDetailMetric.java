/*
 * Carries the figures of one page load together with a HAR document held as a JSONObject. The
 * constructor stores the page figures directly and routes countryId, date, permalink and roundId
 * to the Metric setters. errorDetails is not a constructor argument, so it stays null unless
 * setErrorDetails is called later. Every field then has a plain getter and setter with no checks.
 */
package com.solnotia.util.metrics;

import org.json.JSONObject;

public class PageLoadComponentDetailMetric extends Metric {
    private int agentId;
    private String agentName;
    private int responseTime;
    private int totalSize;
    private int numObjects;
    private int numErrors;
    private int domLoadTime;
    private int pageLoadTime;
    /**
     * The JSONObject reference is stored as given, not copied, so changes made to the object
     * passed in, or to the one returned by getHar, show up in this metric too.
     */
    private JSONObject har;

    /**
     * The int parameters sit next to each other in a long run, so swapping, for example,
     * domLoadTime and pageLoadTime still compiles and stores each value in the other field.
     */
    public PageLoadComponentDetailMetric(int agentId, String agentName, int responseTime, int totalSize, int numObjects, int numErrors, int domLoadTime, int pageLoadTime, JSONObject har, String countryId, String date, String permalink, int roundId) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.responseTime = responseTime;
        this.totalSize = totalSize;
        this.numObjects = numObjects;
        this.numErrors = numErrors;
        this.domLoadTime = domLoadTime;
        this.pageLoadTime = pageLoadTime;
        this.har = har;
        this.setCountryId(countryId);
        this.setDate(date);
        this.setPermalink(permalink);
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

    public int getNumErrors() {
        return numErrors;
    }

    public void setNumErrors(int numErrors) {
        this.numErrors = numErrors;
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

    public JSONObject getHar() {
        return har;
    }

    public void setHar(JSONObject har) {
        this.har = har;
    }
}
