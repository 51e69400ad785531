/*
 * Holds one event: its type and id, the alert object given to whichever constructor was used,
 * timing and receive details, and fields that separate integrations fill in as the event moves
 * through them. Each method except toString just reads or replaces one field, with no checks,
 * copies or locking, so callers share any list or JSON array they pass in or get back. Because the
 * class is Serializable, changing a field's type can stop previously stored events from loading.
 */
package com.solnotia.util;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;

/**
 * Data structure to store a SolnoTia event together with
 * its integration-specific state.
 */
public class Event implements Serializable {

    // The value computed while eventId was final, so event stores written before still load.
    private static final long serialVersionUID = 7723524035092531561L;

    private String eventType;
    private String eventId;
    private int timestampSeconds;
    /**
     * Starts at -1 rather than Java's default 0, so a new event reports -1 until
     * setLastInterimTriggerTimestampSeconds is called.
     */
    private int lastInterimTriggerTimestampSeconds = -1;
    private Alert alert;
    private AgentAlert agentAlert;
    private EndpointAgentBrowserSessionAlert endpointAgentBrowserSessionAlert;
    private String payloadStr;
    private int accountGroupId;

    // ServiceNow-specific fields
    private String snowSysId = null;
    private String snowAssignmentGroupId = null;

    // BMC-specific fields
    private String bmcAuthToken = null;
    private String bmcAuthTokenExpiryDate = null;
    private String bmcMcUeid = null;
    private List<String> bmcUeidList;

    // Dynatrace-specific fields
    private List<String> dynatraceCorrelationIds = null;

    // Zendesk-specific fields
    private int zendeskTicketId = -1;

    /**
     * Plain-text analysis, kept apart from eventAnalysisJSON below; setting one never changes the
     * other.
     */
    private String eventAnalysis;

    private JSONArray eventAnalysisJSON;

    private String requestEndpoint;
    private String receivedOnHost;
    private long createdOn;
    private long lastUpdate;
    private String currentState;
    private int receivedOnPort;
    private long timestamp;
    
    /**
     * Builds an event around a standard Alert; the other alert fields stay null, so code reading
     * the event has to check which getter returns non-null.
     */
    public Event(String eventType, String eventId, Alert alert) {
        this.eventType = eventType;
        this.eventId = eventId;
        this.alert = alert;
        this.agentAlert = null;
    }

    /**
     * Builds an event around an AgentAlert; getAlert() returns null for events made this way.
     */
    public Event(String eventType, String eventId, AgentAlert alert) {
        this.eventType = eventType;
        this.eventId = eventId;
        this.agentAlert = alert;
        this.alert = null;
    }

    /**
     * Builds an event for an endpoint browser-session alert; both getAlert() and getAgentAlert()
     * return null for events made this way.
     */
    public Event(String eventType, String eventId, EndpointAgentBrowserSessionAlert alert) {
        this.eventType = eventType;
        this.eventId = eventId;
        this.endpointAgentBrowserSessionAlert = alert;
        this.alert = null;
    }

