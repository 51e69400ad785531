package com.solnotia.util;

import java.io.Serializable;

/**
 * An Agent alert.
 * A specific type of alert that can trigger from Cisco Thousand Eyes
 */
public class AgentAlert implements Serializable {

    // unique (to Thousand Eyes) value representing the ID of the type/configuration of the alert triggered
    private int agentRuleId;

    // the unique ID value representing the alert itself
    private String agentNotificationId;

    // the unique ID of the agent that generated the alert
    private int agentId;

    // the hostname of the agent
    private String hostname;

    // the human readable agent name
    private String agentName;

    // the IP address of the agent that generated the alert
    private String ipAddress;

    // whether the alert is active
    private Boolean isActive;

    // the rule expression of how the alert was configured
    // ie - "when page load time is below x ms"
    private String ruleExpression;

    // the name of the type of alert itself
    // ie - Page Load Alert, BGP Alert, Http/3 Server Alert, etc...
    private String ruleName;

    // The date/time the alert was generated
    private String dateStart;

    // The metrics of the alert at the time it was generated
    // Contains extra data to be passed along to different tools/observers
    // for additional context regarding the event
    private String metricsAtStart;

    // the date/time the alert stopped triggering
    private String dateEnd;

    // The metrics of the alert at the time it stopped triggering
    // Contains extra data to be passed along to different tools/observers
    // for additional context regarding the event
    private String metricsAtEnd;

    // the original alert payload in string format for additional data processing
    private String alertPayloadStr;

    /**
     * Everything except the end state comes from the arguments; metricsAtEnd starts null and
     * dateEnd starts as the text "n/a".
     */
    public AgentAlert (int agentRuleId, String agentNotificationId,
                              int agentId, String hostname, String agentName,
                              String ipAddress, int active, String ruleExpression,
                              String ruleName, String dateStart, String metricsAtStart,
                              String alertPayloadStr) {
        this.setAgentRuleId(agentRuleId);
        this.setAgentNotificationId(agentNotificationId);
        this.setAgentId(agentId);
        this.setHostname(hostname);
        this.setAgentName(agentName);
        this.setIpAddress(ipAddress);
        this.setAlertPayloadStr(alertPayloadStr);

        // Only the exact value 1 counts as active; 0, 2, -1 or any other value all give false.
        if(active == 1){
            this.setIsActive(true);
        }
        else{
            this.setIsActive(false);
        }

        this.setRuleExpression(ruleExpression);
        this.setRuleName(ruleName);
        this.setDateStart(dateStart);
        this.setMetricsAtStart(metricsAtStart);
        // "n/a" marks an alert that has not ended yet; code comparing dateEnd against null will
        // not see open alerts.
        this.setDateEnd("n/a");

    }

    public int getAgentRuleId() {
        return agentRuleId;
    }

    public void setAgentRuleId(int agentRuleId) {
        this.agentRuleId = agentRuleId;
    }

    public String getAgentNotificationId() {
        return agentNotificationId;
    }

    public void setAgentNotificationId(String agentNotificationId) {
        this.agentNotificationId = agentNotificationId;
    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Never null after construction, since the constructor always sets true or false; only
     * setIsActive(null) can change that.
     */
    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public void setRuleExpression(String ruleExpression) {
        this.ruleExpression = ruleExpression;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getMetricsAtStart() {
        return metricsAtStart;
    }

    public void setMetricsAtStart(String metricsAtStart) {
        this.metricsAtStart = metricsAtStart;
    }

    public String getMetricsAtEnd() {
        return metricsAtEnd;
    }

    public void setMetricsAtEnd(String metricsAtEnd) {
        this.metricsAtEnd = metricsAtEnd;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    /**
     * Overwrites the "n/a" placeholder when the alert stops triggering.
     */
    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getAlertPayloadStr() {
        return alertPayloadStr;
    }

    public void setAlertPayloadStr(String alertPayloadStr) {
        this.alertPayloadStr = alertPayloadStr;
    }
}
