package com.solnotia.util;

import java.io.Serializable;
import java.util.List;

/**
 * A test alert.
 * Holds an alert raised on a test together with the agents, BGP monitors or endpoint agents it
 * names. It is kept in the webhook server's event store, so it is Serializable.
 */
public class Alert implements Serializable {

    // the ID of the alert rule that raised the alert
    private int ruleId;

    // the unique ID of the alert itself
    private String alertId;

    // the ID of the test the alert was raised on
    private int testId;

    // the name of that test
    private String testName;

    // the rule expression of how the alert was configured
    private String ruleExpression;

    // the date/time the alert was raised
    private String dateStart;

    // the date/time the alert cleared
    private String dateEnd;

    // the number of agents or monitors in violation
    private int violationCount;

    // the name of the alert rule
    private String ruleName;

    // the alert type, e.g. "Network", "BGP" or "Endpoint Browser Session"
    private String type;

    // link to the alert
    private String permalink;

    // the agents' metricsAtStart, joined with commas
    private String metricString;

    // the alert rule's email message
    private String emailMessage;

    // optional fields carried by some payloads
    private String description;
    private String url;
    private String server;

    // the test metadata added by the API poller, as JSON text
    private String metadataStr;

    // the original alert payload in string format for additional data processing
    private String alertPayloadStr;

    // 1 while the alert is active, as sent in the payload
    private int active;

    // the agents of a network or web test alert
    private List<Agent> agentList;

    // the monitors of a BGP alert
    private List<BGPMonitor> bgpMonitorList;

    // the endpoint agents of an endpoint alert
    private List<EndpointAgent> endpointAgentList;

    public Alert(int ruleId, String alertId, int testId, String testName, String ruleExpression,
                 String dateStart, int violationCount, String ruleName, String type, String permalink,
                 String metricString, String emailMessage) {
        this.ruleId = ruleId;
        this.alertId = alertId;
        this.testId = testId;
        this.testName = testName;
        this.ruleExpression = ruleExpression;
        this.dateStart = dateStart;
        this.violationCount = violationCount;
        this.ruleName = ruleName;
        this.type = type;
        this.permalink = permalink;
        this.metricString = metricString;
        this.emailMessage = emailMessage;
    }

    /**
     * Browser-session form. ruleRefId and ruleAid are not kept: nothing reads them from an Alert.
     */
    public Alert(int ruleRefId, String dateStart, String link, String alertId, String ruleExpression,
                 int ruleId, int ruleAid, String type) {
        this.dateStart = dateStart;
        this.permalink = link;
        this.alertId = alertId;
        this.ruleExpression = ruleExpression;
        this.ruleId = ruleId;
        this.type = type;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getAlertId() {
        return alertId;
    }

    public int getTestId() {
        return testId;
    }

    public String getTestName() {
        return testName;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getViolationCount() {
        return violationCount;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getType() {
        return type;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getMetricString() {
        return metricString;
    }

    public String getEmailMessage() {
        return emailMessage;
    }

    public void setEmailMessage(String emailMessage) {
        this.emailMessage = emailMessage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getMetadataStr() {
        return metadataStr;
    }

    public void setMetadataStr(String metadataStr) {
        this.metadataStr = metadataStr;
    }

    public String getAlertPayloadStr() {
        return alertPayloadStr;
    }

    public void setAlertPayloadStr(String alertPayloadStr) {
        this.alertPayloadStr = alertPayloadStr;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public List<Agent> getAgentList() {
        return agentList;
    }

    public void setAgentList(List<Agent> agentList) {
        this.agentList = agentList;
    }

    public List<BGPMonitor> getBgpMonitorList() {
        return bgpMonitorList;
    }

    public void setBgpMonitorList(List<BGPMonitor> bgpMonitorList) {
        this.bgpMonitorList = bgpMonitorList;
    }

    public void setEndpointAgentList(List<EndpointAgent> endpointAgentList) {
        this.endpointAgentList = endpointAgentList;
    }
}