    public Alert getAlert() {
        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    /**
     * The alert is appended by string concatenation, so for events built from an AgentAlert or a
     * browser-session alert the text ends in "null", e.g. id "e1" gives "{Event: e1}null".
     */
    @Override
    public String toString() {
        return "{Event: " + eventId + "}" + alert;
    }

    public AgentAlert getAgentAlert() {
        return agentAlert;
    }

    public void setAgentAlert(AgentAlert agentAlert) {
        this.agentAlert = agentAlert;
    }

    public String getSnowSysId() {
        return snowSysId;
    }

    public void setSnowSysId(String snowSysId) {
        this.snowSysId = snowSysId;
    }

    public String getSnowAssignmentGroupId() {
        return snowAssignmentGroupId;
    }

    public void setSnowAssignmentGroupId(String snowAssignmentGroupId) {
        this.snowAssignmentGroupId = snowAssignmentGroupId;
    }

    public String getEventAnalysis() {
        return eventAnalysis;
    }

    public void setEventAnalysis(String eventAnalysis) {
        this.eventAnalysis = eventAnalysis;
    }

    /**
     * Returns the stored array itself, so edits made by the caller change this event's analysis.
     */
    public JSONArray getEventAnalysisJSON() {
        return eventAnalysisJSON;
    }

    public void setEventAnalysisJSON(JSONArray eventAnalysisJSON) {
        this.eventAnalysisJSON = eventAnalysisJSON;
    }

    public String getEventType() {
        return this.eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventId() {
        return this.eventId;
    }

    /**
     * The id can be replaced after construction, and toString reflects the new value.
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getAccountGroupId() {
        return accountGroupId;
    }

    /**
     * Reads 0 until set, since the field has no initializer.
     */
    public void setAccountGroupId(int accountGroupId) {
        this.accountGroupId = accountGroupId;
    }

    public String getBmcAuthToken() {
        return bmcAuthToken;
    }

    public void setBmcAuthToken(String bmcAuthToken) {
        this.bmcAuthToken = bmcAuthToken;
    }

    public String getBmcAuthTokenExpiryDate() {
        return bmcAuthTokenExpiryDate;
    }

    /**
     * The expiry is kept as text; nothing here parses it or compares it with the current time.
     */
    public void setBmcAuthTokenExpiryDate(String bmcAuthTokenExpiryDate) {
        this.bmcAuthTokenExpiryDate = bmcAuthTokenExpiryDate;
    }

    public String getBmcMcUeid() {
        return bmcMcUeid;
    }

    public void setBmcMcUeid(String bmcMcUeid) {
        this.bmcMcUeid = bmcMcUeid;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller appear in this
     * event and in any later serialization of it.
     */
    public List<String> getBmcUeidList() {
        return bmcUeidList;
    }

    public void setBmcUeidList(List<String> bmcUeidList) {
        this.bmcUeidList = bmcUeidList;
    }

    /**
     * Same sharing as getBmcUeidList; the result is null until a list is set.
     */
    public List<String> getDynatraceCorrelationIds() {
        return dynatraceCorrelationIds;
    }

    public void setDynatraceCorrelationIds(List<String> dynatraceCorrelationIds) {
        this.dynatraceCorrelationIds = dynatraceCorrelationIds;
    }

    public int getZendeskTicketId() {
        return zendeskTicketId;
    }

    public void setZendeskTicketId(int zendeskTicketId) {
        this.zendeskTicketId = zendeskTicketId;
    }

    public int getTimestampSeconds() {
        return timestampSeconds;
    }

    public void setTimestampSeconds(int timestampSeconds) {
        this.timestampSeconds = timestampSeconds;
    }

    public int getLastInterimTriggerTimestampSeconds() {
        return lastInterimTriggerTimestampSeconds;
    }

    public void setLastInterimTriggerTimestampSeconds(int lastInterimTriggerTimestampSeconds) {
        this.lastInterimTriggerTimestampSeconds = lastInterimTriggerTimestampSeconds;
    }
    
    public String getRequestEndpoint() {
        return requestEndpoint;
    }

    public void setRequestEndpoint(String endpoint) {
        this.requestEndpoint = endpoint;
    }

    public String getReceivedOnHost() {
        return receivedOnHost;
    }

    public void setReceivedOnHost(String receivedOnHost) {
        this.receivedOnHost = receivedOnHost;
    }

    public int getReceivedOnPort() {
        return receivedOnPort;
    }

    public void setReceivedOnPort(int receivedOnPort) {
        this.receivedOnPort = receivedOnPort;
    }

    public String getPayloadStr() {
        return payloadStr;
    }

    public void setPayloadStr(String payloadStr) {
        this.payloadStr = payloadStr;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Separate from timestampSeconds (a long here, an int there); setting one does not update the
     * other.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCreatedOn() {
        return createdOn;
    }
    
    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }
    
    public long getLastUpdate() {
        return lastUpdate;
    }
    
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    
    public String getCurrentState() {
        return currentState;
    }

    /**
     * Any string is accepted; no set of allowed states is checked here.
     */
    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }
}
