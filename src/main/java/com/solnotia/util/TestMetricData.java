/*
 * Carries one test's metric data as a JSON object, tagged with the event id, account group name
 * and test name it belongs to; the constructor sets all four and each can be replaced later.
 */
package com.solnotia.util;

import org.json.JSONObject;

public class TestMetricData {
    
    private JSONObject metricData;
    private String eventId;
    private String accountGroupName;
    private String testName;

    /**
     * Argument order differs from field order: event id, metric object, then the two names;
     * accountGroupName and testName are both Strings, so swapping them compiles without error.
     */
    public TestMetricData(String eventId, JSONObject metricData, String accountGroupName, String testName) {
        this.eventId = eventId;
        this.metricData = metricData;
        this.accountGroupName = accountGroupName;
        this.testName = testName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getAccountGroupName() {
        return accountGroupName;
    }

    public void setAccountGroupName(String accountGroupName) {
        this.accountGroupName = accountGroupName;
    }

    public JSONObject getMetricData() {
        return metricData;
    }

    public void setMetricData(JSONObject metricData) {
        this.metricData = metricData;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }
}
