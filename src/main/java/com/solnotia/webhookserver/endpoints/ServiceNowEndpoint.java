/*
 * Turns alert events into incident requests for a ServiceNow-style table API and sends them over
 * HTTP with Basic authentication. The constructor reads a list of template items once: items whose
 * field starts with "_" set options on this object, and the rest become payload fields whose
 * string values may hold tokens such as "__testname". On each event, sendServiceNowNotification
 * decides from the rule name whether to forward, builds the payload through buildPayload, then
 * POSTs a new incident on trigger or PUTs to the stored sys_id on clear. The sys_id that comes
 * back from a trigger is stored on the event so that a later clear for the same event can update
 * that incident.
 */
package com.solnotia.webhookserver.endpoints;

import com.solnotia.util.Agent;
import com.solnotia.util.BGPMonitor;
import com.solnotia.util.Event;
import com.solnotia.util.network.HttpResponseInfo;
import com.solnotia.util.network.Network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ServiceNowEndpoint extends Endpoint {
    /**
     * Credentials go with every request as Basic auth. For a clear event that already has a
     * sys_id, webhookUrl has "/" and the sys_id appended, so it must be the base URL of the
     * incident collection.
     */
    private final String webhookUrl, username, password;
    private final Logger logger;
    /**
     * Loaded from the "_default_*_alert_assignment_group" items and copied into "assignment_group"
     * for test alerts or agent alerts. They stay null when those items are missing.
     */
    private String defaultTestAlertAssignmentGroup, defaultAgentAlertAssignmentGroup;
    private boolean useGenericCI;
    /**
     * defaultTestCI and defaultAgentCI are either a literal CI value or the sentinels "__testname"
     * and "__agentname". When useGenericCI is true they are not read, and genericCIValue is used
     * for every event.
     */
    private String genericCIValue, defaultTestCI, defaultAgentCI;
    private final Network network;
    /**
     * Regex run against the rule name by setSeverityFields. Group 1 holds the impact or priority
     * word and group 2 holds the urgency word, each expected to read HIGH, MEDIUM or LOW in any
     * case.
     */
    private String snowAlertRulenameRegex;
    /**
     * Only the values of this map are read. A value equal to impact, urgency or priority (ignoring
     * case) selects how setSeverityFields reads the regex groups. When the map is null, the fixed
     * numeric values below are used.
     */
    private LinkedHashMap<String, Object> snowAlertRuleFields;
    /**
     * Field values sent for HIGH, MEDIUM and LOW. A template item that is present but has no
     * "value" gets "1", "2" or "3". If the item is missing altogether, the field stays null.
     */
    private String snowDefaultImpactValueHigh, snowDefaultImpactValueMedium, snowDefaultImpactValueLow, snowDefaultUrgencyValueHigh, snowDefaultUrgencyValueMedium, snowDefaultUrgencyValueLow, snowDefaultPriorityValueHigh, snowDefaultPriorityValueMedium, snowDefaultPriorityValueLow;
    /**
     * Fixed severity values used only when snowAlertRuleFields is null. Each one is put into the
     * payload only when it is non-null.
     */
    private String snowImpactValue, snowUrgencyValue, snowPriorityValue;
    /**
     * When true, buildPayload adds "state" = 6 to clear payloads for both test and agent alerts.
     */
    private boolean snowAutocloseTicketOnClear;
    private List<Map<String, Object>> snowConfigurationTemplate;
    /**
     * Only the values are read, as case-insensitive substrings of the rule name. If any value
     * matches, the event is forwarded. A null map forwards every event.
     */
    private LinkedHashMap<String, Object> snowAlertRuleRoutingFields;

    /**
     * Options are unpacked right away, so the template must be non-null and every item must carry
     * a "field" string. The same list is read again by buildPayload on every event.
     */
    public ServiceNowEndpoint(String webhookUrl, String username, String password, List<Map<String, Object>> snowConfigurationTemplate) {
        this.webhookUrl = webhookUrl;
        this.username = username;
        this.password = password;
        this.logger = LoggerFactory.getLogger(getClass());
        this.snowConfigurationTemplate = snowConfigurationTemplate;
        this.network = new Network();

        unpackConfigurationTemplate();
    }

    private void unpackConfigurationTemplate() {
        // Reads only items whose field starts with "_", and any such key not named in the switch
        // is ignored. When a key appears more than once, the last item wins. Values are cast
        // directly, so each must already be a String, a Boolean or a LinkedHashMap as its case
        // expects.
        for (Map<String, Object> ctItem : this.snowConfigurationTemplate) {
            // Get field and phase
            String field = (String) ctItem.get("field");
            String phase = (String) ctItem.getOrDefault("phase", "All");

            // If the field starts with _, it's a config item
            if (field.startsWith("_")) {
                switch (field) {
                    // getOrDefault covers an item that is present without a "value". Later cases
                    // use get, so a missing "value" there stores null. For the two Boolean
                    // options, unboxing that null would throw.
                    case "_default_impact_value_high" -> this.snowDefaultImpactValueHigh = (String) ctItem.getOrDefault("value", "1");
                    case "_default_impact_value_medium" -> this.snowDefaultImpactValueMedium = (String) ctItem.getOrDefault("value", "2");
                    case "_default_impact_value_low" -> this.snowDefaultImpactValueLow = (String) ctItem.getOrDefault("value", "3");
                    case "_default_urgency_value_high" -> this.snowDefaultUrgencyValueHigh = (String) ctItem.getOrDefault("value", "1");
                    case "_default_urgency_value_medium" -> this.snowDefaultUrgencyValueMedium = (String) ctItem.getOrDefault("value", "2");
                    case "_default_urgency_value_low" -> this.snowDefaultUrgencyValueLow = (String) ctItem.getOrDefault("value", "3");
                    case "_default_priority_value_high" -> this.snowDefaultPriorityValueHigh = (String) ctItem.getOrDefault("value", "1");
                    case "_default_priority_value_medium" -> this.snowDefaultPriorityValueMedium = (String) ctItem.getOrDefault("value", "2");
                    case "_default_priority_value_low" -> this.snowDefaultPriorityValueLow = (String) ctItem.getOrDefault("value", "3");
                    case "_alert_rule_fields" -> this.snowAlertRuleFields = (LinkedHashMap) ctItem.get("value");
                    case "_alert_rulename_regex" -> this.snowAlertRulenameRegex = (String) ctItem.get("value");
                    case "_autoclose_ticket_on_clear" -> this.snowAutocloseTicketOnClear = (Boolean) ctItem.get("value");
                    case "_default_agent_alert_assignment_group" -> this.defaultAgentAlertAssignmentGroup = (String) ctItem.get("value");
                    case "_default_test_alert_assignment_group" -> this.defaultTestAlertAssignmentGroup = (String) ctItem.get("value");
                    case "_use_generic_ci" -> this.useGenericCI = (Boolean) ctItem.get("value");
                    case "_generic_ci_value" -> this.genericCIValue = (String) ctItem.get("value");
                    case "_default_agent_ci" -> this.defaultAgentCI = (String) ctItem.get("value");
                    case "_default_test_ci" -> this.defaultTestCI = (String) ctItem.get("value");
                    case "_impact_numeric_value" -> this.snowImpactValue = (String) ctItem.get("value");
                    case "_urgency_numeric_value" -> this.snowUrgencyValue = (String) ctItem.get("value");
                    case "_priority_numeric_value" -> this.snowPriorityValue = (String) ctItem.get("value");
                    case "_alert_rule_name_routing_ids" -> this.snowAlertRuleRoutingFields = (LinkedHashMap) ctItem.get("value");
                }
            }
            
        }
    }

    /**
     * The retry in WebhookServerService resends through sendNotification.
     */
    @Override
    public ResponseEntity<HttpStatus> sendNotification(Event event) {
        // Only the response entity goes back to the caller. The updated event, which may now carry
        // a sys_id and assignment group, is dropped on this path.
        return sendServiceNowNotification(event).getResponse();
    }

    public EndpointEventReturn sendServiceNowNotification(Event event) {
        JSONObject payload;
        // -1 stays as the code if a trigger response has no "result" object, because only that
        // branch assigns it.
        int httpResponseCode = -1;
        boolean doSend = false;

        // Check to see if the alert rule or agent alert rule name that triggered this notification
        // is registered for ServiceNow forwarding.
        // If this is null, there is no rule name configuration so it's a blanket thing.
        if (this.snowAlertRuleRoutingFields != null) {
            // Iterate over the LinkedHashMap to determine if the rule name which triggered this
            // payload is within the allowable list of rule names to send to ServiceNow.
            for (Map.Entry<String, Object> alertRuleField : this.snowAlertRuleRoutingFields.entrySet()) {
                String name = (String) alertRuleField.getValue();
                this.logger.info("Determining whether to send payload to " + name + ".");
                // Test-alert events read the rule name from getAlert(). Every other event type is
                // treated as an agent alert and reads it from getAgentAlert().
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    if (event.getAlert().getRuleName().toUpperCase().contains(name.toUpperCase())) {
                        doSend = true;
                        break;
                    }
                } else {
                    if (event.getAgentAlert().getRuleName().toUpperCase().contains(name.toUpperCase())) {
                        doSend = true;
                        break;
                    }
                }
            }
        } else {
            doSend = true;
        }

        if (doSend) {
            this.logger.info("Sending payload downstream to ServiceNow.");
            // A payload is built when the alert exists and its type does not contain "Endpoint",
            // or failing that when an agent alert exists. Events that match neither get status 418
            // and are never sent.
            if (event.getAlert() != null && (event.getAlert().getType().contains("Endpoint") == false)) {
                payload = buildPayload(event);
            } else if (event.getAgentAlert() != null) {
                payload = buildPayload(event);
            }
            else {
                this.logger.debug("Skipping send of non test/agent alert - returning HTTP 418");
                return new EndpointEventReturn(event, getResponseEntityFromHttpStatusCode(418));
            }

            this.logger.debug("payload: " + payload);
            try {
                // Only the two trigger types create an incident here. All other types, the clear
                // events, go to the update branch below.
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
                    HttpResponseInfo httpResponseInfo = this.network.transmitData(this.webhookUrl, null, "Basic", this.username, this.password, payload, "POST", false);
                    if (httpResponseInfo.getHttpResponseDetailJson() != null && httpResponseInfo.getHttpResponseDetailJson().has("result")) {
                        // Stores the created record's sys_id on the event so that a later clear
                        // for this event can PUT to that record instead of creating a new one.
                        String sys_id = httpResponseInfo.getHttpResponseDetailJson().getJSONObject("result").getString("sys_id");
                        event.setSnowSysId(sys_id);
                        httpResponseCode = httpResponseInfo.getHttpResponseCode();
                        // The assignment group is recorded only when the result holds an
                        // assignment_group object.
                        if (httpResponseInfo.getHttpResponseDetailJson().getJSONObject("result").has("assignment_group") && httpResponseInfo.getHttpResponseDetailJson().getJSONObject("result").get("assignment_group") instanceof JSONObject) {
                            // Reads the "value" member of the assignment_group object and keeps it
                            // on the event.
                            String assignmentGroupId = httpResponseInfo.getHttpResponseDetailJson().getJSONObject("result").getJSONObject("assignment_group").getString("value");
                            event.setSnowAssignmentGroupId(assignmentGroupId);
                        }
                    } else {
                        this.logger.warn("No response detail available from ServiceNow on alert trigger...");
                    }

                } else {
                    HttpResponseInfo httpResponseInfo;
                    // Without a sys_id the clear has no record to update, so it is POSTed as a new
                    // incident built from the clear payload.
                    if (event.getSnowSysId() != null) {
                        httpResponseInfo = this.network.transmitData(this.webhookUrl + "/" + event.getSnowSysId(), null, "Basic", this.username, this.password, payload, "PUT", false);
                    } else {
                        this.logger.warn("Event did not contain sys_id for ServiceNow; creating the incident for the CLEAR event.");
                        httpResponseInfo = this.network.transmitData(this.webhookUrl, null, "Basic", this.username, this.password, payload, "POST", false);
                    }
                    if(httpResponseInfo != null) {
                        httpResponseCode = httpResponseInfo.getHttpResponseCode();
                    } else {
                        // Thrown inside the try so the catch below turns it into a status code
                        // like any transport error.
                        throw new Exception("Unable to get response information from ServiceNow.");
                    }
                }
            } catch (Exception e) {
                this.logger.warn("Caught exception when trying to send data to ServiceNow: ", e);
                // The status code is taken from the exception itself, so a send failure still
                // returns a status code to the caller instead of throwing.
                httpResponseCode = Network.parseExceptionForHTTPResponseCode(e);
            }
        } else {
            this.logger.info("Skipping send of event " + event.getEventId() + " to ServiceNow.");
            // -200 marks an event that routing chose not to forward, as distinct from a send
            // attempt.
            httpResponseCode = -200;
        }

        return new EndpointEventReturn(event, getResponseEntityFromHttpStatusCode(httpResponseCode));
    }

    /**
     * Builds the payload in stages. First, template fields are resolved and filtered by phase.
     * Then severity is set. Last come the fixed fields correlation_id, assignment_group,
     * description, cmdb_ci and, when enabled, state. JSONObject.put replaces an existing key, so a
     * template field with any of those names is overwritten by the later stage.
     */
    private JSONObject buildPayload(Event event) {
        Object value;
        String phase;
        JSONObject payload = new JSONObject();
        // Template order is kept, and a later item with the same field name replaces an earlier
        // one in the payload.
        for (Map<String, Object> ctItem : this.snowConfigurationTemplate) {
            // Get field and phase
            String field = (String) ctItem.get("field");
            // Unlike unpackConfigurationTemplate, a missing phase is read as null here, and the
            // checks below treat null the same as "All".
            phase = (String) ctItem.get("phase");
            value = ctItem.get("value");

            // Skip configuration items at this point...
            if (!field.startsWith("_")) {
                String entityName;
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    entityName = event.getAlert().getTestName();
                } else {
                    entityName = event.getAgentAlert().getAgentName();
                }

                // Analyze and resolve the specific identifiers
                value = resolveAlertIdValue(event, value);
                value = resolveTargetValue(event, value);
                // Only test-alert events get "__entityname" replaced here, because
                // resolveEntityNameValue skips every other event type. The agent-alert entity name
                // is therefore applied separately to short_description below.
                value = resolveEntityNameValue(event, value, entityName);
                value = resolveAlertTypeValue(event, value);
                value = resolveStateValue(event, value);
                value = resolveTestNameValue(event, value);
                value = resolveAlertRuleNameValue(event, value);
                value = resolveServerNameValue(event, value);

                // Build the payload based on the current phase and event type
                if ((event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER"))){
                    // A missing phase or "All" means every phase.
                    if (phase == null || phase.equalsIgnoreCase("all"))
                        payload.put(field, value);
                    else if (phase.equalsIgnoreCase("new"))
                        payload.put(field, value);
                } else {
                    if (phase == null || phase.equalsIgnoreCase("all"))
                        payload.put(field, value);
                    else if (phase.equalsIgnoreCase("resolved") || phase.equalsIgnoreCase("cleared"))
                        payload.put(field, value);
                }

                // Resolve 'short_description' for the specific event type and static entity name
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR") ) {
                    if (field.equals("short_description")) {
                        value = resolveEntityNameValue(event, value, event.getAlert().getTestName());
                        payload.put("short_description", value);
                     }
                } else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                    if (field.equals("short_description")) {
                        if (value instanceof String && ((String) value).contains("__entityname")) {
                            value = ((String) value).replace("__entityname", event.getAgentAlert().getAgentName());
                        }
                        payload.put("short_description", value);
                    }
                }
            }
        }

        // Add severity values
        payload = this.setSeverityFields(payload, event);

        // Resolve the remaining fields (assignment group, cmdb_ci, etc.)
        if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            payload.put("correlation_id", event.getAlert().getAlertId());
            payload.put("assignment_group", this.defaultTestAlertAssignmentGroup);
            payload = this.setTestAlertDescription(payload, event);
            // The sentinel "__testname" sends the alert's test name as the CI. Any other
            // configured value is sent as written.
            if (!this.useGenericCI) {
                if (this.defaultTestCI.equals("__testname")) 
                    payload.put("cmdb_ci", event.getAlert().getTestName());
                 else 
                    payload.put("cmdb_ci", this.defaultTestCI);
            } else {
                payload.put("cmdb_ci", this.genericCIValue);
            }
            if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR") && this.snowAutocloseTicketOnClear) 
                payload.put("state", 6);
        } else if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
            // correlation_id comes from the agent notification id here, while for test alerts it
            // comes from the alert id.
            payload.put("correlation_id", event.getAgentAlert().getAgentNotificationId());
            payload.put("assignment_group", this.defaultAgentAlertAssignmentGroup);
            payload = this.setAgentAlertDescription(payload, event);

            if (!this.useGenericCI) {
                // Mirrors the test-alert branch, with "__agentname" as the sentinel for the
                // agent's own name.
                if (this.defaultAgentCI.equals("__agentname")) 
                    payload.put("cmdb_ci", event.getAgentAlert().getAgentName());
                else 
                    payload.put("cmdb_ci", this.defaultAgentCI);
            } else {
                payload.put("cmdb_ci", this.genericCIValue);
            }
            if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR") && this.snowAutocloseTicketOnClear) 
                payload.put("state", 6);
        }

        return payload;
    }

    /**
     * Writes one block per agent, or per BGP monitor when the alert type is exactly "BGP". Blocks
     * are separated by a "----------" line and stored as the "description" field. An empty agent
     * or monitor list gives an empty description.
     */
    JSONObject setTestAlertDescription(JSONObject payload, Event event) {
        String alertStatus, metricsAtEnd;
        StringBuilder description = new StringBuilder();
        if (!event.getAlert().getType().equals("BGP")) {
            for (int i = 0; i < event.getAlert().getAgentList().size(); i++) {
                Agent agent = event.getAlert().getAgentList().get(i);
                metricsAtEnd = "N/A";
                alertStatus = "Active";
                // Metrics at end and the "Cleared" status appear only on a clear event and only
                // when the agent has end metrics. Otherwise the block shows "N/A" and "Active".
                if (agent.getMetricsAtEnd() != null && event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    metricsAtEnd = agent.getMetricsAtEnd();
                    alertStatus = "Cleared";
                }
                description.append("Agent: ")
                        .append(agent.getName())
                        .append("\n")
                        .append("Alert type: ")
                        .append(event.getAlert().getType())
                        .append("\n")
                        .append("Date start: ")
                        .append(agent.getDateStart())
                        .append("\n");
                // The end date comes from the alert, not the agent, so every block on a clear
                // shows the same end date.
                if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    description.append("Date end: ")
                            .append(event.getAlert().getDateEnd())
                            .append("\n");
                }
                description.append("Metrics at start: ")
                        .append(agent.getMetricsAtStart())
                        .append("\n")
                        .append("Metrics at end: ")
                        .append(metricsAtEnd)
                        .append("\n")
                        .append("Alert status: ")
                        .append(alertStatus)
                        .append("\n")
                        .append("Permalink: ")
                        .append(event.getAlert().getPermalink())
                        .append("\n")
                        .append("\n----------\n");
            }
        } else {
            // BGP alerts report per monitor instead of per agent
            for (int i = 0; i < event.getAlert().getBgpMonitorList().size(); i++) {
                // Same block layout as the agent branch, keyed by monitor name and using the
                // monitor's own start date and metrics.
                BGPMonitor bgpMonitor = event.getAlert().getBgpMonitorList().get(i);
                metricsAtEnd = "N/A";
                alertStatus = "Active";
                if (bgpMonitor.getMetricsAtEnd() != null && event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    metricsAtEnd = bgpMonitor.getMetricsAtEnd();
                    alertStatus = "Cleared";
                }
                description.append("Monitor: ")
                        .append(bgpMonitor.getMonitorName())
                        .append("\n")
                        .append("Alert type: ")
                        .append(event.getAlert().getType())
                        .append("\n")
                        .append("Date start: ")
                        .append(bgpMonitor.getDateStart())
                        .append("\n");
                if (event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                    description.append("Date end: ")
                            .append(event.getAlert().getDateEnd())
                            .append("\n");
                }
                description.append("Metrics at start: ")
                        .append(bgpMonitor.getMetricsAtStart())
                        .append("\n")
                        .append("Metrics at end: ")
                        .append(metricsAtEnd)
                        .append("\n")
                        .append("Alert status: ")
                        .append(alertStatus)
                        .append("\n")
                        .append("Permalink: ")
                        .append(event.getAlert().getPermalink())
                        .append("\n")
                        .append("\n----------\n");
            }
        }

        payload.put("description", description.toString());
        return payload;
    }

    /**
     * Builds a fixed-layout text from the agent alert. Clear events add end metrics and end date.
     */
    JSONObject setAgentAlertDescription(JSONObject payload, Event event) {
        // For an event type other than the two agent types, description stays null, and org.json's
        // put with a null value removes any "description" key already present.
        String description = null;
        if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_TRIGGER")) {
            description = "Rule name:" + event.getAgentAlert().getRuleName() + "\nRule expression: " + event.getAgentAlert().getRuleExpression() + "\nType: Agent Alert\nMetrics at start: " + event.getAgentAlert().getMetricsAtStart() + "\nDate Start: " + event.getAgentAlert().getDateStart() + "\nAgent Alert ID: " + event.getAgentAlert().getAgentRuleId();
        } else {
            if (event.getEventType().equals("AGENT_ALERT_NOTIFICATION_CLEAR")) {
                description = "Rule name:" + event.getAgentAlert().getRuleName() + "\nRule expression: " + event.getAgentAlert().getRuleExpression() + "\nType: Agent Alert\nMetrics at start: " + event.getAgentAlert().getMetricsAtStart() + "\nMetrics at end: " + event.getAgentAlert().getMetricsAtEnd() + "\nDate Start: " + event.getAgentAlert().getDateStart() + "\nDate End: " + event.getAgentAlert().getDateEnd() + "\nAgent Alert ID: " + event.getAgentAlert().getAgentRuleId();
            }
        }

        payload.put("description", description);
        return payload;
    }

    /**
     * Either reads severity words out of the rule name with the configured regex, or falls back to
     * the fixed numeric values. The result goes into the impact, urgency and priority fields.
     */
    JSONObject setSeverityFields(JSONObject payload, Event event) {
        // Determine if we have severity fields
        if (this.snowAlertRuleFields != null) {
            // Determine the impact and urgency from the name using what is declared in the config
            boolean hasImpact = false, hasUrgency = false, hasPriority = false;
            // Only flags are set here, so the map's order and keys do not matter. Impact and
            // urgency together take precedence over priority.
            for (Map.Entry<String, Object> alertRuleField : this.snowAlertRuleFields.entrySet()) {
                String name = (String) alertRuleField.getValue();
                if (name.equalsIgnoreCase("impact")) {
                    hasImpact = true;
                } else if (name.equalsIgnoreCase("urgency")) {
                    hasUrgency = true;
                } else if (name.equalsIgnoreCase("priority")) {
                    hasPriority = true;
                }
            }
            
            // Regex the alert name to find the impact
            Pattern pattern = Pattern.compile(this.snowAlertRulenameRegex);
            Matcher matcher;
            // Picks the rule name by whether a test alert is present, not by event type as the
            // rest of the class does.
            if (event.getAlert() != null) {
                matcher = pattern.matcher(event.getAlert().getRuleName());
            } else {
                matcher = pattern.matcher(event.getAgentAlert().getRuleName());
            }

            if (matcher.find()) {
                // The regex groups carry the severity values we need
                if (hasImpact && hasUrgency) {
                    String impact = matcher.group(1);
                    String urgency = matcher.group(2);
                    switch (impact.toUpperCase()) {
                        case "HIGH" -> payload.put("impact", this.snowDefaultImpactValueHigh);
                        case "MEDIUM" -> payload.put("impact", this.snowDefaultImpactValueMedium);
                        case "LOW" -> payload.put("impact", this.snowDefaultImpactValueLow);
                    }
                    switch (urgency.toUpperCase()) {
                        case "HIGH" -> payload.put("urgency", this.snowDefaultUrgencyValueHigh);
                        case "MEDIUM" -> payload.put("urgency", this.snowDefaultUrgencyValueMedium);
                        case "LOW" -> payload.put("urgency", this.snowDefaultUrgencyValueLow);
                    }
                } else if (hasPriority == true) {
                    // Read priority value and set
                    String priority = matcher.group(1);
                    switch (priority.toUpperCase()) {
                        case "HIGH" -> payload.put("priority", this.snowDefaultPriorityValueHigh);
                        case "MEDIUM" -> payload.put("priority", this.snowDefaultPriorityValueMedium);
                        case "LOW" -> payload.put("priority", this.snowDefaultPriorityValueLow);
                    }
                }
            } else {
                logger.warn("No incident impact/urgency found in configuration. Setting default values.");
                // With no match, impact and urgency fall back to the configured high values.
                // Priority is not set in this case.
                payload.put("impact", this.snowDefaultImpactValueHigh);
                payload.put("urgency", this.snowDefaultUrgencyValueHigh);
            }
        } else {
            if (this.snowImpactValue != null) {
                payload.put("impact", this.snowImpactValue);
            }
            if (this.snowPriorityValue != null) {
                payload.put("priority", this.snowPriorityValue);
            }
            if (this.snowUrgencyValue != null) {
                payload.put("urgency", this.snowUrgencyValue);
            }

            // The fallback checks only impact and urgency. A config that sets only a priority
            // value still gets impact "1" and urgency "1". An impact or urgency field from the
            // template also counts as present.
            if (payload.has("impact") == false && payload.has("urgency") == false) {
                logger.warn("No incident severity information found in configuration. Setting default with impact/urgency set to High.");
                payload.put("impact", "1");
                payload.put("urgency", "1");
            }
        }
        return payload;
    }

    /**
     * Replaces "__target" on test-alert events with the first metadata key found, in this order:
     * url, prefix, server, domain, targetAgentId (an int), sipRegistrar. Without metadata, or when
     * none of these keys exists, the token is left in place.
     */
    private Object resolveTargetValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__target")) {
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                if (event.getAlert().getMetadataStr() != null) {
                    JSONObject metadata = new JSONObject(event.getAlert().getMetadataStr());
                    if (metadata.has("url")) 
                        value = ((String) value).replace("__target", metadata.getString("url"));
                     else if (metadata.has("prefix")) 
                        value = ((String) value).replace("__target", metadata.getString("prefix"));
                     else if (metadata.has("server")) 
                        value = ((String) value).replace("__target", metadata.getString("server"));
                    else if (metadata.has("domain"))
                        value = ((String) value).replace("__target", metadata.getString("domain"));
                    else if (metadata.has("targetAgentId"))
                        value = ((String) value).replace("__target", String.valueOf(metadata.getInt("targetAgentId")));
                    else if (metadata.has("sipRegistrar"))
                        value = ((String) value).replace("__target", String.valueOf(metadata.getString("sipRegistrar")));
                }
            }
        }

        // The fallback to "Unavailable" applies only when the whole value is the bare token. A
        // token inside longer text, such as "Host: __target", is sent unchanged.
        if (value.equals("__target")) {
            value = "Unavailable";
        }

        return value;
    }

    /**
     * Replaces "__servername" with the metadata "server" value on test-alert events. It has the
     * same whole-value "Unavailable" fallback as resolveTargetValue.
     */
    private Object resolveServerNameValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__servername")) {
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                if (event.getAlert().getMetadataStr() != null) {
                    JSONObject metadata = new JSONObject(event.getAlert().getMetadataStr());
                    if (metadata.has("server")) {
                        value = ((String) value).replace("__servername", String.valueOf(metadata.getString("server")));
                    }
                }
            }
        }
        if (value.equals("__servername")) {
            value = "Unavailable";
        }
        return value;
    }

    /**
     * Only test-alert events fill in the rule name. On agent events a bare "__alertrulename"
     * becomes "Unavailable", and an embedded one stays as it is.
     */
    private Object resolveAlertRuleNameValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__alertrulename")) {
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                value = ((String) value).replace("__alertrulename", String.valueOf(event.getAlert().getRuleName()));
            }
        }
        if (value.equals("__alertrulename")) {
            value = "Unavailable";
        }
        return value;
    }

    /**
     * On agent events a value that is exactly "__testname" becomes "Unavailable", and any other
     * text containing the token is left unchanged.
     */
    private Object resolveTestNameValue(Event event, Object value) {
        if (value instanceof String && ((String) value).contains("__testname")) {
            if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
                value = ((String) value).replace("__testname", String.valueOf(event.getAlert().getTestName()));
            }
        }   
        if (value.equals("__testname")) {
            value = "Unavailable";
        }
        return value;
    }

    /**
     * Unlike the resolvers above, this one has no "Unavailable" fallback, so on agent events the
     * token passes through unchanged.
     */
    private Object resolveAlertIdValue(Event event, Object value) {
        if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            if (value instanceof String && ((String) value).contains("__alertid")) {
                value = ((String) value).replace("__alertid", String.valueOf(event.getAlert().getAlertId()));
            }
        }
        return value;
    }

    /**
     * Puts the alert type text in place of "__alerttype" for test-alert events only. The token is
     * kept otherwise.
     */
    private Object resolveAlertTypeValue(Event event, Object value) {
        if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            if (value instanceof String && ((String) value).contains("__alerttype")) {
                value = ((String) value).replace("__alerttype", event.getAlert().getType());
            }
        }
        return value;
    }

    /**
     * The caller supplies entityName, so the same resolver serves the template loop and the
     * short_description pass. Agent events are left for the caller to handle.
     */
    private Object resolveEntityNameValue(Event event, Object value, String entityName) {
         if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            if (value instanceof String && ((String) value).contains("__entityname")) {
                value = ((String) value).replace("__entityname", entityName);
            }
         }
        return value;
    }

    /**
     * Trigger becomes "raised" and clear becomes "cleared". Agent-alert events keep the "__state"
     * token unchanged.
     */
    private Object resolveStateValue(Event event, Object value) {
        if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER") || event.getEventType().equals("ALERT_NOTIFICATION_CLEAR")) {
            if (value instanceof String && ((String) value).contains("__state")) {
                if (event.getEventType().equals("ALERT_NOTIFICATION_TRIGGER")) {
                    value = ((String) value).replace("__state", "raised");
                } else {
                    value = ((String) value).replace("__state", "cleared");
                }
            }
        }
        return value;
    }
}
