package com.solnotia.util;

import org.json.JSONArray;

/**
 * A Browser Session alert.
 * A specific type of alert that can trigger from a Thousand Eyes agent after viewing a Browser Session detecting failures.
 */
public class EndpointAgentBrowserSessionAlert {

    //the unique id of the rule that caused this alert
    int ruleRefId;

    //the date/time the alert is started
    String dateStart;

    //the link for the browser session alert
    String link;

    //the unique id of the alert itself
    String alertId;

    //the rule expression of how the notification was alerted
    String ruleExpression;

    //the thousand eyes id of the rule
    int ruleId;

    //the rule a id
    int ruleAid;

    //the date/time the alert ended
    String dateEnd;

    //All agents provided during the alert
    JSONArray agents;

    /**
     * dateEnd is not set here and stays null until setDateEnd is called.
     */
    public EndpointAgentBrowserSessionAlert(int ruleRefId, String dateStart, String link, String alertId, String ruleExpression, int ruleId, int ruleAid, JSONArray agents){
        this.ruleRefId = ruleRefId;
        this.dateStart = dateStart;
        this.link = link;
        this.alertId = alertId;
        this.ruleExpression = ruleExpression;
        this.ruleId = ruleId;
        this.ruleAid = ruleAid;
        // The array is kept by reference, not copied.
        this.agents = agents;
    }

    public int getRuleRefId() {
        return ruleRefId;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getLink() {
        return link;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public int getRuleId() {
        return ruleId;
    }

    public int getRuleAid() {
        return ruleAid;
    }

    /**
     * Returns the stored array itself, so changes made through it are seen by every holder of this
     * alert.
     */
    public JSONArray getAgents() {
        return agents;
    }


    public String getDateEnd() {
        return dateEnd;
    }

    /**
     * The only setter; all other fields are fixed at construction.
     */
    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }
}
